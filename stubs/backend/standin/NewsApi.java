/*
 * Part of the stand-in backend (see Backend.java): announcements with hearts, views and comments,
 * and chat between residents and the offices.
 * announcements.php, announcement_detail.php, announcement_action.php, chat_threads.php,
 * chat_messages.php (GET, and multipart POST with an optional photo), chat_typing.php,
 * chat_unread.php.
 *
 * Announcements and the offices that chat come from seed.json (comments seeded under each
 * announcement's "comments"). Office staff answer chats on the web portal, which can't be had
 * here: tests act as staff through Backend.officeReply / officeTyping and read the resident's
 * typing signal through Backend.residentTyping. A reply from staff also marks the resident's
 * messages as read ("Seen").
 */
package standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static standin.Backend.error;
import static standin.Backend.json;

/**
 * Serves the announcement feed, detail and actions, and the resident's chat, from state held in
 * this object on top of the seed. Hearts and extra views are kept per announcement and added to
 * the seeded heartCount and viewCount each time item() builds a post. At registration, the seeded
 * comments are moved out of each announcement's JSON into the comment list, and a seeded reply
 * hangs under the nearest earlier comment that is not a reply. Comments, threads and messages all
 * draw ids from one counter. Replies stay one level deep, and deleting a comment also deletes its
 * replies. A chat thread is made on the resident's first message, or when a staff hook first
 * touches it. Reading a thread marks the staff messages read, and a staff reply marks the
 * resident's messages read. A typing signal shows for five seconds.
 */
final class NewsApi {

    private static final int COMMENT_MAX = 500;
    private static final long TYPING_MS = 5000;

    private record Comment(int id, int announcementId, int parentId, int accountId,
                           String authorName, boolean isOfficial, String createdAt, String body) {}

    private static final class ChatThread {
        int id, accountId;
        String rosterType, rosterId;
        long residentTypingAt, officeTypingUntil;
        String officeTypingName;
    }

    private static final class Message {
        int id, threadId;
        boolean fromResident;
        String name, body, attachmentUrl, sentAt;
        String readAt;   // when the other side read it, or null
    }

    private final Store store;
    private final Map<Integer, Set<Integer>> hearts = new HashMap<>();   // announcement -> accounts
    private final Map<Integer, Integer> views = new HashMap<>();        // announcement -> new views
    private final List<Comment> comments = new ArrayList<>();
    private final List<ChatThread> threads = new ArrayList<>();
    private final List<Message> messages = new ArrayList<>();
    private int nextId = 1;   // comments, threads and messages, like auto-increment keys

    private NewsApi(Store store) {
        this.store = store;
    }

    static NewsApi register(Backend b) {
        NewsApi n = new NewsApi(b.store);
        try {
            n.seedComments();
        } catch (JSONException e) {
            throw new IllegalStateException("seed comments are not valid: " + e.getMessage(), e);
        }

        // AnnounceActivity / MainActivity: the feed as seeded (newest first), with this account's counts.
        b.on("api", "announcements.php", "GET", true, call -> {
            JSONArray list = new JSONArray();
            for (int i = 0; i < n.store.announcements.length(); i++) {
                list.put(n.item(n.store.announcements.getJSONObject(i), call.account));
            }
            return json("success", true, "announcements", list);
        });

        // AnnouncementDetailActivity: ?id= -> announcement, canInteract, comments.
        b.on("api", "announcement_detail.php", "GET", true, call -> {
            JSONObject a = n.announcement(call.str("id"));
            if (a == null) {
                call.status = 404;
                return error("This announcement is no longer available.");
            }
            String refusal = n.refusal(call.account);
            return json("success", true,
                    "announcement", n.item(a, call.account),
                    "canInteract", refusal == null,
                    "interactReason", refusal == null ? "" : refusal,
                    "commentMax", COMMENT_MAX,
                    "comments", n.commentTree(a.getInt("announcementId"), call.account));
        });

        // AnnouncementDetailActivity: {action: view|heart|comment|delete, announcement_id, ...}.
        b.on("api", "announcement_action.php", "POST", true, call -> n.action(call));

        // ChatActivity: the resident's barangay and the municipal offices, with their threads.
        b.on("api", "chat_threads.php", "GET", true, call -> {
            Store.Account a = call.account;
            JSONArray rows = new JSONArray();
            rows.put(n.rosterRow(a, "barangay", String.valueOf(a.barangayId),
                    "Barangay " + n.store.barangayName(a.barangayId)));
            for (int i = 0; i < n.store.chatOffices.length(); i++) {
                JSONObject o = n.store.chatOffices.getJSONObject(i);
                rows.put(n.rosterRow(a, "department", o.getString("roster_id"), o.getString("display_name")));
            }
            return json("success", true, "threads", rows);
        });

        // ChatMessageActivity: ?thread_id=&after_id= -> newer messages, typing, seen; marks read.
        b.on("api", "chat_messages.php", null, true, call ->
                "POST".equals(call.method) ? n.send(call) : n.read(call));

        // ChatMessageActivity: {thread_id} while the resident types; shown to staff.
        b.on("api", "chat_typing.php", "POST", true, call -> {
            ChatThread t = n.thread(call.str("thread_id"), call.account);
            if (t == null) {
                call.status = 404;
                return error("Conversation not found.");
            }
            t.residentTypingAt = System.currentTimeMillis();
            return json("success", true);
        });

        // BaseActivity: unread = staff messages the resident has not read, over all threads.
        b.on("api", "chat_unread.php", "GET", true, call -> {
            int unread = 0;
            for (ChatThread t : n.threads) if (t.accountId == call.account.id) unread += n.unread(t);
            return json("success", true, "unread", unread);
        });
        return n;
    }

