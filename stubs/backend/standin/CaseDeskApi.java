/*
 * Part of the stand-in backend (see Backend.java): an office phone's work on one case
 * (OfficeCaseActivity). office: case.php, live_share.php. official: report_detail.php (status
 * changes), report_case_action.php's workflow ops and option look-ups (OfficeDeskApi answers the
 * board ones and hands the rest here), barangay/assist_request_action.php,
 * municipal/report_user_action.php, task_call.php (the office phone calls the reporter).
 *
 * Every change keeps the report's status (what the resident sees), each office's part (Desk) and
 * the case's history (Store.CaseFile) in step; a status change leaves the resident a notification.
 * Only the lead office closes a case; the barangay checks (verifies) reports. A call is placed on
 * the resident's phone the way CallsApi's calls are (the resident's poll finds it); the voice
 * itself runs on Agora's cloud, which can't be had. Live locations are kept per phone for the
 * reporter's map; sharing ends after 2 hours. What the server reads from a report (items to check,
 * similar reports) tests set through the hooks at the end.
 */
package standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import static standin.Backend.decimal;
import static standin.Backend.error;
import static standin.Backend.json;
import static standin.Backend.number;

public final class CaseDeskApi {
    private CaseDeskApi() {}

    private static final Map<String, String> STATUS = Map.of("Submitted", "Submitted", "UnderReview", "Under review",
            "Verified", "Verified", "InProgress", "In progress", "Resolved", "Resolved", "Rejected", "Declined",
            "FlaggedFraudulent", "Flagged as fake");
    private static final Map<String, String> DESK = Map.of("None", "New", "Seen", "Seen", "Confirmed", "Confirmed",
            "Responding", "Responding", "Done", "Part done", "Declined", "Left");
    private static final long SHARE_MS = 2 * 3_600_000L;

