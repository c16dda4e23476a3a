/*
 * Holds the fixed option lists for household fields and the single-choice dialogs that fill them.
 * A picked field keeps two things: its stored value in the view's tag and a readable label in its
 * text, which is why value reads the tag and never the text. pick handles any {value, label} list,
 * while pickDueMonth builds its list from the current month each time it opens. Both dialogs mark
 * the currently stored value as checked, write the new choice to the field, close, and then call
 * the optional OnPicked callback with the stored value.
 */
package com.brisalix.imergency;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Shared option lists and single-choice dialogs for the household forms.
 */
public final class HouseholdUi {

    /** { value, label } — value is stored on the field, label is what we show. */
    public static final String[][] DEFAULT_TYPES = {
            {"Child", "Child (17 and below)"},
            {"Senior", "Senior citizen (60+)"},
            {"PWD", "Person with disability (PWD)"},
            {"Pregnant", "Pregnant"},
    };

    /**
     * Arrays.asList gives a fixed-size list, so relationshipChoices copies it before adding to it.
     */
    public static final List<String> DEFAULT_RELATIONSHIPS = Arrays.asList(
            "Son", "Daughter", "Father", "Mother", "Grandfather", "Grandmother",
            "Husband", "Wife", "Brother", "Sister", "Grandson", "Granddaughter", "Other relative");

    private static final String[] MONTHS = {"Jan", "Feb", "Mar", "Apr", "May", "Jun",
            "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};

    private HouseholdUi() {}

    // ------------------------------------------------------------------
    // Due date: last month through ten months ahead (12 selectable months).
    // ------------------------------------------------------------------

    /** @param ym "YYYY-MM" → "Jul 2026"; empty string for an invalid value. */
    public static String dueLabel(String ym) {
        // Requires four digits, a dash and two digits at the start; anything after them is
        // ignored. Example: "2026-07-15" gives "Jul 2026", while "2026-7" gives "".
        if (ym == null || !ym.matches("^\\d{4}-\\d{2}.*")) return "";
        int month = Integer.parseInt(ym.substring(5, 7));
        // Catches month "00" or "13" to "99", which the pattern lets through, before indexing
        // MONTHS.
        if (month < 1 || month > 12) return "";
        return MONTHS[month - 1] + " " + ym.substring(0, 4);
    }

    /** The selectable due months — last month through ten months ahead, as "YYYY-MM". */
    public static List<String> dueChoices() {
        List<String> out = new ArrayList<>();
        Calendar c = Calendar.getInstance();
        // Pinning the day to the 1st makes every one-month step land on the next calendar month
        // with no end-of-month clamping.
        c.set(Calendar.DAY_OF_MONTH, 1);
        c.add(Calendar.MONTH, -1);
        // Twelve steps starting one month back: if the current month is March, the list runs from
        // February of this year to January of next year.
        for (int i = 0; i < 12; i++) {
            out.add(String.format(Locale.US, "%04d-%02d", c.get(Calendar.YEAR),
                    c.get(Calendar.MONTH) + 1));
            c.add(Calendar.MONTH, 1);
        }
        return out;
    }

    public static void pickDueMonth(Context ctx, TextView field, OnPicked after) {
        List<String> values = dueChoices();
        String current = field.getTag() instanceof String ? (String) field.getTag() : "";
        String[] labels = new String[values.size()];
        // Stays -1 when the stored month is blank or no longer in the window, so the dialog opens
        // with nothing checked.
        int checked = -1;
        for (int i = 0; i < values.size(); i++) {
            labels[i] = dueLabel(values.get(i));
            if (values.get(i).equals(current)) checked = i;
        }
        new AlertDialog.Builder(ctx)
                .setTitle("Due month and year")
                .setSingleChoiceItems(choiceAdapter(ctx, labels), checked, (dialog, which) -> {
                    setDue(field, values.get(which));
                    dialog.dismiss();
                    if (after != null) after.picked(values.get(which));
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    private static android.widget.ListAdapter choiceAdapter(Context ctx, String[] labels) {
        return new ArrayAdapter<>(ctx, R.layout.item_choice_single, android.R.id.text1, labels);
    }

    /** Sets the stored "YYYY-MM" value and its human label together. */
    public static void setDue(TextView field, String ym) {
        // A null month is stored as "" so value and the pickers can always treat the tag as a
        // string.
        field.setTag(ym == null ? "" : ym);
        field.setText(dueLabel(ym));
    }

    /** The stored value of a field set up by pick / pickDueMonth / setDue. */
    public static String value(TextView field) {
        return field.getTag() instanceof String ? (String) field.getTag() : "";
    }

    // ------------------------------------------------------------------
    // Generic fixed-list picker
    // ------------------------------------------------------------------

    public interface OnPicked {
        void picked(String value);
    }

    /** Shows a single-choice dialog over {value,label} pairs; stores value+label on the field. */
    public static void pick(Context ctx, String title, String[][] choices, TextView field, OnPicked after) {
        // Matching is by stored value, not by label, so a field restored from saved data is still
        // checked correctly.
        String current = value(field);
        String[] labels = new String[choices.length];
        int checked = -1;
        for (int i = 0; i < choices.length; i++) {
            labels[i] = choices[i][1];
            if (choices[i][0].equals(current)) checked = i;
        }
        new AlertDialog.Builder(ctx)
                .setTitle(title)
                .setSingleChoiceItems(choiceAdapter(ctx, labels), checked, (dialog, which) -> {
                    field.setTag(choices[which][0]);
                    field.setText(choices[which][1]);
                    dialog.dismiss();
                    if (after != null) after.picked(choices[which][0]);
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    /** Builds single-choice options for the relationship dialog. */
    public static String[][] relationshipChoices(List<String> list, String keep) {
        List<String> all = new ArrayList<>(list);
        // A stored relationship that is not in the list is appended, so it still appears and can
        // be shown as checked; duplicates are never added.
        if (keep != null && !keep.isEmpty() && !all.contains(keep)) all.add(keep);
        String[][] out = new String[all.size()][2];
        for (int i = 0; i < all.size(); i++) { out[i][0] = all.get(i); out[i][1] = all.get(i); }
        return out;
    }

    /** Human label for a stored household-type value. */
    public static String typeLabel(String[][] types, String value) {
        if (value == null) return "";
        // Unknown values give "" rather than showing the raw stored value.
        for (String t[] : types) if (t[0].equals(value)) return t[1];
        return "";
    }
}
