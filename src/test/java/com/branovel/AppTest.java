package com.branovel;

import android.os.AsyncTask;
import android.os.HandlerThread;

import com.branovel.activity.CollectionsProgram;
import com.branovel.activity.FloatingSplashActivity;
import com.branovel.activity.InitialProgram;
import com.branovel.activity.MyApplication;
import com.branovel.activity.ProfileInfoProgram;
import com.branovel.activity.SavedProgram;
import com.branovel.activity.SettingsProgram;
import com.branovel.activity.VideoPlayerProgram;
import com.branovel.activity.PasteLinkFragment;
import com.branovel.adapters.VideoAdapter;
import com.branovel.collections.CollectionsFragment;
import com.branovel.collections.FeedFragment;
import com.branovel.collections.LikedFragment;
import com.branovel.collections.ProfileFragment;
import com.branovel.collections.SavedImagesFragment;
import com.branovel.collections.SavedPostsFragment;
import com.branovel.collections.SavedVideosFragment;
import com.branovel.collections.SearchFragment;
import com.branovel.data.AppUtils;
import com.branovel.data.ForegroundService;
import com.squareup.picasso.Picasso;
import com.store.billing.StoreBilling;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Base of the tests that run the app's screens. Robolectric gives each test a fresh Application,
 * looper and preferences, but the JVM's statics live on through the whole run: Picasso's singleton
 * (its memory cache, its dispatcher thread and the callbacks of earlier tests' requests, which it
 * would still deliver to those tests' screens) and the app's static screen instances and lists. So
 * each test starts as a freshly started process does, and ends only when its own answers are in.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    @Before
    public void startAsAFreshProcess() throws Exception {
        retirePicasso(Picasso.class, "singleton");
        retirePicasso(VideoAdapter.class, "thumbLoader");
        StoreBilling.clearPurchasesForTest();
        AppUtils.screenWidth = AppUtils.screenHeight = 0;
        AppUtils.currentItem = null;
        AppUtils.savedStories = null;
        AppUtils.billingAvailable = false;
        ForegroundService.isRunning = false;
        MyApplication.accounts = null;
        FloatingSplashActivity.shared_pref = null;
        FloatingSplashActivity.editor = null;
        InitialProgram.instance = null;
        InitialProgram.strPic = InitialProgram.strVideo = null;
        ProfileInfoProgram.instance = null;
        ProfileInfoProgram.currentStories = null;
        SettingsProgram.instance = null;
        SavedProgram.instance = null;
        CollectionsProgram.instance = null;
        VideoPlayerProgram.instance = null;
        PasteLinkFragment.instance = null;
        FeedFragment.instance = null;
        SearchFragment.instance = null;
        SearchFragment.userList = new ArrayList<>();
        LikedFragment.instance = null;
        LikedFragment.items = new ArrayList<>();
        ProfileFragment.instance = null;
        ProfileFragment.posts = new ArrayList<>();
        SavedImagesFragment.instance = null;
        SavedImagesFragment.savedImages = new ArrayList<>();
        SavedVideosFragment.instance = null;
        SavedPostsFragment.instance = null;
        CollectionsFragment.collections = new ArrayList<>();
    }

    /**
     * Waits (without running the main looper) until the test's server calls and AsyncTasks are done,
     * so that what they post to the main looper is dropped with this test's looper instead of being
     * run on this test's screens during the next test. An OkHttp call names its thread after its URL.
     */
    @After
    public void letBackgroundWorkEnd() throws InterruptedException {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        for (int quiet = 0, i = 0; quiet < 3 && i < 500; i++) {
            boolean busy = pool.getActiveCount() > 0 || !pool.getQueue().isEmpty();
            for (Thread t : Thread.getAllStackTraces().keySet()) busy |= t.getName().startsWith("OkHttp http");
            quiet = busy ? 0 : quiet + 1;
            Thread.sleep(10);
        }
    }

    /**
     * Cancels every request of the Picasso held in the static field, so that no callback of it runs
     * again, stops its threads and clears the field; the app's next Picasso.with builds a new one on
     * this test's Application. Picasso.shutdown is not used: it would also close the HTTP response
     * cache that Picasso installs for the whole JVM, which the app's own URL downloads go through.
     */
    private static void retirePicasso(Class<?> owner, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        Picasso picasso = (Picasso) field.get(null);
        if (picasso == null) return;
        field.set(null, null);
        Set<Object> targets = new HashSet<>(((Map<?, ?>) get(picasso, "targetToAction")).keySet());
        targets.addAll(((Map<?, ?>) get(picasso, "targetToDeferredRequestCreator")).keySet());
        Method cancel = Picasso.class.getDeclaredMethod("cancelExistingRequest", Object.class);
        cancel.setAccessible(true);
        for (Object target : targets) cancel.invoke(picasso, target);
        Object dispatcher = get(picasso, "dispatcher");
        ((ExecutorService) get(dispatcher, "service")).shutdown();
        ((HandlerThread) get(dispatcher, "dispatcherThread")).quit();
        for (Object worker : new Object[] {get(picasso, "cleanupThread"), get(picasso, "stats")}) {
            Method shutdown = worker.getClass().getDeclaredMethod("shutdown");
            shutdown.setAccessible(true);
            shutdown.invoke(worker);
        }
    }

    private static Object get(Object holder, String name) throws Exception {
        Field field = holder.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(holder);
    }
}