    static void register(Backend b) {
        Store store = b.store;

        // OfficeCaseActivity, every 30 s: ?id= -> case{...}. Opening a new case marks it seen.
        b.on("office", "case.php", "GET", false, call -> {
            Store.Link l = OfficeDeskApi.link(store, call);
            if (l == null) return error(OfficeDeskApi.reason(store, call));
            Store.Office o = store.offices.get(l.officeId);
            Store.Report r = store.reports.get(number(call.query.get("id")));
            if (r == null || !Store.sees(o, r)) return missing(call);
            Store.Desk d = r.desks.computeIfAbsent(o.id, k -> new Store.Desk());
            if (d.state.equals("None")) d.state = "Seen";
            return json("success", true, "case", caseJson(b, l, o, r));
        });

        // Status changes: multipart new_status (Verified, Rejected, FlaggedFraudulent, Resolved),
        // remarks, expected_status, csrf, confirm_close, override_claim?; ?id= the case.
        b.on("official", "report_detail.php", "POST", false, call -> {
            Store.Link l = OfficeDeskApi.link(store, call);
            if (l == null) return error(OfficeDeskApi.reason(store, call));
            if (!l.csrf.equals(call.text("csrf"))) return OfficeDeskApi.badCsrf(call);
            Store.Office o = store.offices.get(l.officeId);
            Store.Report r = store.reports.get(number(call.query.get("id")));
            if (r == null || !Store.sees(o, r)) return missing(call);
            Store.Desk d = r.desks.computeIfAbsent(o.id, k -> new Store.Desk());
            JSONObject refused = refuse(store, call, l, r, d);
            if (refused != null) return refused;
            JSONObject reply = status(store, call, o, r, d);
            if (reply.optBoolean("success")) OfficeDeskApi.takeOver(store, r, o.id, l.label);
            return reply;
        });

        // OfficeCaseActivity "…": {action: create, report_id, receiving_barangay_ids[], reason}.
        b.on("official", "barangay/assist_request_action.php", "POST", false, call -> onReport(store, call, (o, r) -> {
            if (!"create".equals(call.text("action"))) {
                call.status = 400;
                return error("Unknown action.");
            }
            if (!brgy(o)) return error("Only a barangay asks another barangay for help.");
            if (closed(r)) return error("Case #" + r.id + " is closed.");
            JSONArray ids = call.json.optJSONArray("receiving_barangay_ids");
            List<String> names = new ArrayList<>();
            for (int i = 0; ids != null && i < ids.length(); i++) {
                int id = number(ids.optString(i));
                if (id == r.barangayId || !store.barangays.containsKey(id)) return error("Choose the barangays to ask.");
                names.add("Brgy. " + store.barangayName(id));
            }
            if (names.isEmpty()) return error("Choose the barangays to ask.");
            if (call.text("reason").isEmpty()) return error("Write what help is needed.");
            log(store, r, o, o.name + " asked " + String.join(", ", names) + " for help", call.text("reason"));
            return json("success", true, "message", "Request sent to " + String.join(", ", names) + ".");
        }));

        // OfficeCaseActivity "…" (municipal offices): {user_id, reason, report_id}.
        b.on("official", "municipal/report_user_action.php", "POST", false, call -> onReport(store, call, (o, r) -> {
            if (brgy(o)) return error("Barangays look into their residents themselves.");
            if (number(call.str("user_id")) != r.accountId) return error("This user did not send this report.");
            if (call.text("reason").length() < 5) return error("Write at least 5 characters.");
            if (!store.caseFile(r).reportedUser.add(o.id)) return error("Your office already reported this user for this case.");
            String brgy = "Brgy. " + store.barangayName(store.account(r.accountId).barangayId);
            log(store, r, o, o.name + " reported the reporter to " + brgy, call.text("reason"));
            return json("success", true, "message", brgy + " is asked to look into it.");
        }));

        // OfficeCaseActivity "Call in app": POST {op: start, report_id, to: reporter} -> call{...};
        // CallActivity: GET ?op=status&call_id= -> status; POST {op: ended, call_id}.
        b.on("official", "task_call.php", null, false, call -> {
            Store.Link l = OfficeDeskApi.link(store, call);
            if (l == null) return error(OfficeDeskApi.reason(store, call));
            Store.Office o = store.offices.get(l.officeId);
            int callId = number(call.str("call_id"));
            CallsApi.VoiceCall c = o.id.equals(store.officeCalls.get(callId)) ? store.calls.get(callId) : null;
            if (call.method.equals("GET")) return c == null ? CallsApi.missing(call) : json("success", true, "status", c.status);
            if (!l.csrf.equals(call.text("csrf"))) return OfficeDeskApi.badCsrf(call);
            if (call.text("op").equals("ended")) {
                if (c == null) return CallsApi.missing(call);
                if (c.status.equals("Ringing") || c.status.equals("Answered")) c.status = "Ended";
                return json("success", true, "status", c.status);
            }
            if (!call.text("op").equals("start") || !call.text("to").equals("reporter")) {
                call.status = 400;
                return error("Unknown op.");
            }
            Store.Report r = store.reports.get(number(call.str("report_id")));
            if (r == null || !Store.sees(o, r)) return missing(call);
            if (!can(store, o, r).optBoolean("call_in_app")) return error("You can't call the reporter on this case now.");
            for (CallsApi.VoiceCall x : store.calls.values()) {
                if (x.reportId == r.id && store.officeCalls.containsKey(x.id)
                        && (x.status.equals("Ringing") || x.status.equals("Answered"))) {
                    return error("A call to the reporter is already on.");
                }
            }
            Map<String, String> placed = CallsApi.deskCallsReport(b, r.id, o.name);
            int id = Integer.parseInt(placed.get("callId"));
            store.officeCalls.put(id, o.id);
            // The office phone joins the call's channel with a uid of its own.
            return json("success", true, "call", json("call_id", id, "channel_name", placed.get("channelName"),
                    "agora_app_id", placed.get("agoraAppId"), "agora_token", placed.get("agoraToken"),
                    "agora_uid", Integer.parseInt(placed.get("agoraUid")) + 1,
                    "callee_name", store.account(r.accountId).fullName));
        });

        // LiveShareService: {op: start/update (lat, lng, accuracy?) or stop/arrived, report_id,
        // csrf} -> sharing, or sharing false with the reason it ended.
        b.on("office", "live_share.php", "POST", false, call -> {
            Store.Link l = OfficeDeskApi.link(store, call);
            if (l == null) {
                if (call.sessionId == null || !store.links.containsKey(call.sessionId)) return error(OfficeDeskApi.reason(store, call));
                call.status = 200;
                return json("success", true, "sharing", false, "reason", "unlinked");
            }
            if (!l.csrf.equals(call.text("csrf"))) return OfficeDeskApi.badCsrf(call);
            Store.Office o = store.offices.get(l.officeId);
            Store.Report r = store.reports.get(number(call.str("report_id")));
            if (r == null || !Store.sees(o, r)) return missing(call);
            Store.CaseFile f = store.caseFile(r);
            Store.Share s = f.shares.get(l.session);
            String op = call.text("op");
            if (op.equals("stop") || op.equals("arrived")) {
                if (s != null && s.ended == null) {
                    s.ended = op.equals("arrived") ? "arrived" : "stopped";
                    if (op.equals("arrived")) log(store, r, o, s.label + " arrived", null);
                }
                return json("success", true, "sharing", false);
            }
            if (!op.equals("start") && !op.equals("update")) {
                call.status = 400;
                return error("Unknown op.");
            }
            Double lat = decimal(call.str("lat")), lng = decimal(call.str("lng"));
            if (lat == null || lng == null) return error("No location was sent.");
            Store.Desk d = r.desks.get(o.id);
            if (d == null || d.state.equals("Declined")) return error("Your office is not on this case.");
            long now = System.currentTimeMillis();
            if (closed(r) || f.groupedInto != null || s != null && s.ended == null && now - s.startedMs > SHARE_MS) {
                if (s != null && s.ended == null) s.ended = closed(r) || f.groupedInto != null ? "closed" : "expired";
                return json("success", true, "sharing", false, "reason", s != null ? s.ended : "closed");
            }
            if (s == null || s.ended != null || op.equals("start")) {
                s = new Store.Share();
                s.officeId = o.id;
                s.label = o.shortName + " responder";
                s.startedMs = now;
                f.shares.put(l.session, s);
            }
            s.lat = lat;
            s.lng = lng;
            s.accuracy = call.str("accuracy") == null ? null : number(call.str("accuracy"));
            s.atMs = now;
            return json("success", true, "sharing", true);
        });
    }

    // ---- The case as the office sees it ----

