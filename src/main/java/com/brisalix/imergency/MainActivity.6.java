package com.brisalix.imergency;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.imageview.ShapeableImageView;
import com.brisalix.imergency.network.ApiClient;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Home screen of the app:
 *   - Announcements section: fetched from announcements.php and rendered as cards
 *     (category pill + title + body + meta) directly on this page.
 *   - Tips section: cards that open the tip on TipsActivity.
 */
public class MainActivity extends BaseActivity {

    private static final Map<String, String> TIP_HAZARD_LABEL;
    private static final Map<String, Integer> UI_HAZARD_ICON;
    private static final Map<String, Integer> UI_HOTLINE_ICON;
    private static final Map<String, Integer> UI_ANNOUNCEMENT_ICON;

    private LinearLayout containerAnnouncements;
    private LinearLayout containerTips;
    private TextView tvTipsSeeAll;
    private TextView tvAnnouncementsSeeAll;
    private ProgressBar progressAnnouncements;
    private ProgressBar progressTips;
    private android.widget.HorizontalScrollView scrollAnnouncements;
    private android.widget.HorizontalScrollView scrollTips;

    /** Opens a hotline's numbers as a bottom sheet; each row copies or dials. */
    private void showHotlineNumbersDialog(org.json.JSONObject hotline) {
        org.json.JSONArray numbers = hotline.optJSONArray("numbers");
        if (numbers == null || numbers.length() == 0) return;

        View sheet = LayoutInflater.from(this).inflate(R.layout.dialog_hotline_numbers, null);
        BottomSheetDialog dialog = new BottomSheetDialog(this);
        dialog.setContentView(sheet);
        // The sheet's parent exists only once the dialog is shown, so it is styled here. Skipping
        // the collapsed state and forcing expanded opens the full list at once, and a downward
        // drag hides it rather than stopping half-open.
        dialog.setOnShowListener(d -> {
            ViewParent sheetParent = sheet.getParent();
            if (sheetParent instanceof View) {
                View bs = (View) sheetParent;
                bs.setBackgroundColor(Color.TRANSPARENT);
                BottomSheetBehavior<View> b = BottomSheetBehavior.from(bs);
                b.setSkipCollapsed(true);
                b.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });

        TextView tvOffice = sheet.findViewById(R.id.tvHotlineDialogOffice);
        TextView tvCategory = sheet.findViewById(R.id.tvHotlineDialogCategory);
        LinearLayout container = sheet.findViewById(R.id.containerHotlineDialogNumbers);
        ImageView ivIcon = sheet.findViewById(R.id.iv_hotline_dialog_icon);

        tvOffice.setText(hotline.optString("officeName", ""));
        String category = hotline.optString("category", "");
        // The server's JSON null can reach this as the literal text "null", which is treated the
        // same as a missing category.
        if ("null".equals(category)) {
            category = "";
        }
        // With one number this gives "1 number", with three it gives "3 numbers".
        String countLabel = numbers.length() + (numbers.length() == 1 ? " number" : " numbers");
        tvCategory.setText(category.isEmpty() ? countLabel : category + " · " + countLabel);
        ivIcon.setImageResource(hotlineIconRes(hotline));

        sheet.findViewById(R.id.btn_hotline_dialog_close).setOnClickListener(v -> dialog.dismiss());

        LayoutInflater inflater = LayoutInflater.from(this);
        for (int i = 0; i < numbers.length(); i++) {
            org.json.JSONObject n = numbers.optJSONObject(i);
            if (n == null) continue;
            String phoneNumber = n.optString("phoneNumber", "");
            // The null fallback applies only when the key is absent. A JSON null still comes back
            // as "null", which the check below filters out.
            String extension = n.optString("extensionLabel", null);

            View row = inflater.inflate(R.layout.item_hotline_number_row, container, false);
            TextView tvNumber = row.findViewById(R.id.tv_hotline_number);
            TextView tvExtension = row.findViewById(R.id.tv_hotline_extension);
            tvNumber.setText(phoneNumber);
            if (extension != null && !extension.isEmpty() && !"null".equals(extension)) {
                tvExtension.setText(extension);
                tvExtension.setVisibility(View.VISIBLE);
            }
            // The last row drops its divider. If the last array entry is not an object it is
            // skipped, and the row before it keeps its divider.
            if (i == numbers.length() - 1) {
                row.findViewById(R.id.view_hotline_row_divider).setVisibility(View.GONE);
            }

            View btnCopy = row.findViewById(R.id.btn_hotline_copy);
            btnCopy.setVisibility(View.VISIBLE);
            btnCopy.setOnClickListener(v -> {
                // With no clipboard service nothing is copied and no toast appears.
                ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                if (cm != null) {
                    cm.setPrimaryClip(ClipData.newPlainText("Phone number", phoneNumber));
                    Toast.makeText(this, getString(R.string.home_number_copied), Toast.LENGTH_SHORT).show();
                }
            });
            // The sheet is dismissed before leaving for the dialer, so it is gone on return.
            row.setOnClickListener(v -> {
                dialog.dismiss();
                openDialer(phoneNumber);
            });

            container.addView(row);
        }

        dialog.show();
    }

    private static int hotlineIconRes(org.json.JSONObject hotline) {
        String key = hotline.optString("icon", "");
        // Keys are trimmed and lowercased with Locale.ROOT, so " Fire " and "FIRE" both match
        // "fire". A missing or unknown key falls back to the phone icon.
        Integer res = UI_HOTLINE_ICON.get(key != null ? key.trim().toLowerCase(Locale.ROOT) : "");
        return res != null ? res : R.drawable.ui_ic_phone;
    }

    private void openDialer(String phoneNumber) {
        // This catches the case where no app handles ACTION_DIAL. The tap then does nothing
        // visible.
        try {
            Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNumber));
            startActivity(callIntent);
        } catch (Exception ignored) {
            // No dialer available; nothing to do.
        }
    }

    /** In-memory cache of the last loaded lists. */
    private static JSONArray sAnnouncements;
    /**
     * These statics outlive this activity instance within the process. The flags mark whether a
     * list came from the server, since an empty array is also a valid result.
     */
    private static boolean sAnnouncementsLoaded;
    private static JSONArray sTips;
    private static boolean sTipsLoaded;

    /**
     * With showSpinner false, the current cards stay up while the request runs.
     */
    private void loadAnnouncements(boolean showSpinner) {
        if (showSpinner) {
            tvAnnouncementsSeeAll.setVisibility(View.GONE);
            SkeletonView.fill(containerAnnouncements, 3, 2);
            scrollAnnouncements.setVisibility(View.VISIBLE);
        }
        ApiClient.getInstance(this).get("announcements.php", new ApiClient.JsonCallback() {
            @Override
            public void onSuccess(int code, JSONObject body) {
                progressAnnouncements.setVisibility(View.GONE);
                // Only a body without success=true clears the skeleton here. The cached list is
                // left untouched on failure, so a later resume can still render old data.
                if (!body.optBoolean("success", false) && clearSkeleton(containerAnnouncements)) {
                    scrollAnnouncements.setVisibility(View.GONE);
                }
                if (body.optBoolean("success", false)) {
                    JSONArray arr = body.optJSONArray("announcements");
                    // A successful response without an array counts as loaded and empty, which
                    // hides the section. The flag separates "loaded, empty" from "never loaded".
                    sAnnouncements = arr != null ? arr : new JSONArray();
                    sAnnouncementsLoaded = true;
                    renderAnnouncements(sAnnouncements);
                }
            }

            @Override
            public void onError(String message) {
                progressAnnouncements.setVisibility(View.GONE);
                if (clearSkeleton(containerAnnouncements)) {
                    scrollAnnouncements.setVisibility(View.GONE);
                }
            }
        });
    }

    private void renderAnnouncements(JSONArray items) {
        containerAnnouncements.removeAllViews();
        if (items.length() == 0) {
            scrollAnnouncements.setVisibility(View.GONE);
            tvAnnouncementsSeeAll.setVisibility(View.GONE);
            return;
        }

        LayoutInflater inflater = LayoutInflater.from(this);
        // At most 3 cards are shown, and "see all" covers the rest. Entries that are not objects
        // still use up a slot, so one bad entry among the first three leaves only two cards.
        int max = Math.min(items.length(), 3);
        for (int i = 0; i < max; i++) {
            org.json.JSONObject a = items.optJSONObject(i);
            if (a == null) continue;
            View card = inflater.inflate(R.layout.item_announcement_card, containerAnnouncements, false);

            TextView tvCategory = card.findViewById(R.id.tv_announcement_category);
            TextView tvPinned = card.findViewById(R.id.tv_announcement_pinned);
            TextView tvTitle = card.findViewById(R.id.tv_announcement_title);
            TextView tvBody = card.findViewById(R.id.tv_announcement_body);
            TextView tvMeta = card.findViewById(R.id.tv_announcement_meta);
            ShapeableImageView ivThumb = card.findViewById(R.id.iv_announcement_thumb);

            View chipCategory = card.findViewById(R.id.layout_pills);
            ImageView ivCategoryIcon = card.findViewById(R.id.iv_announcement_category_icon);
            View framePinned = card.findViewById(R.id.frame_announcement_pinned);

            String categoryRaw = a.optString("category", "");
            if (categoryRaw != null && !categoryRaw.isEmpty() && !"null".equals(categoryRaw)) {
                tvCategory.setText(categoryRaw);
                // This lookup is exact and case-sensitive, unlike the hotline icon lookup. An
                // unknown category keeps the pill but uses ui_ic_mega.
                Integer catIcon = UI_ANNOUNCEMENT_ICON.get(categoryRaw);
                ivCategoryIcon.setImageResource(catIcon != null ? catIcon : R.drawable.ui_ic_mega);
                chipCategory.setVisibility(View.VISIBLE);
            } else {
                chipCategory.setVisibility(View.GONE);
            }

            // Priority overlays the category pill on the image's top-left; the category
            // shifts right to sit beside it.
            TextView homePri = PriorityUi.solidPill(this, a.optString("priority", "Normal"), 26);
            // The priority pill is added only when solidPill returns a view and the category chip
            // sits inside a FrameLayout. Otherwise the card shows no priority at all.
            if (homePri != null && chipCategory.getParent() instanceof android.widget.FrameLayout) {
                android.widget.FrameLayout picFrame = (android.widget.FrameLayout) chipCategory.getParent();
                android.widget.FrameLayout.LayoutParams hp = new android.widget.FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, Ui12.dpi(this, 26), Gravity.TOP | Gravity.START);
                hp.setMargins(Ui12.dpi(this, 10), Ui12.dpi(this, 11), 0, 0);
                picFrame.addView(homePri, hp);
                View chipRef = chipCategory;
                TextView priRef = homePri;
                // Runs after layout, because before layout getWidth() is still 0. The category's
                // start margin becomes the pill's 10 inset plus its measured width plus a 6 gap,
                // so the category sits just right of the priority pill.
                homePri.post(() -> {
                    ViewGroup.MarginLayoutParams cl = (ViewGroup.MarginLayoutParams) chipRef.getLayoutParams();
                    cl.setMarginStart(Ui12.dpi(this, 10) + priRef.getWidth() + Ui12.dpi(this, 6));
                    chipRef.setLayoutParams(cl);
                });
            }

            boolean pinned = a.optBoolean("isPinned", false);
            // The text badge is always hidden, and pinned state is shown only by the frame.
            tvPinned.setVisibility(View.GONE);
            framePinned.setVisibility(pinned ? View.VISIBLE : View.GONE);

            tvTitle.setText(a.optString("title", ""));
            tvBody.setText(a.optString("body", ""));
            // Only attachments drive the card thumbnail; a card without one hides it.
            org.json.JSONArray att = a.optJSONArray("attachmentUrls");
            // Only the first attachment is used. An array of empty strings or a missing array
            // hides the thumbnail.
            String firstAttach = (att != null && att.length() > 0) ? att.optString(0, null) : null;
            if (firstAttach != null && !firstAttach.isEmpty()) {
                ivThumb.setVisibility(View.VISIBLE);
                Glide.with(this)
                        .load(resolveAttachmentUrl(firstAttach))
                        .centerCrop()
                        .transition(DrawableTransitionOptions.withCrossFade(150))
                        .placeholder(R.drawable.ui_photo_placeholder)
                        .error(R.drawable.ui_photo_placeholder)
                        .into(ivThumb);
            } else {
                ivThumb.setVisibility(View.GONE);
            }

            String author = a.optString("authorDept", "");
            // When authorDept is missing, authorLevel is used. If both are empty, the meta line
            // starts with " · ".
            if (author == null || author.isEmpty() || "null".equals(author)) {
                author = a.optString("authorLevel", "");
            }
            tvMeta.setText(author + " · " + formatDateShort(a.optString("publishedAt", "")));

            final org.json.JSONObject itemForClick = a;
            card.setOnClickListener(v -> {
                Intent i2 = new Intent(this, AnnouncementDetailActivity.class);
                // The detail screen receives the whole object as a JSON string, so it sees every
                // field, not just the ones rendered here.
                i2.putExtra("announcement_json", itemForClick.toString());
                startActivity(i2);
            });
            Ui12.pressable(card);

            containerAnnouncements.addView(card);
        }

        // Called only after all cards are added, so it works on the final set of children.
        Fit.homeCards(this, scrollAnnouncements, containerAnnouncements, false);

        scrollAnnouncements.setVisibility(View.VISIBLE);
        tvAnnouncementsSeeAll.setVisibility(View.VISIBLE);
    }

    private void loadTips(boolean showSpinner) {
        if (showSpinner) {
            tvTipsSeeAll.setVisibility(View.GONE);
            SkeletonView.fill(containerTips, 3, 2);
            scrollTips.setVisibility(View.VISIBLE);
        }
        ApiClient.getInstance(this).get("tips.php", new ApiClient.JsonCallback() {
            @Override
            public void onSuccess(int code, JSONObject body) {
                progressTips.setVisibility(View.GONE);
                if (!body.optBoolean("success", false) && clearSkeleton(containerTips)) {
                    scrollTips.setVisibility(View.GONE);
                }
                if (body.optBoolean("success", false)) {
                    JSONArray arr = body.optJSONArray("tips");
                    sTips = arr != null ? arr : new JSONArray();
                    sTipsLoaded = true;
                    renderTips(sTips);
                }
            }

            @Override
            public void onError(String message) {
                progressTips.setVisibility(View.GONE);
                if (clearSkeleton(containerTips)) {
                    scrollTips.setVisibility(View.GONE);
                }
            }
        });
    }

    private void renderTips(JSONArray items) {
        containerTips.removeAllViews();
        if (items.length() == 0) {
            scrollTips.setVisibility(View.GONE);
            tvTipsSeeAll.setVisibility(View.GONE);
            return;
        }
        LayoutInflater inflater = LayoutInflater.from(this);
        int max = Math.min(items.length(), 3);
        for (int i = 0; i < max; i++) {
            org.json.JSONObject t = items.optJSONObject(i);
            if (t == null) continue;
            View card = inflater.inflate(R.layout.item_tip_card_home, containerTips, false);

            View frameIcon = card.findViewById(R.id.frame_tip_large_icon);
            TextView tvCategory = card.findViewById(R.id.tv_tip_large_category);
            TextView tvTitle = card.findViewById(R.id.tv_tip_large_title);
            ImageView ivPhoto = card.findViewById(R.id.iv_tip_large_photo);
            card.findViewById(R.id.view_tip_large_scrim);
            ImageView ivTipIcon = card.findViewById(R.id.iv_tip_large_icon);
            TextView tvSteps = card.findViewById(R.id.tv_tip_home_steps);

            String hazardId = t.optString("relatedHazardId", "");
            // A relatedHazardId not in the map hides the whole icon and label frame.
            String hazardLabel = TIP_HAZARD_LABEL.get(hazardId);
            if (hazardLabel == null) {
                frameIcon.setVisibility(View.GONE);
            } else {
                tvCategory.setText(hazardLabel);
                Integer ic = UI_HAZARD_ICON.get(hazardId);
                ivTipIcon.setImageResource(ic != null ? ic : R.drawable.ui_ic_bulb);
                frameIcon.setVisibility(View.VISIBLE);
            }

            // Read the card's text in the reader's chosen language.
            String tipLang = TipTranslator.language(this);
            // Index 0 is the title. Index 1 is the text passed to countTipSteps.
            String[] tipTx = TipTranslator.text(this, t, tipLang);
            tvTitle.setText(tipTx[0]);

            // Only the step count is shown on the card.
            int steps = countTipSteps(tipTx[1]);
            // With zero steps the label keeps its layout visibility. The plural resource picks the
            // form from steps, so 1 and 5 read differently.
            if (steps > 0) {
                tvSteps.setText(getResources().getQuantityString(R.plurals.home_tip_steps, steps, steps));
                tvSteps.setVisibility(View.VISIBLE);
            }

            // Only render a photo when the tip actually has one; a dead URL hides it.
            String coverImageUrl = t.optString("coverImageUrl", null);
            if (coverImageUrl != null && !coverImageUrl.isEmpty() && !"null".equals(coverImageUrl)) {
                ivPhoto.setVisibility(View.VISIBLE);
                Glide.with(this)
                        .load(resolveAttachmentUrl(coverImageUrl))
                        .centerCrop()
                        .transition(DrawableTransitionOptions.withCrossFade(150))
                        .listener(new RequestListener<Drawable>() {
                            @Override
                            public boolean onLoadFailed(GlideException e, Object model,
                                                        Target<Drawable> target, boolean isFirstResource) {
                                ivPhoto.setVisibility(View.GONE);
                                // Returning true stops Glide from applying an error drawable. The
                                // photo view is hidden instead, so the card falls back to its icon
                                // layout.
                                return true; // handled: the photo is hidden
                            }

                            @Override
                            public boolean onResourceReady(Drawable resource, Object model,
                                                           Target<Drawable> target, DataSource dataSource,
                                                           boolean isFirstResource) {
                                // Returning false lets Glide set the drawable and run the 150 ms
                                // cross-fade.
                                return false;
                            }
                        })
                        .into(ivPhoto);
            }

            card.setOnClickListener(view -> {
                // Open the Tips page for this tip.
                Intent i2 = new Intent(this, TipsActivity.class);
                // A tip without tipId sends -1.
                i2.putExtra("tipId", t.optInt("tipId", -1));
                startActivity(i2);
                // Passing 0, 0 makes the switch to TipsActivity run without an animation.
                overridePendingTransition(0, 0);
            });
            Ui12.pressable(card);

            containerTips.addView(card);
        }
        Fit.homeCards(this, scrollTips, containerTips, true);
        scrollTips.setVisibility(View.VISIBLE);
        tvTipsSeeAll.setVisibility(View.VISIBLE);
    }

    /** Prefixes the API origin onto relative attachment paths; absolute URLs pass through. */
    private static String resolveAttachmentUrl(String url) {
        // The check is case-sensitive. Relative paths keep only the base's scheme and authority,
        // and its path is dropped: "/uploads/a.jpg" and "uploads/a.jpg" both become origin +
        // "/uploads/a.jpg".
        if (url.startsWith("http://") || url.startsWith("https://")) {
            return url;
        }
        try {
            Uri base = Uri.parse("https://api.example/imergency-web/public/api/");
            String origin = base.getScheme() + "://" + base.getAuthority();
            if (url.startsWith("/")) {
                return origin + url;
            }
            return origin + "/" + url;
        } catch (Exception e) {
            return url;
        }
    }

    /** "flood_warning" → "Flood Warning". */
    private static String formatLabel(String raw) {
        if (raw == null || raw.isEmpty()) return "";
        // Repeated underscores or spaces produce empty parts, which are skipped, so
        // "FLOOD__WARNING" still gives "Flood Warning".
        String[] parts = raw.toLowerCase().replace('_', ' ').split(" ");
        StringBuilder sb = new StringBuilder();
        for (String p : parts) {
            if (p.isEmpty()) continue;
            if (sb.length() > 0) sb.append(' ');
            sb.append(Character.toUpperCase(p.charAt(0))).append(p.substring(1));
        }
        return sb.toString();
    }

    /** "yyyy-MM-dd HH:mm:ss" timestamp → "MMM d, yyyy"; unparseable input is returned as is. */
    private static String formatDateShort(String raw) {
        if (raw == null || raw.isEmpty()) return "";
        try {
            // New formatters are built on every call because SimpleDateFormat is not thread-safe.
            // Locale.US keeps parsing and English month names independent of the device locale.
            // Text after the seconds is ignored by parse.
            SimpleDateFormat in = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            SimpleDateFormat out = new SimpleDateFormat("MMM d, yyyy", Locale.US);
            return out.format(in.parse(raw));
        } catch (Exception e) {
            return raw;
        }
    }

}
