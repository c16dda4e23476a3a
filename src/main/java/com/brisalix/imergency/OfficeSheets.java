/*
 * Builds modal bottom-sheet forms for an office's case actions: entering an ETA, putting work on
 * hold, writing a note, choosing one or several items, and leaving a case. Each sheet method
 * creates a Sheet, stacks labels, option rows and inputs into its scrollable box with add, then
 * adds buttons whose handlers check the input, dismiss the sheet and only then pass the values to
 * a caller-supplied callback. Single-choice groups keep the current choice in a one-element array
 * that the click lambdas share, and restyle every option in the group on each click. decline first
 * fetches its options from the server, builds its sheet inside that reply, then posts the chosen
 * action and runs done only on success.
 */
package com.brisalix.imergency;

import android.app.Activity;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static helpers and nested types; the private constructor means it is never
 * instantiated.
 */
final class OfficeSheets {

    private OfficeSheets() {
    }

    /**
     * Callback for note: receives the trimmed text once it reaches the minimum length.
     */
    interface Text { void got(String value); }
    /**
     * Callback for pick: receives the chosen key and the trimmed note, or an empty string when the
     * sheet has no note box.
     */
    interface Pick { void got(String key, String value); }
    /**
     * Callback for picks: receives the toggled keys in the order they were last switched on, plus
     * the shared note or an empty string.
     */
    interface Picks { void got(List<String> keys, String value); }

    /** A bottom sheet with a title, optional subtitle, and a stack of content. */
    static final class Sheet {

        /**
         * UI helper bound to the same activity; sheet methods reuse it through s.u so their views
         * come from one helper.
         */
        final OfficeUi u;
        final BottomSheetDialog dialog;
        /**
         * Content column inside the ScrollView; add appends here, so long forms scroll while the
         * handle and title stay above it.
         */
        final LinearLayout box;

        Sheet(Activity activity, String title, String subtitle) {
            this.u = new OfficeUi(activity);
            this.dialog = new BottomSheetDialog(activity);

            // Outer column holds, in order, the handle bar, the title, the optional subtitle and
            // the scrolling content.
            LinearLayout outer = u.column();
            outer.setBackground(u.rounded(0xFFFFFFFF, 28, 0, 0));
            outer.setPadding(u.dp(20), u.dp(12), u.dp(20), u.dp(24));

            // Small bar above the title, 40 by 5 dp, centred horizontally.
            View handle = new View(activity);
            handle.setBackground(u.rounded(0xFFDCE3EC, 3, 0, 0));
            LinearLayout.LayoutParams hp = new LinearLayout.LayoutParams(u.dp(40), u.dp(5));
            hp.gravity = Gravity.CENTER_HORIZONTAL;
            outer.addView(handle, hp);

            TextView heading = u.bold(title, 18);
            outer.addView(heading, u.full(14));
            // A null or empty subtitle adds no view, so callers may pass either to mean no
            // subtitle.
            if (subtitle != null && !subtitle.isEmpty()) {
                TextView sub = u.small(subtitle);
                sub.setTextSize(12.5f);
                outer.addView(sub, u.full(6));
            }

            ScrollView scroll = new ScrollView(activity);
            this.box = u.column();
            scroll.addView(box);
            outer.addView(scroll, u.full(6));
            dialog.setContentView(outer);

            // Without a transparent host the behind corners leak through as square
            // white; let the sheet's rounded top corners be the only visible shape.
            View host = (View) outer.getParent();
            // outer only gains a parent through setContentView, so this step must come after that
            // call; the null check lets construction continue if there is none.
            if (host != null) {
                host.setBackgroundColor(0x00000000);
            }

            // On show, forces the sheet into the expanded state so a tall form opens at full
            // height rather than part way.
            dialog.setOnShowListener(d -> {
                // Looks up the Material library's container view for the sheet; it can be null,
                // hence the guard before BottomSheetBehavior.from.
                View sheet = dialog.findViewById(com.google.android.material.R.id.design_bottom_sheet);
                if (sheet != null) {
                    BottomSheetBehavior.from(sheet).setState(BottomSheetBehavior.STATE_EXPANDED);
                }
            });
        }

