/*
 * Part of the stand-in backend (see Backend.java): sign-in, session and the signed-in account's
 * own data. login.php, logout.php, session_check.php, forgot_password.php, account_status.php,
 * dashboard.php, privacy_accept.php, settings.php, security.php, update_avatar.php,
 * register_fcm_token.php.
 *
 * Replies: rejected input is HTTP 200 with success:false and the text the app shows; a missing
 * required field is HTTP 400; no session is HTTP 401 (Backend does that).
 */
package standin;

import static standin.Backend.error;
import static standin.Backend.json;

final class AccountApi {
    private AccountApi() {}

    static void register(Backend b) {
        Store store = b.store;

        // LoginActivity / CreateAccountActivity: {email, password} -> success, or error under the field.
        b.on("api", "login.php", "POST", false, call -> {
            String email = call.text("email");
            String password = call.str("password");
            if (email.isEmpty() || password == null || password.isEmpty()) {
                call.status = 400;
                return error("Enter your email and password.");
            }
            Store.Account a = store.accountByEmail(email);
            if (a == null || !a.password.equals(password)) {
                return error("Incorrect email or password.");
            }
            b.signIn(call, a.id);
            return json("success", true, "fullName", a.fullName, "accountStatus", a.status);
        });

        // SettingsActivity / PrivacyNoteActivity: {fcm_token?}; ends the session either way.
        b.on("api", "logout.php", "POST", false, call -> {
            String token = call.text("fcm_token");
            if (call.account != null && !token.isEmpty()) call.account.fcmTokens.remove(token);
            b.signOut(call);
            return json("success", true);
        });

        // SplashActivity: loggedIn.
        b.on("api", "session_check.php", "GET", false, call -> json(
                "success", true,
                "loggedIn", call.account != null));

        // LoginActivity: {email}; the same reply whether or not the address is known.
        b.on("api", "forgot_password.php", "POST", false, call -> {
            String email = call.text("email");
            if (email.isEmpty()) {
                call.status = 400;
                return error("Enter your email.");
            }
            Store.Account a = store.accountByEmail(email);
            if (a != null) b.mail(a.email, b.randomDigits(6));   // the reset link's code
            return json("success", true,
                    "message", "If that email is registered, a reset link has been sent to it.");
        });

        // BaseActivity (every 15 s): accountStatus, barangayName.
        // A registration the barangay declined, or an account it removed, says so with a code.
        b.on("api", "account_status.php", "GET", true, call -> call.account.status.equals("Declined")
                || call.account.status.equals("Removed")
                ? json("success", false, "code", "account_" + call.account.status.toLowerCase()) : json(
                "success", true,
                "accountStatus", homeStatus(call.account),
                "barangayName", store.barangayName(call.account.barangayId)));

        // MainActivity: accountStatus, barangayName, testMode, testModeSummary.
        b.on("api", "dashboard.php", "GET", true, call -> json(
                "success", true,
                "accountStatus", homeStatus(call.account),
                "barangayName", store.barangayName(call.account.barangayId),
                "testMode", store.home.optBoolean("testMode"),                      // seed "home", HomeApi.testMode
                "testModeSummary", store.home.optJSONArray("testModeSummary")));

        // PrivacyNoteActivity: {reason: signin|monthly}.
        b.on("api", "privacy_accept.php", "POST", true, call -> {
            String reason = call.text("reason");
            if (!reason.equals("signin") && !reason.equals("monthly")) {
                call.status = 400;
                return json("success", false, "message", "Unknown reason: " + reason);
            }
            call.account.privacyAcceptedAt = System.currentTimeMillis();
            call.account.privacyReason = reason;
            return json("success", true);
        });

        // SettingsActivity / MissingPersonActivity: the account's own profile.
        b.on("api", "settings.php", "GET", true, call -> {
            Store.Account a = call.account;
            return json("success", true,
                    "fullName", a.fullName,
                    "barangayName", store.barangayName(a.barangayId),
                    "profilePhotoUrl", a.photoUrl,
                    "memberSince", a.memberSince,
                    "accountStatus", a.status,
                    "householdCount", a.householdCount,
                    "phoneNumber", a.phone,
                    "assistanceTags", a.assistanceTags,
                    "email", a.email,                       // these three: MyDetailsActivity
                    "houseAddress", a.houseAddress,
                    "dependents", a.dependents);
        });

        // SecurityActivity: {old_password, new_password, confirm_password}.
        b.on("api", "security.php", "POST", true, call -> {
            String oldPw = call.str("old_password");
            String newPw = call.str("new_password");
            String confirm = call.str("confirm_password");
            if (oldPw == null || newPw == null || confirm == null) {
                call.status = 400;
                return error("Enter your current and new password.");
            }
            if (!call.account.password.equals(oldPw)) return error("Your current password is incorrect.");
            if (!newPw.equals(confirm)) return error("Passwords do not match.");
            if (newPw.length() < 8 || !newPw.matches(".*[A-Z].*") || !newPw.matches(".*[0-9].*")) {
                return error("Use at least 8 characters, with an uppercase letter and a number.");
            }
            if (newPw.equals(oldPw)) return error("Choose a password different from your current one.");
            call.account.password = newPw;
            return json("success", true, "message", "Password updated.");
        });

        // SettingsActivity: multipart, file part "avatar"; served back in profilePhotoUrl.
        b.on("api", "update_avatar.php", "POST", true, call -> {
            Store.Upload file = call.files.get("avatar");
            if (file == null || file.bytes().length == 0) {
                call.status = 400;
                return error("No photo was sent.");
            }
            String name = "avatar_" + call.account.id + "_" + System.nanoTime() + ".jpg";
            store.uploads.put(name, new Store.Upload(file.filename(),
                    file.contentType().startsWith("image/") ? file.contentType() : "image/jpeg",
                    file.bytes()));
            call.account.photoUrl = b.uploadUrl(name);
            return json("success", true, "profilePhotoUrl", call.account.photoUrl);
        });

        // FcmTokenHelper / MyFirebaseMessagingService: {fcm_token}. Kept; no push is sent here.
        b.on("api", "register_fcm_token.php", "POST", true, call -> {
            String token = call.text("fcm_token");
            if (token.isEmpty()) {
                call.status = 400;
                return error("No token was sent.");
            }
            call.account.fcmTokens.add(token);
            return json("success", true);
        });
    }

    /**
     * The status as Home and the status poll name it: an approved account is "Active" there
     * (AccountStatusCache's default); Pending and Suspended pass through. settings.php sends the
     * stored value, whose "Verified" the Settings screen shows as approved.
     */
    private static String homeStatus(Store.Account a) {
        return "Verified".equals(a.status) ? "Active" : a.status;
    }
}