    // ---- Announcements ----

    private void seedComments() throws JSONException {
        for (int i = 0; i < store.announcements.length(); i++) {
            JSONObject a = store.announcements.getJSONObject(i);
            JSONArray seeded = (JSONArray) a.remove("comments");
            int parent = 0;
            for (int j = 0; seeded != null && j < seeded.length(); j++) {
                JSONObject c = seeded.getJSONObject(j);
                Store.Account by = store.accountByEmail(c.optString("authorEmail", null));
                int id = nextId++;
                comments.add(new Comment(id, a.getInt("announcementId"), c.optBoolean("isReply") ? parent : 0,
                        by == null ? 0 : by.id, by == null ? c.getString("authorName") : by.fullName,
                        by == null, c.getString("createdAt"), c.getString("body")));
                if (!c.optBoolean("isReply")) parent = id;
            }
        }
    }

    private JSONObject announcement(String id) throws JSONException {
        for (int i = 0; i < store.announcements.length(); i++) {
            JSONObject a = store.announcements.getJSONObject(i);
            if (String.valueOf(a.getInt("announcementId")).equals(id)) return a;
        }
        return null;
    }

    /** A feed item: the seeded post with its live counts for this account. */
    private JSONObject item(JSONObject a, Store.Account viewer) throws JSONException {
        int id = a.getInt("announcementId");
        Set<Integer> by = hearts.computeIfAbsent(id, k -> new HashSet<>());
        JSONObject o = new JSONObject(a.toString());
        o.put("heartCount", a.optInt("heartCount") + by.size());
        o.put("myHearted", by.contains(viewer.id));
        o.put("viewCount", a.optInt("viewCount") + views.getOrDefault(id, 0));
        o.put("commentCount", comments.stream().filter(c -> c.announcementId == id).count());
        return o;
    }

    /** Why this account may not heart or comment, or null when it may. */
    private String refusal(Store.Account a) {
        if ("Verified".equals(a.status)) return null;
        return "Suspended".equals(a.status)
                ? "Hearts and comments are off while your account is suspended."
                : "Hearts and comments open once your account is verified.";
    }

    private JSONArray commentTree(int announcementId, Store.Account viewer) throws JSONException {
        JSONArray list = new JSONArray();
        for (Comment c : comments) {
            if (c.announcementId != announcementId || c.parentId != 0) continue;
            JSONArray replies = new JSONArray();
            for (Comment r : comments) if (r.parentId == c.id) replies.put(comment(r, viewer));
            list.put(comment(c, viewer).put("replies", replies));
        }
        return list;
    }

    private static JSONObject comment(Comment c, Store.Account viewer) throws JSONException {
        return json("commentId", c.id, "authorName", c.authorName, "isOfficial", c.isOfficial,
                "createdAt", c.createdAt, "body", c.body, "canDelete", c.accountId == viewer.id);
    }

