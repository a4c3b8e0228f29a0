/*
 * Holds a group's id, title, image URL, user count, chat and write modes and int date fields. From
 * these it derives an initials avatar and the days left until the confirmation date.
 * confirmationDate is read as seconds since the epoch, and 0 means it is unset.
 */
package dbg.de.konapp.models;

import android.content.Context;
import android.graphics.Bitmap;

import dbg.de.konapp.utils.AvatarHelper;

import java.util.Calendar;

public class Group {

    /**
     * Values for writeMode.
     */
    public static final int WRITE_MODE_EVERYTHING = 0;
    public static final int WRITE_MODE_ANSWERS_ONLY = 1;

    /**
     * Values for chatMode.
     */
    public static final int CHAT_MODE_MANAGERS_TO_USERS_ONLY = 0;
    public static final int CHAT_MODE_MANAGERS_AND_USERS = 1;

    private int id;
    private String title;
    private String imageUrl;
    private int userCount;
    private int changeDate;
    private int confirmationDate; // 0 if no confirmation date is set
    private int chatMode;
    private int writeMode;
    private boolean deletionSuspended;
    private int lastOpened;


    /**
     * Leaves every field at its Java default, so confirmationDate is 0 and getDaysToConfirmation
     * returns -1 until it is set.
     */
    public Group() {
    }

    /**
     * chatMode, writeMode, deletionSuspended and lastOpened keep their defaults here and need
     * their setters.
     */
    public Group(int id, String title, String imageUrl, int userCount, int changeDate, int confirmationDate) {
        this.id = id;
        this.title = title;
        this.imageUrl = imageUrl;
        this.userCount = userCount;
        this.changeDate = changeDate;
        this.confirmationDate = confirmationDate;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public int getUserCount() {
        return userCount;
    }

    public void setUserCount(int userCount) {
        this.userCount = userCount;
    }

    public int getChangeDate() {
        return changeDate;
    }

    public void setChangeDate(int changeDate) {
        this.changeDate = changeDate;
    }

    public int getConfirmationDate() {
        return confirmationDate;
    }

    public void setConfirmationDate(int confirmationDate) {
        this.confirmationDate = confirmationDate;
    }

    public int getChatMode() {
        return chatMode;
    }

    public void setChatMode(int chatMode) {
        this.chatMode = chatMode;
    }

    public boolean isDeletionSuspended() {
        return deletionSuspended;
    }

    public void setDeletionSuspended(boolean deletionSuspended) {
        this.deletionSuspended = deletionSuspended;
    }

    public Bitmap getInitialsBitmap(Context context, float width, float height) {
        // Passes the title and id to AvatarHelper together with the requested size.
        return AvatarHelper.getInitialsAvatarBitmap(context,  getTitle(), getId(), width, height);
    }

    public int getWriteMode() {
        return writeMode;
    }

    public void setWriteMode(int writeMode) {
        this.writeMode = writeMode;
    }

    public int getLastOpened() {
        return lastOpened;
    }

    public void setLastOpened(int lastOpened) {
        this.lastOpened = lastOpened;
    }

    /**
     * Counts calendar days from today's midnight to the confirmation day's midnight; the result is
     * 0 on the day itself and negative once the date has passed.
     */
    public int getDaysToConfirmation() {

        if (confirmationDate > 0) {
            // confirmation date is given
            Calendar confirm = Calendar.getInstance();
            // Multiplying by 1000L widens to long first; an int product of seconds and 1000 would
            // overflow.
            confirm.setTimeInMillis(confirmationDate * 1000L);
            confirm.set(Calendar.HOUR_OF_DAY, 0);
            confirm.set(Calendar.MINUTE, 0);
            confirm.set(Calendar.SECOND, 0);

            Calendar today = Calendar.getInstance();
            today.set(Calendar.HOUR_OF_DAY, 0);
            today.set(Calendar.MINUTE, 0);
            today.set(Calendar.SECOND, 0);
            today.set(Calendar.MILLISECOND, 0);

            float differenceInSeconds = (confirm.getTimeInMillis() - today.getTimeInMillis()) / 1000f;
            float differenceInDays = differenceInSeconds / 86400f;

            // Rounding instead of truncating absorbs days that are an hour shorter or longer
            // around daylight saving changes, e.g. 23 hours give 82800 / 86400 ≈ 0.96, which
            // rounds to 1.
            return Math.round(differenceInDays);

        } else {
            // no confirmation date is set
            return -1;
        }
    }


}
