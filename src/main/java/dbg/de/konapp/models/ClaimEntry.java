/*
 * Holds a feed entry that also carries a claim: a verse range, claim text and source, image size
 * and URL, and a video URL. The constructor copies the shared fields from an existing FeedEntry,
 * and the setters fill in the claim fields afterwards. Only getClaimText changes what it returns;
 * every other getter returns its field as set.
 */
package dbg.de.konapp.models;

import android.content.Context;

public class ClaimEntry extends FeedEntry {

    private String startVerse;
    private String endVerse;
    private String claimText;
    private String claimSource;
    private String imageUrl;
    private int imageHeight;
    private int imageWidth;
    private String videoUrl;

    public ClaimEntry(Context context, FeedEntry feedEntry) {
        super(context, feedEntry.getId(), feedEntry.getBody(), feedEntry.getDate(), feedEntry.getType(),
                feedEntry.getGroupId());
        // These fields are not constructor parameters of the parent, so they are copied here one
        // by one.
        super.setChangeDate(feedEntry.getChangeDate());
        super.setIsPrivate(feedEntry.isPrivate());
        super.setLink(feedEntry.getLink());
        super.setDocument(feedEntry.getDocument());

        // The headline is copied only together with a user, so a source entry with no user leaves
        // both unset.
        if (feedEntry.getUser() != null) {
            setUser(feedEntry.getUser());
            setHeadline(feedEntry.getHeadline());
        }
    }

    public String getStartVerse() {
        return this.startVerse;
    }

    public void setStartVerse(String startVerse) {
        this.startVerse = startVerse;
    }

    public String getEndVerse() {
        return this.endVerse;
    }

    public void setEndVerse(String endVerse) {
        this.endVerse = endVerse;
    }

    public String getClaimText() {
        if (this.claimText != null) {
            // Replaces the two-character sequence backslash-n, not real line breaks, with a space.
            String formatted = this.claimText.replace("\\n", " ");
            // A 450-character text becomes its first 398 characters plus "[...]", 403 in all. A
            // text of exactly 400 characters is returned whole.
            if (formatted.length() > 400) {
                return formatted.substring(0, 398) + "[...]";
            }
            return formatted;
        }
        return null;
    }

    public void setClaimText(String claimText) {
        this.claimText = claimText;
    }

    public String getClaimSource() {
        return this.claimSource;
    }

    public void setClaimSource(String claimSource) {
        this.claimSource = claimSource;
    }

    /**
     * Returns this class's own field, filled only through setImageUrl, rather than the parent's
     * value.
     */
    @Override
    public String getImageUrl() {
        return this.imageUrl;
    }

    public void setImageUrl(String url) {
        this.imageUrl = url;
    }

    public int getImageHeight() {
        return this.imageHeight;
    }

    public void setImageHeight(int imageHeight) {
        this.imageHeight = imageHeight;
    }

    public int getImageWidth() {
        return this.imageWidth;
    }

    public void setImageWidth(int imageWidth) {
        this.imageWidth = imageWidth;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }
}
