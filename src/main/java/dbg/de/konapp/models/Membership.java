package dbg.de.konapp.models;

/**
 * A user's place in a group or a chat: one of groupId and chatId is set, the other stays -1.
 * Status 1 means active.
 */
public class Membership {

    private long groupId = -1;
    private long chatId = -1;
    private User user;
    private int status;
    private int role;

    public Membership() {
    }

    public long getGroupId() {
        return groupId;
    }

    public void setGroupId(long groupId) {
        this.groupId = groupId;
    }

    public long getChatId() {
        return chatId;
    }

    public void setChatId(long chatId) {
        this.chatId = chatId;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getRole() {
        return role;
    }

    public void setRole(int role) {
        this.role = role;
    }
}
