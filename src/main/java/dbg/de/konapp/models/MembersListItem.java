package dbg.de.konapp.models;

/**
 * One row of a group's member list: either a section header with a title or a member.
 */
public class MembersListItem {

    private String title;
    private User user;

    public MembersListItem(String headerTitle) {
        this.title = headerTitle;
    }

    public MembersListItem(User user) {
        this.user = user;
    }

    public boolean isHeader() {
        return user == null;
    }

    public String getTitle() {
        return title;
    }

    public User getUser() {
        return user;
    }
}