    /** An office phone's POST on the case named by report_id, once its link and CSRF token hold. */
    interface ReportWork {
        JSONObject run(Store.Office o, Store.Report r) throws Exception;
    }

    private static JSONObject onReport(Store store, Call call, ReportWork work) throws Exception {
        Store.Link l = OfficeDeskApi.link(store, call);
        if (l == null) return error(OfficeDeskApi.reason(store, call));
        if (!l.csrf.equals(call.text("csrf"))) return OfficeDeskApi.badCsrf(call);
        Store.Office o = store.offices.get(l.officeId);
        Store.Report r = store.reports.get(number(call.str("report_id")));
        if (r == null || !Store.sees(o, r)) return missing(call);
        return work.run(o, r);
    }

    private static JSONObject caseJson(Backend b, Store.Link l, Store.Office o, Store.Report r) throws JSONException {
        Store store = b.store;
        Store.CaseFile f = store.caseFile(r);
        Store.Desk d = r.desks.get(o.id);
        Store.Account a = store.account(r.accountId);
        JSONArray offices = new JSONArray(), similar = new JSONArray(), timeline = new JSONArray(), checks = new JSONArray();
        Integer eta = null;
        for (Store.Office x : store.offices.values()) {
            if (!Store.sees(x, r)) continue;
            Store.Desk xd = r.desks.getOrDefault(x.id, new Store.Desk());
            boolean held = f.holds.containsKey(x.id);
            if (xd.state.equals("Responding") && xd.eta != null) eta = eta == null ? xd.eta : Math.min(eta, xd.eta);
            offices.put(json("name", x.name, "me", x == o, "lead", x.id.equals(r.lead), "via", f.via.get(x.id),
                    "eta", xd.eta, "state", held ? "Hold" : xd.state, "label", held ? "On hold" : DESK.get(xd.state),
                    "reason", xd.state.equals("Declined") ? xd.reason : null, "remark", f.remarks.get(x.id)));
        }
        for (Store.Report s : grouped(store, r)) {
            similar.put(json("id", s.id, "reporter", store.account(s.accountId).fullName, "at", s.submittedAt,
                    "distance_m", metres(r, s), "auto", store.caseFile(s).autoGrouped));
        }
        for (int i = f.history.size() - 1; i >= 0; i--) timeline.put(f.history.get(i));
        boolean canCheck = brgy(o) && !closed(r);
        for (JSONObject c : f.checks) {
            String st = c.getString("state");
            if (!st.equals("Open") && !st.equals("Handled")) continue;
            Store.Office to = store.offices.get(c.optString("sends_to"));
            checks.put(json("id", c.getInt("id"), "state", st, "sends_to", to == null ? "" : to.name,
                    "urgent", c.getBoolean("urgent"), "text", c.getString("text"), "can", canCheck));
        }
        JSONArray answers = new JSONArray();
        JSONObject sent = ReportApi.sent(b, r.id), type = ReportApi.type(store, "name", r.type);
        JSONObject given = sent == null ? null : new JSONObject(sent.optString("answers", "{}"));
        JSONArray questions = type == null ? null : type.optJSONArray("questions");
        for (int i = 0; given != null && questions != null && i < questions.length(); i++) {
            String ans = given.optString(questions.getJSONObject(i).optString("question_id"), "");
            if (ans.isEmpty()) continue;
            answers.put(json("q", questions.getJSONObject(i).getString("text"),
                    "a", ans.equals("CantTell") ? "Not sure" : ans, "urgent", ans.equals("Yes")));
        }
        JSONArray assist = new JSONArray(), ask = new JSONArray();
        for (Map.Entry<Integer, String> e : store.barangays.entrySet()) {
            if (e.getKey() != r.barangayId) assist.put(json("id", String.valueOf(e.getKey()), "name", "Brgy. " + e.getValue()));
        }
        for (Store.Office x : notOnCase(store, r)) ask.put(json("id", x.id, "name", x.name));
        Store.Office lead = store.offices.get(r.lead == null ? "" : r.lead);
        JSONObject loc = json("barangay", store.barangayName(r.barangayId), "landmark", null,
                "unpinned", r.lat == null, "lat", r.lat, "lng", r.lng);
        return json("id", r.id, "case_id", f.groupedInto != null ? f.groupedInto : r.id, "type", r.type,
                "status", r.status, "status_label", STATUS.get(r.status), "expected_status", r.status,
                "urgent", r.urgent, "hold", f.holds.get(o.id), "hold_codes", store.holdCodes,
                "priority", a.assistanceTags, "is_lead", o.id.equals(r.lead), "lead", lead == null ? null : lead.name,
                "offices", offices, "location", loc, "submitted_at", r.submittedAt, "eta", eta, "my_eta", d.eta,
                "my_state", d.state,
                "claim", d.claim == null ? null : json("mine", d.claim.equals(l.label), "label", d.claim),
                "next", next(store, o, r), "can", can(store, o, r),
                "photos", r.photo == null ? new JSONArray() : new JSONArray().put(Backend.UPLOADS + r.photo),
                "description", r.description, "answers", answers,
                "evidence", r.photo != null ? "Photo sent with the report." : "No photo was sent.",
                "ai_caption", null, "verify", checks, "missing_person", f.missingPerson,
                "reporter", json("name", a.fullName, "address", a.houseAddress, "priority", a.assistanceTags,
                        "phone", a.phone),
                "similar", similar, "timeline", timeline, "assist_options", assist, "ask_department_options", ask,
                "user_id", r.accountId);
    }