        /**
         * topDp becomes the top margin through u.full; views appear in the order add is called, so
         * each form's layout follows its call order.
         */
        void add(View v, int topDp) {
            box.addView(v, u.full(topDp));
        }

        void show() {
            dialog.show();
        }

        /**
         * Submit handlers call this before their callback, so the sheet is closed by the time the
         * caller acts on the values.
         */
        void dismiss() {
            dialog.dismiss();
        }
    }

    /** ETA picker (chips + custom minutes) plus optional remarks. */
    static void responding(Activity activity, String typeLabel, Integer currentEta, Eta callback) {
        // Builds a one-button ETA form: a row of minute chips, a custom minutes box and optional
        // remarks, reporting through callback only when the ETA is within range.
        Sheet s = new Sheet(activity, typeLabel, "The reporter sees the ETA.");
        OfficeUi ui = s.u;

        s.add(ui.semi("ETA (minutes)", 13, 0xFF0E1A2E), 12);
        // Starting value is the current ETA when positive, else 10; e.g. null gives 10 and the 10
        // chip starts selected, while 12 selects no chip but is still submitted as 12 unless the
        // user changes it.
        final int[] chosen = {currentEta != null && currentEta > 0 ? currentEta : 10};
        LinearLayout chips = ui.row();
        List<TextView> all = new ArrayList<>();
        EditText custom = ui.input("Other", false);
        custom.setInputType(InputType.TYPE_CLASS_NUMBER);
        int[] options = {5, 10, 15, 20, 30};
        for (int o : options) {
            // A chip starts selected only when its value equals the starting ETA.
            TextView chip = ui.option(String.valueOf(o), o == chosen[0]);
            chip.setGravity(Gravity.CENTER);
            chip.setPadding(0, ui.dp(12), 0, ui.dp(12));
            // A chip tap stores its minutes and clears the custom box, because a non-blank custom
            // box overrides the chip on save; every chip is then restyled so only this one looks
            // selected.
            chip.setOnClickListener(v -> {
                chosen[0] = o;
                custom.setText("");
                for (TextView t : all) {
                    ui.styleOption(t, t == chip);
                }
            });
            all.add(chip);
            // Zero width with weight 1 shares the row equally among the five chips.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
            // all already contains this chip, so the margin is skipped only for the first one,
            // leaving the row flush at its start edge.
            if (!all.isEmpty() && all.size() > 1) {
                lp.setMarginStart(ui.dp(8));
            }
            chips.addView(chip, lp);
        }
        s.add(chips, 8);
        s.add(custom, 8);

        EditText remarks = ui.input("Remarks (optional), e.g. 2 trucks dispatched.", true);
        s.add(remarks, 10);
        s.add(ui.button("Save \u00b7 Responding", "blue", 50, v -> {
            // A non-blank custom box wins over the chip; text that does not parse becomes 0 so it
            // fails the range check below. E.g. "45" saves 45, "abc" or "300" shows the toast.
            int eta = chosen[0];
            String c = custom.getText().toString().trim();
            if (!c.isEmpty()) {
                try {
                    eta = Integer.parseInt(c);
                } catch (NumberFormatException ignore) {
                    eta = 0;
                }
            }
            if (eta < 1 || eta > 240) {
                ui.toast("Enter an ETA between 1 and 240 minutes.");
                return;
            }
            // Closes the sheet before handing back the ETA and trimmed remarks.
            s.dismiss();
            callback.got(eta, remarks.getText().toString().trim());
        }), 14);

        s.show();
    }

    /**
     * Receives minutes in the range 1 to 240 and the trimmed remarks.
     */
    interface Eta { void got(int etaMinutes, String remarks); }

