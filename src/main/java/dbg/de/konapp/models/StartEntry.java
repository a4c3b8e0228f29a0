/*
 * Models a START entry with background image, name and claim fields, and can switch it to one of
 * the Bible start kinds. Each of the three Bible setters changes the type only when passed true,
 * so the type follows the last setter called with true. No setter restores START.
 */
package dbg.de.konapp.models;

import android.content.Context;

public class StartEntry extends FeedEntry {

    private String backgroundImage;
    private String name;
    private String claimText;
    private String claimAuthor;

    private boolean showClaimOnly;

    private boolean isBibleStart;
    private boolean isBibleLexiconStart;
    private boolean isBibleReferenceStart;

    public StartEntry(Context context) {
        super(context);
        setType(Type.START);
    }

    /**
     * Setting isBibleStart to false only repeats the field default; claim text and author stay
     * null until set.
     */
    public StartEntry(Context context, String backgroundImage,
                      String name, boolean showClaimOnly) {
        super(context);

        setType(Type.START);
        setBackgroundImage(backgroundImage);
        setName(name);
        setShowClaimOnly(showClaimOnly);

        isBibleStart = false;
    }

    public String getBackgroundImage() {
        return backgroundImage;
    }

    public void setBackgroundImage(String backgroundImage) {
        this.backgroundImage = backgroundImage;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getClaimText() {
        return claimText;
    }

    public void setClaimText(String claimText) {
        this.claimText = claimText;
    }

    public String getClaimAuthor() {
        return claimAuthor;
    }

    public void setClaimAuthor(String claimAuthor) {
        this.claimAuthor = claimAuthor;
    }

    public boolean showClaimOnly() {
        return showClaimOnly;
    }

    public void setShowClaimOnly(boolean showClaimOnly) {
        this.showClaimOnly = showClaimOnly;
    }

    public boolean isBibleStart() {
        return isBibleStart;
    }

    public void setBibleStart(boolean bibleStart) {
        this.isBibleStart = bibleStart;
        // Passing false clears the flag but leaves the type as it was, so an earlier Bible type
        // remains.
        if (bibleStart) { setType(Type.BIBLE_START); }
    }

    public boolean isBibleLexiconStart() {
        return isBibleLexiconStart;
    }

    public void setBibleLexiconStart(boolean bibleLexiconStart) {
        this.isBibleLexiconStart = bibleLexiconStart;
        if (bibleLexiconStart) { setType(Type.BIBLE_LEXICON_START); }
    }

    public boolean isBibleReferenceStart() {
        return isBibleReferenceStart;
    }

    public void setBibleReferenceStart(boolean bibleReferenceStart) {
        this.isBibleReferenceStart = bibleReferenceStart;
        if (bibleReferenceStart) { setType(Type.BIBLE_REFERENCE_START); }
    }
}
