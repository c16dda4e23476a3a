/*
 * Part of the stand-in backend (see Backend.java): Home, the signed-in resident's own data.
 * my_reports.php, notifications.php, notifications_unread.php, mark_notifications_read.php,
 * clear_notifications.php, system_notice_pending.php, system_notice_ack.php,
 * resolve_location.php, trigger_sos.php, active_sos.php, check_incoming_call.php.
 * (hotlines.php, dashboard.php, account_status.php and register_fcm_token.php are in PublicApi
 * and AccountApi, announcements.php and chat_unread.php in NewsApi, tips.php in TipsApi.)
 *
 * Reports and SOS alerts are Store's, the ones the office desk sees. A report's group on Home
 * follows its status and the offices' parts in it. resolve_location.php names the barangay whose
 * centre (seed "home.barangayCenters", approximate) is nearest, within 4 km; farther is outside
 * Balete. The daily SOS limit is the seed's "home.sosDailyLimit". check_incoming_call.php rings
 * while a call the web desk placed on the SOS (CallsApi) is ringing.
 *
 * What office staff and the server do meanwhile (a status change, a system notice, a missed
 * call, a new day) tests do through the hooks at the end.
 */
package standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import static standin.Backend.decimal;
import static standin.Backend.error;
import static standin.Backend.json;
import static standin.Backend.number;

public final class HomeApi {
    private HomeApi() {}

