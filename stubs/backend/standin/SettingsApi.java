/*
 * Part of the stand-in backend (see Backend.java): the resident's own profile and household
 * (edit_profile.php) and residency transfers (residency_transfer.php). settings.php,
 * security.php and update_avatar.php are in AccountApi.
 *
 * What the barangay does on the web portal is not done here: proof photos are kept and stay
 * "Pending", and a transfer request stays at its first step until the resident cancels it.
 */
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;

import static standin.Backend.error;
import static standin.Backend.json;
import static standin.Backend.number;

/**
 * Handles two signed-in endpoints for both GET and POST: edit_profile.php and
 * residency_transfer.php, each reading and changing the account on the call. A profile POST checks
 * the phone, the email, the due month and every household member before it writes any field, so a
 * rejected request leaves the account as it was, although photos already read by proof() stay in
 * the uploads. proof() keeps a new photo and returns a fresh Pending review; without one, it
 * returns the earlier review, found for a household member by a case-insensitive name match with
 * the same type. Transfer ids come from a static counter that starts at zero and rises by one for
 * each request sent.
 */
final class SettingsApi {
    private SettingsApi() {}

    private static final List<String> TYPES = List.of("Child", "Senior", "PWD", "Pregnant");
    private static int transferIds;

    static void register(Backend b) {
        Store store = b.store;

        // EditProfileActivity. GET: the form. POST: JSON, or multipart with the JSON in "payload"
        // and the files proof_pwd, proof_medical, proof_f<i>.
        b.on("api", "edit_profile.php", null, true, call -> {
            Store.Account a = call.account;
            if (call.method.equals("GET")) {
                return json("success", true,
                        "fullName", a.fullName,
                        "phoneNumber", a.phone,
                        "email", a.email,
                        "sex", a.sex,
                        "isPwd", a.isPwd,
                        "isPregnant", a.isPregnant,
                        "pregnancyDueMonth", a.isPregnant ? a.pregnancyDueMonth : null,
                        "needsMedical", a.needsMedical,
                        // An own need without a stored review is the sign-up proof, not yet checked.
                        "pwdReview", a.pwdReview != null || !a.isPwd ? a.pwdReview : pending(),
                        "medicalReview", a.medicalReview != null || !a.needsMedical ? a.medicalReview : pending(),
                        "dependents", a.dependents);
            }
            JSONObject p = call.fields.containsKey("payload")
                    ? new JSONObject(call.fields.get("payload")) : call.json;
            String phone = p.optString("phone_number", "").trim();
            String email = p.optString("email", "").trim().toLowerCase();
            if (!phone.matches("09\\d{9}")) return error("Enter your 11-digit mobile number starting with 09.");
            if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return error("Enter a valid email.");
            Store.Account other = store.accountByEmail(email);
            if (other != null && other != a) return error("That email is already used by another account.");
            boolean pwd = p.optBoolean("is_pwd"), medical = p.optBoolean("needs_medical");
            boolean pregnant = p.optBoolean("is_pregnant") && !"Male".equals(a.sex);
            String due = p.optString("pregnancy_due_month", "");
            if (pregnant && !due.matches("\\d{4}-\\d{2}")) return error("Choose your due month and year.");
            JSONObject pwdReview = proof(store, call, "proof_pwd",
                    a.pwdReview != null ? a.pwdReview : a.isPwd ? pending() : null);
            JSONObject medicalReview = proof(store, call, "proof_medical",
                    a.medicalReview != null ? a.medicalReview : a.needsMedical ? pending() : null);
            if (pwd && pwdReview == null) return error("Add a photo of your PWD ID.");
            if (medical && medicalReview == null) return error("Add a photo of your medical proof.");

            JSONArray in = p.optJSONArray("dependents") != null ? p.optJSONArray("dependents") : new JSONArray();
            JSONArray members = new JSONArray();
            for (int i = 0; i < in.length(); i++) {
                JSONObject d = in.getJSONObject(i);
                String name = d.optString("full_name", "").trim();
                String type = d.optString("member_type", "");
                String relationship = d.optString("relationship", "").trim();
                String dueMonth = d.optString("due_month", "");
                if (name.isEmpty() || relationship.isEmpty() || !TYPES.contains(type)) {
                    return error("Each family member needs a name, a type and a relationship.");
                }
                if (type.equals("Pregnant") && !dueMonth.matches("\\d{4}-\\d{2}")) {
                    return error("Choose the due month and year for " + name + ".");
                }
                // A member kept as they were keeps their review; a new photo starts a new one.
                JSONObject review = proof(store, call, d.optString("proof_field", ""), reviewOf(a.dependents, name, type));
                if (review == null && !type.equals("Pregnant")) return error("Add a proof photo for " + name + ".");
                members.put(json("full_name", name, "relationship", relationship, "member_type", type,
                        "due_month", type.equals("Pregnant") ? dueMonth : null, "review", review));
            }
            a.phone = phone;
            a.email = email;
            a.isPwd = pwd;
            a.needsMedical = medical;
            a.isPregnant = pregnant;
            a.pregnancyDueMonth = pregnant ? due : null;
            a.pwdReview = pwd ? pwdReview : null;
            a.medicalReview = medical ? medicalReview : null;
            a.dependents = members;
            a.householdCount = members.length();
            a.retag();
            return json("success", true, "message", "Profile updated.");
        });

        // TransferResidencyActivity. GET: the state. POST multipart {action: submit, to_barangay_id,
        // new_address, reason} + optional file "proof"; POST JSON {action: cancel, transfer_id}.
        b.on("api", "residency_transfer.php", null, true, call -> {
            Store.Account a = call.account;
            String notEligible = "Verified".equals(a.status) ? null : "Suspended".equals(a.status)
                    ? "Your account is suspended, so you can't ask to transfer."
                    : "You can ask to transfer once your barangay has approved your account.";
            if (call.method.equals("GET")) {
                JSONArray others = new JSONArray();
                store.barangays.forEach((id, name) -> {
                    if (id != a.barangayId) others.put(json("barangay_id", id, "barangay_name", name));
                });
                return json("success", true,
                        "open", a.transferOpen,
                        "currentBarangay", json("name", store.barangayName(a.barangayId)),
                        "last", null,
                        "eligible", notEligible == null,
                        "notEligibleReason", notEligible == null ? "" : notEligible,
                        "barangays", others);
            }
            String action = call.text("action");
            if (action.equals("cancel")) {
                if (a.transferOpen == null
                        || !call.text("transfer_id").equals(String.valueOf(a.transferOpen.getInt("id")))) {
                    return error("There is no open request to cancel.");
                }
                a.transferOpen = null;
                return json("success", true);
            }
            if (!action.equals("submit")) {
                call.status = 400;
                return error("Unknown action: " + action);
            }
            if (notEligible != null) return error(notEligible);
            if (a.transferOpen != null) return error("You already have an open request.");
            int to = number(call.text("to_barangay_id"));
            if (!store.barangays.containsKey(to) || to == a.barangayId) {
                return error("Choose the barangay you moved to.");
            }
            if (call.text("new_address").length() < 5) return error("Enter your new address.");
            if (call.text("reason").length() < 5) return error("Tell the barangay why you are moving.");
            int id = ++transferIds;
            Store.Upload photo = call.files.get("proof");
            if (photo != null) store.uploads.put("transfer_" + id + ".jpg", photo);
            a.transferOpen = json("id", id,
                    "fromBarangay", store.barangayName(a.barangayId),
                    "toBarangay", store.barangayName(to),
                    "newAddress", call.text("new_address"),
                    "reason", call.text("reason"),
                    "step", 1,
                    "createdAt", Store.stamp(System.currentTimeMillis()),
                    "fromApprovedAt", null);
            return json("success", true, "message", "Request sent.");
        });
    }

    private static JSONObject pending() {
        return json("status", "Pending", "reason", null, "has_photo", true);
    }

    /** A new photo sent in this part is kept and waits for review; otherwise the earlier review. */
    private static JSONObject proof(Store store, Call call, String part, JSONObject earlier) {
        Store.Upload file = part.isEmpty() ? null : call.files.get(part);
        if (file == null) return earlier;
        store.uploads.put("proof_" + call.account.id + "_" + System.nanoTime() + ".jpg", file);
        return pending();
    }

    /** The review of the member with this name and type in the stored household, or null. */
    private static JSONObject reviewOf(JSONArray members, String name, String type) {
        for (int i = 0; i < members.length(); i++) {
            JSONObject m = members.optJSONObject(i);
            if (m != null && m.optString("full_name").equalsIgnoreCase(name) && m.optString("member_type").equals(type)) {
                return m.optJSONObject("review");
            }
        }
        return null;
    }
}
