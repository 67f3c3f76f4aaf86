package com.branovel;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.time.Duration;

/**
 * The start: runs the app as a launcher would. The Application from the manifest, then the activity
 * that the manifest marks MAIN/LAUNCHER (or -Dlaunch.activity=fully.qualified.Name), then each activity
 * that the app starts by itself, letting the main looper's clock run on so that timers (the splash's
 * wait) fire. Each screen goes to target/screens/NN-Name.png and its on-screen texts to NN-Name.txt.
 *
 *   mvn -B -q test -Dtest=Launch
 *
 * Not a test: Surefire's default includes skip it; it runs only when asked for.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Launch {

    @Test
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String pkg = app.getPackageName();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(pkg);
        assertNotNull("no MAIN/LAUNCHER activity in the manifest", intent);
        intent.setClassName(pkg, System.getProperty("launch.activity", intent.getComponent().getClassName()));
        File dir = new File("target/screens").getAbsoluteFile();
        dir.mkdirs();
        for (int step = 1; intent != null && step <= 8; step++) {
            String name = intent.getComponent().getClassName();
            Class<? extends Activity> cls = Class.forName(name).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            shoot(activity, new File(dir, String.format("%02d-%s", step, cls.getSimpleName())));
            intent = shadowOf(app).getNextStartedActivity();
            for (int s = 0; intent == null && s < 5; s++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                intent = shadowOf(app).getNextStartedActivity();
            }
            if (intent != null && intent.getComponent() == null) {
                System.out.println("leaves the app with " + intent);
                intent = null;
            }
        }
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
