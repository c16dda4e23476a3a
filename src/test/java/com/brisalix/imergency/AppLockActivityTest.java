/*
 * Sets a lock with PIN 2580, locks the session, builds the PIN screen and types on its keypad. A
 * wrong PIN must show the error text and leave the screen open and the session locked, while the
 * right PIN finishes the screen and marks the session unlocked.
 */
package com.brisalix.imergency;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppLockActivityTest {

    /**
     * Indexed by digit, so KEYS[3] is the id of the 3 key.
     */
    private static final int[] KEYS = {R.id.key_0, R.id.key_1, R.id.key_2, R.id.key_3, R.id.key_4,
            R.id.key_5, R.id.key_6, R.id.key_7, R.id.key_8, R.id.key_9};

    private static void type(AppLockActivity activity, String digits) {
        // The expression d - '0' turns a digit character into its index, so '5' gives 5; any
        // character other than 0 to 9 would index outside KEYS.
        for (char d : digits.toCharArray()) activity.findViewById(KEYS[d - '0']).performClick();
    }

    @Test
    public void theRightPinUnlocksAndAWrongOneIsRefused() {
        AppLockManager.setLock(RuntimeEnvironment.getApplication(), "2580");
        AppLockManager.lockSession();
        AppLockActivity activity = Robolectric.buildActivity(AppLockActivity.class).setup().get();

        type(activity, "1111");
        TextView error = activity.findViewById(R.id.tv_app_lock_error);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals("Incorrect PIN. Try again.", error.getText().toString());
        assertFalse(activity.isFinishing());
        // The wrong entry must leave the session locked, not only show the error.
        assertFalse(AppLockManager.isUnlockedThisSession());

        type(activity, "2580");
        assertTrue(activity.isFinishing());
        assertTrue(AppLockManager.isUnlockedThisSession());
    }
}
