package backend;

/** What the job tests read of the backend stand-in's state (its fields are package-private). */
public class ServerState {

    public static Portal.User user(BackendServer server, String loginname) {
        for (Portal.User u : server.getPortal().users) {
            if (loginname.equals(u.loginname)) return u;
        }
        return null;
    }

    /** The newest group or chat item whose text is the given one, or null. */
    public static Portal.Item item(BackendServer server, String text) {
        Portal.Item found = null;
        for (Portal.Item it : server.getPortal().items) {
            if (!it.deleted && text.equals(it.text)) found = it;
        }
        return found;
    }
}