    /**
     * ETA picker for a stage (quick chips + optional custom minutes) that also
     * takes remarks (what they are doing / action taken). The ETA is required.
     */
    static void stage(Activity activity, String title, String subtitle, Integer currentEta,
                      int remarksMin, String button, Eta callback) {
        // Same chip and custom-minutes ETA entry as responding, plus a remarks box whose minimum
        // length is remarksMin, with Cancel and a caller-named submit button.
        Sheet s = new Sheet(activity, title, subtitle);
        OfficeUi ui = s.u;

        s.add(ui.semi("ETA (required)", 13, 0xFF0E1A2E), 12);
        // Defaults to 0, not 10, so with no current ETA no chip is preselected and saving without
        // a choice hits the range toast.
        final int[] chosen = {currentEta != null && currentEta > 0 ? currentEta : 0};
        LinearLayout chips = ui.row();
        List<TextView> all = new ArrayList<>();
        EditText custom = ui.input("Other (minutes)", false);
        custom.setInputType(InputType.TYPE_CLASS_NUMBER);
        int[] options = {5, 10, 15, 20, 30};
        for (int o : options) {
            TextView chip = ui.option(String.valueOf(o), o == chosen[0]);
            chip.setGravity(Gravity.CENTER);
            chip.setPadding(0, ui.dp(12), 0, ui.dp(12));
            chip.setOnClickListener(v -> {
                chosen[0] = o;
                custom.setText("");
                for (TextView t : all) {
                    ui.styleOption(t, t == chip);
                }
            });
            all.add(chip);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
            // First chip gets no start margin; each later chip is spaced 8 dp from the previous
            // one.
            if (all.size() > 1) {
                lp.setMarginStart(ui.dp(8));
            }
            chips.addView(chip, lp);
        }
        s.add(chips, 8);
        s.add(custom, 8);

        s.add(ui.semi("Remarks or action taken"
                + (remarksMin > 0 ? " (required)" : " (optional)"), 13, 0xFF0E1A2E), 12);
        EditText remarks = ui.input("e.g. Rescue boat and 4 responders on the way.", true);
        s.add(remarks, 6);
        s.add(ui.small("The reporter sees the ETA and your remarks."), 8);

        s.add(ui.buttons(
                ui.button("Cancel", "out", 48, v -> s.dismiss()),
                ui.button(button, "blue", 48, v -> {
                    // Custom minutes override the chip as in responding; unparsable text becomes 0
                    // and is rejected by the range check.
                    int eta = chosen[0];
                    String c = custom.getText().toString().trim();
                    if (!c.isEmpty()) {
                        try {
                            eta = Integer.parseInt(c);
                        } catch (NumberFormatException ignore) {
                            eta = 0;
                        }
                    }
                    // The ETA is checked before the remarks, so a missing ETA is reported first.
                    if (eta < 1 || eta > 240) {
                        ui.toast("Choose the ETA (1 to 240 minutes).");
                        return;
                    }
                    String text = remarks.getText().toString().trim();
                    // remarksMin 0 accepts empty remarks; with remarksMin 10, "on way" (6
                    // characters) is rejected with a toast naming 10.
                    if (text.length() < remarksMin) {
                        ui.toast("Add remarks or the action taken (at least "
                                + remarksMin + " characters).");
                        return;
                    }
                    s.dismiss();
                    callback.got(eta, text);
                })
        ), 14);

        s.show();
    }

    /**
     * Receives the chosen reason key, the trimmed note, and the resume time as "yyyy-MM-dd HH:mm"
     * or an empty string.
     */
    interface Hold { void got(String reason, String remark, String until); }

