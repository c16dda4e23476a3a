/*
 * Part of the stand-in backend (see Backend.java): resident sign-up. barangays.php,
 * register_send_code.php, register_verify_code.php, register.php.
 *
 * The e-mail code is not mailed: it goes to the Backend mailbox (tests read lastCode(email)).
 * A code lasts 10 minutes and allows 5 tries; another may be asked for after 60 s (tests may set
 * -Dstandin.resendSeconds to wait less). A correct code
 * gives a verify_token that register.php takes once. The new account is Pending, as the barangay
 * still has to check the ID photos (kept as uploads, reg_<id>_<part>.jpg).
 *
 * Replies: rejected input is HTTP 200 with success:false and a message; a missing required field
 * is HTTP 400; an e-mail already registered is HTTP 409; a code asked for too soon is HTTP 429.
 */
package standin;

import org.json.JSONArray;

import java.time.LocalDate;
import java.util.HashMap;
import java.util.Map;

import static standin.Backend.json;
import static standin.Backend.number;

final class RegisterApi {
    private RegisterApi() {}

    private static final long CODE_LIFE_MS = 10 * 60_000L;

    private static final class Code {
        String code;
        long sentAt;
        int triesLeft = 5;
    }

    static void register(Backend b) {
        Store store = b.store;
        Map<String, Code> codes = new HashMap<>();      // e-mail -> the code last sent
        Map<String, String> tokens = new HashMap<>();   // verify_token -> e-mail

        // BasicInfoFragments: barangays [{barangay_id, barangay_name}].
        b.on("api", "barangays.php", "GET", false, call -> {
            JSONArray list = new JSONArray();
            store.barangays.forEach((id, name) -> list.put(json("barangay_id", id, "barangay_name", name)));
            return json("success", true, "barangays", list);
        });

        // CreateAccountActivity: {email, device_id} -> resend_in (s); the code goes to the mailbox.
        b.on("api", "register_send_code.php", "POST", false, call -> {
            String email = call.text("email").toLowerCase();
            if (!email.matches("[^@\\s]+@gmail\\.com")) {
                call.status = 400;
                return message("Enter a valid @gmail.com address.");
            }
            if (store.accountByEmail(email) != null) {
                call.status = 409;
                return message("An account already uses this email. Sign in, or use another email.");
            }
            Code last = codes.get(email);
            long now = System.currentTimeMillis();
            int resendS = Integer.getInteger("standin.resendSeconds", 60);
            long wait = last == null ? 0 : last.sentAt + resendS * 1000L - now;
            if (wait > 0) {
                call.status = 429;
                return json("success", false, "resend_in", (wait + 999) / 1000,
                        "message", "Wait a moment before asking for another code.");
            }
            Code c = new Code();
            c.code = b.randomDigits(6);
            c.sentAt = now;
            codes.put(email, c);
            b.mail(email, c.code);
            return json("success", true, "resend_in", resendS);
        });

        // VerifyEmailFragment: {email, code} -> verify_token, or expired / a wrong-code message.
        b.on("api", "register_verify_code.php", "POST", false, call -> {
            String email = call.text("email").toLowerCase();
            Code c = codes.get(email);
            if (c == null || c.triesLeft <= 0 || System.currentTimeMillis() - c.sentAt > CODE_LIFE_MS) {
                return json("success", false, "expired", true,
                        "message", "This code expired. Send a new one; your details are still here.");
            }
            if (!c.code.equals(call.text("code"))) {
                c.triesLeft--;
                return message("Incorrect code. Check the email and try again.");
            }
            codes.remove(email);
            String token = b.randomDigits(24);
            tokens.put(token, email);
            return json("success", true, "verify_token", token);
        });

        // CreateAccountActivity: multipart fields and photos (see D-account.md) -> the new account.
        b.on("api", "register.php", "POST", false, call -> {
            for (String f : new String[]{"first_name", "last_name", "email", "password", "contact_number",
                    "barangay_id", "sex", "house_address", "email_verify_token"}) {
                if (call.text(f).isEmpty()) {
                    call.status = 400;
                    return message("Missing " + f + ".");
                }
            }
            if (call.files.get("id_photo") == null) {
                call.status = 400;
                return message("Add a photo of the front of your ID.");
            }
            String email = call.text("email").toLowerCase();
            if (!email.equals(tokens.get(call.text("email_verify_token")))) {
                return json("success", false, "needs_email_verification", true,
                        "message", "Verify your email again with a new code.");
            }
            if (store.accountByEmail(email) != null) {
                call.status = 409;
                return message("An account already uses this email.");
            }
            String password = call.str("password");
            if (password.length() < 8 || !password.matches(".*[A-Z].*") || !password.matches(".*[0-9].*")) {
                return message("Use at least 8 characters, with an uppercase letter and a number.");
            }
            if (!call.text("contact_number").matches("09\\d{9}")) {
                return message("The mobile number must start with 09 and have 11 digits.");
            }
            int barangayId = number(call.text("barangay_id"));
            if (!store.barangays.containsKey(barangayId)) return message("Choose your barangay from the list.");
            if ("1".equals(call.text("is_pwd")) && call.files.get("pwd_proof") == null) {
                return message("Add a photo of your PWD ID.");
            }
            if ("1".equals(call.text("needs_medical")) && call.files.get("medical_proof") == null) {
                return message("Add a photo of your medical proof.");
            }
            tokens.remove(call.text("email_verify_token"));

            Store.Account a = new Store.Account();
            a.id = 1;
            for (int id : store.accounts.keySet()) a.id = Math.max(a.id, id + 1);
            a.email = email;
            a.password = password;
            a.fullName = call.text("first_name") + " " + call.text("last_name");
            a.barangayId = barangayId;
            a.phone = call.text("contact_number");
            a.status = "Pending";
            a.sex = call.text("sex");
            a.birthdate = call.text("birthdate").isEmpty() ? null : call.text("birthdate");
            a.houseAddress = call.text("house_address");
            a.isPwd = "1".equals(call.text("is_pwd"));
            a.isPregnant = "1".equals(call.text("is_pregnant"));
            a.needsMedical = "1".equals(call.text("needs_medical"));
            a.pregnancyDueMonth = a.isPregnant && !call.text("pregnancy_due_month").isEmpty()
                    ? call.text("pregnancy_due_month") : null;
            a.memberSince = LocalDate.now().toString();
            a.retag();
            store.accounts.put(a.id, a);
            for (String part : new String[]{"id_photo", "id_photo_back", "pwd_proof", "medical_proof"}) {
                Store.Upload file = call.files.get(part);
                if (file != null) store.uploads.put("reg_" + a.id + "_" + part + ".jpg", file);
            }
            return json("success", true,
                    "message", "Account created. Your barangay will check your ID.");
        });
    }

    private static org.json.JSONObject message(String text) {
        return json("success", false, "message", text);
    }
}