    /** The next-step card: kind, title, text, and the other offices on the way (busy). */
    private static JSONObject next(Store store, Store.Office o, Store.Report r) {
        Store.CaseFile f = store.caseFile(r);
        String st = r.desks.get(o.id).state, busy = String.join(", ", responding(store, r, o));
        JSONObject hold = f.holds.get(o.id);
        boolean lead = o.id.equals(r.lead);
        Store.Office leader = store.offices.get(r.lead == null ? "" : r.lead);
        String kind, title, text;
        if (f.groupedInto != null) {
            kind = "grouped";
            title = "Part of case #" + f.groupedInto;
            text = "This report is the same incident as case #" + f.groupedInto + ". Work on it there.";
        } else if (closed(r) && st.equals("Responding")) {
            kind = "finish";
            title = "Finishing up";
            text = "The case is resolved. Mark your part done when your team is back.";
        } else if (closed(r)) {
            kind = "closed";
            title = STATUS.get(r.status);
            text = "The case is closed. Nothing more to do.";
        } else if (st.equals("Declined")) {
            kind = "left";
            title = "Your office left this case";
            text = "You said: " + r.desks.get(o.id).reason;
        } else if (st.equals("Done")) {
            kind = "part_done";
            title = "Your part is done";
            text = (leader == null ? "The lead office" : leader.name) + " closes the case.";
        } else if (hold != null) {
            kind = "hold";
            title = "Your part is on hold";
            text = hold.optString("label") + (hold.optString("resume_at").isEmpty() ? "." : ". Resume at " + hold.optString("resume_at") + ".");
        } else if (brgy(o) && checking(r)) {
            kind = "check";
            title = "Check this report";
            text = "Verify it if it is true. Otherwise decline it, or flag it as fake.";
        } else if (st.equals("None") || st.equals("Seen")) {
            kind = "take";
            title = "Is your office on this case?";
            text = "Confirm to put it on your board, or leave it with a reason.";
        } else if (st.equals("Responding")) {
            kind = "responding";
            title = "Your team is on the way";
            text = "ETA " + r.desks.get(o.id).eta + " min. The reporter sees it.";
        } else if (lead && (!busy.isEmpty() || r.status.equals("InProgress"))) {
            kind = "lead_others";
            title = busy.isEmpty() ? "The other offices are done" : "Other offices are responding";
            text = busy.isEmpty() ? "Mark the case resolved, or send your team." : busy + " on the way. Close the case when all is done.";
        } else {
            kind = "respond";
            title = "Send your team";
            text = "Set the case to In progress with your ETA.";
        }
        return json("kind", kind, "title", title, "text", text, "busy", busy);
    }

    /** What this office may do on the case now. */
    private static JSONObject can(Store store, Store.Office o, Store.Report r) {
        Store.CaseFile f = store.caseFile(r);
        String st = r.desks.getOrDefault(o.id, new Store.Desk()).state;
        boolean open = !closed(r) && f.groupedInto == null, lead = o.id.equals(r.lead), brgy = brgy(o);
        boolean active = st.equals("Confirmed") || st.equals("Responding"), held = f.holds.containsKey(o.id);
        boolean on = open && !st.equals("Declined") && !st.equals("Done");
        boolean children = !grouped(store, r).isEmpty();
        boolean found = f.missingPerson != null && f.missingPerson.has("found_at");
        return json("undo_decline", open && st.equals("Declined"), "decline", on,
                "resolve", open && lead && (r.status.equals("Verified") || r.status.equals("InProgress")),
                "eta", open && st.equals("Responding"), "respond", open && st.equals("Confirmed") && !held,
                "hold", open && active && !held, "back", open && st.equals("Responding") && !held,
                "mp_found", on && active && f.missingPerson != null && !found,
                "call_in_app", open && !st.equals("Declined"), "lead_set", open && (lead || o.leads), "act", on,
                "type_correct", open && (brgy || lead), "group_move", on && !children,
                "not_for_app", open && brgy && checking(r), "coord_add", open && lead, "assist", open && brgy,
                "ask_departments", open && brgy, "report_user", f.groupedInto == null && !brgy);
    }

    // ---- report_case_action.php (from OfficeDeskApi) ----

