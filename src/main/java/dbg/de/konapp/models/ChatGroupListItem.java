package dbg.de.konapp.models;

import android.content.Context;
import android.graphics.Bitmap;

import dbg.de.konapp.utils.AvatarHelper;

import java.util.Date;
import java.util.Objects;

/**
 * One row of the start list: a group or a chat with its latest message and the number of entries
 * added since it was last opened. status is the membership status; 1 means active.
 */
public class ChatGroupListItem {

    private int id;
    private String title;
    private String lastMessage;
    private Date lastMessageDate;
    private String imageUrl;
    private int status;
    private boolean isChat;
    private int notificationCount;

    public ChatGroupListItem() {
    }

    /**
     * MainFragment refills its list when old and new items differ by equals, so every field
     * takes part.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ChatGroupListItem item = (ChatGroupListItem) o;
        return id == item.id &&
                status == item.status &&
                isChat == item.isChat &&
                notificationCount == item.notificationCount &&
                Objects.equals(title, item.title) &&
                Objects.equals(lastMessage, item.lastMessage) &&
                Objects.equals(lastMessageDate, item.lastMessageDate) &&
                Objects.equals(imageUrl, item.imageUrl);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, title, lastMessage, lastMessageDate, imageUrl, status, isChat, notificationCount);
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

    public String getLastMessage() {
        return lastMessage;
    }

    public void setLastMessage(String lastMessage) {
        this.lastMessage = lastMessage;
    }

    /**
     * Null when the group or chat has no entry yet.
     */
    public Date getLastMessageDate() {
        return lastMessageDate;
    }

    public void setLastMessageDate(Date lastMessageDate) {
        this.lastMessageDate = lastMessageDate;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public boolean isChat() {
        return isChat;
    }

    public void setChat(boolean chat) {
        isChat = chat;
    }

    public int getNotificationCount() {
        return notificationCount;
    }

    public void setNotificationCount(int notificationCount) {
        this.notificationCount = notificationCount;
    }

    public Bitmap getInitialsBitmap(Context context, float width, float height) {
        return AvatarHelper.getInitialsAvatarBitmap(context, getTitle(), getId(), width, height);
    }
}
