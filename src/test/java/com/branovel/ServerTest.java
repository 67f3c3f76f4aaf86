package com.branovel;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.Signature;
import android.os.Looper;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.branovel.activity.MyApplication;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/**
 * Base of the tests that run the app against the stand-in server (stubs/stubserver), started on a free
 * port of this machine before the Application is created, so that InstagramApi takes its address.
 * The package carries a signing certificate of this build, as any rebuilt package does.
 */
public abstract class ServerTest extends AppTest {

    @BeforeClass
    public static void startServer() throws Exception {
        StubServer.start(0);
        System.setProperty("branovel.api.base", StubServer.apiBase());
    }

    @AfterClass
    public static void stopServer() {
        StubServer.stop();
    }

    @Before
    public void signPackage() {
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(pkg).signatures =
                new Signature[] {new Signature("3082010a0282010100")};
    }

    /** Runs the main looper until the condition holds; the server's answers arrive on OkHttp's threads. */
    protected static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** How many of the app's calls, on either of its clients, still wait for their answer. */
    protected static int runningCalls() {
        MyApplication app = MyApplication.getSharedInstance();
        return app.getHttpClient().dispatcher().runningCallsCount() + app.getCookieHttpClient().dispatcher().runningCallsCount();
    }

    /** Waits, without running the main looper, until the app's calls are answered; their results then wait on it. */
    protected static void answered() throws InterruptedException {
        for (int i = 0; i < 200 && runningCalls() > 0; i++) {
            Thread.sleep(25);
        }
    }

    /** A pull to refresh as the gesture ends it: the spinner shows and the layout's refresh listener runs. */
    protected static void pullToRefresh(SwipeRefreshLayout swipe) throws Exception {
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
    }
}
