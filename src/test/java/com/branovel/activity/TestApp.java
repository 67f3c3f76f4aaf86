package com.branovel.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.branovel.R;
import com.branovel.data.AccountStore;
import com.branovel.data.InstagramSession;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Test helpers: the gallery folders as InitialProgram names them, a signed-in account, a post
 * opened from a profile grid as the user opens it, a ripple tap, and a wait that lets the clock
 * run (Picasso batches its answers on a delay).
 */
public final class TestApp {
    private TestApp() {
    }

    /**
     * The folders InitialProgram.onCreate names. As on a device, the public folders are placed
     * under the external storage root (Robolectric keeps them apart by default), which the
     * FileProvider's external-path covers. FileProvider keeps its roots in a static cache that
     * outlives Robolectric's per-test storage folders, so it is emptied here.
     */
    public static void prepare() throws Exception {
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        String folder = RuntimeEnvironment.getApplication().getString(R.string.folder_name);
        InitialProgram.strPic = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/" + folder;
        InitialProgram.strVideo = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES) + "/" + folder;
    }

    /** As after an earlier login: the account is stored, and the main screen's feed tab signs in with it. */
    public static InitialProgram signIn(String username, String password) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        new AccountStore(app).saveAccount(username, password);
        Intent intent = new Intent(app, InitialProgram.class).putExtra("switchAcc", true).putExtra("username", username);
        InitialProgram main = Robolectric.buildActivity(InitialProgram.class, intent).setup().get();
        settle(() -> new InstagramSession(app).isLoggedIn());
        return main;
    }

    /** Runs the main looper, 50 ms of clock at a time, until the condition holds. */
    public static void settle(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Opens the user's profile, taps the grid cell at position and starts the detail screen it opens. */
    public static Activity openPost(String userId, int position) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProfileInfoProgram.class).putExtra("userId", userId);
        ProfileInfoProgram profile = Robolectric.buildActivity(ProfileInfoProgram.class, intent).setup().get();
        RecyclerView grid = profile.findViewById(R.id.recycler_view);
        settle(() -> grid.getAdapter().getItemCount() > position);
        profile.onItemClick(null, position);
        Intent next = shadowOf(profile).getNextStartedActivity();
        Class<? extends Activity> screen = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(screen, next).setup().get();
    }

    /** A tap on a RippleView: its listener fires when the ripple has been drawn to the end. */
    public static void tapRipple(View ripple) {
        long t = SystemClock.uptimeMillis();
        ripple.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        ripple.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 1, 1, 0));
        Canvas canvas = new Canvas(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        for (int frame = 0; frame < 100; frame++) {
            ripple.draw(canvas);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }
}
