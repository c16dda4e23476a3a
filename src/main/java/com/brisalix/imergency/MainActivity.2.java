package com.brisalix.imergency;
import org.json.JSONArray;

public class MainActivity extends BaseActivity {

    /**
     * Lookups are exact, case-sensitive HashMap gets, so the text must match these keys precisely.
     * Every color carries alpha 0xFF and is fully opaque.
     */
    private static final java.util.Map<String, Integer> SEVERITY_COLOR = new java.util.HashMap<String, Integer>();
    static {
        SEVERITY_COLOR.put("Low",      0xFF16A34A);
        SEVERITY_COLOR.put("Moderate", 0xFFD97706);
        SEVERITY_COLOR.put("High",     0xFFDC2626);
        // Critical and Urgent share one color on purpose, so the two read the same.
        SEVERITY_COLOR.put("Critical", 0xFFB91C1C);
        SEVERITY_COLOR.put("Urgent",   0xFFB91C1C);
        SEVERITY_COLOR.put("Normal",   0xFF2563EB);
    }

    private static final java.util.Map<String, Integer> STATUS_GROUP_COLOR = new java.util.HashMap<String, Integer>();
    static {
        STATUS_GROUP_COLOR.put("Pending",  0xFFF9A825);
        STATUS_GROUP_COLOR.put("Active",   0xFF4CAF50);
        STATUS_GROUP_COLOR.put("Resolved", 0xFF9C27B0);
        STATUS_GROUP_COLOR.put("Closed",   0xFF6B7280);
    }

    /** Hotline tints matched by {@code Category} text. */
    private static final java.util.Map<String, Integer> HOTLINE_CATEGORY_COLOR = new java.util.HashMap<String, Integer>();
    static {
        // Keys include punctuation and spacing such as "Fire/Bumbero" and the ampersand, and the
        // Category text must match it character for character.
        HOTLINE_CATEGORY_COLOR.put("Local Government",                   0xFF0B3F90);
        HOTLINE_CATEGORY_COLOR.put("Ambulance",                           0xFFDC2626);
        HOTLINE_CATEGORY_COLOR.put("Fire/Bumbero",                        0xFFEA580C);
        HOTLINE_CATEGORY_COLOR.put("Public Health",                       0xFF059669);
        HOTLINE_CATEGORY_COLOR.put("Police",                              0xFF1E3A8A);
        HOTLINE_CATEGORY_COLOR.put("Electricity",                         0xFFCA8A04);
        HOTLINE_CATEGORY_COLOR.put("Municipal Agriculture Office",        0xFF65A30D);
        HOTLINE_CATEGORY_COLOR.put("Municipal Social Welfare & Development", 0xFF9333EA);
        HOTLINE_CATEGORY_COLOR.put("Water",                               0xFF0891B2);
    }

    /** Tip hazard storage values -> display labels. */
    private static final java.util.Map<String, String> TIP_HAZARD_LABEL = new java.util.HashMap<String, String>();
    /** Tip hazard storage values -> hazard accent color. */
    private static final java.util.Map<String, Integer> TIP_HAZARD_COLOR = new java.util.HashMap<String, Integer>();
    static {
        // The hazard keys must be identical across the label, color, HAZARD_ICON and
        // UI_HAZARD_ICON maps. Adding a hazard means adding it to all four, or some lookups return
        // null.
        TIP_HAZARD_LABEL.put("FIRE", "Fire");
        TIP_HAZARD_LABEL.put("FLOOD", "Flood");
        TIP_HAZARD_LABEL.put("LANDSLIDE", "Landslide");
        TIP_HAZARD_LABEL.put("STRUCTURAL_DAMAGE", "Earthquake/Structural");
        TIP_HAZARD_LABEL.put("ROAD_ACCIDENT", "Road Accident");
        TIP_HAZARD_LABEL.put("MEDICAL", "Medical");
        TIP_HAZARD_LABEL.put("DROWNING", "Water/Drowning");
        TIP_HAZARD_LABEL.put("ANIMAL_HAZARD", "Animal");
        TIP_HAZARD_LABEL.put("CRIME", "Crime");
        TIP_HAZARD_LABEL.put("OTHER", "General");

        TIP_HAZARD_COLOR.put("FIRE", 0xFFD9695C);
        TIP_HAZARD_COLOR.put("FLOOD", 0xFF0D6CEB);
        TIP_HAZARD_COLOR.put("LANDSLIDE", 0xFFA97155);
        TIP_HAZARD_COLOR.put("STRUCTURAL_DAMAGE", 0xFF64748B);
        TIP_HAZARD_COLOR.put("ROAD_ACCIDENT", 0xFFC08A2E);
        TIP_HAZARD_COLOR.put("MEDICAL", 0xFF3F9C7C);
        TIP_HAZARD_COLOR.put("DROWNING", 0xFF3B8FA8);
        TIP_HAZARD_COLOR.put("ANIMAL_HAZARD", 0xFF8067C2);
        TIP_HAZARD_COLOR.put("CRIME", 0xFF334155);
        TIP_HAZARD_COLOR.put("OTHER", 0xFF6B7280);
    }