    private JSONObject action(Call call) throws JSONException {
        Store.Account me = call.account;
        String action = call.text("action");
        JSONObject a = announcement(call.text("announcement_id"));
        if (a == null) {
            call.status = 404;
            return error("This announcement is no longer available.");
        }
        int id = a.getInt("announcementId");
        if (action.equals("view")) {
            views.merge(id, 1, Integer::sum);
            return json("success", true, "viewCount", item(a, me).getInt("viewCount"));
        }
        if (!action.equals("heart") && !action.equals("comment") && !action.equals("delete")) {
            call.status = 400;
            return error("Unknown action: " + action);
        }
        if (refusal(me) != null) return error(refusal(me)).put("notVerified", true);
        if (action.equals("heart")) {
            Set<Integer> by = hearts.computeIfAbsent(id, k -> new HashSet<>());
            if ("true".equals(call.text("hearted"))) by.add(me.id);
            else by.remove(me.id);
            JSONObject o = item(a, me);
            return json("success", true, "myHearted", o.get("myHearted"), "heartCount", o.get("heartCount"));
        }
        if (action.equals("comment")) {
            String body = call.text("body");
            if (body.isEmpty()) return error("Write something first.");
            if (body.length() > COMMENT_MAX) return error("Comments can be at most " + COMMENT_MAX + " characters.");
            int parent = 0;
            if (!call.text("parent_id").isEmpty()) {
                Comment p = find(call.text("parent_id"), id);
                if (p == null) return error("That comment was deleted.");
                parent = p.parentId != 0 ? p.parentId : p.id;   // one level of replies
            }
            comments.add(new Comment(nextId++, id, parent, me.id, me.fullName, false,
                    Store.stamp(System.currentTimeMillis()), body));
        } else {
            Comment c = find(call.text("comment_id"), id);
            if (c == null || c.accountId != me.id) return error("You can only delete your own comments.");
            comments.removeIf(x -> x == c || x.parentId == c.id);
        }
        return json("success", true, "commentCount", item(a, me).get("commentCount"),
                "comments", commentTree(id, me));
    }

    private Comment find(String commentId, int announcementId) {
        for (Comment c : comments) {
            if (String.valueOf(c.id).equals(commentId) && c.announcementId == announcementId) return c;
        }
        return null;
    }

    // ---- Chat ----

    private JSONObject rosterRow(Store.Account a, String type, String rosterId, String name) throws JSONException {
        ChatThread t = null;
        for (ChatThread x : threads) {
            if (x.accountId == a.id && x.rosterType.equals(type) && x.rosterId.equals(rosterId)) t = x;
        }
        Message last = null;
        for (Message m : messages) if (t != null && m.threadId == t.id) last = m;
        return json("roster_type", type, "roster_id", rosterId, "display_name", name,
                "preview", last == null ? null : last.body.isEmpty() ? "Photo" : last.body,
                "last_at", last == null ? null : last.sentAt,
                "unread", t == null ? 0 : unread(t),
                "thread_id", t == null ? 0 : t.id);
    }

    private int unread(ChatThread t) {
        int n = 0;
        for (Message m : messages) if (m.threadId == t.id && !m.fromResident && m.readAt == null) n++;
        return n;
    }

    private ChatThread thread(String threadId, Store.Account a) {
        for (ChatThread t : threads) if (String.valueOf(t.id).equals(threadId) && t.accountId == a.id) return t;
        return null;
    }

    private JSONObject read(Call call) throws JSONException {
        ChatThread t = thread(call.str("thread_id"), call.account);
        if (t == null) {
            call.status = 404;
            return error("Conversation not found.");
        }
        int after = call.text("after_id").matches("\\d+") ? Integer.parseInt(call.text("after_id")) : 0;
        String now = Store.stamp(System.currentTimeMillis());
        JSONArray list = new JSONArray();
        JSONObject seen = null;
        for (Message m : messages) {
            if (m.threadId != t.id) continue;
            if (!m.fromResident && m.readAt == null) m.readAt = now;
            if (m.fromResident && m.readAt != null) seen = json("id", m.id, "at", m.readAt);
            if (m.id > after) {
                list.put(json("id", m.id, "side", m.fromResident ? "me" : "them", "name", m.name,
                        "body", m.body, "attachment_url", m.attachmentUrl, "sent_at", m.sentAt));
            }
        }
        boolean typing = t.officeTypingUntil > System.currentTimeMillis();
        return json("success", true, "messages", list,
                "typing", typing ? t.officeTypingName : null, "seen", seen);
    }

