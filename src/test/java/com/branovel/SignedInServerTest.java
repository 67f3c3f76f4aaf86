package com.branovel;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.branovel.activity.InitialProgram;
import com.branovel.data.AccountStore;
import com.branovel.data.SessionPreferences;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Server-backed tests of screens behind the sign-in: the account is stored as a previous login did
 * and the main screen is started as an account switch, so that its feed tab signs in through the
 * app's own login call.
 */
public abstract class SignedInServerTest extends ServerTest {

    protected static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Signs in as name through the main screen and returns it once the session is stored. */
    protected static InitialProgram signIn(String name, String password) throws InterruptedException {
        new AccountStore(app()).saveAccount(name, password);
        Intent intent = new Intent(app(), InitialProgram.class).putExtra("switchAcc", true).putExtra("username", name);
        InitialProgram home = Robolectric.buildActivity(InitialProgram.class, intent).setup().get();
        SessionPreferences session = new SessionPreferences(app());
        await(() -> name.equals(session.getUsername()));
        return home;
    }

    /** The next activity the app started of the given class, skipping others (e.g. permission requests). */
    protected static Intent nextStarted(Class<?> cls) {
        for (Intent i; (i = shadowOf(app()).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) return i;
        }
        return null;
    }

    /**
     * As ServerTest's await, with more patience: the stand-in server answers one request at a time, and a
     * signed-in main screen keeps it busy with the feed and its pictures.
     */
    protected static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 800 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** As await, but lets the main looper's clock run on, so that delayed retries and timers fire. */
    protected static void awaitWithClock(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** A finger tap in the middle of a view, delivered as the window would. */
    protected static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
        MotionEvent up = MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, x, y, 0);
        view.dispatchTouchEvent(down);
        view.dispatchTouchEvent(up);
        down.recycle();
        up.recycle();
    }

    /** Taps a ripple button and draws it frame by frame, as the screen would, until its ripple completes. */
    protected static void tapRipple(View ripple, BooleanSupplier done) throws InterruptedException {
        tap(ripple);
        Canvas canvas = new Canvas(Bitmap.createBitmap(Math.max(1, ripple.getWidth()), Math.max(1, ripple.getHeight()),
                Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            ripple.draw(canvas);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        await(done);
    }
}
