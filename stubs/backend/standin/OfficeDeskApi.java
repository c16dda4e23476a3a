/*
 * Part of the stand-in backend (see Backend.java): Office mode, a staff phone linked to an office.
 * office: link.php, me.php, cases.php, sos.php, logout.php, fcm_token.php.
 * official: sos_detail.php, report_case_action.php (decline_options, board_confirm, board_decline).
 *
 * A phone links by posting the text of its office's QR code (IMOFFICE:<link code from the seed>);
 * the link is a session cookie of the office client and lasts the seed's officeLinkHours. The
 * cases are the residents' reports and the SOS alerts are the residents' SOS, both in Store.
 * No push is sent: the phone's token is only kept.
 *
 * Replies: no live link is HTTP 401 with the reason in error; a wrong csrf is 403; rejected input
 * is HTTP 200 with success:false and the text the phone shows.
 */
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import static standin.Backend.error;
import static standin.Backend.json;
import static standin.Backend.number;

public final class OfficeDeskApi {
    private OfficeDeskApi() {}

    static final String PREFIX = "IMOFFICE:";

    static void register(Backend b) {
        Store store = b.store;

        // OfficeScanActivity: {code: the QR text, model} -> office, device, csrf; sets the cookie.
        b.on("office", "link.php", "POST", false, call -> {
            String qr = call.text("code");
            if (qr.isEmpty()) {
                call.status = 400;
                return error("No code was sent.");
            }
            String code = qr.startsWith(PREFIX) ? qr.substring(PREFIX.length()) : "";
            for (Store.Office o : store.offices.values()) {
                String expires = o.linkCodes.get(code);
                if (expires == null) continue;
                if (expires.compareTo(Store.stamp(System.currentTimeMillis())) < 0) {
                    return error("This code has expired. Ask your office to make a new one.");
                }
                Store.Link l = new Store.Link();
                l.session = b.randomDigits(32);
                l.officeId = o.id;
                l.label = "Phone " + (1 + store.links.values().stream().filter(x -> x.officeId.equals(o.id)).count());
                l.model = call.text("model");
                l.csrf = b.randomDigits(24);
                l.linkedAt = Store.stamp(System.currentTimeMillis());
                l.expiresAtMs = System.currentTimeMillis() + store.officeLinkHours * 3_600_000L;
                store.links.put(l.session, l);
                call.setCookies.add("PHPSESSID=" + l.session + "; Path=/; HttpOnly");
                return session(store, l);
            }
            return error("This code was not made by an iMERGEncy office. Ask your office for its code.");
        });

        // OfficeHomeActivity every 20 s: the session again, plus take-over notices (given once).
        b.on("office", "me.php", "GET", false, call -> {
            Store.Link l = link(store, call);
            if (l == null) return error(reason(store, call));
            JSONObject reply = session(store, l).put("notices", l.notices);
            l.notices = new JSONArray();
            return reply;
        });

        // OfficeSession.signOut: {} -> the link ends, its cases are free for the office again.
        b.on("office", "logout.php", "POST", false, call -> {
            Store.Link l = link(store, call);
            if (l != null) {
                l.ended = "This phone left Office mode.";
                for (Store.Report r : store.reports.values()) {
                    Store.Desk d = r.desks.get(l.officeId);
                    if (d != null && l.label.equals(d.claim)) d.claim = null;
                }
            }
            b.signOut(call);
            return json("success", true);
        });

        // OfficeSession.sendPushToken: {fcm_token}. Kept; no push is sent here.
        b.on("office", "fcm_token.php", "POST", false, call -> {
            Store.Link l = link(store, call);
            if (l == null) return error(reason(store, call));
            l.fcmToken = call.text("fcm_token");
            return json("success", true);
        });

        // OfficeHomeActivity: cases[] open (bucket todo/responding) or, with history=1, closed.
        b.on("office", "cases.php", "GET", false, call -> {
            Store.Link l = link(store, call);
            if (l == null) return error(reason(store, call));
            Store.Office o = store.offices.get(l.officeId);
            boolean history = "1".equals(call.query.get("history"));
            List<JSONObject> list = new ArrayList<>();
            for (Store.Report r : store.reports.values()) {
                if (!Store.sees(o, r)) continue;
                Store.Desk d = r.desks.getOrDefault(o.id, new Store.Desk());
                boolean closed = CaseDeskApi.closed(r) || d.state.equals("Declined") || d.state.equals("Done");
                if (closed != history) continue;
                Store.Account a = store.account(r.accountId);
                list.add(json("id", r.id, "type", r.type, "barangay", store.barangayName(r.barangayId),
                        "lat", r.lat, "lng", r.lng, "submitted_at", r.submittedAt,
                        "photo", r.photo == null ? null : Backend.UPLOADS + r.photo,
                        "urgent", r.urgent, "priority", a.assistanceTags, "is_lead", o.id.equals(r.lead),
                        "missing_person", false,
                        "claim", d.claim == null ? null : json("mine", d.claim.equals(l.label), "label", d.claim),
                        "my_state", d.state, "status", r.status, "eta", d.eta,
                        "bucket", closed ? "closed" : d.state.equals("Responding") ? "responding" : "todo"));
            }
            // Like the web: urgent first, then priority, then oldest; history newest first.
            Comparator<JSONObject> order = history ? Comparator.comparingInt(c -> -c.optInt("id"))
                    : Comparator.<JSONObject, Boolean>comparing(c -> !c.optBoolean("urgent"))
                            .thenComparing(c -> c.optJSONArray("priority").length() == 0)
                            .thenComparingInt(c -> c.optInt("id"));
            list.sort(order);
            return json("success", true, "cases", new JSONArray(list));
        });

        // OfficeHomeActivity (offices that handle SOS): sos[] of the barangays the office sees.
        b.on("office", "sos.php", "GET", false, call -> {
            Store.Link l = link(store, call);
            if (l == null) return error(reason(store, call));
            Store.Office o = store.offices.get(l.officeId);
            if (!o.handlesSos) {
                call.status = 403;
                return error(o.name + " does not take SOS alerts.");
            }
            List<JSONObject> list = new ArrayList<>();
            for (Store.Sos s : store.sosAlerts.values()) {
                if (!Store.sees(o, s.barangayId)) continue;
                Store.Account a = store.account(s.accountId);
                boolean brgy = o.type.equals("Barangay"), acked = s.status.equals("Acknowledged");
                list.add(json("id", s.id, "name", a.fullName, "barangay", store.barangayName(s.barangayId),
                        "lat", s.lat, "lng", s.lng, "triggered_at", s.triggeredAt, "status", s.status,
                        "eta", s.eta, "high_priority", a.assistanceTags.length() > 0,
                        "priority", a.assistanceTags, "brgy_done", s.brgyDone, "phone", a.phone,
                        "can_ack", s.status.equals("Active"), "can_resolve", !brgy && acked,
                        "can_brgy_done", brgy && acked && !s.brgyDone));
            }
            // Waiting first, then acknowledged, then closed; newest first within each.
            list.sort(Comparator.<JSONObject>comparingInt(s -> s.optString("status").equals("Active") ? 0
                    : s.optString("status").equals("Acknowledged") ? 1 : 2).thenComparingInt(s -> -s.optInt("id")));
            return json("success", true, "sos", new JSONArray(list));
        });

        // OfficeHomeActivity SOS card: multipart action acknowledge (eta_minutes) / resolve /
        // brgy_done (resolution_notes), csrf.
        b.on("official", "sos_detail.php", "POST", false, call -> {
            Store.Link l = link(store, call);
            if (l == null) return error(reason(store, call));
            if (!l.csrf.equals(call.text("csrf"))) return badCsrf(call);
            Store.Office o = store.offices.get(l.officeId);
            Store.Sos s = store.sosAlerts.get(number(call.query.get("id")));
            if (s == null || !o.handlesSos || !Store.sees(o, s.barangayId)) {
                call.status = 404;
                return error("No such SOS alert.");
            }
            boolean brgy = o.type.equals("Barangay");
            String notes = call.text("resolution_notes");
            switch (call.text("action")) {
                case "acknowledge": {
                    if (!s.status.equals("Active")) return error("This SOS is already " + s.status.toLowerCase() + ".");
                    int eta = number(call.text("eta_minutes"));
                    if (eta < 1 || eta > 180) return error("Enter an ETA between 1 and 180 minutes.");
                    s.status = "Acknowledged";
                    s.eta = eta;
                    return json("success", true, "message", "SOS acknowledged. The person sees help is "
                            + eta + " min away.");
                }
                case "resolve":
                    if (brgy) return error("MDRRMO closes SOS alerts. Mark your part done instead.");
                    if (!s.status.equals("Acknowledged")) return error("Acknowledge the SOS first.");
                    if (notes.length() < 3) return error("Write what happened.");
                    s.status = "Resolved";
                    s.notes = notes;
                    return json("success", true, "message", "SOS marked resolved.");
                case "brgy_done":
                    if (!brgy || !s.status.equals("Acknowledged") || s.brgyDone) {
                        return error("Your barangay's part can't be marked done now.");
                    }
                    if (notes.length() < 3) return error("Write what your barangay did.");
                    s.brgyDone = true;
                    s.notes = notes;
                    return json("success", true, "message", "Your part is done. MDRRMO is told.");
                default:
                    call.status = 400;
                    return error("Unknown action.");
            }
        });

        // Case cards and the case screen: GET op=decline_options; POST JSON {op, report_id, csrf,
        // override_claim?}: board_confirm, board_decline {reason, code, hand_to?, forward_to?}.
        // CaseDeskApi answers the other ops.
        b.on("official", "report_case_action.php", null, false, call -> {
            Store.Link l = link(store, call);
            if (l == null) return error(reason(store, call));
            Store.Office o = store.offices.get(l.officeId);
            Store.Report r = store.reports.get(number(call.str("report_id")));
            if (r == null || !Store.sees(o, r)) {
                call.status = 404;
                return error("No such case.");
            }
            Store.Desk d = r.desks.computeIfAbsent(o.id, k -> new Store.Desk());
            List<Store.Office> others = CaseDeskApi.onCase(store, r);   // the other offices still on the case
            others.remove(o);
            if (call.method.equals("GET")) {
                if (!"decline_options".equals(call.query.get("op"))) return CaseDeskApi.options(store, call, o, r);
                JSONArray handTo = new JSONArray(), forward = new JSONArray();
                for (Store.Office x : others) handTo.put(json("key", x.id, "name", x.name));
                for (Store.Office x : store.offices.values()) {
                    if (x != o && Store.sees(x, r.barangayId)) forward.put(json("id", x.id, "name", x.name));
                }
                return json("success", true, "codes", store.declineCodes, "isLead", o.id.equals(r.lead),
                        "handTo", handTo, "needsForward", others.isEmpty(), "forward", forward);
            }
            if (!l.csrf.equals(call.text("csrf"))) return badCsrf(call);
            // One phone of the office handles a case at a time; another one must take it over.
            JSONObject claimed = CaseDeskApi.claimed(call, l, r, d);
            if (claimed != null) return claimed;
            switch (call.text("op")) {
                case "board_confirm":
                    if (!d.state.equals("None") && !d.state.equals("Seen")) return error("This case is already on your board.");
                    takeOver(store, r, o.id, l.label);
                    d.state = "Confirmed";
                    CaseDeskApi.board(store, r, o, "board_confirm", null);
                    return json("success", true, "message", "Case #" + r.id + " confirmed. It is on your board.");
                case "board_decline": {
                    if (d.state.equals("Declined") || d.state.equals("Done")) return error("Your office has left this case.");
                    String reason = call.text("reason"), handTo = call.text("hand_to"), forwardTo = call.text("forward_to");
                    boolean known = call.text("code").equals("Other");
                    for (int i = 0; i < store.declineCodes.length(); i++) {
                        known |= store.declineCodes.getJSONObject(i).getString("id").equals(call.text("code"));
                    }
                    if (!known) return error("Choose why.");
                    if (reason.length() < 5) return error("Give a reason of at least 5 characters.");
                    boolean lead = o.id.equals(r.lead);
                    if (lead && !others.isEmpty() && others.stream().noneMatch(x -> x.id.equals(handTo))) {
                        return error("Choose who takes the lead.");
                    }
                    Store.Office to = store.offices.get(forwardTo);
                    if (others.isEmpty() && (to == null || to == o || !Store.sees(to, r.barangayId))) {
                        return error("Choose where the case goes.");
                    }
                    takeOver(store, r, o.id, l.label);
                    d.state = "Declined";
                    d.reason = reason;
                    d.claim = null;
                    d.eta = null;
                    CaseDeskApi.board(store, r, o, "board_decline", reason);
                    if (lead) r.lead = others.isEmpty() ? null : handTo;
                    if (others.isEmpty()) {
                        if (!r.sentTo.isEmpty()) r.sentTo.add(forwardTo);
                        r.desks.put(forwardTo, new Store.Desk());
                    }
                    return json("success", true, "message", "You left case #" + r.id + ". The other offices see why.");
                }
                default:
                    return CaseDeskApi.op(store, call, l, o, r, d);
            }
        });
    }