    /** Hold = required reason code, a note, and "Resume at" (blank, or hours from now). */
    static void hold(Activity activity, JSONObject codes, Hold callback) {
        Sheet s = new Sheet(activity, "Put your part on hold?",
                "Only your office is paused; the other offices continue. "
                + "The reporter sees \"On hold\" for your office (not the reason).");
        OfficeUi ui = s.u;

        // Why it is on hold, required: one code plus a detail (required for Other).
        s.add(ui.semi("Why? (required)", 13, 0xFF0E1A2E), 12);
        // No default reason: code stays null until an option is tapped, and submit refuses a null
        // code.
        final String[] code = {null};
        List<TextView> opts = new ArrayList<>();
        // With codes null no reason rows are added, so code cannot be set.
        if (codes != null) {
            // Each key of the codes object is a reason key and its string value is the label
            // shown; rows follow the iterator's key order.
            Iterator<String> it = codes.keys();
            while (it.hasNext()) {
                String key = it.next();
                TextView o = ui.option(codes.optString(key), false);
                // The view's tag carries the key so the shared click handler reads it back from
                // the tapped view.
                o.setTag(key);
                o.setOnClickListener(v -> {
                    code[0] = (String) v.getTag();
                    for (TextView t : opts) {
                        ui.styleOption(t, t == v);
                    }
                });
                opts.add(o);
                s.add(o, 8);
            }
        }
        EditText note = ui.input("More details (required for Other), "
                + "e.g. Chainsaw coming from MDRRMO.", true);
        s.add(note, 12);

        // Resume time: 0 = no time set. Formatted as Manila wall-clock time.
        s.add(ui.semi("Resume at (optional)", 13, 0xFF0E1A2E), 14);
        // Hours from now for the resume time; 0 means none, matching the "No time" option that
        // starts selected at index 0.
        final int[] hours = {0};
        List<TextView> times = new ArrayList<>();
        LinearLayout row = ui.row();
        String[] labels = {"No time", "1 hour", "2 hours", "4 hours", "8 hours"};
        // Parallel to labels: index i pairs labels[i] with values[i], so both arrays must keep the
        // same length and order.
        int[] values = {0, 1, 2, 4, 8};
        for (int i = 0; i < labels.length; i++) {
            TextView o = ui.option(labels[i], i == 0);
            o.setGravity(Gravity.CENTER);
            o.setTextSize(12);
            o.setPadding(0, ui.dp(10), 0, ui.dp(10));
            // Copied into a local so the lambda captures this option's hours.
            int h = values[i];
            o.setOnClickListener(v -> {
                hours[0] = h;
                for (TextView t : times) {
                    ui.styleOption(t, t == v);
                }
            });
            times.add(o);
            LinearLayout.LayoutParams lp =
                    new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
            // Every option after the first gets a 6 dp start margin inside the equally weighted
            // row.
            if (i > 0) {
                lp.setMarginStart(ui.dp(6));
            }
            row.addView(o, lp);
        }
        s.add(row, 8);

        s.add(ui.buttons(
                ui.button("Cancel", "out", 48, v -> s.dismiss()),
                ui.button("Put on hold", "blue", 48, v -> {
                    // A reason must be chosen before anything else is checked.
                    if (code[0] == null) {
                        ui.toast("Choose why.");
                        return;
                    }
                    String n = note.getText().toString().trim();
                    // The detail is required only when the chosen key is exactly "Other", and then
                    // needs at least 3 characters after trimming.
                    if ("Other".equals(code[0]) && n.length() < 3) {
                        ui.toast("Write a short reason.");
                        return;
                    }
                    String until = "";
                    // Left empty when "No time" is selected; otherwise now plus the chosen hours,
                    // formatted in Manila time.
                    if (hours[0] > 0) {
                        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
                        f.setTimeZone(TimeZone.getTimeZone("Asia/Manila"));
                        // hours times a long literal multiplies in long arithmetic; e.g. 2 hours
                        // adds 7,200,000 ms, so a tap at 09:15 Manila time gives a string ending
                        // in 11:15.
                        until = f.format(new Date(System.currentTimeMillis() + hours[0] * 3600000L));
                    }
                    s.dismiss();
                    callback.got(code[0], n, until);
                })
        ), 14);
        s.show();
    }

