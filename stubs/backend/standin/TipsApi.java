/*
 * Part of the stand-in backend (see Backend.java): the safety tips. tips.php, tip_translation.php.
 * The real backend machine-translates a tip with a translation model, which can't run here:
 * tip_translation.php answers with the translation that seed.json holds for that tip
 * ("translations": {"tl": {title, body}}), and fails for a tip or language that has none.
 */
package standin;

import static standin.Backend.error;
import static standin.Backend.json;
import static standin.Backend.number;

import org.json.JSONArray;
import org.json.JSONObject;

public final class TipsApi {
    private TipsApi() {}

    /** Test hook: while true, tips.php fails as a backend that is down would. */
    public static volatile boolean down;

    static void register(Backend b) {
        // TipsActivity / Home: tips[] {tipId, title, body, relatedHazardId, coverImageUrl}.
        b.on("api", "tips.php", "GET", false, call -> {
            if (down) {
                call.status = 503;
                return error("The tips are not available right now.");
            }
            JSONArray tips = new JSONArray();
            for (int i = 0; i < b.store.tips.length(); i++) {
                JSONObject t = new JSONObject(b.store.tips.getJSONObject(i).toString());
                t.remove("translations");
                tips.put(t);
            }
            return json("success", true, "tips", tips);
        });

        // TipTranslator: tip_id, lang ("en" | "tl") -> {title, body}.
        b.on("api", "tip_translation.php", "GET", false, call -> {
            int id = number(call.text("tip_id"));
            String lang = call.text("lang");
            for (int i = 0; i < b.store.tips.length(); i++) {
                JSONObject t = b.store.tips.getJSONObject(i);
                if (t.optInt("tipId") != id) continue;
                JSONObject tr = t.optJSONObject("translations");
                JSONObject text = tr == null ? null : tr.optJSONObject(lang);
                if (text == null) {
                    call.status = 404;
                    return error("No translation of this tip.");
                }
                return json("success", true, "title", text.optString("title"), "body", text.optString("body"));
            }
            call.status = 404;
            return error("No such tip.");
        });
    }
}