    /** The link, office and device as link.php and me.php send them. */
    private static JSONObject session(Store store, Store.Link l) {
        Store.Office o = store.offices.get(l.officeId);
        long left = Math.max(1, (l.expiresAtMs - System.currentTimeMillis()) / 1000);
        return json("success", true,
                "office", json("name", o.name, "short", o.shortName, "type", o.type, "id", o.id,
                        "handles_sos", o.handlesSos),
                "device", json("label", l.label, "model", l.model, "linked_at", l.linkedAt, "expires_in", left),
                "csrf", l.csrf);
    }

    /** The caller's live link, or null with HTTP 401 set. */
    static Store.Link link(Store store, Call call) {
        Store.Link l = call.sessionId == null ? null : store.links.get(call.sessionId);
        if (l != null && l.ended == null && l.expiresAtMs > System.currentTimeMillis()) return l;
        call.status = 401;
        return null;
    }

    /** Why the caller has no live link (for a 401). */
    static String reason(Store store, Call call) {
        Store.Link l = call.sessionId == null ? null : store.links.get(call.sessionId);
        if (l == null) return "Office mode is signed out. Scan your office's code to sign in again.";
        if (l.ended != null) return l.ended;
        return "This phone's link ended: its " + store.officeLinkHours
                + " hours are over. Scan your office's code to sign in again.";
    }

