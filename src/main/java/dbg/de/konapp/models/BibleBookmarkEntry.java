/*
 * Stores a bookmarked verse range as a BIBLE_BOOKMARK entry: a headline plus start and end verse
 * strings, fixed at construction because only getters are offered.
 */
package dbg.de.konapp.models;

import android.content.Context;

public class BibleBookmarkEntry extends FeedEntry {

    private String startVerse;
    private String endVerse;

    public BibleBookmarkEntry(Context context, String headline, String startVerse, String endVerse) {
        super(context);
        super.setType(Type.BIBLE_BOOKMARK);
        super.setHeadline(headline);
        this.startVerse = startVerse;
        this.endVerse = endVerse;
    }

    public String getStartVerse() {
        return startVerse;
    }

    public String getEndVerse() {
        return endVerse;
    }
}