    private JSONObject send(Call call) throws JSONException {
        Store.Account a = call.account;
        ChatThread t;
        if (!call.text("thread_id").isEmpty()) {
            t = thread(call.text("thread_id"), a);
            if (t == null) {
                call.status = 404;
                return error("Conversation not found.");
            }
        } else {
            String type = call.text("roster_type"), rosterId = call.text("roster_id");
            boolean known = type.equals("barangay") ? rosterId.equals(String.valueOf(a.barangayId))
                    : type.equals("department") && office(rosterId);
            if (!known) {
                call.status = 400;
                return error("Choose an office to message.");
            }
            t = null;
            for (ChatThread x : threads) {
                if (x.accountId == a.id && x.rosterType.equals(type) && x.rosterId.equals(rosterId)) t = x;
            }
        }
        String rosterType = t != null ? t.rosterType : call.text("roster_type");
        if (rosterType.equals("department") && !"Verified".equals(a.status)) {
            return error("Suspended".equals(a.status)
                    ? "While your account is suspended you can only chat with your barangay."
                    : "You can chat with the municipal offices once your account is approved.");
        }
        Store.Upload photo = call.files.get("image");
        String body = call.text("body");
        if (body.isEmpty() && (photo == null || photo.bytes().length == 0)) {
            call.status = 400;
            return error("Type a message or add a photo.");
        }
        if (t == null) {
            t = new ChatThread();
            t.id = nextId++;
            t.accountId = a.id;
            t.rosterType = rosterType;
            t.rosterId = call.text("roster_id");
            threads.add(t);
        }
        Message m = add(t, true, a.fullName, body, photo == null ? null : photo.bytes());
        return json("success", true, "thread_id", t.id, "message_id", m.id);
    }

    private boolean office(String rosterId) {
        for (int i = 0; i < store.chatOffices.length(); i++) {
            if (store.chatOffices.optJSONObject(i).optString("roster_id").equals(rosterId)) return true;
        }
        return false;
    }

    private Message add(ChatThread t, boolean fromResident, String name, String body, byte[] jpeg) {
        Message m = new Message();
        m.id = nextId++;
        m.threadId = t.id;
        m.fromResident = fromResident;
        m.name = name;
        m.body = body;
        m.sentAt = Store.stamp(System.currentTimeMillis());
        if (jpeg != null) {
            String file = "chat_" + m.id + ".jpg";
            store.uploads.put(file, new Store.Upload(file, "image/jpeg", jpeg));
            m.attachmentUrl = Backend.UPLOADS + file;   // root-relative, as the real backend sends
        }
        messages.add(m);
        return m;
    }

    /** The account's thread with an office (roster id), created if staff write first. */
    private ChatThread staffThread(String email, String rosterId) {
        Store.Account a = store.accountByEmail(email);
        String type = office(rosterId) ? "department" : "barangay";
        for (ChatThread t : threads) if (t.accountId == a.id && t.rosterId.equals(rosterId)) return t;
        ChatThread t = new ChatThread();
        t.id = nextId++;
        t.accountId = a.id;
        t.rosterType = type;
        t.rosterId = rosterId;
        threads.add(t);
        return t;
    }

    // ---- Staff on the web portal (Backend's test hooks, under its lock) ----

    int officeReply(String email, String rosterId, String staffName, String body, byte[] jpeg) {
        ChatThread t = staffThread(email, rosterId);
        String now = Store.stamp(System.currentTimeMillis());
        for (Message m : messages) if (m.threadId == t.id && m.fromResident && m.readAt == null) m.readAt = now;
        t.officeTypingUntil = 0;
        return add(t, false, staffName, body, jpeg).id;
    }

    void officeTyping(String email, String rosterId, String staffName) {
        ChatThread t = staffThread(email, rosterId);
        t.officeTypingName = staffName;
        t.officeTypingUntil = System.currentTimeMillis() + TYPING_MS;
    }

    boolean residentTyping(String email, String rosterId) {
        return System.currentTimeMillis() - staffThread(email, rosterId).residentTypingAt < TYPING_MS;
    }
}