    static JSONObject badCsrf(Call call) {
        call.status = 403;
        return error("This screen is out of date. Please try again.");
    }

    /** The case's part passes to this phone; the phone that had it is told. */
    static void takeOver(Store store, Store.Report r, String officeId, String by) {
        Store.Desk d = r.desks.get(officeId);
        for (Store.Link x : store.links.values()) {
            if (x.officeId.equals(officeId) && x.label.equals(d.claim) && !x.label.equals(by)) {
                x.notices.put(json("message", by + " took over case #" + r.id + " (" + r.type + ")."));
            }
        }
        d.claim = by;
    }

    // ---- Test hooks: what residents and the office's web desk do meanwhile ----

    /** A resident's report, as the report screen sends it; returns its case id. */
    public static int report(Backend b, String email, String type, String barangay, Double lat, Double lng,
                             boolean urgent) {
        synchronized (b.lock) {
            int brgy = b.store.barangays.entrySet().stream().filter(e -> e.getValue().equals(barangay))
                    .findFirst().orElseThrow().getKey();
            return b.store.addReport(b.store.accountByEmail(email), type, brgy, lat, lng, urgent).id;
        }
    }

    /** A resident's SOS, as trigger_sos.php takes it; returns its id. */
    public static int sos(Backend b, String email, double lat, double lng) {
        synchronized (b.lock) {
            return b.store.addSos(b.store.accountByEmail(email), lat, lng, 10).id;
        }
    }

