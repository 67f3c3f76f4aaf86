/*
 * Drives the PIN lock screen through its number pad and checks what it leaves in the default
 * shared preferences, where the "isPin" flag and the "password" string hold the lock's state. Each
 * test seeds or reads those preferences and builds AppLockActivity with a different intent extra
 * to pick its mode: none for unlock, or "fromSet", "fromReset" or "fromDisable". It then taps
 * digits with the type helper and reads back the dots row and the prompt label. Outcomes are
 * checked through the activity's finishing state, its result code, the next started activity and
 * the latest toast.
 */
package com.branovel.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.branovel.AppTest;
import com.branovel.R;
import com.branovel.data.AccountStore;
import com.branovel.data.SessionPreferences;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The PIN lock: unlocking, and setting, changing and turning off the PIN as Settings asks for them. */
public class AppLockTest extends AppTest {

    /**
     * Both fields are created for each test instance, so every test reads and writes the same
     * default preferences file whose values the activity's behaviour is checked against.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    @Test
    public void theRightPinOpensTheMainScreenAWrongOneIsRejectedAndBackLeavesTheApp() {
        // A stored PIN of 1234 with the lock on; with no extra in the intent the activity opens in
        // unlock mode.
        prefs.edit().putBoolean("isPin", true).putString("password", "1234").commit();
        AppLockActivity lock = Robolectric.buildActivity(AppLockActivity.class).setup().get();

        // Each typed digit adds one dot, and the fourth digit triggers the check, so 1253 is wrong
        // and the lock neither finishes nor starts anything.
        type(lock, "125");
        assertEquals(3, dots(lock).getChildCount());
        type(lock, "3");
        assertFalse(lock.isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals("the dots are cleared", 0, dots(lock).getChildCount());
        // A wrong PIN also clears the dots and vibrates for 300 ms, read back from the shadow
        // vibrator service.
        assertEquals(300, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());

        // Back does not finish the lock; it starts the home screen, so the lock is still in place
        // when the app returns.
        lock.onBackPressed();
        Intent home = shadowOf(app).getNextStartedActivity();
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertFalse(lock.isFinishing());

        // Typing 129, deleting one digit and typing 34 gives 1234; the looper is idled after the
        // delete so the dot removal is applied before more digits arrive.
        type(lock, "129");
        lock.findViewById(R.id.rlDelete).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        type(lock, "34");
        assertTrue(lock.isFinishing());
        // The right PIN finishes the lock and starts InitialProgram.
        assertEquals(InitialProgram.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aPinFromSettingsIsStoredOnlyWhenEnteredTwiceAlike() {
        // The fromSet mode takes a new PIN: the first four digits are held and the next four must
        // match them.
        AppLockActivity lock = Robolectric.buildActivity(AppLockActivity.class,
                new Intent(app, AppLockActivity.class).putExtra("fromSet", true)).setup().get();

        type(lock, "1111");
        assertEquals("Repeat pin", status(lock));
        // A mismatch shows a toast and returns to the first step, and nothing is stored, so isPin
        // stays false.
        type(lock, "2222");
        assertEquals("Repeat pin didn't matched", ShadowToast.getTextOfLatestToast());
        assertEquals("Set 4 digit pin", status(lock));
        assertFalse(lock.isFinishing());
        assertFalse(prefs.getBoolean("isPin", false));

        // Two matching entries store the PIN, turn isPin on and finish with RESULT_OK.
        type(lock, "4321");
        type(lock, "4321");
        assertTrue(lock.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(lock).getResultCode());
        assertTrue(prefs.getBoolean("isPin", false));
        assertEquals("4321", prefs.getString("password", null));
    }

    @Test
    public void changingOrTurningOffThePinAsksForTheCurrentOneFirst() {
        prefs.edit().putBoolean("isPin", true).putString("password", "1234").commit();

        // The fromReset mode first asks for the stored PIN; a wrong one keeps the same prompt, and
        // only after 1234 does it ask for the new PIN, which must again be typed twice.
        AppLockActivity change = Robolectric.buildActivity(AppLockActivity.class,
                new Intent(app, AppLockActivity.class).putExtra("fromReset", true)).setup().get();
        assertEquals(app.getString(R.string.enter_old_password), status(change));
        type(change, "9999");
        assertEquals(app.getString(R.string.enter_old_password), status(change));
        type(change, "1234");
        assertEquals("Enter new pin", status(change));
        type(change, "5678");
        type(change, "5678");
        assertTrue(change.isFinishing());
        assertEquals("5678", prefs.getString("password", null));

        // The fromDisable mode checks against the PIN now stored, 5678 from the change above, so
        // the former 1234 is refused and isPin stays on.
        AppLockActivity off = Robolectric.buildActivity(AppLockActivity.class,
                new Intent(app, AppLockActivity.class).putExtra("fromDisable", true)).setup().get();
        type(off, "1234");
        assertFalse(off.isFinishing());
        assertTrue(prefs.getBoolean("isPin", false));
        type(off, "5678");
        // The right PIN finishes with RESULT_OK, sets isPin to false and leaves "000" in password.
        assertTrue(off.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(off).getResultCode());
        assertFalse(prefs.getBoolean("isPin", true));
        assertEquals("000", prefs.getString("password", null));
    }

    @Test
    public void aForgottenPinLogsEveryAccountOutAndTurnsTheLockOff() {
        prefs.edit().putBoolean("isPin", true).putString("password", "1234").commit();
        // A saved account and a logged-in session let the test see the forget-PIN path clear both.
        new AccountStore(app).saveAccount("alice", "alice-pass");
        new SessionPreferences(app).save("loggedin", "1001", "alice", "Alice Moreau", "pic");
        AppLockActivity lock = Robolectric.buildActivity(AppLockActivity.class).setup().get();

        // The forget link opens a confirm dialog; its positive button runs the reset, and idling
        // the looper lets the work it posts finish before the checks.
        lock.findViewById(R.id.tvForget).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(new AccountStore(app).getAccountNames().isEmpty());
        assertNull(new SessionPreferences(app).getAccessToken());
        assertFalse(prefs.getBoolean("isPin", true));
        assertTrue(lock.isFinishing());
        // Afterwards no account or access token remains, the lock is off, the screen finishes and
        // LP is the next started activity.
        assertEquals(LP.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Clicks, for each character, the view whose id is named "rl" plus that character, so the pad
     * keys must have ids rl0 to rl9; the looper is idled once after all the clicks.
     */
    private static void type(AppLockActivity lock, String digits) {
        for (char c : digits.toCharArray()) {
            lock.findViewById(lock.getResources().getIdentifier("rl" + c, "id", lock.getPackageName())).performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ViewGroup dots(AppLockActivity lock) {
        // The row of dots, with one child view for each digit typed so far.
        return lock.findViewById(R.id.ll_dots);
    }

    private static String status(AppLockActivity lock) {
        // The prompt above the dots, which names the step the screen is on.
        return ((TextView) lock.findViewById(R.id.tvNumLimit)).getText().toString();
    }
}
