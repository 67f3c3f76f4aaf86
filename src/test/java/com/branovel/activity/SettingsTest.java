/*
 * Drives SettingsProgram on a signed-in test-server session. The PIN row starts AppLockActivity
 * for a result, and the test hands that result back by hand with receiveResult. The accounts and
 * logout rows open list dialogs, and choose taps a row and a button in them. The follow button is
 * polled until the server's answer changes its text. State is checked in the default
 * SharedPreferences, in AccountStore, and in the activities started on the application; drain
 * loops clear earlier starts first, so the next read sees only the start under test.
 */
package com.branovel.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import com.branovel.R;
import com.branovel.SignedInServerTest;
import com.branovel.data.AccountStore;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Settings: turning the app lock on, switching between and logging out of the saved accounts, following the app. */
public class SettingsTest extends SignedInServerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * These default preferences hold isPin, password, hideAd and hideDialog, which the tests set
     * and read back.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    @Test
    public void turningTheLockOnSetsAPinOnTheLockScreenAndACancelTurnsTheSwitchBackOff() {
        SettingsProgram settings = Robolectric.buildActivity(SettingsProgram.class).setup().get();
        SwitchCompat pinSwitch = settings.findViewById(R.id.btnPin);
        View changePin = settings.findViewById(R.id.rlChangePin);

        // A cancelled lock-screen result must leave the switch off and the change-PIN row hidden.
        settings.findViewById(R.id.rlPin).performClick();
        ShadowActivity.IntentForResult cancelled = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(111, cancelled.requestCode);
        // receiveResult delivers the result to Settings as if the started screen had returned it.
        shadowOf(settings).receiveResult(cancelled.intent, android.app.Activity.RESULT_CANCELED, null);
        assertFalse(pinSwitch.isChecked());
        assertEquals(View.GONE, changePin.getVisibility());

        settings.findViewById(R.id.rlPin).performClick();
        ShadowActivity.IntentForResult request = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(AppLockActivity.class.getName(), request.intent.getComponent().getClassName());
        // The request must name AppLockActivity and carry fromSet set to true.
        assertTrue(request.intent.getBooleanExtra("fromSet", false));
        AppLockActivity lock = Robolectric.buildActivity(AppLockActivity.class, request.intent).setup().get();
        // Eight taps, the same four digits twice, find each key by the resource name rl plus the
        // digit; afterwards 2468 is the saved password.
        for (char c : "24682468".toCharArray()) {
            lock.findViewById(lock.getResources().getIdentifier("rl" + c, "id", lock.getPackageName())).performClick();
        }
        // The lock screen's own result code is handed back, so the switch follows what the lock
        // screen decided.
        shadowOf(settings).receiveResult(request.intent, shadowOf(lock).getResultCode(), null);

        assertTrue(pinSwitch.isChecked());
        assertEquals(View.VISIBLE, changePin.getVisibility());
        assertTrue(prefs.getBoolean("isPin", false));
        assertEquals("2468", prefs.getString("password", null));
    }

    @Test
    public void theProgressSwitchShowsTheSavedChoiceNotThePurchase() {
        // With hideAd true and hideDialog false, the switch must follow hideDialog alone: it shows
        // unchecked with the dialog text.
        prefs.edit().putBoolean("hideAd", true).putBoolean("hideDialog", false).commit();
        SettingsProgram settings = Robolectric.buildActivity(SettingsProgram.class).setup().get();
        SwitchCompat dialogSwitch = settings.findViewById(R.id.btnBackground);
        assertFalse(dialogSwitch.isChecked());
        assertEquals("Progress will show in Dialog", ((TextView) settings.findViewById(R.id.tvDialogAction)).getText().toString());

        // A tap on the row writes hideDialog true, and a new Settings instance reads it back as
        // checked.
        settings.findViewById(R.id.rlDownloadDialog).performClick();
        assertTrue(prefs.getBoolean("hideDialog", false));
        settings = Robolectric.buildActivity(SettingsProgram.class).setup().get();
        assertTrue(((SwitchCompat) settings.findViewById(R.id.btnBackground)).isChecked());
    }

    /** Signed in as alice, with dave's account stored too; returns the main screen. */
    private InitialProgram aliceWithDaveStored() throws InterruptedException {
        new AccountStore(app).saveAccount("dave", "dave-pass");
        return signIn("alice", "alice-pass");
    }

    @Test
    public void theAccountListSwitchesToThePickedAccountAndNotToTheCurrentOne() throws Exception {
        InitialProgram main = aliceWithDaveStored();

        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(SettingsProgram.class.getName(), open.getComponent().getClassName());
        SettingsProgram settings = Robolectric.buildActivity(SettingsProgram.class, open).setup().get();
        while (shadowOf(app).getNextStartedActivity() != null) ;   // the main screen's own earlier starts

        // Picking the account already signed in only shows a toast and starts nothing.
        choose(settings, R.id.rlAccounts, "alice", DialogInterface.BUTTON_POSITIVE);
        assertEquals("Already logged in with alice", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());

        // Picking the other stored account restarts InitialProgram with switchAcc and that name,
        // and both the main screen and Settings finish.
        choose(settings, R.id.rlAccounts, "dave", DialogInterface.BUTTON_POSITIVE);
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(InitialProgram.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("switchAcc", false));
        assertEquals("dave", next.getStringExtra("username"));
        assertTrue(main.isFinishing());
        assertTrue(settings.isFinishing());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void loggingOutOfAllAccountsEmptiesTheAccountStoreAndOpensTheLoginScreen() throws Exception {
        aliceWithDaveStored();
        SettingsProgram settings = Robolectric.buildActivity(SettingsProgram.class).setup().get();
        Dialog confirm = choose(settings, R.id.rlLogout, "Log Out of alice", DialogInterface.BUTTON_NEUTRAL);
        assertEquals("Log Out of alice?", ((TextView) confirm.findViewById(R.id.tvTitle)).getText().toString());
        // At this screen size, each button label must fit on one line.
        assertEquals(1, ((TextView) confirm.findViewById(R.id.tvCancel)).getLineCount());
        assertEquals(1, ((TextView) confirm.findViewById(R.id.tvLogout)).getLineCount());
        // The single-account logout is only opened and cancelled; the all-accounts choice is the
        // one carried through.
        TestApp.tapRipple(confirm.findViewById(R.id.flCancel));

        confirm = choose(settings, R.id.rlLogout, "Log Out of All Accounts", DialogInterface.BUTTON_NEUTRAL);
        assertEquals("Log Out of All Accounts?", ((TextView) confirm.findViewById(R.id.tvTitle)).getText().toString());
        while (shadowOf(app).getNextStartedActivity() != null) ;
        TestApp.tapRipple(confirm.findViewById(R.id.flLogout));
        // Logging out of all accounts empties the store of both accounts and opens LP.
        assertTrue(new AccountStore(app).getAccountNames().isEmpty());
        assertEquals(LP.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void followUsFollowsTheAppsOwnAccount() throws Exception {
        aliceWithDaveStored();
        SettingsProgram settings = Robolectric.buildActivity(SettingsProgram.class).setup().get();
        TextView follow = settings.findViewById(R.id.tvBtnFollow);
        follow.performClick();
        // Requesting shows at once after the tap; await polls until the server's answer sets the
        // text to Following.
        assertEquals("Requesting", follow.getText().toString());
        await(() -> "Following".equals(follow.getText().toString()));
    }

    /**
     * Taps a Settings row that opens a choice dialog, then the dialog's list row that shows the choice
     * and the given button; returns the dialog that is shown after.
     */
    private static Dialog choose(SettingsProgram settings, int settingsRow, String choice, int button) {
        settings.findViewById(settingsRow).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        tapRow(dialog, choice);
        dialog.getButton(button).performClick();
        // Idling runs the button's handler and shows any dialog it opens before getLatestDialog is
        // read. If no dialog opens, the list dialog itself comes back.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    /** Taps the row of the dialog's list that shows the text; fails when no such row is on screen. */
    private static void tapRow(AlertDialog dialog, String text) {
        // Idling first lets the list lay out its rows. Only child views that exist are scanned, so
        // a choice that is scrolled out of view is not found.
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = dialog.getListView();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // isShown skips hidden rows; the cast requires every row to be a TextView.
            if (row.isShown() && text.equals(((TextView) row).getText().toString())) {
                // performItemClick with the row's adapter position fires the list's item listener
                // the way a real tap would.
                list.performItemClick(row, list.getPositionForView(row), 0);
                return;
            }
        }
        fail("no row \"" + text + "\" on screen");
    }
}
