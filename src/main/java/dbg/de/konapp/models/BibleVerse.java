/*
 * Holds one verse's numeric id, label and chapter uid string, set once in the constructor; unlike
 * the entries here it is not a FeedEntry.
 */
package dbg.de.konapp.models;

public class BibleVerse {
    private int id;
    private String label;
    private String chapterUid;

    public BibleVerse(int id, String label, String chapterUid) {
        this.id = id;
        this.label = label;
        this.chapterUid = chapterUid;
    }

    public int getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }

    public String getChapterUid() {
        return chapterUid;
    }
}
