package backend;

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

    /** Nickname, recovery mail, recovery phone and picture url of an account ("null" where unset). */
    public static String account(BackendServer server, String loginname) {
        synchronized (server.getPortal()) {
            for (Portal.User u : server.getPortal().users) {
                if (u.loginname.equals(loginname)) return u.nickname + "|" + u.recoveryEmail + "|" + u.recoveryPhone + "|" + u.image;
            }
            return null;
        }
    }

    /** The one-time login code the server holds for this account (what it would mail), or null. */
    public static String oneTimeCode(BackendServer server, String loginname) {
        synchronized (server.getPortal()) {
            for (Portal.User u : server.getPortal().users) {
                if (u.loginname.equals(loginname)) return u.otlc;
            }
            return null;
        }
    }

    /** Test hook: the password changed on the portal, so the app's stored one is wrong (1103). */
    public static void changePassword(BackendServer server, String loginname, String password) {
        synchronized (server.getPortal()) {
            for (Portal.User u : server.getPortal().users) {
                if (u.loginname.equals(loginname)) u.password = password;
            }
        }
    }

    /** Whether the account is a member of the group with this invitation code. */
    public static boolean isMember(BackendServer server, String loginname, String code) {
        synchronized (server.getPortal()) {
            for (Portal.Group g : server.getPortal().groups) {
                for (Portal.Membership m : g.members) {
                    if (g.code.equals(code) && m.user.loginname.equals(loginname)) return true;
                }
            }
            return false;
        }
    }
}
