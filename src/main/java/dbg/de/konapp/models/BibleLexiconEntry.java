/*
 * Represents a lexicon item as a BIBLE_LEXICON_ENTRY feed entry with a headline, a link name given
 * at construction, and XML data that stays null until setXmlData is called.
 */
package dbg.de.konapp.models;

import android.content.Context;

public class BibleLexiconEntry extends FeedEntry {

    private String linkName;
    private String xmlData;

    public BibleLexiconEntry(Context context, String headline, String linkName) {
        super(context);
        super.setType(Type.BIBLE_LEXICON_ENTRY);
        super.setHeadline(headline);
        this.linkName = linkName;
    }

    public String getLinkName() {
        return linkName;
    }

    public void setLinkName(String linkName) {
        this.linkName = linkName;
    }

    public String getXmlData() {
        return xmlData;
    }

    public void setXmlData(String xmlData) {
        this.xmlData = xmlData;
    }
}
