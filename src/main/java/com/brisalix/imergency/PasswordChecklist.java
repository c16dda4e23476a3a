/*
 * Checks a password field live against three rules: at least 8 characters, an ASCII uppercase
 * letter A–Z, and a digit 0–9. A row that passes turns the success color with a check icon; one
 * that fails turns the danger color with a cross. attach installs a text watcher and draws the
 * rows right away, so they match the field's current text before any typing. isValid repeats the
 * same three rules for a submit check, so a change to one rule must be made in both places. The
 * overload that takes a size stores it in each row's tag, which setMet later reads to size the
 * icon.
 */
package com.brisalix.imergency;

import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;
import androidx.core.widget.TextViewCompat;

import java.util.regex.Pattern;

public final class PasswordChecklist {

  private static final Pattern UPPERCASE = Pattern.compile("[A-Z]");
  private static final Pattern DIGIT = Pattern.compile("[0-9]");

  private PasswordChecklist() {
  }

  public static void attach(EditText passwordField, TextView rowLength, TextView rowUppercase,
      TextView rowDigit, int iconSizeDp) {
    // The icon size in dp is stored as each row's tag, replacing any tag the rows already have.
    rowLength.setTag(iconSizeDp);
    rowUppercase.setTag(iconSizeDp);
    rowDigit.setTag(iconSizeDp);
    attach(passwordField, rowLength, rowUppercase, rowDigit);
  }

  public static void attach(EditText passwordField, TextView rowLength, TextView rowUppercase,
      TextView rowDigit) {
    // Each call adds another watcher, so attaching twice to one field updates the rows twice per
    // edit.
    passwordField.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        update(s, rowLength, rowUppercase, rowDigit);
      }

      @Override
      public void afterTextChanged(Editable s) {
      }
    });
    // Runs once immediately so text that is already in the field, or an empty field, is reflected
    // before the first edit.
    update(passwordField.getText(), rowLength, rowUppercase, rowDigit);
  }

  public static boolean isValid(CharSequence password) {
    String text = password == null ? "" : password.toString();
    return text.length() >= 8
        && UPPERCASE.matcher(text).find()
        && DIGIT.matcher(text).find();
  }

  private static void update(CharSequence password, TextView rowLength, TextView rowUppercase, TextView rowDigit) {
    String text = password == null ? "" : password.toString();
    setMet(rowLength, text.length() >= 8);
    setMet(rowUppercase, UPPERCASE.matcher(text).find());
    setMet(rowDigit, DIGIT.matcher(text).find());
  }

  private static void setMet(TextView row, boolean met) {
    int color = ContextCompat.getColor(row.getContext(), met ? R.color.home_success : R.color.home_danger);
    row.setTextColor(color);

    int iconRes = met ? R.drawable.ic_check_circle_outline : R.drawable.ic_close;
    Object sizeValue = row.getTag();
    Drawable icon = null;
    // An Integer tag means a size was requested, so the drawable is loaded and sized by hand.
    // Without one, the row falls back to the drawable's own size.
    if (sizeValue instanceof Integer) {
      icon = AppCompatResources.getDrawable(row.getContext(), iconRes);
    }
    if (icon != null) {
      // mutate() keeps the bounds and tint set here from spreading to other users of the same
      // drawable resource.
      icon = icon.mutate();
      // The tag is in dp, so 18 at density 2.0 gives a 36px square icon.
      int px = Math.round(((Integer) sizeValue) * row.getResources().getDisplayMetrics().density);
      icon.setBounds(0, 0, px, px);
      TextViewCompat.setCompoundDrawablesRelative(row, icon, null, null, null);
    } else {
      row.setCompoundDrawablesRelativeWithIntrinsicBounds(iconRes, 0, 0, 0);
    }
    // The tint is applied after the icon in both branches, so the icon always matches the row's
    // text color.
    TextViewCompat.setCompoundDrawableTintList(row, ColorStateList.valueOf(color));
  }
}