    /** The option look-ups (GET ?op=...&report_id=). */
    static JSONObject options(Store store, Call call, Store.Office o, Store.Report r) throws JSONException {
        JSONArray list = new JSONArray();
        switch (String.valueOf(call.query.get("op"))) {
            case "lead_options": {
                Store.Office lead = store.offices.get(r.lead == null ? "" : r.lead);
                for (Store.Office x : onCase(store, r)) if (x != lead) list.put(json("key", x.id, "name", x.name));
                return json("success", true, "isLead", o == lead, "lead", lead == null ? "no office" : lead.name,
                        "offices", list);
            }
            case "type_options": {
                JSONArray types = ReportApi.types(store);
                for (int i = 0; i < types.length(); i++) {
                    JSONObject t = types.getJSONObject(i);
                    if (t.optString("form_kind").equals("MissingPerson")) continue;
                    list.put(json("id", t.getString("type_id"), "name", t.getString("name"),
                            "category", t.getString("category"), "current", t.getString("name").equals(r.type)));
                }
                return json("success", true, "types", list);
            }
            case "group_targets": {
                List<Store.Report> targets = new ArrayList<>();
                for (Store.Report t : store.reports.values()) {
                    if (t != r && Store.sees(o, t) && !closed(t) && store.caseFile(t).groupedInto == null) targets.add(t);
                }
                targets.sort(Comparator.comparing(t -> metres(r, t) == null ? Integer.MAX_VALUE : metres(r, t)));
                for (Store.Report t : targets) {
                    list.put(json("id", t.id, "hazard", t.type, "submitted", t.submittedAt,
                            "distance", metres(r, t) == null ? null : metres(r, t) + " m"));
                }
                return json("success", true, "targets", list);
            }
            case "coord_options":
                for (Store.Office x : notOnCase(store, r)) list.put(json("id", x.id, "name", x.name));
                return json("success", true, "departments", list);
            default:
                call.status = 400;
                return error("Unknown op.");
        }
    }