    /** One text box. Cancel + primary. */
    static void note(Activity activity, String title, String subtitle, String hint,
                     int minLength, String primary, String tone, Text callback) {
        Sheet s = new Sheet(activity, title, subtitle);
        OfficeUi ui = s.u;

        // One multi-line input; its trimmed text is checked against minLength on submit.
        EditText text = ui.input(hint, true);
        s.add(text, 12);
        s.add(ui.buttons(
                ui.button("Cancel", "out", 48, v -> s.dismiss()),
                ui.button(primary, tone, 48, v -> {
                    String value = text.getText().toString().trim();
                    // minLength 0 accepts empty text; below 5 the toast is generic, e.g. minLength
                    // 3 with "ok" shows "Write a short reason.", while minLength 8 names the
                    // count.
                    if (value.length() < minLength) {
                        ui.toast(minLength >= 5
                                ? "Write at least " + minLength + " characters."
                                : "Write a short reason.");
                        return;
                    }
                    s.dismiss();
                    callback.got(value);
                })
        ), 14);
        s.show();
    }

    /** Choose one item from {@code [key, label]} rows, optional note. */
    static void pick(Activity activity, String title, String subtitle, List<String[]> items,
                     String preselect, String notePrompt, int noteMin, String primary,
                     String tone, Pick callback) {
        Sheet s = new Sheet(activity, title, subtitle);
        OfficeUi ui = s.u;

        // preselect may be null, leaving nothing chosen until a row is tapped.
        final String[] chosen = {preselect};
        List<TextView> all = new ArrayList<>();
        for (String[] it : items) {
            // A row starts selected when its key equals preselect; keys from items are never null,
            // so equals is called on a real string.
            TextView o = ui.option(it[1], it[0].equals(preselect));
            o.setTag(it[0]);
            o.setOnClickListener(v -> {
                chosen[0] = (String) v.getTag();
                for (TextView t : all) {
                    ui.styleOption(t, t == v);
                }
            });
            all.add(o);
            s.add(o, 8);
        }
        // An empty list shows a notice; submit still requires a non-empty chosen key.
        if (items.isEmpty()) {
            s.add(ui.small("Nothing to choose from."), 10);
        }
        // The note box exists only when notePrompt is non-null; without it the value is an empty
        // string and noteMin is not checked.
        EditText note = notePrompt != null ? ui.input(notePrompt, true) : null;
        if (note != null) {
            s.add(note, 12);
        }
        s.add(ui.buttons(
                ui.button("Cancel", "out", 48, v -> s.dismiss()),
                ui.button(primary, tone, 48, v -> {
                    // An empty key counts as no choice, the same as null.
                    if (chosen[0] == null || chosen[0].isEmpty()) {
                        ui.toast("Choose one first.");
                        return;
                    }
                    String value = note != null ? note.getText().toString().trim() : "";
                    if (note != null && value.length() < noteMin) {
                        // Same message rule as note: below 5 the toast is generic, from 5 up it
                        // names the minimum.
                        ui.toast(noteMin >= 5
                                ? "Write at least " + noteMin + " characters."
                                : "Write a short reason.");
                        return;
                    }
                    s.dismiss();
                    callback.got(chosen[0], value);
                })
        ), 14);
        s.show();
    }

