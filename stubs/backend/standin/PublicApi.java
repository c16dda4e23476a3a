/*
 * Part of the stand-in backend (see Backend.java): endpoints that work without a session.
 * maintenance.php, hotlines.php, crash_report.php.
 */
package standin;

import static standin.Backend.json;

final class PublicApi {
    private PublicApi() {}

    static void register(Backend b) {
        // SplashActivity: "on"; the whole body goes to MaintenanceActivity.
        b.on("api", "maintenance.php", "GET", false, call -> json(
                "success", true,
                "on", b.maintenanceOn,
                "title", b.maintenanceOn ? "Under maintenance" : "",
                "message", b.maintenanceMessage));

        // HotlineSheet / MainActivity: hotlines[] {officeName, category, icon, numbers[]}.
        b.on("api", "hotlines.php", "GET", false, call -> json(
                "success", true,
                "hotlines", b.store.hotlines));

        // CrashReporter: the body (JSON with the crash text) is kept as received.
        b.on("api", "crash_report.php", "POST", false, call -> {
            String text = call.bodyText();
            if (text.isBlank()) {
                call.status = 400;
                return Backend.error("Empty crash report.");
            }
            b.addCrashReport(text);
            return json("success", true);
        });
    }
}