    /** The workflow ops (POST); the phone has the case (claim) by the time this runs. */
    static JSONObject op(Store store, Call call, Store.Link l, Store.Office o, Store.Report r, Store.Desk d)
            throws JSONException {
        Store.CaseFile f = store.caseFile(r);
        String op = call.text("op"), reason = call.text("reason");
        JSONObject refused = refuse(store, call, l, r, d);
        if (refused != null) return refused;
        if (f.groupedInto != null && !op.equals("group_confirm") && !op.equals("group_separate")) {
            return error("This report is part of case #" + f.groupedInto + ". Work on it there.");
        }
        boolean active = d.state.equals("Confirmed") || d.state.equals("Responding");
        JSONObject reply;
        switch (op) {
            case "board_undo":
                if (!d.state.equals("Declined")) return error("Your office is on this case.");
                d.state = "Confirmed";
                log(store, r, o, o.name + " joined the case again", null);
                reply = done("Case #" + r.id + " is on your board again.");
                break;
            case "stage_respond": {
                int eta = number(call.text("eta"));
                if (brgy(o) && checking(r)) return error("Verify the report first.");
                if (!active) return error("Confirm the case first.");
                if (f.holds.containsKey(o.id)) return error("Resume your part first.");
                if (eta < 1 || eta > 240) return error("Enter an ETA between 1 and 240 minutes.");
                boolean change = d.state.equals("Responding");
                d.state = "Responding";
                d.eta = eta;
                if (!call.text("remark").isEmpty()) f.remarks.put(o.id, call.text("remark"));
                String title = change ? o.name + " changed its ETA to " + eta + " min" : o.name + " is on the way · ETA " + eta + " min";
                if (!r.status.equals("InProgress")) setStatus(store, r, o, "InProgress", title, call.text("remark"));
                else log(store, r, o, title, call.text("remark"));
                reply = done(change ? "ETA saved. The reporter sees " + eta + " min." : "Case #" + r.id + " is in progress. ETA " + eta + " min.");
                break;
            }
            case "stage_back":
                if (!d.state.equals("Responding")) return error("Your team is not on the way.");
                if (reason.length() < 5) return error("Give a reason of at least 5 characters.");
                d.state = "Confirmed";
                d.eta = null;
                if (responding(store, r, null).isEmpty()) setStatus(store, r, o, "Verified", o.name + " went back to Verified", reason);
                else log(store, r, o, o.name + " is no longer on the way", reason);
                reply = done("Your ETA is removed.");
                break;
            case "hold": {
                String code = call.text("code"), at = call.text("resume_at");
                if (!active) return error("Confirm the case first.");
                if (f.holds.containsKey(o.id)) return error("Your part is already on hold.");
                if (!store.holdCodes.has(code)) return error("Choose why.");
                if (code.equals("Other") && reason.length() < 3) return error("Write a short reason.");
                if (!at.isEmpty() && !at.matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}")) return error("The resume time is not valid.");
                f.holds.put(o.id, json("code", code, "label", store.holdCodes.getString(code), "reason", reason, "resume_at", at));
                log(store, r, o, o.name + " put its part on hold", null);
                reply = done("Your part is on hold. The other offices go on.");
                break;
            }
            case "resume":
                if (f.holds.remove(o.id) == null) return error("Your part is not on hold.");
                log(store, r, o, o.name + " resumed its part", null);
                reply = done("Your part is active again.");
                break;
            case "verify_send": case "verify_handle": case "verify_dismiss": case "verify_false": {
                JSONObject item = null;
                for (JSONObject c : f.checks) if (c.getInt("id") == number(call.text("item_id"))) item = c;
                if (item == null) return missing(call);
                if (!brgy(o)) return error("Only the barangay checks these.");
                boolean open = item.getString("state").equals("Open");
                if (!open && !(op.equals("verify_send") && item.getString("state").equals("Handled"))) return error("This was already checked.");
                Store.Office to = store.offices.get(item.optString("sends_to"));
                String text = item.getString("text");
                if (op.equals("verify_send")) {
                    item.put("state", to == null ? "Confirmed" : "Sent");
                    if (to != null) join(store, r, to, "Sent by " + o.name);
                    log(store, r, o, to == null ? o.name + " confirmed it is true" : o.name + " sent this to " + to.name, text);
                    reply = done(to == null ? "Confirmed." : "Sent to " + to.name + ".");
                } else if (op.equals("verify_handle")) {
                    item.put("state", "Handled");
                    log(store, r, o, o.name + " handles it", text);
                    reply = done("Your barangay handles it.");
                } else {
                    if (reason.length() < 3) return error("Write a short reason.");
                    item.put("state", op.equals("verify_false") ? "False" : "Dismissed");
                    log(store, r, o, o.name + (op.equals("verify_false") ? " found it not true: " : " found it not needed: ") + text, reason);
                    reply = done("Saved.");
                }
                break;
            }
            case "mp_found": {
                if (f.missingPerson == null) return error("This is not a missing-person case.");
                if (f.missingPerson.has("found_at")) return error("The person is already marked found.");
                if (!active) return error("Confirm the case first.");
                if (reason.length() < 3) return error("Write where or how the person was found.");
                f.missingPerson.put("found_at", Store.stamp(System.currentTimeMillis())).put("found_note", reason);
                log(store, r, o, f.missingPerson.optString("name") + " was found", reason);
                HomeApi.notify(store, r.accountId, "ReportStatusUpdate", f.missingPerson.optString("name") + " was found",
                        o.name + ": " + reason).put("relatedReportId", r.id);
                reply = done("Marked as found. The family and the other offices are told.");
                break;
            }
            case "group_confirm": case "group_separate": {
                Store.Report parent = f.groupedInto == null ? null : store.reports.get(f.groupedInto);
                if (parent == null) return error("This report is not grouped.");
                f.autoGrouped = false;
                if (op.equals("group_separate")) {
                    f.groupedInto = null;
                    log(store, r, o, "Separated from case #" + parent.id, reason.isEmpty() ? null : reason);
                }
                log(store, parent, o, "#" + r.id + (op.equals("group_separate") ? " is a separate case" : " is the same incident"),
                        reason.isEmpty() ? null : reason);
                reply = done(op.equals("group_separate") ? "#" + r.id + " is its own case now." : "Kept in this case.");
                break;
            }
            case "lead_set": {
                Store.Office to = store.offices.get(call.text("target"));
                if (!o.id.equals(r.lead) && !o.leads) return error("Only the lead office hands over the lead.");
                if (to == null || to.id.equals(r.lead) || !onCase(store, r).contains(to)) return error("Choose an office on this case.");
                r.lead = to.id;
                log(store, r, o, to.name + " leads the case now", reason.isEmpty() ? null : reason);
                reply = done(to.name + " leads case #" + r.id + " now.");
                break;
            }
            case "type_correct": {
                JSONObject t = ReportApi.type(store, "type_id", call.text("type_id"));
                if (t == null || t.optString("form_kind").equals("MissingPerson")) return error("Choose the type.");
                if (t.getString("name").equals(r.type)) return error("That is already its type.");
                if (reason.length() < 3) return error("Write a short reason.");
                String was = r.type;
                r.type = t.getString("name");
                r.hazard = t.getString("hazard");
                JSONArray deps = t.getJSONArray("departments");
                if (deps.length() > 0) r.sentTo.clear();
                for (int i = 0; i < deps.length(); i++) r.sentTo.add(deps.getString(i));
                Store.Office lead = store.offices.get(r.lead == null ? "" : r.lead);
                if (lead == null || !Store.sees(lead, r)) {
                    r.lead = null;
                    for (Store.Office x : store.offices.values()) if (x.leads && Store.sees(x, r)) r.lead = x.id;
                }
                log(store, r, o, "Type corrected: " + was + " → " + r.type, reason);
                reply = done("Case #" + r.id + " is a " + r.type + " report now.");
                break;
            }
            case "group_move": {
                Store.Report to = store.reports.get(number(call.text("target_id")));
                if (to == null || to == r || !Store.sees(o, to) || closed(to) || store.caseFile(to).groupedInto != null) {
                    return error("Choose an open case.");
                }
                if (!grouped(store, r).isEmpty()) return error("Other reports are grouped into this case.");
                f.groupedInto = to.id;
                f.autoGrouped = false;
                log(store, r, o, "Grouped into case #" + to.id, null);
                log(store, to, o, "#" + r.id + " is the same incident", null);
                reply = done("#" + r.id + " follows case #" + to.id + " now.");
                break;
            }
            case "coord_add": case "ask_departments": {
                boolean ask = op.equals("ask_departments");
                if (!ask && !o.id.equals(r.lead)) return error("Only the lead office adds agencies.");
                if (ask && !brgy(o)) return error("Only the barangay asks departments for help.");
                JSONArray ids = ask ? call.json.optJSONArray("department_ids") : new JSONArray().put(call.text("department_id"));
                List<Store.Office> to = new ArrayList<>();
                for (int i = 0; ids != null && i < ids.length(); i++) {
                    Store.Office x = store.offices.get(ids.optString(i));
                    if (x == null || !notOnCase(store, r).contains(x)) return error("Choose a department that is not on the case.");
                    to.add(x);
                }
                if (to.isEmpty()) return error("Choose a department that is not on the case.");
                if (reason.length() < (ask ? 5 : 3)) return error(ask ? "Say what help you need (at least 5 characters)." : "Write a short reason.");
                List<String> names = new ArrayList<>();
                for (Store.Office x : to) {
                    join(store, r, x, (ask ? "Asked for help by " : "Added by ") + o.name);
                    names.add(x.name);
                }
                log(store, r, o, o.name + (ask ? " asked " + String.join(", ", names) + " for help" : " added " + names.get(0)), reason);
                reply = done(String.join(", ", names) + (ask ? " asked to help." : " asked to join the case."));
                break;
            }
            case "not_for_app":
                if (!brgy(o)) return error("Only the barangay closes a report as not for iMERGEncy.");
                if (!checking(r)) return error("Only a report not yet verified can be closed this way.");
                if (reason.length() < 3) return error("Write a short reason.");
                setStatus(store, r, o, "Rejected", "Closed: not for iMERGEncy", reason);
                reply = done("Case #" + r.id + " is closed. The reporter is told.");
                break;
            default:
                call.status = 400;
                return error("Unknown op.");
        }
        OfficeDeskApi.takeOver(store, r, o.id, l.label);
        return reply;
    }