    /** An office's web desk closes the case (Resolved, Rejected) or sets its own part (Done...). */
    public static void web(Backend b, int reportId, String officeId, String state) {
        synchronized (b.lock) {
            Store.Report r = b.store.reports.get(reportId);
            if (state.equals("Resolved") || state.equals("Rejected")) r.status = state;
            else r.desks.computeIfAbsent(officeId, k -> new Store.Desk()).state = state;
            CaseDeskApi.log(b.store, r, b.store.offices.get(officeId).name, state, null);
        }
    }

    /** Another phone of the office handling the case takes it over (from the web desk). */
    public static void takeOver(Backend b, int reportId, String by) {
        synchronized (b.lock) {
            Store.Report r = b.store.reports.get(reportId);
            for (String officeId : r.desks.keySet()) if (r.desks.get(officeId).claim != null) takeOver(b.store, r, officeId, by);
        }
    }

    /** The offices unlink every phone from the web, with this reason. */
    public static void unlinkAll(Backend b, String reason) {
        synchronized (b.lock) {
            for (Store.Link l : b.store.links.values()) if (l.ended == null) l.ended = reason;
        }
    }

    /** Forgets the cases, SOS alerts and links, for a test that starts from none. */
    public static void clear(Backend b) {
        synchronized (b.lock) {
            b.store.reports.clear();
            b.store.sosAlerts.clear();
            b.store.links.clear();
        }
    }
}
