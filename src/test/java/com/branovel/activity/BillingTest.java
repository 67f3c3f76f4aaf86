/*
 * Checks that the main screen's purchase check writes "hideAd" into the default preferences, and
 * that SettingsProgram then enables or locks the background download switch to match. Each test
 * may first mark the product as bought in StoreBilling's test state, then starts InitialProgram
 * signed in with a saved account and waits until the preference appears. The After method clears
 * the bought state so that a purchase never carries over into the next test.
 */
package com.branovel.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.branovel.R;
import com.branovel.ServerTest;
import com.branovel.data.AccountStore;
import com.store.billing.StoreBilling;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The purchase check of the main screen against the store stand-in, and the PRO-only background
 * download mode of Settings that it unlocks.
 */
public class BillingTest extends ServerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    @After
    public void forgetPurchases() {
        StoreBilling.clearPurchasesForTest();
    }

    @Test
    public void withoutAPurchaseTheCheckStoresAdsShownAndTheProModeStaysLocked() throws Exception {
        startMainScreenAndAwaitCheck();
        // The await only ensured the key exists, and reading it with a default of true proves that
        // false was actually written.
        assertFalse(prefs.getBoolean("hideAd", true));

        SettingsProgram settings = Robolectric.buildActivity(SettingsProgram.class).setup().get();
        SwitchCompat background = settings.findViewById(R.id.btnBackground);
        assertFalse(background.isEnabled());
        // While locked, tapping the row flips neither the switch nor hideDialog and shows the PRO
        // note dialog instead.
        settings.findViewById(R.id.rlDownloadDialog).performClick();
        assertFalse(background.isChecked());
        assertFalse(prefs.getBoolean("hideDialog", false));
        Dialog pro = ShadowDialog.getLatestDialog();
        assertTrue(pro.isShowing());
        assertEquals(app.getString(R.string.pro_text_setting), ((TextView) pro.findViewById(R.id.tvNote)).getText().toString());
    }

    @Test
    public void afterAPurchaseTheCheckStoresAdsHiddenAndTheProModeCanBeTurnedOn() throws Exception {
        // Marks the product named by the prod_id string as bought before the check runs.
        StoreBilling.setPurchasedForTest(app.getString(R.string.prod_id));
        startMainScreenAndAwaitCheck();
        assertTrue(prefs.getBoolean("hideAd", false));

        SettingsProgram settings = Robolectric.buildActivity(SettingsProgram.class).setup().get();
        SwitchCompat background = settings.findViewById(R.id.btnBackground);
        assertTrue(background.isEnabled());
        // The switch's starting state is read rather than assumed, so one tap must flip both the
        // switch and hideDialog to the opposite value.
        boolean shown = background.isChecked();
        settings.findViewById(R.id.rlDownloadDialog).performClick();
        assertEquals(!shown, background.isChecked());
        assertEquals(!shown, prefs.getBoolean("hideDialog", shown));
    }

    /** A signed-in start of the main screen (a saved account), then the purchase check it runs. */
    private void startMainScreenAndAwaitCheck() throws InterruptedException {
        // The switchAcc extra with a username starts InitialProgram as that saved account; await
        // then polls until the check has written hideAd, since the check finishes only after setup
        // returns.
        new AccountStore(app).saveAccount("alice", "alice-pass");
        Robolectric.buildActivity(InitialProgram.class, new Intent(app, InitialProgram.class)
                .putExtra("switchAcc", true).putExtra("username", "alice")).setup();
        await(() -> prefs.contains("hideAd"));
    }
}
