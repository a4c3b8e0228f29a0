/*
 * Makes a HEADER feed entry that carries only a header title.
 */
package dbg.de.konapp.models;

import android.content.Context;

public class HeaderEntry extends FeedEntry {

    public HeaderEntry(Context context, String headerText) {
        super(context);
        super.setType(Type.HEADER);
        super.setHeaderTitle(headerText);
    }
}
