package com.branovel.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import com.branovel.R;
import com.branovel.ServerTest;
import com.branovel.data.AccountStore;
import com.branovel.data.SessionPreferences;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Settings: turning the app lock on, and switching between the saved accounts. */
public class SettingsTest extends ServerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    @Test
    public void turningTheLockOnSetsAPinOnTheLockScreenAndACancelTurnsTheSwitchBackOff() {
        SettingsProgram settings = Robolectric.buildActivity(SettingsProgram.class).setup().get();
        SwitchCompat pinSwitch = settings.findViewById(R.id.btnPin);
        View changePin = settings.findViewById(R.id.rlChangePin);

        settings.findViewById(R.id.rlPin).performClick();
        ShadowActivity.IntentForResult cancelled = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(111, cancelled.requestCode);
        shadowOf(settings).receiveResult(cancelled.intent, android.app.Activity.RESULT_CANCELED, null);
        assertFalse(pinSwitch.isChecked());
        assertEquals(View.GONE, changePin.getVisibility());

        settings.findViewById(R.id.rlPin).performClick();
        ShadowActivity.IntentForResult request = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(AppLockActivity.class.getName(), request.intent.getComponent().getClassName());
        assertTrue(request.intent.getBooleanExtra("fromSet", false));
        AppLockActivity lock = Robolectric.buildActivity(AppLockActivity.class, request.intent).setup().get();
        for (char c : "24682468".toCharArray()) {
            lock.findViewById(lock.getResources().getIdentifier("rl" + c, "id", lock.getPackageName())).performClick();
        }
        shadowOf(settings).receiveResult(request.intent, shadowOf(lock).getResultCode(), null);

        assertTrue(pinSwitch.isChecked());
        assertEquals(View.VISIBLE, changePin.getVisibility());
        assertTrue(prefs.getBoolean("isPin", false));
        assertEquals("2468", prefs.getString("password", null));
    }

    @Test
    public void theAccountListSwitchesToThePickedAccountAndNotToTheCurrentOne() throws Exception {
        new AccountStore(app).saveAccount("dave", "dave-pass");
        new AccountStore(app).saveAccount("alice", "alice-pass");
        InitialProgram main = Robolectric.buildActivity(InitialProgram.class, new Intent(app, InitialProgram.class)
                .putExtra("switchAcc", true).putExtra("username", "alice")).setup().get();
        await(() -> "alice".equals(new SessionPreferences(app).getUsername()));

        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(SettingsProgram.class.getName(), open.getComponent().getClassName());
        SettingsProgram settings = Robolectric.buildActivity(SettingsProgram.class, open).setup().get();
        while (shadowOf(app).getNextStartedActivity() != null) ;   // the main screen's own earlier starts

        pickAccount(settings, "alice");
        assertEquals("Already logged in with alice", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());

        pickAccount(settings, "dave");
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(InitialProgram.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("switchAcc", false));
        assertEquals("dave", next.getStringExtra("username"));
        assertTrue(main.isFinishing());
        assertTrue(settings.isFinishing());
    }

    /** Opens the account list, taps the account's row and OK. */
    private static void pickAccount(SettingsProgram settings, String name) {
        settings.findViewById(R.id.rlAccounts).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (name.equals(list.getAdapter().getItem(i).toString())) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            }
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
