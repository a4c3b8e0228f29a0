/*
 * Carries one Bible search hit as a BIBLE_SEARCH_ENTRY: the verse uid, its text and the search
 * term, set once in the constructor. The one-argument constructor leaves all three null, and
 * neither constructor sets a headline.
 */
package dbg.de.konapp.models;

import android.content.Context;

public class SearchResultEntry extends FeedEntry {

    private String verseUid;
    private String bibleText;
    private String searchTerm;

    public SearchResultEntry(Context context) {
        super(context);
        setType(Type.BIBLE_SEARCH_ENTRY);
    }

    public SearchResultEntry(Context context, String verseUid, String bibleText, String searchTerm) {
        this(context);

        this.verseUid = verseUid;
        this.bibleText = bibleText;
        this.searchTerm = searchTerm;
    }

    public String getVerseUid() {
        return verseUid;
    }

    public String getBibleText() {
        return bibleText;
    }

    public String getSearchTerm() {
        return searchTerm;
    }
}
