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

    /** The portal moves the event with this title by some days. */
    public static void moveEvent(BackendServer server, String title, int days) throws Exception {
        Portal p = server.getPortal();
        synchronized (p) {
            Portal.Attachment event = event(p, title);
            event.data.put("startDate", event.data.getInt("startDate") + days * 24 * 3600);
            for (Portal.Item it : p.items) {
                if (it.attachments.contains(event)) it.changedAt = Portal.now();
            }
        }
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

    /** Type and attachment kinds of the live item with this text, e.g. "2 image", or null. */
    public static String describeItem(BackendServer server, String text) {
        synchronized (server.getPortal()) {
            for (Portal.Item it : server.getPortal().items) {
                if (it.deleted || !text.equals(it.text)) continue;
                StringBuilder sb = new StringBuilder().append(it.type);
                for (Portal.Attachment a : it.attachments) sb.append(' ').append(a.kind);
                return sb.toString();
            }
        }
        return null;
    }

    /** Texts of the live answers to tasks, oldest first. */
    public static java.util.List<String> answers(BackendServer server) {
        java.util.List<String> texts = new java.util.ArrayList<>();
        synchronized (server.getPortal()) {
            for (Portal.Item it : server.getPortal().items) {
                if (!it.deleted && it.task != null) texts.add(it.text);
            }
        }
        return texts;
    }

    /** Votes per option of the survey, in the options' order. */
    public static java.util.Map<String, Integer> votes(BackendServer server) {
        java.util.Map<String, Integer> votes = new java.util.LinkedHashMap<>();
        synchronized (server.getPortal()) {
            for (Portal.Item it : server.getPortal().items) {
                Portal.Attachment survey = it.attachment("survey");
                if (survey == null) continue;
                org.json.JSONArray options = survey.data.optJSONArray("options");
                for (int i = 0; i < options.length(); i++) {
                    int id = options.optJSONObject(i).optInt("id");
                    votes.put(options.optJSONObject(i).optString("text"), (int) survey.responses.values().stream().filter(v -> v == id).count());
                }
            }
        }
        return votes;
    }

    /** Adds the account to the group with this invitation code, active or waiting for approval. */
    public static void addMember(BackendServer server, String code, String loginname, boolean active) {
        Portal p = server.getPortal();
        synchronized (p) {
            for (Portal.Group g : p.groups) {
                if (g.code.equals(code)) p.addMember(g, user(p, loginname), active ? Portal.STATUS_ACTIVE : Portal.STATUS_PENDING, Portal.ROLE_MEMBER);
            }
        }
    }

    /** A text item by this account in the group with this invitation code, created seconds ago. */
    public static void addItem(BackendServer server, String code, String loginname, String text, int secondsAgo) {
        Portal p = server.getPortal();
        synchronized (p) {
            Portal.Item it = new Portal.Item();
            it.id = p.newId();
            it.type = 1;
            it.user = user(p, loginname);
            it.text = text;
            it.createdAt = Portal.now() - secondsAgo;
            it.changedAt = it.createdAt;
            for (Portal.Group g : p.groups) {
                if (g.code.equals(code)) it.group = g;
            }
            p.items.add(it);
        }
    }

    /** Request bodies above this size get HTTP 413 from now on. */
    public static void limitBodyBytes(BackendServer server, long bytes) {
        server.maxBodyBytes = bytes;
    }

    private static Portal.User user(Portal p, String loginname) {
        for (Portal.User u : p.users) {
            if (u.loginname.equals(loginname)) return u;
        }
        throw new IllegalArgumentException(loginname);
    }
}
