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

    /** Nickname, image URL, recovery mail and phone of a live account (null where unset), or null. */
    public static String[] user(BackendServer server, String loginname) {
        synchronized (server.getPortal()) {
            for (Portal.User u : server.getPortal().users) {
                if (!u.deleted && u.loginname.equals(loginname)) return new String[]{u.nickname, u.image, u.recoveryEmail, u.recoveryPhone};
            }
        }
        return null;
    }

    /** The push tokens registered for an account. */
    public static java.util.List<String> pushTokens(BackendServer server, String loginname) {
        java.util.List<String> tokens = new java.util.ArrayList<>();
        synchronized (server.getPortal()) {
            int id = server.getPortal().findUserId(loginname);
            server.getPortal().pushDevices.forEach((token, owner) -> {
                if (owner.startsWith(id + ":")) tokens.add(token);
            });
        }
        return tokens;
    }
}