    private static final java.util.Map<String, Integer> HAZARD_ICON = new java.util.HashMap<String, Integer>();
    static {
        HAZARD_ICON.put("FIRE",              R.drawable.ic_hazard_fire);
        HAZARD_ICON.put("FLOOD",             R.drawable.ic_hazard_flood);
        HAZARD_ICON.put("LANDSLIDE",         R.drawable.ic_hazard_landslide);
        HAZARD_ICON.put("STRUCTURAL_DAMAGE", R.drawable.ic_hazard_structural);
        HAZARD_ICON.put("ROAD_ACCIDENT",     R.drawable.ic_hazard_road);
        HAZARD_ICON.put("MEDICAL",           R.drawable.ic_hazard_medical);
        HAZARD_ICON.put("DROWNING",          R.drawable.ic_hazard_drowning);
        HAZARD_ICON.put("ANIMAL_HAZARD",     R.drawable.ic_hazard_animal);
        HAZARD_ICON.put("CRIME",             R.drawable.ic_hazard_crime);
        HAZARD_ICON.put("OTHER",             R.drawable.ic_warning_triangle);
    }

    /** Hazard glyphs for the UI. */
    private static final java.util.Map<String, Integer> UI_HAZARD_ICON = new java.util.HashMap<String, Integer>();
    static {
        UI_HAZARD_ICON.put("FIRE",              R.drawable.ui_ic_flame);
        UI_HAZARD_ICON.put("FLOOD",             R.drawable.ui_ic_waves);
        UI_HAZARD_ICON.put("LANDSLIDE",         R.drawable.ui_ic_mountain);
        UI_HAZARD_ICON.put("STRUCTURAL_DAMAGE", R.drawable.ui_ic_building);
        UI_HAZARD_ICON.put("ROAD_ACCIDENT",     R.drawable.ui_ic_car);
        UI_HAZARD_ICON.put("MEDICAL",           R.drawable.ui_ic_heart);
        UI_HAZARD_ICON.put("DROWNING",          R.drawable.ui_ic_drop);
        UI_HAZARD_ICON.put("ANIMAL_HAZARD",     R.drawable.ui_ic_paw);
        UI_HAZARD_ICON.put("CRIME",             R.drawable.ui_ic_shield);
        UI_HAZARD_ICON.put("OTHER",             R.drawable.ui_ic_alert);
    }
    private static final java.util.Map<String, Integer> UI_HOTLINE_ICON = new java.util.HashMap<String, Integer>();
    static {
        // Keys are lowercase and dash-separated. heart-pulse and hand-heart share one drawable,
        // and wheat maps to the layers glyph.
        UI_HOTLINE_ICON.put("shield",       R.drawable.ui_ic_shield);
        UI_HOTLINE_ICON.put("ambulance",    R.drawable.ui_ic_amb);
        UI_HOTLINE_ICON.put("flame",        R.drawable.ui_ic_flame);
        UI_HOTLINE_ICON.put("heart-pulse",  R.drawable.ui_ic_heart);
        UI_HOTLINE_ICON.put("badge",        R.drawable.ui_ic_badge);
        UI_HOTLINE_ICON.put("zap",          R.drawable.ui_ic_zap);
        UI_HOTLINE_ICON.put("wheat",        R.drawable.ui_ic_layers);
        UI_HOTLINE_ICON.put("hand-heart",   R.drawable.ui_ic_heart);
        UI_HOTLINE_ICON.put("droplet",      R.drawable.ui_ic_drop);
    }
    private static final java.util.Map<String, Integer> UI_ANNOUNCEMENT_ICON = new java.util.HashMap<String, Integer>();
    static {
        // Uses the same category keys as ANNOUNCEMENT_CATEGORY_COLOR, so a new category needs an
        // entry in both maps.
        UI_ANNOUNCEMENT_ICON.put("Weather",    R.drawable.ui_ic_cloud);
        UI_ANNOUNCEMENT_ICON.put("Advisory",   R.drawable.ui_ic_info);
        UI_ANNOUNCEMENT_ICON.put("Evacuation", R.drawable.ui_ic_evac);
        UI_ANNOUNCEMENT_ICON.put("Health",     R.drawable.ui_ic_heart);
        UI_ANNOUNCEMENT_ICON.put("General",    R.drawable.ui_ic_mega);
    }

