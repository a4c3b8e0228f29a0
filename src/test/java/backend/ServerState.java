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
