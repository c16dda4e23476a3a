/*
 * Builds the report screen's views for one incident analysis, spread over four containers passed
 * in by the caller. The incident type choices go in one container. Type-specific cards and the
 * yes/no questions go in another. The recipient preview, the optional extra departments and the
 * declaration box go in the routing container. render must run first: it creates the preview views
 * that setPreview later fills from a recipient-preview response, and setPreview does nothing until
 * they exist. Every listener calls back into the Host. Answers and ticked departments are written
 * directly into the map and set the caller passes in. The declared flag and the no-photo reason
 * live in fields, so they survive re-renders.
 */
package com.brisalix.imergency;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Renders the report's needs section: the incident type choices, the photo,
 * missing-person and call-now cards, the questions, the recipients and the
 * reporter's declaration. User actions are passed to the {@link Host}.
 *
 * JSON is read through optX so a missing section does not throw.
 */
final class ReportNeedsSection {

    /**
     * Callbacks the section raises. None of them is expected to return data; the host reacts,
     * typically by calling render or setPreview again.
     */
    interface Host {
        /**
         * Raised after a segment tap has already stored the new value in the answers map. The
         * segment views are not restyled here, so the highlighted option only moves on a later
         * render.
         */
        void onAnswerChanged();
        /**
         * Receives the candidate JSONObject taken straight from the analysis "candidates" array,
         * not a copy built here.
         */
        void onTypeChosen(JSONObject candidate);
        void onChooseFromFullList();
        void onCheckAgain();
        void onRetakePhoto();
        void onTakePhoto();
        /** Called from "I can't take a photo" and from "change the reason". */
        void onCantTakePhoto();
        /**
         * Only reachable from the send-now button, which is added only when the chosen type has
         * can_alarm true.
         */
        void onSendNow();
        void onOpenMissingPersonForm();
        /**
         * Raised after the ticked department id has been added to or removed from the extraDeps
         * set passed to render.
         */
        void onExtraDepartmentsChanged();
        /**
         * Raised after the declared field has been updated, so a later renderDeclaration restores
         * the same checkbox state.
         */
        void onDeclarationChanged(boolean agreed);
    }

    /**
     * Used both as the Context for every view built here and for string, colour, font and density
     * lookups.
     */
    private final Activity activity;
    /**
     * Receives the photo-required, missing-person and call-now cards and the questions block. It
     * is emptied at the start of each render.
     */
    private final LinearLayout container;
    /**
     * Receives the recipient preview, the extra department checkboxes, the barangay-only note, the
     * warning line and the declaration box, in that order.
     */
    private final LinearLayout routing;
    /**
     * Receives the no-incident card, the "what happened" heading and the incident type rows.
     */
    private final LinearLayout whatContainer;
    /**
     * Holds only the AI-unavailable message. It is hidden whenever that message is absent.
     */
    private final LinearLayout aiExtra;
    private final Host host;

    /**
     * Urgency chip created by render and filled by setPreview. It is set back to null at each
     * render, so it stays null when render returns before reaching the routing box.
     */
    private TextView tvUrgency;
    /**
     * Placeholder or error text in the routing box. setPreview treats null here as "no preview
     * views exist" and returns at once.
     */
    private TextView tvPreview;
    /**
     * Container for the recipient rows. setPreview empties it before adding new rows.
     */
    private LinearLayout previewRows;
    /**
     * Created by render and shown by setPreview only when the barangay alone receives the report
     * and the evidence reports no photo proof.
     */
    private TextView brgyOnlyNote;

    /**
     * Mirrors the declaration checkbox. render never resets it, so a tick survives re-renders
     * until setDeclared or the checkbox changes it.
     */
    private boolean declared = false;

    /**
     * Parent of the declaration views. It stays null until a render gets as far as the routing
     * section; renderDeclaration returns early while it is null.
     */
    private LinearLayout declBox;

    /** The reporter's chosen reason for not taking a photo, when they gave
     *  one. Drives the photo-required card's copy. */
    private String noPhotoReasonLabel = "";

    /**
     * Only stores the references. Nothing is drawn until render is called.
     */
    ReportNeedsSection(Activity activity, LinearLayout container, LinearLayout routing,
                       LinearLayout whatContainer, LinearLayout aiExtra, Host host) {
        this.activity = activity;
        this.container = container;
        this.routing = routing;
        this.whatContainer = whatContainer;
        this.aiExtra = aiExtra;
        this.host = host;
    }

    /**
     * Changes only the stored flag; the checkbox picks it up the next time renderDeclaration runs.
     */
    void setDeclared(boolean value) { this.declared = value; }

    /**
     * Null becomes the empty string, so the isEmpty checks in render can never throw. The new
     * label shows only on the next render.
     */
    void setNoPhotoReason(String reasonLabel) {
        this.noPhotoReasonLabel = reasonLabel == null ? "" : reasonLabel;
    }