    /** Matches numbered "N. instruction" tip step lines. */
    private static final java.util.regex.Pattern TIP_STEP_LINE =
            java.util.regex.Pattern.compile("^\\s*(\\d+)\\.\\s+(.*)$");

    private static final java.util.Map<String, Integer> ANNOUNCEMENT_CATEGORY_COLOR = new java.util.HashMap<String, Integer>();
    static {
        ANNOUNCEMENT_CATEGORY_COLOR.put("Weather",    0xFF175CD3);
        ANNOUNCEMENT_CATEGORY_COLOR.put("Advisory",   0xFF0E7090);
        ANNOUNCEMENT_CATEGORY_COLOR.put("Evacuation", 0xFF6927DA);
        ANNOUNCEMENT_CATEGORY_COLOR.put("Health",     0xFF067647);
        ANNOUNCEMENT_CATEGORY_COLOR.put("General",    0xFF475467);
    }

    private static final java.util.Map<String, Integer> NOTIF_TYPE_ICON = new java.util.HashMap<String, Integer>();

    private static final java.util.Map<String, Integer> NOTIF_TYPE_COLOR = new java.util.HashMap<String, Integer>();
    static {
        // This block fills both notification maps, so it has to stay below both declarations.
        // Static initializers run in source order, and either map would still be null here
        // otherwise.
        NOTIF_TYPE_ICON.put("ReportStatusUpdate", R.drawable.ic_info);
        NOTIF_TYPE_ICON.put("NewAnnouncement",    R.drawable.ic_announcement);
        NOTIF_TYPE_ICON.put("PriorityAlert",      R.drawable.ic_siren);
        NOTIF_TYPE_ICON.put("SOSTriggered",       R.drawable.ic_siren);
        NOTIF_TYPE_ICON.put("NewChatMessage",     R.drawable.ic_chat);
        NOTIF_TYPE_ICON.put("NewTip",             R.drawable.ic_tips);
        NOTIF_TYPE_ICON.put("SystemMessage",      R.drawable.ic_info);
        NOTIF_TYPE_ICON.put("SystemNotice",       R.drawable.ic_announcement);
        NOTIF_TYPE_ICON.put("AnnouncementReply",  R.drawable.ic_chat);
        // MissedCall is only in the icon map, so a color lookup for it returns null.
        NOTIF_TYPE_ICON.put("MissedCall",          R.drawable.ic_call);

        NOTIF_TYPE_COLOR.put("ReportStatusUpdate", 0xFF2563EB);
        NOTIF_TYPE_COLOR.put("NewAnnouncement",    0xFF7C3AED);
        NOTIF_TYPE_COLOR.put("PriorityAlert",      0xFFDC2626);
        NOTIF_TYPE_COLOR.put("SOSTriggered",       0xFFDC2626);
        NOTIF_TYPE_COLOR.put("NewChatMessage",     0xFF0891B2);
        NOTIF_TYPE_COLOR.put("NewTip",             0xFFD97706);
        NOTIF_TYPE_COLOR.put("SystemMessage",      0xFF6B7280);
        NOTIF_TYPE_COLOR.put("SystemNotice",       0xFF0EA5A4);
        NOTIF_TYPE_COLOR.put("AnnouncementReply",  0xFF7C3AED);
    }

    /**
     * Defaults to a key that exists in STATUS_GROUP_COLOR, so the first color lookup finds a
     * value.
     */
    private static String sSelectedStatusGroup = "Pending";

    /**
     * These statics belong to the process, not the activity instance, so loaded data, flags and
     * the selected group survive activity recreation.
     */
    private static JSONArray sAllReports = new JSONArray();
    private static boolean sReportsLoaded = false;
    /**
     * Kept apart from sReportsLoaded so a load already in progress can be told apart from one that
     * has finished.
     */
    private static boolean sReportsLoading = false;
    /**
     * Stays null until the first render, so the first comparison against fetched JSON never counts
     * as equal.
     */
    private static String sLastRenderedReportsJson = null;
    private static int sHomeScrollY = 0;
    private static int sHomeAppBarOffset = 0;
    private static boolean sStayOpenBannerDismissed = false;
    private static boolean sLockTaskActive = false;

    private static JSONArray sHotlines = new JSONArray();
    private static boolean sHotlinesLoaded = false;
    private static JSONArray sAnnouncements = new JSONArray();
    private static boolean sAnnouncementsLoaded = false;
    private static JSONArray sTips = new JSONArray();
    private static boolean sTipsLoaded = false;
    private static long sLastPermissionAsk = 0;

}
