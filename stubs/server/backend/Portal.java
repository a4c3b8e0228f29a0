/*
 * Stand-in for the web portal behind the app API (WEB_BASE_URL + "/api/app"), which cannot be had
 * here: its data and rules, held in memory. Users and sessions, one-time login codes, groups with
 * invitation codes, chats, feed items with attachments, task answers, survey votes and event
 * participation. BackendServer carries the HTTP side; Seed fills in what the portal would hold.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.awt.image.BufferedImage;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

/**
 * Keeps accounts, sessions, groups, chats and feed items in memory and answers app API calls with
 * JSON whose status is 0, refusing with ApiError's numeric status or with NotFound for an unknown
 * route. The synchronized handle matches method and path. Account creation, login and code
 * requests need no session, a group join without sid (or with sid "null") acts for the path's
 * user, and everything else resolves sid to a live user first. One counter gives ids to users,
 * groups, chats, items, attachments and files. Changes stamp changedAt, so feedItems can return
 * only items changed since a given time or items in groups joined since then.
 */
public class Portal {

    // status codes of the app API (ApiManager's ERROR_ constants; 1201 = event full)
    static final int NOT_LOGGED_IN = 1001;
    static final int ACCESS_DENIED = 1002;
    static final int USER_NOT_FOUND = 1101;
    static final int INVALID_PASSWORD = 1103;
    static final int INVALID_ACTIVATION_CODE = 1105;
    static final int RECOVERY_INFORMATION_ALREADY_EXISTS = 1107;
    static final int EVENT_FULL = 1201;

    static final int ROLE_MEMBER = 0;
    static final int ROLE_MANAGER = 1;
    static final int STATUS_ACTIVE = 1;
    static final int STATUS_PENDING = 0;

    static final int TYPE_TASK = 3;

    private static final String CODE_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";

    static class ApiError extends Exception {
        final int status;

        ApiError(int status) {
            super("status " + status);
            this.status = status;
        }
    }

    /** An unknown path; the server answers 404. */
    static class NotFound extends Exception {
    }

    static class User {
        int id;
        String nickname, image, loginname, password, recoveryEmail, recoveryPhone, otlc;
        int chatsFetched;
        boolean deleted;
    }

    static class Membership {
        User user;
        int status, role;
        /** When the member joined: the group's older items count as changed for them since then. */
        int since = now();
    }

    static class Group {
        int id;
        String title, image, code;
        Integer confirmationDate;
        int chatMode, writeMode;
        List<Membership> members = new ArrayList<>();
        Set<Integer> acceptedCleanup = new HashSet<>();
    }

    static class Chat {
        int id;
        Group group;
        User a, b;
        boolean deleted;
    }

    /** kind plus its fixed fields in data; responses holds votes (user -> option) or participation (user -> 1/2). */
    static class Attachment {
        int id;
        String kind;
        JSONObject data = new JSONObject();
        Map<Integer, Integer> responses = new LinkedHashMap<>();
    }

    /** A feed item of a group or chat, or (task != null) an answer to a task item. */
    static class Item {
        int id, type, createdAt, changedAt;
        Group group;
        Chat chat;
        Item task;
        String text, link;
        User user;
        List<Attachment> attachments = new ArrayList<>();
        boolean deleted;

        Attachment attachment(String kind) {
            for (Attachment a : attachments) {
                if (a.kind.equals(kind)) return a;
            }
            return null;
        }
    }

    final String baseUrl;
    final Map<String, byte[]> files = new HashMap<>();
    final List<User> users = new ArrayList<>();
    final List<Group> groups = new ArrayList<>();
    final List<Chat> chats = new ArrayList<>();
    final List<Item> items = new ArrayList<>();
    private final Map<String, User> sessions = new HashMap<>();
    final Map<String, String> pushDevices = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private int nextId = 1;