    static void register(Backend b) {
        Store store = b.store;

        // MainActivity: reports[] of this account, newest first.
        b.on("api", "my_reports.php", "GET", true, call -> {
            JSONArray list = new JSONArray();
            List<Store.Report> all = new ArrayList<>(store.reports.values());
            for (int i = all.size() - 1; i >= 0; i--) {
                Store.Report r = all.get(i);
                if (r.accountId != call.account.id) continue;
                String[] state = state(r);
                List<JSONObject> history = store.caseFile(r).history;   // its changes, oldest first
                list.put(json("reportId", r.id, "statusGroup", state[0], "status", state[1], "lastUpdate",
                        history.isEmpty() ? r.submittedAt : history.get(history.size() - 1).getString("at"),
                        "submittedAt", r.submittedAt, "hazardId", r.hazard != null ? r.hazard : "OTHER",
                        "hazardName", r.type, "title", r.type, "severityTier", r.urgent ? "Urgent" : "Moderate",
                        "barangayName", store.barangayName(r.barangayId), "description", r.description,
                        "photoUrl", r.photo == null ? null : b.uploadUrl(r.photo)));
            }
            return json("success", true, "reports", list);
        });

        // MainActivity's bell popup: notifications[], newest first.
        b.on("api", "notifications.php", "GET", true, call ->
                json("success", true, "notifications", new JSONArray(list(store, call.account.id))));

        // MainActivity every 5 s: unread.
        b.on("api", "notifications_unread.php", "GET", true, call -> {
            int unread = 0;
            for (JSONObject n : list(store, call.account.id)) if (!n.optBoolean("isRead")) unread++;
            return json("success", true, "unread", unread);
        });

        // {notification_id} marks that one read; {} marks them all.
        b.on("api", "mark_notifications_read.php", "POST", true, call -> {
            int id = number(call.str("notification_id"));
            for (JSONObject n : list(store, call.account.id)) {
                if (id == 0 || n.optInt("notificationId") == id) n.put("isRead", true);
            }
            return json("success", true);
        });

        // {notification_id} clears that one; {} clears them all.
        b.on("api", "clear_notifications.php", "POST", true, call -> {
            int id = number(call.str("notification_id"));
            list(store, call.account.id).removeIf(n -> id == 0 || n.optInt("notificationId") == id);
            return json("success", true);
        });

        // MainActivity on resume: the oldest system notice not yet acknowledged, or null.
        b.on("api", "system_notice_pending.php", "GET", true, call -> {
            List<JSONObject> mine = list(store, call.account.id);
            for (int i = mine.size() - 1; i >= 0; i--) {
                JSONObject n = mine.get(i);
                if (n.optString("type").equals("SystemNotice") && !n.optBoolean("acknowledged")) {
                    return json("success", true, "notice", json("notificationId", n.getInt("notificationId"),
                            "title", n.getString("title"), "body", n.getString("body")));
                }
            }
            return json("success", true, "notice", null);
        });

        // {notification_id}: "Got it" on the notice.
        b.on("api", "system_notice_ack.php", "POST", true, call -> {
            int id = number(call.str("notification_id"));
            for (JSONObject n : list(store, call.account.id)) {
                if (n.optInt("notificationId") == id) n.put("acknowledged", true).put("isRead", true);
            }
            return json("success", true);
        });

        // "Where am I": ?lat=&lng= -> barangay_name, or success false outside Balete.
        b.on("api", "resolve_location.php", "GET", true, call -> {
            Integer id = store.barangayAt(decimal(call.str("lat")), decimal(call.str("lng")));
            return id == null ? error("This place is outside Balete.")
                    : json("success", true, "barangay_name", store.barangayName(id));
        });

        // The SOS card: {latitude, longitude, accuracy_m?}; the daily limit comes first.
        b.on("api", "trigger_sos.php", "POST", true, call -> {
            Store.Account a = call.account;
            Double lat = decimal(call.str("latitude"));
            Double lng = decimal(call.str("longitude"));
            if (lat == null || lng == null) {
                call.status = 400;
                return error("Your location is needed to send an SOS.");
            }
            if (a.status.equals("Suspended")) return error("Your account is suspended, so SOS is turned off.");
            int limit = store.home.optInt("sosDailyLimit", 3);
            String today = Store.stamp(System.currentTimeMillis()).substring(0, 10);
            int sent = 0;
            for (Store.Sos s : store.sosAlerts.values()) {
                if (s.accountId == a.id && s.triggeredAt.startsWith(today)) sent++;
            }
            if (sent >= limit) {
                return json("success", false, "code", "sos_daily_limit",
                        "error", "You have reached today's SOS limit.", "limits", json("sos_limit", limit));
            }
            String accuracy = call.str("accuracy_m");
            Store.Sos s = store.addSos(a, lat, lng, accuracy == null ? null : number(accuracy));
            String barangay = store.barangayName(a.barangayId);
            notify(store, a.id, "SOSTriggered", "SOS sent", "Your SOS was sent to Barangay " + barangay + ".");
            return json("success", true, "sos_id", s.id, "barangay_name", barangay,
                    "outside_area_note", store.barangayAt(lat, lng) == null
                            ? "You seem to be outside Balete. Your barangay was alerted anyway." : null);
        });

        // MainActivity on a phone not known to take online calls: the SOS still open, if any.
        b.on("api", "active_sos.php", "GET", true, call -> {
            Store.Sos last = null;
            for (Store.Sos s : store.sosAlerts.values()) {
                boolean open = s.status.equals("Active") || s.status.equals("Acknowledged");
                if (s.accountId == call.account.id && open) last = s;
            }
            if (last == null) return json("success", true, "active", false);
            long since = System.currentTimeMillis() - parse(last.triggeredAt);
            return json("success", true, "active", true, "sosId", String.valueOf(last.id),
                    "elapsedSeconds", Math.max(0, since / 1000));
        });

        // IncomingCallPoller every 5 s: ?sos_id= -> ringing.
        b.on("api", "check_incoming_call.php", "GET", true, call -> {
            Store.Sos s = store.sosAlerts.get(number(call.str("sos_id")));
            if (s == null || s.accountId != call.account.id) {
                call.status = 404;
                return error("No such SOS.");
            }
            return CallsApi.ringing(store, s.id);
        });
    }