    /** Pick several items (toggle), one shared note. */
    static void picks(Activity activity, String title, String subtitle, List<String[]> items,
                      String notePrompt, boolean noteRequired, String primary, Picks callback) {
        Sheet s = new Sheet(activity, title, subtitle);
        OfficeUi ui = s.u;

        // Keys currently toggled on; a tap adds or removes the row's key and restyles only the
        // tapped row.
        List<String> chosen = new ArrayList<>();
        for (String[] it : items) {
            TextView o = ui.option(it[1], false);
            o.setOnClickListener(v -> {
                if (chosen.contains(it[0])) {
                    chosen.remove(it[0]);
                } else {
                    chosen.add(it[0]);
                }
                // The style is derived from the list after the toggle, so the row's look matches
                // whether its key is now in chosen.
                ui.styleOption((TextView) v, chosen.contains(it[0]));
            });
            s.add(o, 8);
        }
        EditText note = notePrompt != null ? ui.input(notePrompt, true) : null;
        if (note != null) {
            s.add(note, 12);
        }
        s.add(ui.buttons(
                ui.button("Cancel", "out", 48, v -> s.dismiss()),
                ui.button(primary, "blue", 48, v -> {
                    // At least one key must be toggled on before the note is checked.
                    if (chosen.isEmpty()) {
                        ui.toast("Choose at least one.");
                        return;
                    }
                    String value = note != null ? note.getText().toString().trim() : "";
                    // When required, the trimmed note must be non-empty; with no note box the
                    // value is empty.
                    if (noteRequired && value.isEmpty()) {
                        ui.toast("Write a short reason.");
                        return;
                    }
                    s.dismiss();
                    // Passes the chosen list itself, not a copy.
                    callback.got(chosen, value);
                })
        ), 14);
        s.show();
    }

    /** Map a JSON options array to [key, label] rows. */
    static List<String[]> items(JSONArray input, String keyName, String labelName) {
        // Builds [key, label] rows as used by pick and picks and by decline's reason list.
        List<String[]> out = new ArrayList<>();
        // A null array yields an empty list rather than null, so callers can iterate without
        // checks.
        if (input == null) {
            return out;
        }
        for (int i = 0; i < input.length(); i++) {
            JSONObject o = input.optJSONObject(i);
            // Non-object entries are skipped and missing fields become empty strings via
            // optString; e.g. [{"id":"A","name":"Fire"}, 5] with "id" and "name" gives one row
            // ["A","Fire"].
            if (o != null) {
                out.add(new String[]{o.optString(keyName), o.optString(labelName)});
            }
        }
        return out;
    }

