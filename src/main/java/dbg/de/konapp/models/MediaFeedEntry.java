/*
 * Extends a feed entry with media and Bible claim data: a verse range, claim text and source, an
 * image URL with its size, and a video URL, all filled through setters. Its copy constructor
 * repeats FeedEntry's protected copy step but keeps the source's type.
 */
package dbg.de.konapp.models;

import android.content.Context;

public class MediaFeedEntry extends FeedEntry {

    private String startVerse;
    private String endVerse;

    private String claimText;
    private String claimSource;

    private String imageUrl;
    private int imageWidth;
    private int imageHeight;

    private String videoUrl;

    /**
     * An empty SIMPLE entry; VideoEntry fills it field by field.
     */
    public MediaFeedEntry(Context context) {
        super(context);
    }

    /**
     * Runs the dated FeedEntry constructor with the source type, so headline, prefix and icon are
     * computed before the change date and user are copied; without a source user the type default
     * headline stays.
     */
    public MediaFeedEntry(Context context, FeedEntry entry) {
        super(context, entry.getId(), entry.getBody(), entry.getDate(), entry.getType(), entry.getGroupId());
        super.setChangeDate(entry.getChangeDate());
        super.setIsPrivate(entry.isPrivate());
        super.setLink(entry.getLink());
        super.setDocument(entry.getDocument());

        if (entry.getUser() != null) {
            setUser(entry.getUser());
            setHeadline(entry.getHeadline());
        }
    }

    public String getStartVerse() {
        return startVerse;
    }

    public void setStartVerse(String startVerse) {
        this.startVerse = startVerse;
    }

    public String getEndVerse() {
        return endVerse;
    }

    public void setEndVerse(String endVerse) {
        this.endVerse = endVerse;
    }

    public String getClaimText() {
        if (claimText != null) {
            // Replaces the two-character sequence of backslash and n, not real line breaks, with a
            // space.
            String result = claimText.replace("\\n", " ");

            // cut text to fixed length
            if (result.length() > 400) {
                result = result.substring(0, 398) + "[...]";
            }

            return result;
        } else {
            return null;
        }
    }

    public void setClaimText(String claimText) {
        this.claimText = claimText;
    }

    public String getClaimSource() {
        return claimSource;
    }

    public void setClaimSource(String claimSource) {
        this.claimSource = claimSource;
    }

    @Override
    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public int getImageHeight() {
        return imageHeight;
    }

    public void setImageHeight(int imageHeight) {
        this.imageHeight = imageHeight;
    }

    public int getImageWidth() {
        return imageWidth;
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
