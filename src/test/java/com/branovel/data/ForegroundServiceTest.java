/*
 * Tests for ForegroundService, the background download queue. start builds an intent with the
 * start action and a list of DownloadSource, then lets Robolectric create the service and deliver
 * one start command. Each test waits until the service stops itself and then checks the files in
 * the picture and video folders, the static isRunning flag and the text of the notification.
 * Folders are prepared through TestApp before each test.
 */
package com.branovel.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.branovel.ServerTest;
import com.branovel.activity.TestApp;
import com.branovel.activity.InitialProgram;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import stubserver.StubServer;

/** Job: the background download queue started with "...startforeground" and "listSources". */
public class ForegroundServiceTest extends ServerTest {

    @Before
    public void folders() throws Exception {
        TestApp.prepare();
    }

    @Test
    public void downloadsEachSourceToItsFolderThenStopsAndClearsItsRunningFlag() throws Exception {
        // The third argument true sends the second source to the video folder, as the checks below
        // show.
        ServiceController<ForegroundService> service = start(
                new DownloadSource(media("3001-l.png"), "alice_Ax1Pic.jpg", false),
                new DownloadSource(media("3002.mp4"), "alice_Bx2Vid.mp4", true));
        // The flag is already set once the start command has been handled.
        assertTrue(ForegroundService.isRunning);

        await(() -> shadowOf(service.get()).isStoppedBySelf());   // after the last notification
        // Stopping clears the static flag, which the next test also reads.
        assertFalse(ForegroundService.isRunning);
        assertTrue(new File(InitialProgram.strPic, "alice_Ax1Pic.jpg").length() > 0);
        assertTrue(new File(InitialProgram.strVideo, "alice_Bx2Vid.mp4").length() > 0);
        assertEquals("2 files saved", lastNotificationText());
    }

    @Test
    public void aFailedSourceLeavesNoFileAndAnExistingFileIsKept() throws Exception {
        File kept = new File(InitialProgram.strPic, "kept.jpg");
        kept.getParentFile().mkdirs();
        // A three-byte file, so that its length shows whether a later download replaced it.
        Files.write(kept.toPath(), new byte[] {1, 2, 3});

        // The first source points at media the server does not have, so that download fails.
        ServiceController<ForegroundService> service = start(new DownloadSource(media("missing.bin"), "missing.jpg", false),
                new DownloadSource(media("3001-l.png"), "kept.jpg", false));
        await(() -> shadowOf(service.get()).isStoppedBySelf());

        // A failed source leaves no empty or partial file behind.
        assertFalse(new File(InitialProgram.strPic, "missing.jpg").exists());
        // The length is still 3, so the second source did not overwrite the existing kept.jpg.
        assertEquals(3, kept.length());
        // The notification counts one file here and uses the singular form.
        assertEquals("1 file saved", lastNotificationText());
    }

    private static ServiceController<ForegroundService> start(DownloadSource... sources) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ForegroundService.class)
                .setAction("com.branovel.zx.foregroundservice.action.startforeground")
                .putExtra("listSources", new ArrayList<>(Arrays.asList(sources)));
        // startCommand(0, 1) delivers the intent with no flags and start id 1.
        return Robolectric.buildService(ForegroundService.class, intent).create().startCommand(0, 1);
    }

    private static String media(String name) {
        return "http://127.0.0.1:" + StubServer.port() + "/media/" + name;
    }

    private static String lastNotificationText() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Reads the first notification the manager holds.
        Notification n = shadowOf(manager).getAllNotifications().get(0);
        // String.valueOf turns a missing text into "null" instead of throwing.
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }
}