    /**
     * Leave the case. Loads the decline options, then asks for a reason code, who
     * takes the lead (when this office leads), where the case goes (when this is
     * the last department) and a short reason shown to the other offices.
     */
    static void decline(Activity activity, int reportId, Runnable done) {
        // Requests the decline options for this report; the sheet is built only inside the reply,
        // and a failed or empty reply just shows the error as a toast.
        OfficeApi.getWeb(activity, "official/report_case_action.php?op=decline_options"
                + "&report_id=" + reportId, (ok, data, error) -> {
            if (!ok || data == null) {
                new OfficeUi(activity).toast(error);
                return;
            }
            Sheet s = new Sheet(activity, "Leave this case?",
                    "Your office stops helping. If your team is on the way, your ETA is removed."
                    + " The other offices see why.");
            OfficeUi ui = s.u;

            // Why, from the closed list.
            List<String[]> codes = items(data.optJSONArray("codes"), "id", "name");
            // Defaults to the first code's key, or "Other" when the list is empty, so a code is
            // always sent.
            final String[] code = {codes.isEmpty() ? "Other" : codes.get(0)[0]};
            List<TextView> group = new ArrayList<>();
            for (String[] c : codes) {
                // The option for the default code starts selected; with an empty list no rows
                // appear and "Other" is sent.
                TextView o = ui.option(c[1], c[0].equals(code[0]));
                o.setTag(c[0]);
                o.setOnClickListener(v -> {
                    code[0] = (String) v.getTag();
                    for (TextView t : group) {
                        ui.styleOption(t, t == v);
                    }
                });
                group.add(o);
                s.add(o, 8);
            }

            // If this office leads the case and others can take over, the lead passes.
            final String[] handTo = {null};
            JSONArray hand = data.optJSONArray("handTo");
            // A lead choice is needed only when the server reports isLead true and a non-empty
            // handTo list; a missing isLead reads as false.
            boolean needsHand = data.optBoolean("isLead")
                    && hand != null && hand.length() > 0;
            if (needsHand) {
                s.add(ui.semi("Your office leads this case. Who takes the lead?", 13, 0xFF0E1A2E), 14);
                List<TextView> ho = new ArrayList<>();
                for (int i = 0; i < hand.length(); i++) {
                    JSONObject h = hand.optJSONObject(i);
                    // Non-object entries are skipped; each row's tag carries that office's "key"
                    // value.
                    if (h == null) {
                        continue;
                    }
                    TextView o = ui.option(h.optString("name"), false);
                    o.setTag(h.optString("key"));
                    o.setOnClickListener(v -> {
                        handTo[0] = (String) v.getTag();
                        for (TextView t : ho) {
                            ui.styleOption(t, t == v);
                        }
                    });
                    ho.add(o);
                    s.add(o, 8);
                }
            }

            // The last department has to say where the case should go.
            final String[] forward = {null};
            // Whether a forward destination is needed comes from the server flag; rows are tagged
            // with the entry's "id" value.
            boolean needsForward = data.optBoolean("needsForward");
            if (needsForward) {
                s.add(ui.semi("You are the last department. Where should it go?", 13, 0xFF0E1A2E), 14);
                List<TextView> fo = new ArrayList<>();
                JSONArray fwd = data.optJSONArray("forward");
                // The null check in the loop condition means a missing forward array simply adds
                // no rows.
                for (int i = 0; fwd != null && i < fwd.length(); i++) {
                    JSONObject f = fwd.optJSONObject(i);
                    if (f == null) {
                        continue;
                    }
                    TextView o = ui.option(f.optString("name"), false);
                    o.setTag(f.optString("id"));
                    o.setOnClickListener(v -> {
                        forward[0] = (String) v.getTag();
                        for (TextView t : fo) {
                            ui.styleOption(t, t == v);
                        }
                    });
                    fo.add(o);
                    s.add(o, 8);
                }
            }

            // What the other offices read.
            EditText remarks = ui.input("Say briefly why (shown to the other offices)", true);
            s.add(remarks, 12);
            s.add(ui.buttons(
                    ui.button("Cancel", "out", 48, v -> s.dismiss()),
                    ui.button("Leave this case", "red", 48, v -> {
                        // Checks run in order: remark of at least 5 characters, then a lead choice
                        // when needed, then a destination when needed; the first failure shows a
                        // toast and stops.
                        String remark = remarks.getText().toString().trim();
                        if (remark.length() < 5) {
                            ui.toast("Give a reason of at least 5 characters.");
                            return;
                        }
                        if (needsHand && handTo[0] == null) {
                            ui.toast("Choose who takes the lead.");
                            return;
                        }
                        if (needsForward && forward[0] == null) {
                            ui.toast("Choose where the case goes.");
                            return;
                        }
                        // Builds the board_decline request; hand_to and forward_to are added only
                        // when a choice was made.
                        JSONObject payload = new JSONObject();
                        try {
                            payload.put("op", "board_decline");
                            payload.put("report_id", reportId);
                            payload.put("reason", remark);
                            payload.put("code", code[0]);
                            if (handTo[0] != null) {
                                payload.put("hand_to", handTo[0]);
                            }
                            if (forward[0] != null) {
                                payload.put("forward_to", forward[0]);
                            }
                        } catch (JSONException ignore) {
                            // If building the payload fails, nothing is sent and the sheet stays
                            // open.
                            return;
                        }
                        // The sheet closes before the request is sent.
                        s.dismiss();
                        // The server's message is shown whether or not it succeeded; done runs
                        // only on success and when non-null.
                        OfficeApi.caseOp(activity, payload, (success, body, message) -> {
                            ui.toast(message);
                            if (success && done != null) {
                                done.run();
                            }
                        });
                    })
            ), 14);
            s.show();
        });
    }
}
