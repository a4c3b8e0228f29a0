/*
 * Base adapter holding a top inset that subclasses read while binding rows.
 */
package dbg.de.konapp.adapters;

import androidx.recyclerview.widget.RecyclerView;

public abstract class AbstractTopInsetAdapter extends RecyclerView.Adapter {
    protected int topInset = 0;

    public void setTopInset(int inset) {
        topInset = inset;
    }
}