    /** History lines for OfficeDeskApi's board ops. */
    static void board(Store store, Store.Report r, Store.Office o, String op, String reason) {
        log(store, r, o, o.name + (op.equals("board_confirm") ? " is on the case" : " left the case"), reason);
    }

    // ---- report_detail.php ----

    private static JSONObject status(Store store, Call call, Store.Office o, Store.Report r, Store.Desk d) throws JSONException {
        String to = call.text("new_status"), remarks = call.text("remarks");
        Store.CaseFile f = store.caseFile(r);
        boolean lead = o.id.equals(r.lead);
        if (f.groupedInto != null) return error("This report is part of case #" + f.groupedInto + ". Work on it there.");
        switch (to) {
            case "Verified":
                if (!brgy(o)) return error("Only the barangay verifies reports.");
                if (!checking(r)) return error("This report is already " + STATUS.get(r.status).toLowerCase() + ".");
                d.state = "Confirmed";
                setStatus(store, r, o, "Verified", "Verified by " + o.name, remarks);
                return done("Case #" + r.id + " is verified. The offices and the reporter see it.");
            case "Rejected": case "FlaggedFraudulent":
                if (closed(r)) return error("Case #" + r.id + " is closed.");
                if (!brgy(o) && !lead) return error("Only the barangay or the lead office declines a report.");
                if (remarks.length() < 3) return error("Write the remarks.");
                setStatus(store, r, o, to, (to.equals("Rejected") ? "Declined by " : "Flagged as fake by ") + o.name, remarks);
                return done(to.equals("Rejected") ? "Case #" + r.id + " is declined. The reporter is told why."
                        : "Case #" + r.id + " is flagged as fake.");
            case "Resolved":
                if (remarks.length() < 3) return error("Write the remarks.");
                if (lead && !closed(r)) {
                    if (!r.status.equals("Verified") && !r.status.equals("InProgress")) return error("Verify the report first.");
                    List<String> busy = responding(store, r, o);
                    if (!busy.isEmpty() && !call.text("confirm_close").equals("1")) {
                        return json("success", false, "needs_confirm", true, "error", String.join(", ", busy)
                                + (busy.size() > 1 ? " are" : " is") + " still on the way. Close the case anyway?");
                    }
                    d.state = "Done";
                    d.eta = null;
                    setStatus(store, r, o, "Resolved", "Resolved by " + o.name, remarks);
                    return done("Case #" + r.id + " is resolved. The reporter is told.");
                }
                if (!d.state.equals("Confirmed") && !d.state.equals("Responding")) return error("Your office has no part to finish.");
                d.state = "Done";
                d.eta = null;
                f.remarks.put(o.id, remarks);
                log(store, r, o, o.name + " finished its part", remarks);
                Store.Office leader = store.offices.get(r.lead == null ? "" : r.lead);
                return done("Your part is done." + (leader == null || closed(r) ? "" : " " + leader.name + " is told."));
            default:
                call.status = 400;
                return error("Unknown status.");
        }
    }

    // ---- Helpers ----

    /** Another phone's claim (take it over first) or a stale screen (expected_status), else null. */
    private static JSONObject refuse(Store store, Call call, Store.Link l, Store.Report r, Store.Desk d) {
        JSONObject claimed = claimed(call, l, r, d);
        if (claimed != null) return claimed;
        String expected = call.text("expected_status");
        if (!expected.isEmpty() && !expected.equals(r.status)) {
            return error("Case #" + r.id + " changed meanwhile: it is " + STATUS.get(r.status).toLowerCase() + " now. Check it again.");
        }
        return closed(r) && !call.text("new_status").equals("Resolved") ? error("Case #" + r.id + " is closed.") : null;
    }

    /** Another phone of the office has the case (and the caller did not ask to take it over), else null. */
    static JSONObject claimed(Call call, Store.Link l, Store.Report r, Store.Desk d) {
        if (d.claim != null && !d.claim.equals(l.label) && !"1".equals(call.text("override_claim"))) {
            return json("success", false, "needs_override", true,
                    "error", d.claim + " of your office is handling case #" + r.id + ". Take it over?");
        }
        return null;
    }

