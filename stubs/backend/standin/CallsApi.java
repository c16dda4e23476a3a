/*
 * Part of the stand-in backend (see Backend.java): voice calls between the offices and a resident.
 * call_poll_status.php, call_status.php (SOS calls), task_call_status.php (calls about a report and
 * calls back), call_back.php. check_incoming_call.php, Home's SOS poll, is in HomeApi and asks
 * ringing() here.
 *
 * Calls are placed by an office's web desk, which tests do through the hooks at the end: each call
 * gets its own Agora channel name, uid and token, and the hook hands back the data push the server
 * would send (push delivery is not done here). The voice runs on Agora's cloud, which can't be had:
 * the stand-in keeps each call's status (Ringing, Answered, Declined, Missed, Ended) as the two
 * sides report it. A call that rings out leaves the resident a MissedCall notification, which can
 * be called back once.
 */
package standin;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static standin.Backend.error;
import static standin.Backend.json;
import static standin.Backend.number;

public final class CallsApi {
    private CallsApi() {}

    static final String APP_ID = "standin-agora-app";
    private static final Map<String, String> ACTIONS = Map.of("answered", "Answered",
            "declined", "Declined", "missed", "Missed", "ended", "Ended");

    /** One call: "sos" and "task" ring the resident, "back" rings the office. */
    static final class VoiceCall {
        int id, accountId, sosId, reportId, uid;
        String kind, office, channel, token, status = "Ringing";
        int missedNotificationId;       // the MissedCall notification it left, or 0
    }

    static void register(Backend b) {
        Store store = b.store;

        // IncomingCallActivity every 2 s: ?call_id= -> status.
        b.on("api", "call_poll_status.php", "GET", true, call -> {
            VoiceCall c = mine(store, call, "sos");
            return c == null ? missing(call) : json("success", true, "status", c.status);
        });

        // IncomingCallActivity, CallActivity: {call_id, action}.
        b.on("api", "call_status.php", "POST", true, call -> act(store, call, "sos"));

        // TaskCalls: GET ?incoming=1 -> call ringing this resident; GET ?as=user&call_id= -> status;
        // POST {call_id, action, as}.
        b.on("api", "task_call_status.php", null, true, call -> {
            if (call.method.equals("POST")) return act(store, call, "task", "back");
            if ("1".equals(call.query.get("incoming"))) {
                for (VoiceCall c : store.calls.descendingMap().values()) {
                    if (c.kind.equals("task") && c.accountId == call.account.id && c.status.equals("Ringing")) {
                        return json("success", true, "call", callJson(c, "caller_name"));
                    }
                }
                return json("success", true, "call", null);
            }
            VoiceCall c = mine(store, call, "task", "back");
            return c == null ? missing(call) : json("success", true, "status", c.status);
        });

        // CallBackActivity: {notification_id} of a missed call -> a call to the office that rang.
        b.on("api", "call_back.php", "POST", true, call -> {
            String id = call.text("notification_id");
            for (VoiceCall missed : store.calls.values()) {
                if (missed.missedNotificationId == 0 || missed.accountId != call.account.id
                        || !id.equals(String.valueOf(missed.missedNotificationId))) continue;
                for (JSONObject n : store.notifications.get(missed.accountId)) {
                    if (n.optInt("notificationId") != missed.missedNotificationId || !n.optBoolean("callbackAvailable")) continue;
                    n.put("callbackAvailable", false);
                    VoiceCall c = place(b, "back", call.account.id, missed.office);
                    // It rings the office's linked phones too, which find it through task_call.php.
                    for (Store.Office o : store.offices.values()) if (o.name.equals(c.office)) store.officeCalls.put(c.id, o.id);
                    return json("success", true, "call", callJson(c, "callee_name"));
                }
            }
            return error("This call can no longer be called back.");
        });
    }

    /** check_incoming_call.php's reply for this SOS: the call ringing on it, if any. */
    static JSONObject ringing(Store store, int sosId) {
        for (VoiceCall c : store.calls.descendingMap().values()) {
            if (c.kind.equals("sos") && c.sosId == sosId && c.status.equals("Ringing")) {
                return json("success", true, "ringing", true, "callId", String.valueOf(c.id),
                        "channelName", c.channel, "agoraAppId", APP_ID, "agoraToken", c.token,
                        "agoraUid", String.valueOf(c.uid), "callerName", c.office);
            }
        }
        return json("success", true, "ringing", false);
    }

    /** A call as TaskCalls reads it; nameKey: caller_name or callee_name. */
    private static JSONObject callJson(VoiceCall c, String nameKey) {
        return json("call_id", c.id, "channel_name", c.channel, "agora_app_id", APP_ID, "agora_token", c.token,
                "agora_uid", c.uid, nameKey, c.office);
    }

