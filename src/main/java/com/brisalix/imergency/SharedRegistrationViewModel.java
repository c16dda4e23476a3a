/*
 * Keeps every value of the multi-screen registration form in one ViewModel, which outlives
 * configuration changes, so screens sharing the instance read and write the same LiveData fields.
 * Each field starts as an empty string or false rather than null, so reading a value before
 * anything is entered gives a usable default.
 */
package com.brisalix.imergency;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

//Holds Registration form data Shared Across Multiple Fragments
public class SharedRegistrationViewModel extends ViewModel {

    public final MutableLiveData<String> firstName = new MutableLiveData<>("");
    public final MutableLiveData<String> lastName = new MutableLiveData<>("");
    public final MutableLiveData<String> birthDate = new MutableLiveData<>("");
    public final MutableLiveData<String> phoneNumber = new MutableLiveData<>("");
    public final MutableLiveData<String> email = new MutableLiveData<>("");
    public final MutableLiveData<String> barangay = new MutableLiveData<>("");

    /**
     * Held as its own value next to the barangay text; both start empty.
     */
    public final MutableLiveData<String> barangayId = new MutableLiveData<>("");

    public final MutableLiveData<String> sex = new MutableLiveData<>("");
    public final MutableLiveData<String> houseAddress = new MutableLiveData<>("");
    public final MutableLiveData<String> idPhotoPath = new MutableLiveData<>("");
    public final MutableLiveData<String> idPhotoBackPath = new MutableLiveData<>("");

    public final MutableLiveData<String> password = new MutableLiveData<>("");
    public final MutableLiveData<String> confirmpassword = new MutableLiveData<>("");

    public final MutableLiveData<Boolean> isPwd       = new MutableLiveData<>(false);
    public final MutableLiveData<Boolean> isPregnant  = new MutableLiveData<>(false);
    public final MutableLiveData<String>  pregnancyDueMonth = new MutableLiveData<>("");
    public final MutableLiveData<Boolean> needsMedical = new MutableLiveData<>(false);
    public final MutableLiveData<String>  pwdProofPath     = new MutableLiveData<>("");
    public final MutableLiveData<String>  medicalProofPath = new MutableLiveData<>("");

    /**
     * These are plain fields, not LiveData, so changes to them are not observed; they stay null
     * and 0 until assigned.
     */
    public String codeSentTo;
    public long resendAllowedAt;

}
