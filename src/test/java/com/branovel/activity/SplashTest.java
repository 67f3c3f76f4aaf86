/*
 * Starts FloatingSplashActivity under Robolectric's paused main looper and steps the clock to see
 * when it finishes and which activity it starts. Between runs the test changes the PIN preferences
 * or the active network. The ad-key test writes a JSON file, names it through the
 * branovel.keystore.file system property, and reads what lands in the BatchSave preferences. The
 * property is cleared after each test so it does not carry into the next.
 */
package com.branovel.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.branovel.AppTest;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

/** The launcher: its wait, where it goes next, and the ad keys it copies from the remote key store. */
public class SplashTest extends AppTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void forgetKeyStore() {
        System.clearProperty("branovel.keystore.file");
    }

    @Test
    public void movesOnAfterTwoSecondsToTheMainScreenOrToTheLockWhenThePinIsOn() {
        assertEquals(InitialProgram.class.getName(), screenAfterSplash());

        // With isPin on and a password saved, the splash goes to the lock screen instead of the
        // main screen.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("isPin", true).putString("password", "1234").commit();
        assertEquals(AppLockActivity.class.getName(), screenAfterSplash());
    }

    @Test
    public void storesTheAdKeysOfThisAppsEntryOnlyAndReadsNothingOffline() throws Exception {
        // Three entries sit under Keys, and this app's entry is the middle one, neither first nor
        // last.
        StringBuilder json = new StringBuilder("{\"Keys\":{");
        json.append("\"a\":").append(entry("OtherApp", "other")).append(',');
        json.append("\"b\":").append(entry("branovel", "ours")).append(',');   // the name is matched ignoring case
        json.append("\"c\":").append(entry("AnotherApp", "another")).append("}}");
        File file = folder.newFile("keys.json");
        Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
        System.setProperty("branovel.keystore.file", file.getAbsolutePath());
        SharedPreferences batch = app.getSharedPreferences("BatchSave", Context.MODE_PRIVATE);

        // With no active network the splash still moves on, but BatchSave stays empty.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals(InitialProgram.class.getName(), screenAfterSplash());
        assertTrue("offline, nothing is read", batch.getAll().isEmpty());

        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                        true, NetworkInfo.State.CONNECTED));
        assertEquals(InitialProgram.class.getName(), screenAfterSplash());
        // Twelve native and twelve interstitial keys from the matching entry make 24 values; keys
        // from another entry would carry the other or another prefix.
        assertEquals(24, batch.getAll().size());
        for (int i = 1; i <= 12; i++) {
            assertEquals("ours-nb-" + i, batch.getString("fb_nb" + i, null));
            assertEquals("ours-int-" + i, batch.getString("fb_int" + i, null));
        }
    }

    /**
     * Builds one entry with appName and the keys nbkey1 to nbkey12 and interestitialkey1 to
     * interestitialkey12, each valued prefix-nb-i or prefix-int-i, for example ours-nb-3.
     */
    private static String entry(String appName, String prefix) {
        StringBuilder e = new StringBuilder("{\"appName\":\"" + appName + "\"");
        for (int i = 1; i <= 12; i++) {
            e.append(",\"nbkey").append(i).append("\":\"").append(prefix).append("-nb-").append(i).append('"');
            e.append(",\"interestitialkey").append(i).append("\":\"").append(prefix).append("-int-").append(i).append('"');
        }
        return e.append('}').toString();
    }

    /** Starts the splash and lets its clock run: nothing happens before 2 s, then it finishes and starts the next screen. */
    private String screenAfterSplash() {
        FloatingSplashActivity splash = Robolectric.buildActivity(FloatingSplashActivity.class).setup().get();
        // 1900 ms, then 100 ms more, brackets the 2000 ms wait: at 1900 nothing has started, and
        // at 2000 the splash has finished and started the next screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertFalse(splash.isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(splash.isFinishing());
        return shadowOf(app).getNextStartedActivity().getComponent().getClassName();
    }
}