    /** The report's status changes: a history line, the resident is told, live shares end when it closes. */
    private static void setStatus(Store store, Store.Report r, Store.Office o, String status, String title, String remark) {
        r.status = status;
        log(store, r, o, title, remark);
        String body = "Your report is now " + STATUS.get(status).toLowerCase() + "." + (remark == null || remark.isEmpty() ? "" : " " + remark);
        try {
            HomeApi.notify(store, r.accountId, "ReportStatusUpdate", "Report #" + r.id + " updated", body).put("relatedReportId", r.id);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        if (closed(r)) for (Store.Share s : store.caseFile(r).shares.values()) if (s.ended == null) s.ended = "closed";
    }

    private static void log(Store store, Store.Report r, Store.Office o, String title, String remark) {
        log(store, r, o.name, title, remark);
    }

    /** A history line; the last one's time is what my_reports.php sends as lastUpdate. */
    static void log(Store store, Store.Report r, String who, String title, String remark) {
        store.caseFile(r).history.add(json("title", title, "who", who, "at", Store.stamp(System.currentTimeMillis()),
                "remark", remark == null || remark.isEmpty() ? null : remark, "status", r.status));
    }

    /** An office joins the case (asked in, sent a check, or added); a part it had left starts anew. */
    private static void join(Store store, Store.Report r, Store.Office x, String via) {
        if (!r.sentTo.isEmpty() && !brgy(x)) r.sentTo.add(x.id);
        r.desks.put(x.id, new Store.Desk());
        store.caseFile(r).via.put(x.id, via);
    }

    /** The offices that see the case and have not left it or finished their part. */
    static List<Store.Office> onCase(Store store, Store.Report r) {
        List<Store.Office> list = new ArrayList<>();
        for (Store.Office x : store.offices.values()) {
            String st = r.desks.getOrDefault(x.id, new Store.Desk()).state;
            if (Store.sees(x, r) && !st.equals("Declined") && !st.equals("Done")) list.add(x);
        }
        return list;
    }

    /** The departments (not barangays) that could still be asked to join. */
    private static List<Store.Office> notOnCase(Store store, Store.Report r) {
        List<Store.Office> list = new ArrayList<>();
        for (Store.Office x : store.offices.values()) if (!brgy(x) && !onCase(store, r).contains(x)) list.add(x);
        return list;
    }

    /** Names of the offices (other than this one) whose teams are on the way. */
    private static List<String> responding(Store store, Store.Report r, Store.Office except) {
        List<String> names = new ArrayList<>();
        for (Store.Office x : store.offices.values()) {
            Store.Desk xd = r.desks.get(x.id);
            if (x != except && xd != null && xd.state.equals("Responding")) names.add(x.name);
        }
        return names;
    }

    /** The reports grouped into this case. */
    private static List<Store.Report> grouped(Store store, Store.Report r) {
        List<Store.Report> list = new ArrayList<>();
        for (Store.Report s : store.reports.values()) {
            Integer into = store.caseFile(s).groupedInto;
            if (into != null && into == r.id) list.add(s);
        }
        return list;
    }

    private static boolean brgy(Store.Office o) {
        return o.type.equals("Barangay");
    }

    private static boolean checking(Store.Report r) {
        return r.status.equals("Submitted") || r.status.equals("UnderReview");
    }

    static boolean closed(Store.Report r) {
        return r.status.equals("Resolved") || r.status.equals("Rejected") || r.status.equals("FlaggedFraudulent");
    }

    /** Metres between two reports' places, rounded to 10 m, or null when one has none. */
    private static Integer metres(Store.Report a, Store.Report b) {
        if (a.lat == null || a.lng == null || b.lat == null || b.lng == null) return null;
        return (int) Math.round(Store.metres(a.lat, a.lng, b.lat, b.lng) / 10) * 10;
    }

    private static JSONObject done(String message) {
        return json("success", true, "message", message);
    }

    private static JSONObject missing(Call call) {
        call.status = 404;
        return error("No such case.");
    }

    // ---- Test hooks: what the server reads from a report ----

    /** The server flags something in the report for the barangay to check (sendsTo: an office id or ""). */
    public static int toCheck(Backend b, int reportId, String text, String sendsTo, boolean urgent) {
        synchronized (b.lock) {
            List<JSONObject> checks = b.store.caseFile(b.store.reports.get(reportId)).checks;
            checks.add(json("id", checks.size() + 1, "text", text, "sends_to", sendsTo, "urgent", urgent, "state", "Open"));
            return checks.size();
        }
    }

    /** The server's similar-report check puts this report into that case. */
    public static void grouped(Backend b, int reportId, int caseId) {
        synchronized (b.lock) {
            Store.CaseFile f = b.store.caseFile(b.store.reports.get(reportId));
            f.groupedInto = caseId;
            f.autoGrouped = true;
        }
    }

    /** The live locations shared on the report: "<label> <lat>,<lng>" and " (ended)" once over. */
    public static List<String> shares(Backend b, int reportId) {
        synchronized (b.lock) {
            List<String> list = new ArrayList<>();
            for (Store.Share s : b.store.caseFile(b.store.reports.get(reportId)).shares.values()) {
                list.add(s.label + " " + s.lat + "," + s.lng + (s.ended == null ? "" : " (" + s.ended + ")"));
            }
            return list;
        }
    }
}