    /** [statusGroup, status text]: closed by the web desk, handled by an office, or waiting. */
    static String[] state(Store.Report r) {
        switch (r.status) {
            case "Resolved": return new String[] {"Resolved", "Resolved"};
            case "Rejected": case "FlaggedFraudulent": return new String[] {"Closed", "Closed"};
            case "Verified": case "InProgress": return new String[] {"Active", "In progress"};
            default:
                for (Store.Desk d : r.desks.values()) {
                    if (d.state.equals("Confirmed") || d.state.equals("Responding") || d.state.equals("Done")) {
                        return new String[] {"Active", "In progress"};
                    }
                }
                return new String[] {"Pending", r.status.equals("UnderReview") ? "Under review" : "Submitted"};
        }
    }

    private static List<JSONObject> list(Store store, int accountId) {
        return store.notifications.computeIfAbsent(accountId, k -> new ArrayList<>());
    }

    /** A new unread notification, first in the account's list. */
    static JSONObject notify(Store store, int accountId, String type, String title, String body) {
        JSONObject n = json("notificationId", ++store.lastNotificationId, "type", type, "isRead", false,
                "title", title, "body", body, "createdAt", Store.stamp(System.currentTimeMillis()),
                "relatedReportId", 0, "relatedAnnouncementId", 0, "callbackAvailable", false);
        list(store, accountId).add(0, n);
        return n;
    }

    private static long parse(String stamp) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(stamp).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }

    // ---- Test hooks: what the resident's other screens, office staff and the server do ----

    /** A report of the resident's, as the report screen sends it (hazard key: FLOOD...); its id. */
    public static int report(Backend b, String email, String hazard, String description) {
        synchronized (b.lock) {
            Store.Account a = b.store.accountByEmail(email);
            String type = hazard.charAt(0) + hazard.substring(1).toLowerCase(Locale.US).replace('_', ' ');
            Store.Report r = b.store.addReport(a, type, a.barangayId, null, null, false);
            r.hazard = hazard;
            r.description = description;
            return r.id;
        }
    }

    /** The office's web desk sets a report's status; the resident is notified. */
    public static void setStatus(Backend b, int reportId, String status) throws JSONException {
        synchronized (b.lock) {
            Store.Report r = b.store.reports.get(reportId);
            r.status = status;
            CaseDeskApi.log(b.store, r, "Office web desk", "Now " + state(r)[1].toLowerCase(Locale.US), null);
            notify(b.store, r.accountId, "ReportStatusUpdate", "Report #" + reportId + " updated",
                    "Your report is now " + state(r)[1].toLowerCase(Locale.US) + ".").put("relatedReportId", reportId);
        }
    }

    /** A notification the server adds (a MissedCall one can be called back); returns its id. */
    public static int notify(Backend b, String email, String type, String title, String body, int announcementId)
            throws JSONException {
        synchronized (b.lock) {
            JSONObject n = notify(b.store, b.store.accountByEmail(email).id, type, title, body);
            n.put("relatedAnnouncementId", announcementId).put("callbackAvailable", type.equals("MissedCall"));
            return n.optInt("notificationId");
        }
    }

    /** A system notice the office posts on the portal for this resident. */
    public static void systemNotice(Backend b, String email, String title, String body) {
        synchronized (b.lock) {
            notify(b.store, b.store.accountByEmail(email).id, "SystemNotice", title, body);
        }
    }

    /** Test mode on the portal: dashboard.php reports it with this summary. */
    public static void testMode(Backend b, boolean on, String... summary) throws JSONException {
        synchronized (b.lock) {
            b.store.home.put("testMode", on).put("testModeSummary", new JSONArray(List.of(summary)));
        }
    }

    /** A day passes: the SOS alerts sent so far no longer count toward today's limit. */
    public static void newDay(Backend b) {
        synchronized (b.lock) {
            for (Store.Sos s : b.store.sosAlerts.values()) {
                s.triggeredAt = Store.stamp(parse(s.triggeredAt) - 24L * 60 * 60 * 1000);
            }
        }
    }
}
