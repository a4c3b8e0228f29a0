package dbg.de.konapp.models;

import android.content.Context;

import java.util.Date;

/**
 * An event in a group feed. Built from a plain entry as MediaFeedEntry is; the type is always
 * EVENT. getId() is the feed entry's id, getEventId() the event's own id on the server. The body
 * holds HTML.
 */
public class EventEntry extends FeedEntry {

    private int eventId;
    private String title;
    private String location;
    private Date eventStartDate;
    private Date eventEndDate;
    private int numberOfParticipants;
    private int maxNumberOfParticipants;
    private boolean responsesDisabled;
    private int currentUserStatus;

    public EventEntry(Context context, FeedEntry entry) {
        super(context, entry, Type.EVENT);
    }

    public int getEventId() {
        return eventId;
    }

    public void setEventId(int eventId) {
        this.eventId = eventId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public Date getEventStartDate() {
        return eventStartDate;
    }

    public void setEventStartDate(Date eventStartDate) {
        this.eventStartDate = eventStartDate;
    }

    /**
     * Null when the event has no end.
     */
    public Date getEventEndDate() {
        return eventEndDate;
    }

    public void setEventEndDate(Date eventEndDate) {
        this.eventEndDate = eventEndDate;
    }

    public int getNumberOfParticipants() {
        return numberOfParticipants;
    }

    public void setNumberOfParticipants(int numberOfParticipants) {
        this.numberOfParticipants = numberOfParticipants;
    }

    /**
     * 0 means no limit.
     */
    public int getMaxNumberOfParticipants() {
        return maxNumberOfParticipants;
    }

    public void setMaxNumberOfParticipants(int maxNumberOfParticipants) {
        this.maxNumberOfParticipants = maxNumberOfParticipants;
    }

    public boolean isResponsesDisabled() {
        return responsesDisabled;
    }

    public void setResponsesDisabled(boolean responsesDisabled) {
        this.responsesDisabled = responsesDisabled;
    }

    /**
     * 1 accepted, 2 declined, 0 no answer yet.
     */
    public int getCurrentUserStatus() {
        return currentUserStatus;
    }

    public void setCurrentUserStatus(int currentUserStatus) {
        this.currentUserStatus = currentUserStatus;
    }
}
