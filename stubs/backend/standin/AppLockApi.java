/*
 * Part of the stand-in backend (see Backend.java): the app lock's recovery data, per account.
 * set_app_lock_security.php, get_app_lock_question.php, request_app_lock_email_code.php,
 * verify_app_lock_recovery.php. The e-mailed code goes to the mailbox (Backend.lastCode).
 */
package standin;

import static standin.Backend.error;
import static standin.Backend.json;

/**
 * Keeps each signed-in account's app-lock recovery data on its Store.Account. The answer is stored
 * and compared in lower case, so matching ignores case. A new code request replaces any earlier
 * code, which expires after ten minutes and is cleared after one successful check.
 */
final class AppLockApi {
    private AppLockApi() {}

    private static final long CODE_LIFETIME_MS = 10 * 60 * 1000;

    static void register(Backend b) {
        // AppLockSetupActivity: {question, answer}.
        b.on("api", "set_app_lock_security.php", "POST", true, call -> {
            String question = call.text("question");
            String answer = call.text("answer");
            if (question.isEmpty() || answer.isEmpty()) {
                call.status = 400;
                return error("Enter a question and an answer.");
            }
            call.account.lockQuestion = question;
            call.account.lockAnswer = answer.toLowerCase();
            return json("success", true);
        });

        // ForgotAppLockActivity: question, or null when none is set.
        b.on("api", "get_app_lock_question.php", "GET", true, call -> json(
                "success", true,
                "question", call.account.lockQuestion));

        // ForgotAppLockActivity: {} -> a 6-digit code "e-mailed" to the account's address.
        b.on("api", "request_app_lock_email_code.php", "POST", true, call -> {
            Store.Account a = call.account;
            a.lockCode = b.randomDigits(6);
            a.lockCodeExpiresAt = System.currentTimeMillis() + CODE_LIFETIME_MS;
            b.mail(a.email, a.lockCode);
            return json("success", true, "message", "A code was sent to " + a.email + ".");
        });

        // ForgotAppLockActivity: {method: question, answer} or {method: email, code}.
        b.on("api", "verify_app_lock_recovery.php", "POST", true, call -> {
            Store.Account a = call.account;
            String method = call.text("method");
            if (method.equals("question")) {
                if (a.lockQuestion == null) {
                    return json("success", false, "message", "No security question is set up for this account.");
                }
                boolean ok = a.lockAnswer.equals(call.text("answer").toLowerCase());
                return ok ? json("success", true)
                        : json("success", false,
                                "message", "That answer doesn't match. Check the spelling and try again.");
            }
            if (method.equals("email")) {
                boolean ok = a.lockCode != null
                        && System.currentTimeMillis() < a.lockCodeExpiresAt
                        && a.lockCode.equals(call.text("code"));
                if (!ok) return json("success", false, "message", "That code is incorrect or has expired.");
                a.lockCode = null;   // one use
                return json("success", true);
            }
            call.status = 400;
            return json("success", false, "message", "Unknown method: " + method);
        });
    }
}
