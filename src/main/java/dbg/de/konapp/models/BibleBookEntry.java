/*
 * Holds a Bible book as a BIBLE_BOOK feed entry with the headline passed in and a verse list that
 * addVerse fills in insertion order.
 */
package dbg.de.konapp.models;

import android.content.Context;

import java.util.ArrayList;

public class BibleBookEntry extends FeedEntry {

    private ArrayList<BibleVerse> verses;

    public BibleBookEntry(Context context, String headline) {
        super(context);
        super.setType(Type.BIBLE_BOOK);
        super.setHeadline(headline);
        verses = new ArrayList<>();
    }

    public void addVerse(BibleVerse verse) {
        verses.add(verse);
    }

    /**
     * Returns the live list, so changes made by callers show up in this entry.
     */
    public ArrayList<BibleVerse> getVerses() {
        return verses;
    }
}
