package backend;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What the job tests read of the backend stand-in's state. Portal's data classes are
 * package-private, so readers here hand out plain values.
 */
public class ServerState {

    /** Whether a live group or chat item with this text exists on the server. */
    public static boolean hasItem(BackendServer server, String text) {
        for (Portal.Item it : server.getPortal().items) {
            if (!it.deleted && text.equals(it.text)) return true;
        }
        return false;
    }

    // the readers below lock the portal as its requests do (the app's requests run on other threads)

    /** Id of the group with this title. */
    public static int groupId(BackendServer server, String title) {
        synchronized (server.getPortal()) {
            for (Portal.Group g : server.getPortal().groups) {
                if (g.title.equals(title)) return g.id;
            }
            return -1;
        }
    }

    /** Whether the account (by login name) is a member of the group with this title. */
    public static boolean isMember(BackendServer server, String title, String loginname) {
        synchronized (server.getPortal()) {
            for (Portal.Group g : server.getPortal().groups) {
                for (Portal.Membership m : g.members) {
                    if (g.title.equals(title) && m.user.loginname.equals(loginname)) return true;
                }
            }
            return false;
        }
    }

    /** Whether the account accepted the clean-up of the group with this title. */
    public static boolean acceptedCleanup(BackendServer server, String title, String loginname) {
        synchronized (server.getPortal()) {
            int userId = server.getPortal().findUserId(loginname);
            for (Portal.Group g : server.getPortal().groups) {
                if (g.title.equals(title)) return g.acceptedCleanup.contains(userId);
            }
            return false;
        }
    }

    /** Id of the live chat joining the two accounts (by login name), or -1. */
    public static int chatId(BackendServer server, String loginA, String loginB) {
        synchronized (server.getPortal()) {
            for (Portal.Chat c : server.getPortal().chats) {
                boolean ab = c.a.loginname.equals(loginA) && c.b.loginname.equals(loginB);
                if (!c.deleted && (ab || (c.a.loginname.equals(loginB) && c.b.loginname.equals(loginA)))) return c.id;
            }
            return -1;
        }
    }

    /** Attachment kinds of the live chat message with this text, or null if there is none. */
    public static List<String> chatMessageKinds(BackendServer server, String text) {
        synchronized (server.getPortal()) {
            for (Portal.Item it : server.getPortal().items) {
                if (!it.deleted && it.chat != null && text.equals(it.text)) {
                    List<String> kinds = new ArrayList<>();
                    for (Portal.Attachment a : it.attachments) kinds.add(a.kind);
                    return kinds;
                }
            }
            return null;
        }
    }

    /** A request by the account's own device (it logs in first), e.g. GET /feeditems as the app fetches. */
    public static void requestAs(BackendServer server, String loginname, String password, String method, String path) throws Exception {
        Map<String, String> form = new HashMap<>();
        form.put("loginname", loginname);
        form.put("password", password);
        Map<String, String> query = new HashMap<>();
        query.put("sid", server.getPortal().handle("POST", "/login", new HashMap<>(), form).getString("sessionID"));
        server.getPortal().handle(method, path, query, new HashMap<>());
    }
}