    Portal(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    static int now() {
        return (int) (System.currentTimeMillis() / 1000);
    }

    int newId() {
        return nextId++;
    }

    /** Id of the account with this login name, or -1: lets tests see what the app did here. */
    public synchronized int findUserId(String loginname) {
        User u = userByLoginname(loginname);
        return u == null ? -1 : u.id;
    }

    // ---- routing: path is the part after /api/app, without the query ----

    synchronized JSONObject handle(String method, String path, Map<String, String> query, Map<String, String> form)
            throws ApiError, NotFound, JSONException {
        String[] p = path.substring(1).split("/");
        boolean post = method.equals("POST");
        boolean get = method.equals("GET");
        boolean delete = method.equals("DELETE");

        if (post && path.equals("/user")) return createUser(form);
        if (post && path.equals("/login")) return login(form);
        if (post && path.equals("/requestotlc")) return requestOtlc(form);

        // a link can start the app before any login: with no session, the path's user joins
        String sid = query.get("sid");
        if (post && p.length == 3 && p[0].equals("user") && p[2].equals("joingroup")) {
            return joinGroup(sid == null || sid.equals("null") ? user(id(p[1])) : session(sid), id(p[1]), form);
        }
        User me = session(sid);
        if (post && path.equals("/user/me")) return updateMe(me, form);
        if (post && path.equals("/user/me/leavegroup")) return leaveGroup(me, intParam(form, "groupId"));
        if (post && path.equals("/user/me/acceptgcs")) return acceptCleanup(me, intParam(form, "groupId"));
        if (post && path.equals("/user/me/delete")) return deleteMe(me);
        if (get && p.length == 2 && p[0].equals("user")) return getUser(id(p[1]));
        if (get && p.length == 2 && p[0].equals("groups")) return getGroup(me, id(p[1]));
        if (get && path.equals("/feeditems")) return feedItems(me, query);
        if (post && path.equals("/feeditems")) return createItem(me, form);
        if (post && p.length == 2 && p[0].equals("feeditems")) return updateItem(me, id(p[1]), form);
        if (delete && p.length == 2 && p[0].equals("feeditems")) return deleteItem(me, id(p[1]));
        if (post && p.length == 3 && path.startsWith("/attachments/task/")) return addAnswer(me, id(p[2]), form);
        if (post && p.length == 3 && path.startsWith("/taskanswer/update/")) return updateAnswer(me, id(p[2]), form);
        if (post && p.length == 3 && path.startsWith("/taskanswer/delete/")) return deleteAnswer(me, id(p[2]));
        if (post && p.length == 3 && path.startsWith("/attachments/survey/")) return vote(me, id(p[2]), form);
        if (post && p.length == 3 && p[0].equals("event") && p[2].equals("participants")) return participate(me, id(p[1]), form);
        if (post && path.equals("/chat")) return createChat(me, intParam(form, "userId"), intParam(form, "groupId"));
        if (delete && p.length == 2 && p[0].equals("chat")) return deleteChat(me, id(p[1]));
        if (post && path.equals("/pushnotifications/register")) return registerPush(me, query, true);
        if (get && path.equals("/pushnotifications/unregister")) return registerPush(me, query, false);
        throw new NotFound();
    }

    // ---- accounts and sessions ----

    private JSONObject createUser(Map<String, String> form) throws ApiError, JSONException {
        String nickname = required(form, "nickname");
        User u = new User();
        u.id = newId();
        u.nickname = nickname;
        u.loginname = "konfi" + u.id + "-" + code(4).toLowerCase();
        u.password = code(12);
        users.add(u);
        System.out.println("[backend] account " + u.id + " created for \"" + nickname + "\": " + u.loginname);
        return ok().put("loginname", u.loginname).put("password", u.password);
    }

    private JSONObject login(Map<String, String> form) throws ApiError, JSONException {
        User u;
        if (form.containsKey("otlc")) {
            String code = form.get("otlc").replace("-", "").replace(" ", "").toUpperCase();
            u = null;
            for (User x : users) {
                if (!x.deleted && code.equals(x.otlc)) u = x;
            }
            if (u == null) throw new ApiError(USER_NOT_FOUND);
            u.otlc = null;
        } else {
            u = userByLoginname(required(form, "loginname"));
            if (u == null) throw new ApiError(USER_NOT_FOUND);
            if (!u.password.equals(required(form, "password"))) throw new ApiError(INVALID_PASSWORD);
        }
        String sid = code(24);
        sessions.put(sid, u);

        JSONArray cleanup = new JSONArray();
        for (Group g : groups) {
            Membership m = membership(g, u);
            // only confirmands are asked; the group's managers stay
            if (m != null && m.status == STATUS_ACTIVE && m.role == ROLE_MEMBER && g.confirmationDate != null
                    && g.confirmationDate < now() && !g.acceptedCleanup.contains(u.id)) {
                cleanup.put(g.id);
            }
        }
        return ok().put("sessionID", sid).put("loginname", u.loginname).put("password", u.password)
                .put("user", selfJson(u)).put("needsToAcceptSuspendedCleanupForGroupIds", cleanup);
    }

    private JSONObject requestOtlc(Map<String, String> form) throws ApiError, JSONException {
        String recovery = required(form, "recoveryString").trim();
        User u = null;
        for (User x : users) {
            if (!x.deleted && (recovery.equalsIgnoreCase(x.recoveryEmail) || samePhone(recovery, x.recoveryPhone))) u = x;
        }
        if (u == null) throw new ApiError(USER_NOT_FOUND);
        u.otlc = code(12);
        // stand-in for the mail or SMS the portal would send
        System.out.println("[backend] one-time login code for " + recovery + ": "
                + u.otlc.substring(0, 4) + "-" + u.otlc.substring(4, 8) + "-" + u.otlc.substring(8));
        return ok();
    }

    private JSONObject updateMe(User me, Map<String, String> form) throws ApiError, JSONException {
        String mail = form.get("recoveryEmail");
        String phone = form.get("recoveryPhone");
        for (User x : users) {
            if (x == me || x.deleted) continue;
            if ((mail != null && mail.trim().equalsIgnoreCase(x.recoveryEmail)) || (phone != null && samePhone(phone, x.recoveryPhone))) {
                throw new ApiError(RECOVERY_INFORMATION_ALREADY_EXISTS);
            }
        }
        String nickname = form.get("nickname");
        if (nickname != null && !nickname.trim().isEmpty()) me.nickname = nickname;
        if (mail != null && !mail.trim().isEmpty()) me.recoveryEmail = mail.trim();
        if (phone != null && !phone.trim().isEmpty()) me.recoveryPhone = phone.trim();
        byte[] image = decode(form, "imagedata");
        if (image != null) me.image = putFile("profil.jpg", image);
        return ok().put("user", userJson(me, true));
    }

    private JSONObject getUser(int id) throws ApiError, JSONException {
        return ok().put("user", userJson(user(id), false));
    }

    private JSONObject deleteMe(User me) throws JSONException {
        me.deleted = true;
        me.otlc = null;
        for (Group g : groups) g.members.remove(membership(g, me));
        sessions.values().removeIf(u -> u == me);
        pushDevices.values().removeIf(v -> v.startsWith(me.id + ":"));
        System.out.println("[backend] account " + me.id + " deleted");
        return ok();
    }

    private JSONObject registerPush(User me, Map<String, String> query, boolean register) throws ApiError, JSONException {
        String device = required(query, "deviceId");
        if (register) {
            pushDevices.put(device, me.id + ":" + query.get("messageNotifications"));
        } else {
            pushDevices.remove(device);
        }
        return ok();
    }

    // ---- groups and chats ----

    private JSONObject joinGroup(User me, int userId, Map<String, String> form) throws ApiError, JSONException {
        if (userId != me.id) throw new ApiError(ACCESS_DENIED);
        String code = required(form, "code").trim();
        for (Group g : groups) {
            if (g.code.equalsIgnoreCase(code)) {
                // a member who joins again gets the group back unchanged
                if (membership(g, me) == null) addMember(g, me, STATUS_ACTIVE, ROLE_MEMBER);
                return ok().put("group", groupJson(g)).put("chat", JSONObject.NULL);
            }
        }
        throw new ApiError(INVALID_ACTIVATION_CODE);
    }

    private JSONObject getGroup(User me, int groupId) throws ApiError, JSONException {
        Group g = group(groupId);
        if (membership(g, me) == null) throw new ApiError(ACCESS_DENIED);
        JSONArray members = new JSONArray();
        for (Membership m : g.members) members.put(membershipJson(m));
        return ok().put("group", groupJson(g).put("memberships", members));
    }

    private JSONObject leaveGroup(User me, int groupId) throws ApiError, JSONException {
        Group g = group(groupId);
        Membership m = membership(g, me);
        if (m == null) throw new ApiError(ACCESS_DENIED);
        g.members.remove(m);
        return ok();
    }

    private JSONObject acceptCleanup(User me, int groupId) throws ApiError, JSONException {
        Group g = group(groupId);
        if (membership(g, me) == null) throw new ApiError(ACCESS_DENIED);
        g.acceptedCleanup.add(me.id);
        return ok();
    }

    private JSONObject createChat(User me, int userId, int groupId) throws ApiError, JSONException {
        Group g = group(groupId);
        Membership mine = activeMembership(g, me);
        Membership other = null;
        for (Membership m : g.members) {
            if (m.user.id == userId && m.status == STATUS_ACTIVE && m.user != me) other = m;
        }
        // managers start chats; members only with a manager, and only in chat mode 1
        if (mine == null || other == null
                || !(mine.role == ROLE_MANAGER || (other.role == ROLE_MANAGER && g.chatMode == 1))) {
            throw new ApiError(ACCESS_DENIED);
        }
        for (Chat c : chats) {
            if (!c.deleted && c.group == g && ((c.a == me && c.b == other.user) || (c.b == me && c.a == other.user))) {
                return ok().put("chat", chatJson(c, me));
            }
        }
        return ok().put("chat", chatJson(addChat(g, me, other.user), me));
    }

    private JSONObject deleteChat(User me, int chatId) throws ApiError, JSONException {
        for (Chat c : chats) {
            if (c.id == chatId && !c.deleted && (c.a == me || c.b == me)) {
                c.deleted = true;
                return ok();
            }
        }
        throw new ApiError(ACCESS_DENIED);
    }

    // ---- feed items ----

    private JSONObject feedItems(User me, Map<String, String> query) throws ApiError, JSONException {
        int since = query.containsKey("changedSince") ? id(query.get("changedSince")) : 0;
        Integer groupId = query.containsKey("groupId") ? id(query.get("groupId")) : null;
        int now = now();
        me.chatsFetched = now;
        JSONArray list = new JSONArray();
        for (Item it : items) {
            if (it.deleted || it.task != null || !visible(me, it)) continue;
            if (it.changedAt < since && (it.group == null || membership(it.group, me).since < since)) continue;
            if (groupId != null && (it.group == null || it.group.id != groupId)) continue;
            list.put(itemJson(it, me));
        }
        return ok().put("feedItems", list).put("currentTime", now);
    }

    private JSONObject createItem(User me, Map<String, String> form) throws ApiError, JSONException {
        Item it = new Item();
        if (form.containsKey("groupId")) {
            it.group = group(intParam(form, "groupId"));
            Membership m = activeMembership(it.group, me);
            // write mode 1: members may only answer tasks
            if (m == null || (it.group.writeMode == 1 && m.role != ROLE_MANAGER)) throw new ApiError(ACCESS_DENIED);
        } else {
            int chatId = intParam(form, "chatId");
            for (Chat c : chats) {
                if (c.id == chatId && !c.deleted && (c.a == me || c.b == me)) it.chat = c;
            }
            if (it.chat == null) throw new ApiError(ACCESS_DENIED);
        }
        it.id = newId();
        it.user = me;
        it.createdAt = now();
        fill(it, form, false);
        items.add(it);
        return ok().put("feedItem", itemJson(it, me));
    }

    private JSONObject updateItem(User me, int id, Map<String, String> form) throws ApiError, JSONException {
        Item it = item(id);
        if (it.task != null || it.user != me) throw new ApiError(ACCESS_DENIED);
        fill(it, form, true);
        return ok().put("feedItem", itemJson(it, me));
    }

    private JSONObject deleteItem(User me, int id) throws ApiError, JSONException {
        Item it = item(id);
        if (it.task != null || !(it.user == me || isManager(it.group, me))) throw new ApiError(ACCESS_DENIED);
        it.deleted = true;
        return ok();
    }

    private JSONObject addAnswer(User me, int taskId, Map<String, String> form) throws ApiError, JSONException {
        Item task = item(taskId);
        if (task.type != TYPE_TASK || task.group == null || activeMembership(task.group, me) == null) throw new ApiError(ACCESS_DENIED);
        Item answer = new Item();
        answer.id = newId();
        answer.task = task;
        answer.group = task.group;
        answer.user = me;
        answer.createdAt = now();
        fill(answer, form, false);
        items.add(answer);
        task.changedAt = now();
        return ok().put("feedItem", itemJson(task, me));
    }

    private JSONObject updateAnswer(User me, int answerId, Map<String, String> form) throws ApiError, JSONException {
        Item answer = item(answerId);
        if (answer.task == null || answer.user != me) throw new ApiError(ACCESS_DENIED);
        fill(answer, form, true);
        answer.task.changedAt = now();
        return ok().put("feedItem", itemJson(answer.task, me));
    }

    private JSONObject deleteAnswer(User me, int answerId) throws ApiError, JSONException {
        Item answer = item(answerId);
        if (answer.task == null || !(answer.user == me || isManager(answer.group, me))) throw new ApiError(ACCESS_DENIED);
        answer.deleted = true;
        answer.task.changedAt = now();
        return ok().put("feedItem", itemJson(answer.task, me));
    }

    private JSONObject vote(User me, int surveyId, Map<String, String> form) throws ApiError, JSONException {
        Item it = item(surveyId);
        int option = intParam(form, "option");
        Attachment survey = it.attachment("survey");
        if (survey == null || !visible(me, it)) throw new ApiError(ACCESS_DENIED);
        JSONArray options = survey.data.getJSONArray("options");
        for (int i = 0; i < options.length(); i++) {
            if (options.getJSONObject(i).getInt("id") == option) {
                survey.responses.put(me.id, option);
                it.changedAt = now();
                return ok().put("feedItem", itemJson(it, me));
            }
        }
        throw new ApiError(ACCESS_DENIED);
    }

    private JSONObject participate(User me, int eventId, Map<String, String> form) throws ApiError, JSONException {
        int status = intParam(form, "status");
        if (intParam(form, "userId") != me.id || (status != 1 && status != 2)) throw new ApiError(ACCESS_DENIED);
        for (Item it : items) {
            Attachment event = it.attachment("event");
            if (it.deleted || event == null || event.id != eventId || !visible(me, it)) continue;
            if (event.data.getBoolean("responsesDisabled")) throw new ApiError(ACCESS_DENIED);
            int max = event.data.getInt("maxNumberOfParticipants");
            Integer before = event.responses.get(me.id);
            if (status == 1 && (before == null || before != 1) && max > 0 && participants(event) >= max) {
                throw new ApiError(EVENT_FULL);
            }
            event.responses.put(me.id, status);
            it.changedAt = now();
            return ok().put("feedItem", itemJson(it, me));
        }
        throw new ApiError(ACCESS_DENIED);
    }

    /**
     * Takes type, text, link and the uploads of a create or update form. On update, new media
     * replaces the old; without it, keepMedia=1 keeps image and video and keepDocument=1 the
     * document, else they go. Verses are replaced or removed.
     */
    private void fill(Item it, Map<String, String> form, boolean update) throws ApiError, JSONException {
        it.type = intParam(form, "type");
        it.text = required(form, "text");
        it.link = form.get("link");
        Attachment oldImage = it.attachment("image");
        Attachment oldVideo = it.attachment("video");
        Attachment oldDocument = it.attachment("document");
        it.attachments = new ArrayList<>();

        byte[] image = decode(form, "imagedata");
        byte[] video = decode(form, "videodata");
        if (image != null || video != null) {
            if (image != null) it.attachments.add(image(putFile(name(form, "imagename", "bild.jpg"), image), image));
            if (video != null) it.attachments.add(attachment("video").put("url", putFile(name(form, "videoname", "video.mp4"), video)).owner);
        } else if (update && "1".equals(form.get("keepMedia"))) {
            if (oldImage != null) it.attachments.add(oldImage);
            if (oldVideo != null) it.attachments.add(oldVideo);
        }

        byte[] document = decode(form, "documentdata");
        if (document != null) {
            String title = name(form, "documentname", "dokument.pdf");
            it.attachments.add(attachment("document").put("title", title).put("url", putFile(title, document)).owner);
        } else if (update && "1".equals(form.get("keepDocument")) && oldDocument != null) {
            it.attachments.add(oldDocument);
        }

        String verseStart = form.get("verseStart");
        if (verseStart != null) {
            it.attachments.add(bible(verseStart, form.get("verseEnd"), form.get("bibleText")));
        }
        it.changedAt = now();
    }

    // ---- building blocks, also used by Seed ----

    User addUser(String nickname, String loginname, String password) {
        User u = new User();
        u.id = newId();
        u.nickname = nickname;
        u.loginname = loginname;
        u.password = password;
        users.add(u);
        return u;
    }

    Group addGroup(String title, String code, Integer confirmationDate, int chatMode, int writeMode) {
        Group g = new Group();
        g.id = newId();
        g.title = title;
        g.code = code;
        g.confirmationDate = confirmationDate;
        g.chatMode = chatMode;
        g.writeMode = writeMode;
        groups.add(g);
        return g;
    }

    void addMember(Group g, User u, int status, int role) {
        Membership m = new Membership();
        m.user = u;
        m.status = status;
        m.role = role;
        g.members.add(m);
    }

    Chat addChat(Group g, User a, User b) {
        Chat c = new Chat();
        c.id = newId();
        c.group = g;
        c.a = a;
        c.b = b;
        chats.add(c);
        return c;
    }

    /** A small wrapper so attachment fields can be chained: attachment("video").put(..).owner */
    class Fields {
        final Attachment owner;

        Fields(Attachment owner) {
            this.owner = owner;
        }

        Fields put(String key, Object value) throws JSONException {
            owner.data.put(key, value == null ? JSONObject.NULL : value);
            return this;
        }
    }

    Fields attachment(String kind) {
        Attachment a = new Attachment();
        a.id = newId();
        a.kind = kind;
        return new Fields(a);
    }

    /** An image attachment with the size read from the picture (1 x 1 if it can't be read). */
    Attachment image(String url, byte[] bytes) throws JSONException {
        int width = 1;
        int height = 1;
        try {
            BufferedImage picture = ImageIO.read(new ByteArrayInputStream(bytes));
            if (picture != null) {
                width = picture.getWidth();
                height = picture.getHeight();
            }
        } catch (Exception e) {
            System.out.println("[backend] image size not readable: " + e);
        }
        return attachment("image").put("url", url).put("width", width).put("height", height).owner;
    }

    /** verseStart/verseEnd are verse uids like LUT_NT_JHN.3.16; source reads "JHN 3,16-18". */
    Attachment bible(String verseStart, String verseEnd, String text) throws JSONException {
        String[] start = verseStart.split("\\.");
        String source = start[0].substring(start[0].lastIndexOf('_') + 1) + " " + start[1] + (start.length > 2 ? "," + start[2] : "");
        if (verseEnd != null && !verseEnd.equals(verseStart)) {
            String[] end = verseEnd.split("\\.");
            source += "-" + (end[1].equals(start[1]) && end.length > 2 ? end[2] : end[1] + (end.length > 2 ? "," + end[2] : ""));
        }
        return attachment("bible").put("verseStart", verseStart).put("verseEnd", verseEnd)
                .put("text", text).put("source", source).owner;
    }

    String putFile(String name, byte[] bytes) {
        try {
            String path = "/files/" + newId() + "/" + URLEncoder.encode(name, "UTF-8");
            files.put(path, bytes);
            return baseUrl + path;
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- JSON ----

    private static JSONObject ok() throws JSONException {
        return new JSONObject().put("status", 0);
    }

    private static Object orNull(Object value) {
        return value == null ? JSONObject.NULL : value;
    }

    private JSONObject userJson(User u, boolean self) throws JSONException {
        JSONObject o = new JSONObject().put("id", u.id).put("nickname", u.nickname)
                .put("image", orNull(u.image)).put("chatsFetchedTimestamp", u.chatsFetched);
        if (self) {
            o.put("recoveryEmailSet", u.recoveryEmail != null ? 1 : 0).put("recoveryPhoneSet", u.recoveryPhone != null ? 1 : 0);
        }
        return o;
    }

    private JSONObject selfJson(User u) throws JSONException {
        JSONArray groupMemberships = new JSONArray();
        for (Group g : groups) {
            Membership m = membership(g, u);
            if (m != null) {
                groupMemberships.put(new JSONObject().put("group", groupJson(g)).put("status", m.status).put("role", m.role));
            }
        }
        JSONArray chatMemberships = new JSONArray();
        for (Chat c : chats) {
            if (!c.deleted && (c.a == u || c.b == u)) chatMemberships.put(new JSONObject().put("chat", chatJson(c, u)));
        }
        return userJson(u, true).put("groupMemberships", groupMemberships).put("chatMemberships", chatMemberships);
    }

    private JSONObject groupJson(Group g) throws JSONException {
        int count = 0;
        for (Membership m : g.members) {
            if (m.status == STATUS_ACTIVE) count++;
        }
        JSONObject o = new JSONObject().put("id", g.id).put("title", g.title).put("image", orNull(g.image))
                .put("userCount", count).put("chatMode", g.chatMode).put("writeMode", g.writeMode);
        if (g.confirmationDate != null) o.put("confirmationDate", g.confirmationDate);
        return o;
    }

    private JSONObject membershipJson(Membership m) throws JSONException {
        return new JSONObject().put("user", userJson(m.user, false)).put("status", m.status).put("role", m.role);
    }

    /** Title and image are the other participant's, seen from the viewer; null once that account is gone. */
    private JSONObject chatJson(Chat c, User viewer) throws JSONException {
        User other = c.a == viewer ? c.b : c.a;
        JSONArray memberships = new JSONArray();
        for (User u : new User[]{c.a, c.b}) {
            Membership m = membership(c.group, u);
            memberships.put(u.deleted ? JSONObject.NULL : new JSONObject().put("user", userJson(u, false))
                    .put("status", STATUS_ACTIVE).put("role", m != null ? m.role : ROLE_MEMBER));
        }
        return new JSONObject().put("id", c.id).put("title", other.deleted ? JSONObject.NULL : other.nickname)
                .put("image", other.deleted ? JSONObject.NULL : orNull(other.image)).put("memberships", memberships);
    }

    private JSONObject itemJson(Item it, User viewer) throws JSONException {
        JSONObject o = new JSONObject().put("id", it.id).put("type", it.type)
                .put("groupId", it.group != null ? it.group.id : JSONObject.NULL)
                .put("chatId", it.chat != null ? it.chat.id : JSONObject.NULL)
                .put("text", it.text).put("link", orNull(it.link))
                .put("createdAt", it.createdAt).put("changedAt", it.changedAt)
                .put("user", it.user == null || it.user.deleted ? JSONObject.NULL : userJson(it.user, false));
        if (it.task != null) o.put("taskId", it.task.id);
        JSONArray attachments = new JSONArray();
        for (Attachment a : it.attachments) attachments.put(attachmentJson(it, a, viewer));
        return o.put("attachments", attachments);
    }

    private JSONObject attachmentJson(Item it, Attachment a, User viewer) throws JSONException {
        JSONObject o = new JSONObject().put("id", a.id).put("kind", a.kind);
        JSONObject data = new JSONObject(a.data.toString());
        for (Iterator<String> keys = data.keys(); keys.hasNext(); ) {
            String key = keys.next();
            o.put(key, data.get(key));
        }
        if (a.kind.equals("task")) {
            JSONArray answers = new JSONArray();
            for (Item answer : items) {
                if (answer.task == it && !answer.deleted) answers.put(itemJson(answer, viewer));
            }
            o.put("answers", answers);
        } else if (a.kind.equals("event")) {
            Integer mine = a.responses.get(viewer.id);
            o.put("numberOfParticipants", participants(a)).put("currentUserStatus", mine == null ? 0 : mine);
        } else if (a.kind.equals("survey")) {
            JSONArray options = o.getJSONArray("options");
            for (int i = 0; i < options.length(); i++) {
                JSONObject option = options.getJSONObject(i);
                int votes = 0;
                for (int v : a.responses.values()) {
                    if (v == option.getInt("id")) votes++;
                }
                option.put("voteCount", votes);
            }
            o.put("votedByMe", a.responses.containsKey(viewer.id));
        }
        return o;
    }

    // ---- lookups ----

    private User session(String sid) throws ApiError {
        User u = sid == null ? null : sessions.get(sid);
        if (u == null || u.deleted) throw new ApiError(NOT_LOGGED_IN);
        return u;
    }

    private User user(int id) throws ApiError {
        for (User u : users) {
            if (u.id == id && !u.deleted) return u;
        }
        throw new ApiError(USER_NOT_FOUND);
    }

    private User userByLoginname(String loginname) {
        for (User u : users) {
            if (!u.deleted && u.loginname.equalsIgnoreCase(loginname.trim())) return u;
        }
        return null;
    }

    private Group group(int id) throws ApiError {
        for (Group g : groups) {
            if (g.id == id) return g;
        }
        throw new ApiError(ACCESS_DENIED);
    }

    private Item item(int id) throws ApiError {
        for (Item it : items) {
            if (it.id == id && !it.deleted) return it;
        }
        throw new ApiError(ACCESS_DENIED);
    }

    private static Membership membership(Group g, User u) {
        if (g == null) return null;
        for (Membership m : g.members) {
            if (m.user == u) return m;
        }
        return null;
    }

    private static Membership activeMembership(Group g, User u) {
        Membership m = membership(g, u);
        return m != null && m.status == STATUS_ACTIVE ? m : null;
    }

    private static boolean isManager(Group g, User u) {
        Membership m = activeMembership(g, u);
        return m != null && m.role == ROLE_MANAGER;
    }

    private static boolean visible(User u, Item it) {
        if (it.group != null) return activeMembership(it.group, u) != null;
        return it.chat != null && !it.chat.deleted && (it.chat.a == u || it.chat.b == u);
    }

    private static int participants(Attachment event) {
        int count = 0;
        for (int status : event.responses.values()) {
            if (status == 1) count++;
        }
        return count;
    }

    private static boolean samePhone(String a, String b) {
        return b != null && a.replaceAll("[^0-9+]", "").equals(b.replaceAll("[^0-9+]", ""));
    }

    // ---- parameters ----

    private static String required(Map<String, String> params, String key) throws ApiError {
        String value = params.get(key);
        if (value == null || value.isEmpty()) throw new ApiError(ACCESS_DENIED);
        return value;
    }

    private static int intParam(Map<String, String> params, String key) throws ApiError {
        return id(required(params, key));
    }

    private static int id(String text) throws ApiError {
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            throw new ApiError(ACCESS_DENIED);
        }
    }

    private static String name(Map<String, String> form, String key, String fallback) {
        String name = form.get(key);
        return name == null || name.trim().isEmpty() ? fallback : name.trim();
    }

    /** Base64 as the app sends it: Base64.DEFAULT, with a line break every 76 characters. */
    private static byte[] decode(Map<String, String> form, String key) throws ApiError {
        String data = form.get(key);
        if (data == null) return null;
        try {
            return Base64.getMimeDecoder().decode(data);
        } catch (IllegalArgumentException e) {
            throw new ApiError(ACCESS_DENIED);
        }
    }

    private String code(int length) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) sb.append(CODE_CHARS.charAt(random.nextInt(CODE_CHARS.length())));
        return sb.toString();
    }
}