    /** Renders a fresh analysis. Clears everything it owns first. */
    void render(JSONObject analyze, JSONObject type, Map<Integer, String> answers,
                Set<String> extraDeps, boolean hasPhoto, boolean descriptionChanged) {
        // Each container is cleared and made visible before anything is added, so repeated renders
        // never stack old views on top of new ones.
        container.removeAllViews();
        container.setVisibility(View.VISIBLE);
        routing.removeAllViews();
        routing.setVisibility(View.VISIBLE);
        whatContainer.removeAllViews();
        whatContainer.setVisibility(View.VISIBLE);
        aiExtra.removeAllViews();
        // The preview references are dropped so that, if this render returns before building the
        // routing box, a late setPreview finds tvPreview null and stops instead of writing to
        // detached views.
        tvUrgency = null;
        tvPreview = null;
        previewRows = null;

        // A missing ai_available key counts as false, which shows the could-not-check message and
        // selects the non-AI question caption.
        boolean aiAvailable = analyze.optBoolean("ai_available", false);
        // isNull is true for both a missing key and a JSON null, so either counts as "not seen".
        // For example, {} gives false, {"incident_seen": false} gives false and {"incident_seen":
        // true} gives true.
        boolean seen = !analyze.isNull("incident_seen")
                && analyze.optBoolean("incident_seen", true);

        // The server's ai_message is used when present. clean swaps in the local string when the
        // key is missing, null or the text "null".
        if (!aiAvailable) {
            aiExtra.addView(text(clean(analyze, "ai_message", activity.getString(R.string.needs_ai_could_not_check)),
                    12.5f, R.font.poppins, R.color.ui_slate));
        }
        // The container is collapsed whenever no message was added, so no empty gap is left.
        aiExtra.setVisibility(aiExtra.getChildCount() > 0 ? View.VISIBLE : View.GONE);

        // ── What happened ─────────────────────────────────────────────
        LinearLayout what = whatContainer;
        // The no-incident card appears only when the AI ran and said it saw nothing. When the AI
        // is unavailable, the missing flag does not trigger it.
        if (aiAvailable && !seen) {
            LinearLayout box = redCard();
            box.addView(text(activity.getString(hasPhoto ? R.string.needs_no_incident_photo : R.string.needs_no_incident),
                    14, R.font.poppins_semibold, R.color.ui_red_ink));
            String reason = clean(analyze, "no_incident_reason", "");
            // The retake hint is appended only with a photo. For example, with a photo and reason
            // "Only a wall is visible." the body reads that reason, a space, then the
            // describe-below text and the retake text.
            String next = activity.getString(R.string.needs_describe_below) + (hasPhoto ? " " + activity.getString(R.string.needs_can_retake) : "");
            box.addView(text((reason.isEmpty() ? "" : reason + " ") + next, 12.5f, R.font.poppins, R.color.ui_ink_body));
            // The retake button needs an existing photo to replace, so it is offered only when
            // hasPhoto is true.
            if (hasPhoto) {
                LinearLayout row = row();
                row.addView(smallButton(activity.getString(R.string.report_retake_photo), v -> host.onRetakePhoto()));
                box.addView(row);
            }
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.bottomMargin = dp(14);
            what.addView(box, lp);
        }

        TextView whatHeading = heading(activity.getString(R.string.report_what_happened));
        ((LinearLayout.LayoutParams) whatHeading.getLayoutParams()).topMargin = 0;
        what.addView(whatHeading);

        // With no chosen type, a blue prompt asks the reporter to choose, and routing below is
        // replaced by the warning alone.
        if (type == null) {
            what.addView(chooseNotice());
        }

        JSONArray cands = analyze.optJSONArray("candidates");
        // A missing "unsure" counts as true, so every candidate is listed. Only an explicit false
        // narrows the list to the first candidate.
        boolean unsure = analyze.optBoolean("unsure", true);
        if (cands != null && cands.length() > 0) {
            // For example, three candidates with unsure false give shown = 1, so only index 0 is
            // drawn and it is also the best match.
            int shown = unsure ? cands.length() : 1;
            String chosenId = type != null ? type.optString("type_id") : "";
            // The best match is the highest confidence among the shown rows only. Because bestConf
            // starts at -1, any non-null candidate qualifies, even one whose missing confidence
            // reads as 0. With confidences 0.4, 0.7 and 0.7, the strict greater-than keeps the
            // first 0.7, index 1.
            int best = -1;
            double bestConf = -1;
            for (int i = 0; i < shown && i < cands.length(); i++) {
                JSONObject c = cands.optJSONObject(i);
                if (c != null && c.optDouble("confidence", 0) > bestConf) {
                    bestConf = c.optDouble("confidence", 0); best = i;
                }
            }
            for (int i = 0; i < shown && i < cands.length(); i++) {
                JSONObject c = cands.optJSONObject(i);
                if (c == null) continue;
                // A row is marked selected when its type_id equals the chosen type's type_id. When
                // no type is chosen, chosenId is the empty string.
                boolean on = c.optString("type_id").equals(chosenId);
                String sub = c.optString("category");
                // The best-match label joins the category with a middle dot, or stands alone when
                // the category is empty.
                if (i == best) sub = sub.isEmpty() ? activity.getString(R.string.needs_best_match) : sub + " · " + activity.getString(R.string.needs_best_match);
                what.addView(choice(c.optString("name"), sub, on,
                        v -> host.onTypeChosen(c)));
            }
            // This scans the whole candidates array rather than only the shown rows, to decide
            // whether the chosen type still needs a row of its own.
            boolean chosenIsCandidate = false;
            for (int i = 0; i < cands.length(); i++) {
                JSONObject c = cands.optJSONObject(i);
                if (c != null && c.optString("type_id").equals(chosenId)) chosenIsCandidate = true;
            }
            if (type != null && !chosenIsCandidate) {
                // A type the reporter picked from the full list gets a selected row with a null
                // listener, so it is not tappable, followed by a caption noting the AI did not
                // suggest it.
                what.addView(choice(type.optString("name"), type.optString("category") + " · " + "chosen by you", true, null));
                what.addView(caption(activity.getString(R.string.needs_the_ai_did_not_suggest)));
            }
        } else if (type != null) {
            what.addView(choice(type.optString("name"), type.optString("category"), true,
                    null));
        }

        // The full-list entry appears only when the analysis returned no candidates. With
        // candidates, the rows above are the only way to pick here.
        if (cands == null || cands.length() == 0) {
            what.addView(fullListRow(activity.getString(R.string.report_choose_what_happened), v -> host.onChooseFromFullList()));
        }

        // ── Routing requires a chosen type ────────────────────────────
        if (type == null) {
            // Returning here leaves container empty and skips the preview views, so tvPreview
            // stays null and setPreview ignores responses until a render with a type.
            routing.addView(warningText());
            return;
        }

        // ── Photo required for this type and none taken ───────────────
        if (!hasPhoto && "Required".equals(type.optString("photo_mode"))) {
            LinearLayout card = amberCard();
            card.addView(text(activity.getString(R.string.report_a_photo_is_needed_for), 15, R.font.poppins_bold, R.color.ui_ink));
            // Without a stored reason the card explains why a photo is needed. With one, the
            // reason label is formatted into the sending-without string.
            String reason = noPhotoReasonLabel.isEmpty()
                    ? activity.getString(R.string.report_this_can_be_seen_so)
                    : activity.getString(R.string.needs_sending_without, noPhotoReasonLabel);
            TextView body = text(reason, 12.5f, R.font.poppins, R.color.ui_ink);
            card.addView(body);
            // This loop runs while the card holds only the title and body text, so both take the
            // dark brown ink. The buttons are added afterwards and set their own colours.
            for (int i = 0; i < card.getChildCount(); i++) {
                ((TextView) card.getChildAt(i)).setTextColor(0xFF5C3405);
            }
            Button take = smallButton(activity.getString(R.string.report_take_a_photo), v -> host.onTakePhoto());
            // The take-photo button replaces smallButton's chip background and ink with a blue
            // pill and white text.
            take.setBackgroundResource(R.drawable.rep3_btn_pill_blue);
            take.setTextColor(0xFFFFFFFF);
            LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, dp(46));
            tlp.topMargin = dp(10);
            card.addView(take, tlp);
            // "I can't take a photo", or "change the reason" once a reason has been given.
            // Both call onCantTakePhoto.
            boolean haveReason = !noPhotoReasonLabel.isEmpty();
            // The label switches once a reason exists, but the action is the same host call either
            // way.
            Button cant = smallButton(haveReason
                            ? activity.getString(R.string.report_change_the_reason)
                            : activity.getString(R.string.report_i_can_t_take_a),
                    v -> host.onCantTakePhoto());
            // Removing the background leaves a flat text button under the blue one.
            cant.setBackground(null);
            cant.setTextColor(0xFF5C3405);
            card.addView(cant, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, dp(44)));
            // This card goes into container ahead of any call-now or question views, so it is the
            // first thing the reporter sees there.
            container.addView(card);
        }

        // ── MissingPerson: points to its own form ─────────────────────
        if ("MissingPerson".equals(type.optString("form_kind"))) {
            LinearLayout card = redCard();
            card.addView(text(activity.getString(R.string.needs_missing_person_reports_have_their), 13, R.font.poppins, R.color.ui_red_body));
            Button b = smallButton(activity.getString(R.string.needs_open_the_missing_person_form), v -> host.onOpenMissingPersonForm());
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.topMargin = dp(10);
            card.addView(b, lp);
            container.addView(card);
            routing.addView(warningText());
            return;
        }

        // ── Call now ──────────────────────────────────────────────────
        JSONArray callNow = type.optJSONArray("call_now");
        if (callNow != null && callNow.length() > 0) {
            LinearLayout card = redCard();
            LinearLayout top = new LinearLayout(activity);
            top.setOrientation(LinearLayout.HORIZONTAL);
            top.setGravity(Gravity.CENTER_VERTICAL);
            ImageView siren = new ImageView(activity);
            siren.setImageResource(R.drawable.ui_ic_siren);
            // The siren icon is tinted white on a rounded red-dot backdrop. It is hidden from
            // accessibility because the text beside it carries the meaning.
            siren.setImageTintList(ColorStateList.valueOf(color(R.color.white)));
            siren.setBackground(Ui12.rounded(activity, color(R.color.ui_red_dot), 20, 0, 0));
            siren.setPadding(dp(10), dp(10), dp(10), dp(10));
            siren.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            top.addView(siren, new LinearLayout.LayoutParams(dp(40), dp(40)));
            LinearLayout words = new LinearLayout(activity);
            words.setOrientation(LinearLayout.VERTICAL);
            words.addView(text(activity.getString(R.string.needs_is_someone_s_life_in), 14, R.font.poppins_semibold, R.color.ui_red_ink));
            // Only a type that can raise the alarm offers "send now".
            boolean canAlarm = type.optBoolean("can_alarm", false);
            // There are three wordings: an alarm-capable type invites sending now; otherwise the
            // text depends on whether a photo exists.
            String alarmLine = canAlarm ? activity.getString(R.string.needs_send_this_now_your_barangay)
                    : (hasPhoto ? activity.getString(R.string.needs_this_report_can_t_ring)
                    : activity.getString(R.string.needs_a_report_without_a_photo));
            words.addView(text(alarmLine, 12, R.font.poppins, R.color.ui_red_body));
            // Zero width with weight 1 makes the text column take the space left after the 40dp
            // icon.
            LinearLayout.LayoutParams wlp = new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            wlp.setMarginStart(dp(12));
            top.addView(words, wlp);
            card.addView(top);
            // The urgent button and the "or answer below" line appear only for alarm-capable
            // types.
            if (canAlarm) {
                Button b = smallButton(activity.getString(R.string.needs_send_now_urgent), v -> host.onSendNow());
                b.setBackgroundResource(R.drawable.ui_btn_danger);
                b.setTextColor(color(R.color.white));
                b.setTextSize(14);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, dp(48));
                lp.topMargin = dp(12);
                card.addView(b, lp);
                TextView or = text(activity.getString(R.string.needs_or_answer_the_questions_below), 11.5f, R.font.poppins, R.color.ui_red_body);
                or.setGravity(Gravity.CENTER);
                LinearLayout.LayoutParams olp = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                olp.topMargin = dp(6);
                card.addView(or, olp);
            }
            container.addView(card);
        }

        // ── Questions ─────────────────────────────────────────────────
        JSONArray qs = type.optJSONArray("questions");
        if (qs != null && qs.length() > 0) {
            container.addView(heading(activity.getString(R.string.needs_please_check_these)));
            // The caption says answers were auto-filled only when the AI ran. Otherwise it asks
            // for what the reporter knows.
            container.addView(caption(!aiAvailable
                    ? activity.getString(R.string.needs_answer_what_you_know) : activity.getString(R.string.needs_initial_data_is_auto_filled)));
            LinearLayout qCard = whiteCard(16, 0);
            // Dividers go between questions, never before the first. Skipped null entries do not
            // count, so a null first entry still leaves no leading divider.
            int added = 0;
            for (int i = 0; i < qs.length(); i++) {
                JSONObject q = qs.optJSONObject(i);
                if (q == null) continue;
                if (added > 0) qCard.addView(divider(0, 0));
                qCard.addView(question(q, answers));
                added++;
            }
            container.addView(qCard);
        }

        // ── Routing ───────────────────────────────────────────────────
        routing.addView(heading(activity.getString(R.string.needs_who_will_receive_this)));
        routing.addView(caption(activity.getString(R.string.needs_chosen_from_your_photo_details)));
        LinearLayout box = whiteCard(16, 16);
        // Urgency chip, filled in by setPreview.
        tvUrgency = text("", 11, R.font.poppins_semibold, R.color.ui_ink_body);
        tvUrgency.setPadding(dp(9), dp(5), dp(10), dp(5));
        tvUrgency.setCompoundDrawablePadding(dp(6));
        tvUrgency.setVisibility(View.GONE);
        LinearLayout.LayoutParams ulp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ulp.bottomMargin = dp(4);
        box.addView(tvUrgency, ulp);
        // This placeholder stays until setPreview replaces it with an error or hides it in favour
        // of the rows.
        tvPreview = text(activity.getString(R.string.needs_checking), 13, R.font.poppins, R.color.ui_slate);
        box.addView(tvPreview);
        previewRows = new LinearLayout(activity);
        previewRows.setOrientation(LinearLayout.VERTICAL);
        box.addView(previewRows);
        routing.addView(box);

        // Optional extra departments; ticked ones are kept in extraDeps.
        JSONArray deps = analyze.optJSONArray("departments");
        if (deps != null && deps.length() > 0) {
            routing.addView(heading(activity.getString(R.string.needs_also_send_to_optional)));
            routing.addView(caption(activity.getString(R.string.needs_your_barangay_checks_these_first)));
            LinearLayout dCard = whiteCard(16, 4);
            int added = 0;
            for (int i = 0; i < deps.length(); i++) {
                JSONObject d = deps.optJSONObject(i);
                if (d == null) continue;
                // The id is captured by the listener below. A department without a name falls back
                // to showing this id.
                final String id = d.optString("department_id");
                if (added > 0) dCard.addView(divider(0, 0));
                CheckBox cb = new CheckBox(activity);
                cb.setText(d.optString("department_name", id));
                cb.setTextSize(13.5f);
                cb.setTextColor(color(R.color.ui_ink));
                android.graphics.Typeface tf = androidx.core.content.res.ResourcesCompat.getFont(activity, R.font.poppins_medium);
                if (tf != null) cb.setTypeface(tf);
                // Passing null to setButtonTintList stops the platform tint from recolouring the
                // custom check drawable.
                cb.setButtonDrawable(R.drawable.rep12_check);
                cb.setButtonTintList(null);
                cb.setBackground(null);
                cb.setMinHeight(dp(44));
                cb.setPadding(dp(12), dp(10), 0, dp(10));
                // The initial state is set before the listener is attached, so restoring ticks
                // from extraDeps does not fire host callbacks.
                cb.setChecked(extraDeps.contains(id));
                cb.setOnCheckedChangeListener((b, on) -> {
                    // The caller's set is changed in place, then the host is told. Adding an id
                    // twice leaves the set unchanged.
                    if (on) extraDeps.add(id); else extraDeps.remove(id);
                    host.onExtraDepartmentsChanged();
                });
                dCard.addView(cb, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                added++;
            }
            routing.addView(dCard);
        }

        // Barangay-only note, shown by setPreview when only the barangay receives the report.
        brgyOnlyNote = text(activity.getString(R.string.needs_only_your_barangay_receives_this),
                12, R.font.poppins_medium, R.color.ui_blue);
        // This replaces the blue colour text() applied, giving a darker blue that matches the
        // tinted icon and the pale backdrop.
        brgyOnlyNote.setTextColor(0xFF0B3F90);
        brgyOnlyNote.setBackground(Ui12.rounded(activity, 0xFFEEF4FD, 16, 0, 0));
        brgyOnlyNote.setPadding(dp(14), dp(12), dp(14), dp(12));
        android.graphics.drawable.Drawable info =
                androidx.core.content.ContextCompat.getDrawable(activity, R.drawable.ui_ic_info);
        if (info != null) {
            // mutate() is called before tinting so the shared info drawable used elsewhere, such
            // as in chooseNotice, is not recoloured.
            info = info.mutate();
            info.setTint(0xFF0B3F90);
            // setCompoundDrawablesRelative uses the drawable's own bounds, so they are set to 16dp
            // first; without them the icon would not be drawn at a size.
            info.setBounds(0, 0, dp(16), dp(16));
            brgyOnlyNote.setCompoundDrawablesRelative(info, null, null, null);
            brgyOnlyNote.setCompoundDrawablePadding(dp(10));
        }
        brgyOnlyNote.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams nlp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        nlp.topMargin = dp(14);
        brgyOnlyNote.setLayoutParams(nlp);
        brgyOnlyNote.setVisibility(View.GONE);
        routing.addView(brgyOnlyNote);

        // Every path through render adds exactly one warning line: after the no-type return, the
        // missing-person return, or here.
        routing.addView(warningText());

        // ── Reporter's declaration, filled in by renderDeclaration ──
        declBox = new LinearLayout(activity);
        declBox.setOrientation(LinearLayout.VERTICAL);
        declBox.setVisibility(View.GONE);
        routing.addView(declBox);
    }

    /** Replaces the routing rows from a recipient-preview response. */
    void setPreview(JSONObject body, String error) {
        // A response that arrives when the last render built no preview views is dropped here.
        if (tvPreview == null) return;
        JSONObject ev = body != null ? body.optJSONObject("evidence") : null;
        // Barangay-only means a successful response whose departments and pending_departments are
        // both missing or empty.
        boolean brgyOnly = body != null && error == null
                && isEmpty(body.optJSONArray("departments"))
                && isEmpty(body.optJSONArray("pending_departments"));
        if (brgyOnlyNote != null) {
            // A missing photo_proof counts as true, which keeps the note hidden; only an explicit
            // false shows it.
            brgyOnlyNote.setVisibility(brgyOnly && ev != null
                    && !ev.optBoolean("photo_proof", true) ? View.VISIBLE : View.GONE);
        }
        // No declaration is asked when only the barangay receives the report. This runs before the
        // error check, so an error response that still carries evidence can show the box.
        renderDeclaration(brgyOnly ? null : ev);
        // Old rows are cleared on both the error and the success path, so a failed refresh never
        // leaves stale recipients under the error.
        if (previewRows != null) previewRows.removeAllViews();
        if (error != null) {
            if (tvUrgency != null) tvUrgency.setVisibility(View.GONE);
            tvPreview.setText(error);
            tvPreview.setVisibility(View.VISIBLE);
            return;
        }
        // For example, "URGENT" matches case-insensitively and gets the red chip. Any other
        // non-empty value gets the neutral chip, and an empty or missing value hides it.
        String urgency = clean(body, "urgency", "");
        if (tvUrgency != null) {
            if (urgency.isEmpty()) {
                tvUrgency.setVisibility(View.GONE);
            } else {
                boolean urgent = "Urgent".equalsIgnoreCase(urgency);
                tvUrgency.setText(activity.getString(urgent ? R.string.needs_urgent_alarm_on_send : R.string.needs_normal));
                tvUrgency.setTextColor(urgent ? 0xFFB42318 : color(R.color.ui_ink_body));
                tvUrgency.setBackground(Ui12.rounded(activity,
                        urgent ? 0xFFFDECEA : color(R.color.ui_surface_soft), 12, 0, 0));
                tvUrgency.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ui_dot, 0, 0, 0);
                androidx.core.widget.TextViewCompat.setCompoundDrawableTintList(tvUrgency,
                        ColorStateList.valueOf(color(urgent ? R.color.ui_red_dot : R.color.ui_muted)));
                tvUrgency.setVisibility(View.VISIBLE);
            }
        }
        tvPreview.setVisibility(View.GONE);
        // Past this point body is read directly, which relies on a successful response having a
        // body.
        if (previewRows == null) return;
        String brgy = clean(body, "barangay_name", "");
        // The lead is the server's lead row; without one, the first department,
        // or the barangay when there are no departments.
        JSONObject lead = body.optJSONObject("lead");
        JSONArray depsAll = body.optJSONArray("departments");
        // With a lead object, the barangay leads only when its type is "Barangay". Without one,
        // the barangay leads only when there are no departments.
        boolean brgyLeads = lead != null ? "Barangay".equals(lead.optString("type"))
                : (depsAll == null || depsAll.length() == 0);
        // For example, no lead and departments ["Fire", "Police"] give brgyLeads false and leadDep
        // "Fire". When the barangay leads, leadDep is empty, so no department row matches it.
        String leadDep = lead != null
                ? (brgyLeads ? "" : lead.optString("id"))
                : (brgyLeads ? "" : depsAll.optString(0));
        // The barangay row comes first; department rows take their wording from the server's reasons.
        String leadLine = activity.getString(R.string.needs_lead_line);
        // The barangay row is always first. Its subtitle says it leads or that it checks the
        // report, depending on brgyLeads.
        previewRows.addView(recipientRow(avatar(initials(brgy)),
                brgy.isEmpty() ? activity.getString(R.string.needs_barangay_of_the_incident) : "Brgy. " + brgy,
                brgyLeads
                        ? (leadLine + " · " + activity.getString(R.string.needs_area_of_incident_lc))
                        : activity.getString(R.string.needs_area_of_the_incident_checks), false, brgyLeads));
        JSONArray reasons = body.optJSONArray("reasons");
        JSONArray deps = body.optJSONArray("departments");
        if (reasons != null) {
            for (int i = 0; i < reasons.length(); i++) {
                String reason = reasons.optString(i);
                // Reasons and departments are paired by index. A reason beyond the end of
                // departments has no department and is shown as plain text. Rows are built only
                // from reasons, so a department with no reason at its index gets no row.
                String dep = deps != null && i < deps.length() ? deps.optString(i) : "";
                // A reason without a department is shown as it is.
                if (dep.isEmpty()) {
                    previewRows.addView(recipientRow(iconCircle(R.drawable.ui_ic_building, false),
                            reason, null, false));
                    continue;
                }
                // The part of the reason from "because" on becomes the row's subtitle.
                int splitAt = reason.indexOf(" because ");
                String why = splitAt >= 0 ? reason.substring(splitAt + 1).replaceAll("\\.$", "") : "";
                // The lead department gets the lead line, plus the lowercase reason if there is
                // one. Other departments get the reason with its first letter capitalised, or no
                // subtitle.
                boolean isLead = dep.equals(leadDep);
                String sub = isLead
                        ? (why.isEmpty() ? leadLine : (leadLine + " · " + why))
                        : (why.isEmpty() ? null : capitalize(why));
                previewRows.addView(recipientRow(iconCircle(R.drawable.ui_ic_building, false), dep, sub, false, isLead));
            }
        }
        // Pending departments get the dashed clock icon, a "barangay checks first" subtitle and
        // reduced opacity.
        JSONArray pending = body.optJSONArray("pending_departments");
        if (pending != null) {
            for (int i = 0; i < pending.length(); i++) {
                previewRows.addView(recipientRow(iconCircle(R.drawable.ui_ic_clock, true),
                        pending.optString(i), activity.getString(R.string.needs_your_barangay_checks_first), true));
            }
        }
    }

    // ── Question: Yes / No / Not sure, with the AI's answer as a pill until the reporter answers
    private View question(JSONObject q, Map<Integer, String> answers) {
        // A question without question_id reads as 0, and its answer is stored under that key.
        int qid = q.optInt("question_id");
        String ai = q.optString("ai_answer", "CantTell");
        // The reporter's stored answer wins. Otherwise the AI answer preselects a segment, and a
        // missing ai_answer falls back to "CantTell", which preselects Not sure.
        String current = answers.containsKey(qid) ? answers.get(qid) : ai;
        LinearLayout block = new LinearLayout(activity);
        block.setOrientation(LinearLayout.VERTICAL);
        block.setPadding(0, dp(14), 0, dp(14));

        LinearLayout head = new LinearLayout(activity);
        head.setOrientation(LinearLayout.HORIZONTAL);
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.addView(text(q.optString("text"), 13.5f, R.font.poppins_semibold, R.color.ui_ink), weight());
        // The AI pill appears only before the reporter answers, and only for a definite Yes or No.
        if (!answers.containsKey(qid) && ("Yes".equals(ai) || "No".equals(ai))) {
            TextView pill = text(activity.getString(R.string.needs_ai_label, ai), 10.5f, R.font.poppins_semibold, R.color.ui_slate);
            pill.setBackgroundResource(R.drawable.ui_status_pill);
            pill.setPadding(dp(8), dp(4), dp(9), dp(4));
            pill.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.rep12_ic_spark_small, 0, 0, 0);
            pill.setCompoundDrawablePadding(dp(4));
            head.addView(pill);
        }
        block.addView(head);

        // Segmented control: a track around the three options; the chosen one
        // gets the ui_seg_on background and navy text.
        LinearLayout seg = new LinearLayout(activity);
        seg.setOrientation(LinearLayout.HORIZONTAL);
        seg.setBackgroundResource(R.drawable.ui_seg_track);
        seg.setPadding(dp(4), dp(4), dp(4), dp(4));
        LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        slp.topMargin = dp(8);
        seg.setLayoutParams(slp);
        // Each row pairs the value stored in answers with its displayed label. Only the first
        // element is compared against current.
        String[][] opts = { {"Yes", activity.getString(R.string.needs_yes)}, {"No", activity.getString(R.string.needs_no)}, {"CantTell", activity.getString(R.string.needs_not_sure)} };
        for (int i = 0; i < opts.length; i++) {
            String value = opts[i][0];
            boolean on = value.equals(current);
            TextView b = text(opts[i][1], 12, on ? R.font.poppins_semibold : R.font.poppins_medium,
                    on ? R.color.ui_navy : R.color.ui_slate);
            b.setGravity(Gravity.CENTER);
            b.setPadding(0, 0, 0, 0);
            if (on) {
                b.setBackgroundResource(R.drawable.ui_seg_on);
            }
            b.setClickable(true);
            b.setFocusable(true);
            // The tap only stores the value and notifies the host. Moving the highlight waits for
            // the next render.
            b.setOnClickListener(v -> {
                answers.put(qid, value);
                host.onAnswerChanged();
            });
            // Screen readers hear the question, the option, and whether that option is the one
            // selected.
            b.setContentDescription(q.optString("text") + " " + opts[i][1] + (on ? ", selected" : ""));
            // Equal weights with zero width split the track into three equal segments, with 4dp
            // gaps after the first.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, dp(38), 1);
            if (i > 0) lp.setMarginStart(dp(4));
            seg.addView(b, lp);
        }
        block.addView(seg);
        return block;
    }

    // ── Choice row (incident type) ────────────────────────────────────
    private View choice(String title, String sub, boolean on, View.OnClickListener pick) {
        LinearLayout box = new LinearLayout(activity);
        box.setOrientation(LinearLayout.HORIZONTAL);
        box.setGravity(Gravity.CENTER_VERTICAL);
        // The background and radio mark reflect on; tappability depends only on whether pick is
        // non-null.
        box.setBackgroundResource(on ? R.drawable.ui_option_on : R.drawable.ui_option);
        box.setPadding(dp(14), dp(13), dp(12), dp(13));
        box.setMinimumHeight(dp(60));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = dp(8);
        box.setLayoutParams(lp);

        // Radio mark showing whether this row is selected.
        ImageView mark = new ImageView(activity);
        mark.setImageResource(on ? R.drawable.rep12_radio_on : R.drawable.rep12_radio_off);
        mark.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        box.addView(mark, new LinearLayout.LayoutParams(dp(22), dp(22)));

        LinearLayout words = new LinearLayout(activity);
        words.setOrientation(LinearLayout.VERTICAL);
        words.addView(text(title, 14, R.font.poppins_semibold, on ? R.color.ui_navy : R.color.ui_ink));
        if (sub != null && !sub.isEmpty()) {
            words.addView(text(sub, 11.5f, R.font.poppins, R.color.ui_slate));
        }
        LinearLayout.LayoutParams wlp = new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        wlp.setMarginStart(dp(12));
        wlp.setMarginEnd(dp(8));
        box.addView(words, wlp);
        // When Fit.on is set, the pill or "Choose" tail goes on its own line under the text.
        LinearLayout tailHost = box;
        // When Fit.on returns true, the tail moves under the title in the text column and the row
        // aligns to the top.
        if (Fit.on(activity)) {
            box.setGravity(Gravity.TOP);
            tailHost = new LinearLayout(activity);
            tailHost.setOrientation(LinearLayout.HORIZONTAL);
            tailHost.setGravity(Gravity.CENTER_VERTICAL);
            LinearLayout.LayoutParams th = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            th.topMargin = dp(6);
            words.addView(tailHost, th);
        }
        // A selected row shows the Selected pill. A tappable unselected row shows Choose with a
        // chevron. A row that is neither gets no tail.
        if (on) {
            TextView pill = text(activity.getString(R.string.needs_selected), 10.5f, R.font.poppins_semibold, R.color.white);
            pill.setBackground(Ui12.rounded(activity, color(R.color.ui_blue), 12, 0, 0));
            pill.setPadding(dp(10), dp(4), dp(10), dp(4));
            tailHost.addView(pill);
        } else if (pick != null) {
            // "Choose" with a chevron on rows that can be picked.
            TextView hint = text(activity.getString(R.string.needs_choose), 11.5f, R.font.poppins_semibold, R.color.ui_blue);
            hint.setPadding(0, 0, dp(2), 0);
            tailHost.addView(hint);
            ImageView chev = new ImageView(activity);
            chev.setImageResource(R.drawable.ui_ic_right);
            chev.setImageTintList(ColorStateList.valueOf(color(R.color.ui_blue)));
            chev.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            tailHost.addView(chev, new LinearLayout.LayoutParams(dp(18), dp(18)));
        }
        if (pick != null) {
            box.setClickable(true);
            box.setFocusable(true);
            // Ui12.tick is called on the row before the caller's listener runs.
            box.setOnClickListener(v -> { Ui12.tick(v); pick.onClick(v); });
            Ui12.pressable(box);
        }
        // Name the selection state and the action for TalkBack.
        box.setContentDescription(title
                + (on ? ", " + activity.getString(R.string.report_selected)
                : (pick == null ? "" : ", " + activity.getString(R.string.needs_tap_to_choose))));
        return box;
    }

    // ── Row that opens the full list of incident types ────────────────
    private View fullListRow(String label, View.OnClickListener open) {
        LinearLayout r = new LinearLayout(activity);
        r.setOrientation(LinearLayout.HORIZONTAL);
        r.setGravity(Gravity.CENTER_VERTICAL);
        r.setBackgroundResource(R.drawable.rep12_btn_outline);
        r.setPadding(dp(14), 0, dp(12), 0);
        r.setMinimumHeight(dp(48));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = dp(10);
        r.setLayoutParams(lp);
        ImageView icon = new ImageView(activity);
        icon.setImageResource(R.drawable.rep12_ic_list);
        icon.setImageTintList(ColorStateList.valueOf(color(R.color.ui_blue)));
        icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        r.addView(icon, new LinearLayout.LayoutParams(dp(20), dp(20)));
        TextView t = text(label, 13, R.font.poppins_semibold, R.color.ui_blue);
        LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        tlp.setMarginStart(dp(10));
        tlp.setMarginEnd(dp(8));
        r.addView(t, tlp);
        ImageView chev = new ImageView(activity);
        chev.setImageResource(R.drawable.ui_ic_right);
        chev.setImageTintList(ColorStateList.valueOf(color(R.color.ui_blue)));
        chev.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        r.addView(chev, new LinearLayout.LayoutParams(dp(18), dp(18)));
        r.setClickable(true);
        r.setFocusable(true);
        // The click runs Ui12.tick first, then the listener passed in.
        r.setOnClickListener(v -> { Ui12.tick(v); open.onClick(v); });
        Ui12.pressable(r);
        r.setContentDescription(label);
        return r;
    }

    // ── Recipient row ─────────────────────────────────────────────────
    private View recipientRow(View mark, String title, String sub, boolean pending) {
        // This overload draws a row without the lead badge.
        return recipientRow(mark, title, sub, pending, false);
    }

    /** Upper-cases the first letter only. */
    private static String capitalize(String s) {
        // Null and empty strings are returned unchanged, so "because x" becomes "Because x" but ""
        // stays "".
        if (s == null || s.isEmpty()) return s;
        return Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    /**
     * Office tag. kind 1 is the lead (star, "Lead" suffix), kind 2 is pending
     * (after the barangay checks), anything else is a plain soft tag.
     */
    static TextView officeTag(Activity a, String text, int kind) {
        // This is static so it can run without an instance; it therefore converts dp itself from
        // the display density instead of calling dp().
        TextView t = new TextView(a);
        // For kind 1, the text gains a middle dot and the lead label, for example "Fire · Lead".
        t.setText(kind == 1 ? text + " \u00b7 " + a.getString(R.string.needs_lead) : text);
        t.setTextSize(12);
        t.setIncludeFontPadding(false);
        t.setGravity(Gravity.CENTER_VERTICAL);
        float d = a.getResources().getDisplayMetrics().density;
        t.setMinHeight(Math.round(26 * d));
        t.setPadding(Math.round(10 * d), Math.round(4 * d), Math.round(10 * d), Math.round(4 * d));
        android.graphics.Typeface tf = androidx.core.content.res.ResourcesCompat.getFont(a, R.font.poppins_semibold);
        if (tf != null) t.setTypeface(tf);
        if (kind == 1) {
            t.setBackgroundResource(R.drawable.rep3_tag_lead);
            t.setTextColor(0xFFFFFFFF);
            Drawable star = androidx.core.content.ContextCompat.getDrawable(a, R.drawable.rep3_ic_star);
            if (star != null) {
                // The star is mutated and given explicit bounds, because
                // setCompoundDrawablesRelative does not size the drawable itself.
                star = star.mutate();
                star.setBounds(0, 0, Math.round(11 * d), Math.round(11 * d));
                t.setCompoundDrawablesRelative(star, null, null, null);
                t.setCompoundDrawablePadding(Math.round(5 * d));
            }
            t.setContentDescription(text + ", " + a.getString(R.string.needs_leads_response_lc));
        } else if (kind == 2) {
            t.setBackgroundResource(R.drawable.rep3_tag_pending);
            t.setTextColor(0xFF5A6A82);
            t.setContentDescription(text + ", " + a.getString(R.string.needs_after_brgy_checks_lc));
        } else {
            t.setBackgroundResource(R.drawable.rep3_tag_soft);
            t.setTextColor(0xFF0B3F90);
        }
        return t;
    }

    /** Recipient row; the lead gets an inline "Lead" tag beside its name. */
    private View recipientRow(View mark, String title, String sub, boolean pending, boolean isLead) {
        // The mark is forced to 36dp. The text column takes the rest of the width through zero
        // width and weight 1.
        LinearLayout r = new LinearLayout(activity);
        r.setOrientation(LinearLayout.HORIZONTAL);
        r.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = dp(10);
        r.setLayoutParams(lp);
        r.addView(mark, new LinearLayout.LayoutParams(dp(36), dp(36)));
        LinearLayout words = new LinearLayout(activity);
        words.setOrientation(LinearLayout.VERTICAL);
        if (isLead) {
            LinearLayout line = new LinearLayout(activity);
            line.setOrientation(LinearLayout.HORIZONTAL);
            line.setGravity(Gravity.CENTER_VERTICAL);
            line.addView(text(title, 13.5f, R.font.poppins_semibold, R.color.ui_ink));
            // officeTag supplies the lead background, star and content description. The setText
            // call then replaces its "label · Lead" text with the label alone, and the size and
            // padding are shrunk for the inline badge.
            TextView badge = officeTag(activity, activity.getString(R.string.needs_lead), 1);
            badge.setText(activity.getString(R.string.needs_lead));
            badge.setTextSize(10.5f);
            badge.setMinHeight(dp(20));
            badge.setPadding(dp(8), dp(3), dp(8), dp(3));
            LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            blp.setMarginStart(dp(8));
            line.addView(badge, blp);
            words.addView(line);
        } else {
            words.addView(text(title, 13.5f, R.font.poppins_semibold, R.color.ui_ink));
        }
        // A null subtitle adds no line. An empty string would still add an empty line.
        if (sub != null) words.addView(text(sub, 11.5f, R.font.poppins, R.color.ui_slate));
        LinearLayout.LayoutParams wlp = new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        wlp.setMarginStart(dp(12));
        r.addView(words, wlp);
        // Pending rows are dimmed as a whole, icon included.
        if (pending) r.setAlpha(0.75f);
        return r;
    }

    /**
     * The initials badge is decorative to accessibility, since the row title already names the
     * barangay.
     */
    private TextView avatar(String initials) {
        TextView t = text(initials, 12, R.font.poppins_bold, R.color.ui_navy);
        t.setGravity(Gravity.CENTER);
        t.setPadding(0, 0, 0, 0);
        t.setBackgroundResource(R.drawable.ui_avatar_initials);
        t.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        return t;
    }

    /** Round icon; pending recipients get a dashed outline instead of a fill. */
    private ImageView iconCircle(int iconRes, boolean dashed) {
        ImageView iv = new ImageView(activity);
        iv.setImageResource(iconRes);
        iv.setImageTintList(ColorStateList.valueOf(color(dashed ? R.color.ui_muted : R.color.ui_slate)));
        iv.setPadding(dp(9), dp(9), dp(9), dp(9));
        android.graphics.drawable.GradientDrawable g = new android.graphics.drawable.GradientDrawable();
        g.setShape(android.graphics.drawable.GradientDrawable.OVAL);
        // Pending icons use a transparent fill with a dashed grey stroke. The stroke width is at
        // least one pixel, and dashes and gaps are 3dp each.
        if (dashed) {
            g.setColor(0x00000000);
            g.setStroke(Math.max(1, Math.round(Ui12.dp(activity, 1.5f))), 0xFFCBD5E1,
                    Ui12.dp(activity, 3f), Ui12.dp(activity, 3f));
        } else {
            g.setColor(color(R.color.ui_surface_soft));
        }
        iv.setBackground(g);
        iv.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        return iv;
    }

    /**
     * The badge text is always "B" plus the first letter of the trimmed name, upper-cased. For
     * example, " san roque " gives "BS", and a null or blank name gives "B".
     */
    private static String initials(String brgy) {
        String n = brgy == null ? "" : brgy.trim();
        return n.isEmpty() ? "B" : ("B" + Character.toUpperCase(n.charAt(0)));
    }

    private View warningText() {
        LinearLayout r = new LinearLayout(activity);
        r.setOrientation(LinearLayout.HORIZONTAL);
        r.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = dp(14);
        lp.setMarginStart(dp(4));
        r.setLayoutParams(lp);
        ImageView icon = new ImageView(activity);
        icon.setImageResource(R.drawable.rep12_ic_alert_small);
        icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        r.addView(icon, new LinearLayout.LayoutParams(dp(15), dp(15)));
        TextView t = text(activity.getString(R.string.needs_false_reports_may_lead_to),
                11.5f, R.font.poppins_medium, R.color.ui_red);
        // This replaces the red that text() applied with a deeper red.
        t.setTextColor(0xFFB42318);
        LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        tlp.setMarginStart(dp(8));
        r.addView(t, tlp);
        return r;
    }

    /**
     * The divider is always 1dp high; the margins are given in dp and converted here.
     */
    private View divider(int topDp, int bottomDp) {
        View d = new View(activity);
        d.setBackgroundResource(R.drawable.ui_divider);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(1));
        lp.topMargin = dp(topDp);
        lp.bottomMargin = dp(bottomDp);
        d.setLayoutParams(lp);
        return d;
    }

    private View chooseNotice() {
        LinearLayout r = new LinearLayout(activity);
        r.setOrientation(LinearLayout.HORIZONTAL);
        r.setGravity(Gravity.CENTER_VERTICAL);
        r.setBackgroundResource(R.drawable.ui_notice_blue);
        r.setPadding(dp(12), dp(10), dp(12), dp(10));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = dp(8);
        r.setLayoutParams(lp);
        ImageView icon = new ImageView(activity);
        icon.setImageResource(R.drawable.ui_ic_info);
        icon.setImageTintList(ColorStateList.valueOf(color(R.color.ui_blue)));
        icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        r.addView(icon, new LinearLayout.LayoutParams(dp(18), dp(18)));
        TextView t = text(activity.getString(R.string.needs_choose_what_happened_to_continue), 12.5f, R.font.poppins_semibold, R.color.ui_blue);
        LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        tlp.setMarginStart(dp(10));
        r.addView(t, tlp);
        return r;
    }

    private View notice(String msg) {
        LinearLayout box = redCard();
        box.addView(text(msg, 13, R.font.poppins_medium, R.color.ui_red_ink));
        return box;
    }

    private TextView heading(String s) {
        // Locale.ROOT keeps the upper-casing independent of the device language, so letters like i
        // are mapped the same everywhere.
        TextView t = text(s.toUpperCase(java.util.Locale.ROOT), 10.5f, R.font.poppins_semibold, R.color.ui_muted);
        t.setLetterSpacing(0.08f);
        t.setPadding(dp(4), 0, dp(4), 0);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The 22dp top gap separates sections. Callers that want a heading flush at the top reset
        // it, as render does for the what-happened heading.
        lp.topMargin = dp(22);
        lp.bottomMargin = dp(2);
        t.setLayoutParams(lp);
        return t;
    }

    private TextView caption(String s) {
        TextView t = text(s, 11.5f, R.font.poppins, R.color.ui_slate);
        t.setPadding(dp(4), dp(4), dp(4), dp(2));
        return t;
    }

    private TextView text(String s, float sp, int fontRes, int colorRes) {
        TextView t = new TextView(activity);
        t.setText(s);
        t.setTextSize(sp);
        t.setTextColor(color(colorRes));
        // The typeface is applied only when a font is returned; otherwise the default stays.
        android.graphics.Typeface tf = androidx.core.content.res.ResourcesCompat.getFont(activity, fontRes);
        if (tf != null) t.setTypeface(tf);
        // Dropping font padding lets the 2dp vertical padding below set the spacing exactly.
        t.setIncludeFontPadding(false);
        // 3dp of extra line spacing.
        t.setLineSpacing(dp(3), 1.0f);
        t.setPadding(0, dp(2), 0, dp(2));
        return t;
    }

    private Button smallButton(String label, View.OnClickListener click) {
        Button b = new Button(activity);
        b.setText(label);
        b.setAllCaps(false);
        b.setTextSize(12.5f);
        android.graphics.Typeface tf = androidx.core.content.res.ResourcesCompat.getFont(activity, R.font.poppins_semibold);
        if (tf != null) b.setTypeface(tf);
        // TextView's min height and View's minimum height are separate constraints, so both are
        // set. The same applies to width, where both are cleared to let short labels stay narrow.
        b.setMinHeight(dp(44));
        b.setMinimumHeight(dp(44));
        b.setMinWidth(0);
        b.setMinimumWidth(0);
        b.setPadding(dp(14), 0, dp(14), 0);
        b.setBackgroundResource(R.drawable.ui_chip);
        b.setTextColor(color(R.color.ui_ink));
        // Drop the platform button tint and elevation so the chip background shows.
        b.setBackgroundTintList(null);
        b.setStateListAnimator(null);
        b.setOnClickListener(click);
        return b;
    }

    private Button linkButton(String label, View.OnClickListener click) {
        Button b = smallButton(label, click);
        b.setBackground(null);
        b.setTextColor(color(R.color.ui_blue));
        b.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        b.setPadding(dp(4), 0, 0, 0);
        return b;
    }

    private LinearLayout whiteCard(int padH, int padV) {
        LinearLayout box = new LinearLayout(activity);
        box.setOrientation(LinearLayout.VERTICAL);
        // The padding is given in dp and applied equally on both sides of each axis.
        box.setPadding(dp(padH), dp(padV), dp(padH), dp(padV));
        box.setBackgroundResource(R.drawable.ui_card);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = dp(6);
        box.setLayoutParams(lp);
        return box;
    }

    /** Amber card used for the photo-required notice. */
    private LinearLayout amberCard() {
        LinearLayout box = new LinearLayout(activity);
        box.setOrientation(LinearLayout.VERTICAL);
        // The bottom padding is smaller than the rest because the card ends in a flat text button
        // that has its own height.
        box.setPadding(dp(16), dp(16), dp(16), dp(10));
        box.setBackgroundResource(R.drawable.rep3_household_card);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = dp(12);
        box.setLayoutParams(lp);
        return box;
    }

    /**
     * Missing and empty arrays are treated alike, so a response may omit either department list.
     */
    private static boolean isEmpty(JSONArray a) { return a == null || a.length() == 0; }

    /**
     * The reporter's declaration, shown when the evidence asks for one: the
     * three checks, the server's declaration text (or a fallback line), the
     * outcome line and the confirm box. Otherwise the box is hidden.
     */
    private void renderDeclaration(JSONObject ev) {
        // declBox is null until a render reaches the routing section. The box is emptied on every
        // call, so views are never duplicated.
        if (declBox == null) return;
        declBox.removeAllViews();
        // A missing needs_declaration counts as false and hides the box.
        if (ev == null || !ev.optBoolean("needs_declaration", false)) {
            declBox.setVisibility(View.GONE);
            return;
        }
        declBox.setVisibility(View.VISIBLE);
        JSONObject d = ev.optJSONObject("declaration");

        declBox.addView(heading(activity.getString(R.string.needs_reporter_s_declaration)));
        // When the declaration object exists but lacks a caption, the literal default is used.
        // When the object is absent, the string resource is used instead.
        declBox.addView(caption(d != null
                ? d.optString("caption", "Declaration is required due to lack of photo evidence")
                : activity.getString(R.string.needs_declaration_is_required_due_to)));

        LinearLayout card = whiteCard(16, 14);
        JSONObject ch = ev.optJSONObject("checks");
        // Each check is false unless the checks object exists and the key is true, so a missing
        // checks object shows three failing lines.
        boolean verified = ch != null && ch.optBoolean("verified");
        boolean atPlace = ch != null && ch.optBoolean("at_place");
        boolean noFalse = ch != null && ch.optBoolean("no_false");
        card.addView(checkLine(verified, activity.getString(verified
                ? R.string.needs_verified_account : R.string.needs_account_not_verified_yet)));
        card.addView(checkLine(atPlace, activity.getString(atPlace
                ? R.string.needs_you_are_at_the_place : R.string.needs_your_location_could_not_be)));
        card.addView(checkLine(noFalse, activity.getString(noFalse
                ? R.string.needs_no_false_reports_on_your : R.string.needs_a_recent_false_report_on)));

        card.addView(divider(12, 12));
        if (d != null) {
            card.addView(text(d.optString("title"), 13.5f, R.font.poppins_bold, R.color.ui_ink));
            TextView intro = text(d.optString("intro"), 12.5f, R.font.poppins, R.color.ui_ink_body);
            intro.setPadding(0, dp(6), 0, 0);
            card.addView(intro);
            JSONArray pts = d.optJSONArray("points");
            // The null check sits in the loop condition, so a missing points array simply adds no
            // bullets.
            for (int i = 0; pts != null && i < pts.length(); i++) {
                TextView p = text("\u2022  " + pts.optString(i), 12.5f, R.font.poppins, R.color.ui_ink_body);
                p.setPadding(dp(6), dp(5), 0, 0);
                card.addView(p);
            }
            // The extra line is added only when it is non-empty, in bold red ink.
            if (!d.optString("extra").isEmpty()) {
                TextView x = text(d.optString("extra"), 12.5f, R.font.poppins_semibold, R.color.ui_red_ink);
                x.setPadding(0, dp(6), 0, 0);
                card.addView(x);
            }
        } else {
            // Without a declaration object, show the evidence's declaration_text.
            card.addView(text(ev.optString("declaration_text",
                    "I declare that this report is true."), 12.5f, R.font.poppins,
                    R.color.ui_ink_body));
        }

        // For example, verified and at the place but with a recent false report gives all = false
        // and the barangay-only outcome text.
        boolean all = verified && atPlace && noFalse;
        String outcome = activity.getString(all ? R.string.needs_outcome_all : R.string.needs_outcome_brgy);
        TextView out = text(outcome, 12, R.font.poppins_semibold, R.color.ui_navy);
        out.setBackground(Ui12.rounded(activity, 0xFFEEF4FD, 12, 0, 0));
        out.setPadding(dp(11), dp(9), dp(11), dp(9));
        LinearLayout.LayoutParams ol = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ol.topMargin = dp(12);
        card.addView(out, ol);

        card.addView(divider(12, 4));
        CheckBox cb = new CheckBox(activity);
        cb.setText(d != null ? d.optString("confirm_label", "I confirm this declaration")
                : activity.getString(R.string.needs_i_confirm_this_declaration));
        cb.setTextSize(14);
        cb.setTextColor(color(R.color.ui_ink));
        android.graphics.Typeface tf = androidx.core.content.res.ResourcesCompat.getFont(activity, R.font.poppins_bold);
        if (tf != null) cb.setTypeface(tf);
        cb.setButtonDrawable(R.drawable.rep12_check);
        cb.setButtonTintList(null);
        cb.setBackground(null);
        cb.setMinHeight(dp(48));
        cb.setPadding(dp(12), 0, 0, 0);
        // The saved state is restored before the listener is attached, so rebuilding the box never
        // fires onDeclarationChanged.
        cb.setChecked(declared);
        cb.setOnCheckedChangeListener((b, on) -> {
            declared = on;
            host.onDeclarationChanged(on);
        });
        card.addView(cb);

        declBox.addView(card);
    }

    /** One declaration check row: a check on green when it passes, a cross on grey when not. */
    private View checkLine(boolean ok, String label) {
        LinearLayout r = row();
        ImageView i = new ImageView(activity);
        i.setImageResource(ok ? R.drawable.ui_ic_check : R.drawable.ui_ic_x);
        i.setImageTintList(ColorStateList.valueOf(0xFFFFFFFF));
        // Green backs a passing check and grey-blue a failing one. The icon itself is always
        // white.
        i.setBackground(Ui12.rounded(activity, ok ? 0xFF16A34A : 0xFFB7C6DB, 10, 0, 0));
        i.setPadding(dp(4), dp(4), dp(4), dp(4));
        i.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        r.addView(i, new LinearLayout.LayoutParams(dp(20), dp(20)));
        TextView t = text(label, 12.5f, R.font.poppins, ok ? R.color.ui_ink : R.color.ui_slate);
        LinearLayout.LayoutParams tl = new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        tl.setMarginStart(dp(10));
        r.addView(t, tl);
        return r;
    }

    private LinearLayout redCard() {
        LinearLayout box = new LinearLayout(activity);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(dp(16), dp(16), dp(16), dp(16));
        box.setBackgroundResource(R.drawable.ui_notice_red);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = dp(12);
        box.setLayoutParams(lp);
        return box;
    }

    private LinearLayout row() {
        LinearLayout r = new LinearLayout(activity);
        r.setOrientation(LinearLayout.HORIZONTAL);
        r.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = dp(8);
        r.setLayoutParams(lp);
        return r;
    }

    /**
     * Zero width with weight 1 lets the question text take the space not used by the AI pill, with
     * an 8dp gap before it.
     */
    private LinearLayout.LayoutParams weight() {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        lp.setMarginEnd(dp(8));
        return lp;
    }

    /**
     * The colour is resolved against the activity, so its current theme and configuration apply.
     */
    private int color(int res) { return ContextCompat.getColor(activity, res); }

    /** Returns fallback for a missing object, a missing or null key, or the text "null". */
    private static String clean(JSONObject o, String key, String fallback) {
        // A null object returns the fallback, which lets setPreview call clean on a missing body.
        if (o == null || o.isNull(key)) return fallback;
        // optString turns non-string values into text, so a number 5 comes back as "5". A literal
        // "null" string maps to the fallback.
        String v = o.optString(key, fallback);
        return "null".equals(v) ? fallback : v;
    }

    private int dp(int v) {
        // The result is rounded to the nearest pixel. For example, at density 2.75, dp(14) is 38.5
        // and Math.round gives 39.
        return Math.round(v * activity.getResources().getDisplayMetrics().density);
    }
}
