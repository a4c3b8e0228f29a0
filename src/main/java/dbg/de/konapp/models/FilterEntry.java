/*
 * Places the filter row in the feed as a FILTER entry that holds the active type codes and passes
 * each replacement of that list to one optional listener.
 */
package dbg.de.konapp.models;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;

public class FilterEntry extends FeedEntry {
    private ArrayList<Integer> activeFilters;
    private OnFilterChangedListener mListener;

    public FilterEntry(Context context) {
        super(context);
        super.setType(Type.FILTER);
        activeFilters = new ArrayList<>();
    }

    public ArrayList<Integer> getActiveFilters() {
        return activeFilters;
    }

    /**
     * Replaces the list reference and hands that same list to the listener; adding to the list
     * returned by getActiveFilters changes it without any notification.
     */
    public void setActiveFilters(ArrayList<Integer> activeFilters) {
        this.activeFilters = activeFilters;

        Log.d("FILTER", "set active filter now");

        if (mListener != null) {
            mListener.onFilterChanged(activeFilters);
        }
    }

    /**
     * Holds one listener only: a new call replaces the previous one, and null stops notifications.
     */
    public void setOnFilterChangedListener(OnFilterChangedListener listener) {
        this.mListener = listener;
    }

    public interface OnFilterChangedListener {
        void onFilterChanged(ArrayList<Integer> activeFilters);
    }
}
