package com.branovel;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.Process;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.branovel.data.AccountStore;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.time.Duration;
import java.util.ArrayDeque;

import stubserver.StubServer;

/**
 * The start: runs the app as a launcher would. The Application from the manifest, then the activity
 * that the manifest marks MAIN/LAUNCHER (or -Dlaunch.activity=fully.qualified.Name), then each activity
 * that the app starts by itself, letting the main looper's clock run on so that timers (the splash's
 * wait) fire. Each screen goes to target/screens/NN-Name.png and its on-screen texts to NN-Name.txt.
 * The app talks to the stand-in server (stubs/stubserver), started here on a free port of this machine.
 *
 *   mvn -B -q test -Dtest=Launch                                   a fresh install
 *   mvn -B -q test -Dtest=Launch -Dlaunch.account=alice:alice-pass  an account signed in before
 *   mvn -B -q test -Dtest=Launch -Dlaunch.pin=1234                  with the app lock on
 *
 * The package carries a signing certificate of this build, not the expected one, as any rebuilt
 * package does: where the login screen's signature check runs, it ends the process, and the start stops.
 *
 * Not a test: Surefire's default includes skip it; it runs only when asked for.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Launch {

    @BeforeClass
    public static void startServer() throws Exception {
        StubServer.start(0);
        System.setProperty("branovel.api.base", StubServer.apiBase());
    }

    @AfterClass
    public static void stopServer() {
        StubServer.stop();
    }

    @Test
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String pkg = app.getPackageName();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(pkg).signatures =
                new Signature[] {new Signature("3082010a0282010100")};
        String account = System.getProperty("launch.account");
        if (account != null) {
            String[] namePassword = account.split(":", 2);
            new AccountStore(app).saveAccount(namePassword[0], namePassword[1]);
        }
        String pin = System.getProperty("launch.pin");
        if (pin != null) {
            PreferenceManager.getDefaultSharedPreferences(app).edit()
                    .putBoolean("isPin", true).putString("password", pin).commit();
        }
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(pkg);
        assertNotNull("no MAIN/LAUNCHER activity in the manifest", intent);
        intent.setClassName(pkg, System.getProperty("launch.activity", intent.getComponent().getClassName()));
        File dir = new File("target/screens").getAbsoluteFile();
        dir.mkdirs();
        ArrayDeque<Intent> started = new ArrayDeque<>();
        started.add(intent);
        for (int step = 1; !started.isEmpty() && step <= 10; step++) {
            intent = started.poll();
            if (intent.getComponent() == null) {
                System.out.println("leaves the app with " + intent);
                continue;
            }
            String name = intent.getComponent().getClassName();
            Class<? extends Activity> cls = Class.forName(name).asSubclass(Activity.class);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).create();
            Activity activity = controller.get();
            if (activity.isFinishing()) {   // as Android does: an activity that finishes in onCreate is not shown
                controller.destroy();
                collect(app, started);
                continue;
            }
            controller.start().postCreate(null).resume().visible();
            for (int s = 0; s < 3; s++) {
                Thread.sleep(300);   // answers of the stand-in server arrive on OkHttp's threads
                shadowOf(Looper.getMainLooper()).idle();
            }
            shoot(activity, new File(dir, String.format("%02d-%s", step, cls.getSimpleName())));
            if (ShadowProcess.wasKilled(Process.myPid())) {
                System.out.println("the signature check ended the process: this build is not signed with the expected certificate");
                return;
            }
            for (int s = 0; s < 5 && collect(app, started) == 0 && !activity.isFinishing(); s++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            }
            collect(app, started);
        }
    }

    private static int collect(Application app, ArrayDeque<Intent> started) {
        int n = 0;
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; n++) started.add(next);
        return n;
    }

    private static void shoot(Activity activity, File base) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File(base.getPath() + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, out));
        }
        System.out.println("screen " + activity.getClass().getName() + ": " + png);
        try (PrintWriter texts = new PrintWriter(base.getPath() + ".txt", "UTF-8")) {
            dumpTexts(root, texts);
        }
    }

    private static void dumpTexts(View v, PrintWriter texts) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            String id = v.getId() == View.NO_ID ? "" : "#" + v.getResources().getResourceEntryName(v.getId()) + " ";
            String line = "  " + v.getClass().getSimpleName() + " " + id + "\"" + ((TextView) v).getText() + "\"";
            System.out.println(line);
            texts.println(line);
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) dumpTexts(g.getChildAt(i), texts);
        }
    }
}
