/*
 * Holds one group or chat member as a mutable bean, filled through setters after the no-argument
 * constructor. equals and hashCode both cover all eight fields, so two instances are equal only
 * when every value matches. A user placed in a hash set or used as a map key must not be changed
 * afterwards, or it can no longer be found. getInitialsBitmap passes nickname and id to
 * AvatarHelper to draw a fallback avatar.
 */
package dbg.de.konapp.models;

import android.content.Context;
import android.graphics.Bitmap;

import dbg.de.konapp.utils.AvatarHelper;

import java.util.Objects;

/**
 * A member of a group or chat. Dates and the chats-fetched timestamp hold seconds; the recovery
 * flags are 1 when set.
 */
public class User {

    private int id;
    private String nickname;
    private String imageUrl;
    private int changeDate;
    private int chatsFetchedTimestamp;
    private int recoveryEmailSet;
    private int recoveryPhoneSet;
    private boolean isManager;

    public User() {
    }

    /**
     * FeedEntry.equals compares users, so every field takes part.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // getClass rather than instanceof, so an instance of a subclass never equals a plain User.
        if (o == null || getClass() != o.getClass()) return false;
        User user = (User) o;
        // Primitive fields compare with ==; the two strings go through Objects.equals, so a null
        // nickname or image URL equals another null.
        return id == user.id &&
                changeDate == user.changeDate &&
                chatsFetchedTimestamp == user.chatsFetchedTimestamp &&
                recoveryEmailSet == user.recoveryEmailSet &&
                recoveryPhoneSet == user.recoveryPhoneSet &&
                isManager == user.isManager &&
                Objects.equals(nickname, user.nickname) &&
                Objects.equals(imageUrl, user.imageUrl);
    }

    @Override
    public int hashCode() {
        // Uses the same eight fields as equals, which keeps equal users at equal hashes.
        return Objects.hash(id, nickname, imageUrl, changeDate, chatsFetchedTimestamp, recoveryEmailSet, recoveryPhoneSet, isManager);
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    /**
     * Null when the user has no picture; callers then draw the initials.
     */
    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public int getChangeDate() {
        return changeDate;
    }

    public void setChangeDate(int changeDate) {
        this.changeDate = changeDate;
    }

    public int getChatsFetchedTimestamp() {
        return chatsFetchedTimestamp;
    }

    public void setChatsFetchedTimestamp(int chatsFetchedTimestamp) {
        this.chatsFetchedTimestamp = chatsFetchedTimestamp;
    }

    public int getRecoveryEmailSet() {
        return recoveryEmailSet;
    }

    public void setRecoveryEmailSet(int recoveryEmailSet) {
        this.recoveryEmailSet = recoveryEmailSet;
    }

    public int getRecoveryPhoneSet() {
        return recoveryPhoneSet;
    }

    public void setRecoveryPhoneSet(int recoveryPhoneSet) {
        this.recoveryPhoneSet = recoveryPhoneSet;
    }

    /**
     * Set by DatabaseManager from the member's role in the group being listed.
     */
    public boolean isManager() {
        return isManager;
    }

    public void setManager(boolean manager) {
        isManager = manager;
    }

    /**
     * Nickname and id are read through the getters at call time, so a later setter call changes
     * the next bitmap; width and height are passed on unchanged.
     */
    public Bitmap getInitialsBitmap(Context context, float width, float height) {
        return AvatarHelper.getInitialsAvatarBitmap(context, getNickname(), getId(), width, height);
    }
}
