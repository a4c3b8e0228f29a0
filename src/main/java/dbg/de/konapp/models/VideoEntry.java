package dbg.de.konapp.models;

import android.content.Context;

public class VideoEntry extends MediaFeedEntry {

    private String videoUrl;

    public VideoEntry(Context context, FeedEntry feedEntry) {
        super(context, feedEntry);
        // VIDEO replaces the type copied from the source entry by the parent constructor.
        setType(Type.VIDEO);
    }

    /**
     * Copies the photo entry field by field. The headline follows only when a user is present, and
     * VIDEO is set last.
     */
    public VideoEntry(Context context, MediaFeedEntry photoEntry) {
        super(context);
        super.setTaskAnswer(photoEntry.isTaskAnswer());
        setBody(photoEntry.getBody());
        setDate(photoEntry.getDate());
        setChangeDate(photoEntry.getChangeDate());
        setIsPrivate(photoEntry.isPrivate());
        setLink(photoEntry.getLink());
        setDocument(photoEntry.getDocument());

        if (photoEntry.getUser() != null) {
            setUser(photoEntry.getUser());
            setHeadline(photoEntry.getHeadline());
        }

        setImageUrl(photoEntry.getImageUrl());
        setImageHeight(photoEntry.getImageHeight());
        setImageWidth(photoEntry.getImageWidth());

        setType(Type.VIDEO);
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }
}
