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

    /** The bible passage ("JHN 3,16") attached to the live item with this text, or null. */
    public static String bibleSourceOf(BackendServer server, String text) {
        for (Portal.Item it : server.getPortal().items) {
            if (!it.deleted && text.equals(it.text) && it.attachment("bible") != null) {
                return it.attachment("bible").data.optString("source");
            }
        }
        return null;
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

    /** The event answer (1 yes, 2 no) of this user to the event with this title, or null. */
    public static Integer eventAnswer(BackendServer server, String title, String loginname) {
        Portal.Attachment event = event(server.getPortal(), title);
        return event.responses.get(server.getPortal().findUserId(loginname));
    }

    /** Another device answers the event with this title: its login and request, as the app sends them. */
    public static void answerEvent(BackendServer server, String title, String loginname, String password, int status) throws Exception {
        Portal p = server.getPortal();
        java.util.Map<String, String> form = new java.util.HashMap<>();
        form.put("loginname", loginname);
        form.put("password", password);
        String sid = p.handle("POST", "/login", form, form).getString("sessionID");
        form.put("sid", sid);
        form.put("userId", String.valueOf(p.findUserId(loginname)));
        form.put("status", String.valueOf(status));
        p.handle("POST", "/event/" + event(p, title).id + "/participants", form, form);
    }

    private static Portal.Attachment event(Portal p, String title) {
        for (Portal.Item it : p.items) {
            Portal.Attachment event = it.attachment("event");
            if (event != null && title.equals(event.data.optString("title"))) return event;
        }
        return null;
    }

    /** The messageNotifications value this user's device is registered for push with, or null. */
    public static String pushRegistration(BackendServer server, String loginname) {
        Portal p = server.getPortal();
        String prefix = p.findUserId(loginname) + ":";
        synchronized (p) {
            for (String v : p.pushDevices.values()) {
                if (v.startsWith(prefix)) return v.substring(prefix.length());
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