    private static VoiceCall mine(Store store, Call call, String... kinds) {
        VoiceCall c = store.calls.get(number(call.text("call_id")));
        return c != null && c.accountId == call.account.id && List.of(kinds).contains(c.kind) ? c : null;
    }

    static JSONObject missing(Call call) {
        call.status = 404;
        return error("No such call.");
    }

    /** A side's report: answered and declined only while ringing, missed leaves a notification. */
    private static JSONObject act(Store store, Call call, String... kinds) throws JSONException {
        VoiceCall c = mine(store, call, kinds);
        if (c == null) return missing(call);
        String to = ACTIONS.get(call.text("action"));
        if (to == null) {
            call.status = 400;
            return error("Unknown action.");
        }
        boolean over = !c.status.equals("Ringing") && !c.status.equals("Answered");
        if (over || (!to.equals("Ended") && !c.status.equals("Ringing"))) return json("success", true, "status", c.status);
        c.status = to;
        if (to.equals("Missed")) {
            JSONObject n = HomeApi.notify(store, c.accountId, "MissedCall", "Missed call from " + c.office,
                    c.office + " tried to call you" + (c.kind.equals("sos") ? " about your SOS." : "."));
            n.put("callbackAvailable", true).put("relatedReportId", c.reportId);
            c.missedNotificationId = n.optInt("notificationId");
        }
        return json("success", true, "status", c.status);
    }

    private static VoiceCall place(Backend b, String kind, int accountId, String office) {
        VoiceCall c = new VoiceCall();
        c.id = b.store.calls.isEmpty() ? 1 : b.store.calls.lastKey() + 1;
        c.kind = kind;
        c.accountId = accountId;
        c.office = office;
        c.channel = "imergency_" + kind + "_" + c.id;
        c.uid = Integer.parseInt("1" + b.randomDigits(8));
        c.token = "standin-token-" + b.randomDigits(24);
        b.store.calls.put(c.id, c);
        return c;
    }

    private static Map<String, String> push(String type, VoiceCall c) {
        Map<String, String> data = new HashMap<>(Map.of("type", type, "callId", String.valueOf(c.id),
                "channelName", c.channel, "agoraAppId", APP_ID, "agoraToken", c.token,
                "agoraUid", String.valueOf(c.uid), "callerName", c.office));
        if (c.sosId > 0) data.put("sosId", String.valueOf(c.sosId));
        return data;
    }

    // ---- Test hooks: what the office's web desk and the server do meanwhile ----

    /** The web desk calls the resident who sent this SOS; returns the incoming_call push's data. */
    public static Map<String, String> deskCallsSos(Backend b, int sosId, String office) {
        synchronized (b.lock) {
            VoiceCall c = place(b, "sos", b.store.sosAlerts.get(sosId).accountId, office);
            c.sosId = sosId;
            return push("incoming_call", c);
        }
    }

    /** An office calls the reporter about this report; returns the task_call push's data. */
    public static Map<String, String> deskCallsReport(Backend b, int reportId, String office) {
        synchronized (b.lock) {
            VoiceCall c = place(b, "task", b.store.reports.get(reportId).accountId, office);
            c.reportId = reportId;
            Map<String, String> data = push("task_call", c);
            data.put("as", "user");
            data.put("reportId", String.valueOf(reportId));
            return data;
        }
    }

    /** A resident calls an office back; returns the task_call push its linked phones get. */
    public static Map<String, String> callBackPush(Backend b, int callId) {
        synchronized (b.lock) {
            VoiceCall c = b.store.calls.get(callId);
            Map<String, String> data = push("task_call", c);
            data.put("as", "office");
            data.put("callerName", b.store.account(c.accountId).fullName);
            return data;
        }
    }

    /** The office's side of the call sets its status (Answered, Declined, Ended...). */
    public static void office(Backend b, int callId, String status) {
        synchronized (b.lock) {
            b.store.calls.get(callId).status = status;
        }
    }

    public static String status(Backend b, int callId) {
        synchronized (b.lock) {
            return b.store.calls.get(callId).status;
        }
    }

    /** The push tokens kept for this resident (register_fcm_token.php). */
    public static Set<String> pushTokens(Backend b, String email) {
        synchronized (b.lock) {
            return Set.copyOf(b.store.accountByEmail(email).fcmTokens);
        }
    }

    /** The push tokens of the linked office phones (fcm_token.php). */
    public static List<String> officePushTokens(Backend b) {
        synchronized (b.lock) {
            List<String> tokens = new ArrayList<>();
            for (Store.Link l : b.store.links.values()) if (l.fcmToken != null) tokens.add(l.fcmToken);
            return tokens;
        }
    }
}
