/*
 * Checks downloads from the detail screens into the folders named by InitialProgram.strPic and
 * strVideo. Downloads start either from the screens' download buttons or through the download
 * helper, which calls RepostDownloader directly. Saved files take names of the form owner_code,
 * with _n added for album slides, and are compared byte for byte with what the server serves. Two
 * tests use slowHost, a local HttpServer that holds back the second half of each file on a latch,
 * to cancel a transfer or hand it to ForegroundService midway. The listener's calls are collected
 * in a list so their order and number can be asserted.
 */
package com.branovel.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.view.View;

import com.branovel.R;
import com.branovel.ServerTest;
import com.branovel.data.AppUtils;
import com.branovel.data.DownloadItem;
import com.branovel.data.DownloadSource;
import com.branovel.data.ForegroundService;
import com.branovel.data.RepostDownloader;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;

import stubserver.StubServer;

/** Job: download a post from its detail screen into the gallery folders. Alice's grid: Ex5Pic, Dx4Pic, Cx3Alb (album), Bx2Vid (video). */
public class DetailsDownloadTest extends ServerTest {

    @Before
    public void folders() throws Exception {
        // TestApp.prepare runs before each test, and the first test's check that the file does not
        // exist yet relies on the folders starting without it.
        TestApp.prepare();
    }

    @Test
    public void imageDetailsDownloadSavesTheShownPictureIntoTheGallery() throws Exception {
        ImageDetailsProgram details = (ImageDetailsProgram) TestApp.openPost("1001", 0);
        // Waiting for imageLoaded first means the download can save the picture already on screen.
        TestApp.settle(() -> details.imageLoaded);
        File saved = new File(InitialProgram.strPic, "alice_Ex5Pic.jpg");
        assertFalse(saved.exists());

        details.findViewById(R.id.btn_download).performClick();
        TestApp.settle(() -> saved.length() > 0);
    }

    @Test
    public void imageDetailsDownloadBeforeThePictureShowsFetchesItThroughTheDownloader() throws Exception {
        // The picture at position 1 has not loaded yet, so the download goes through the
        // downloader's dialog, and the file must equal what currentItem.imageUrl serves.
        ImageDetailsProgram details = (ImageDetailsProgram) TestApp.openPost("1001", 1);
        assertFalse(details.imageLoaded);
        details.findViewById(R.id.btn_download).performClick();
        Dialog download = ShadowDialog.getLatestDialog();

        File saved = new File(InitialProgram.strPic, "alice_Dx4Pic.jpg");
        await(() -> saved.exists() && !download.isShowing());
        assertArrayEquals(fetch(AppUtils.currentItem.imageUrl), Files.readAllBytes(saved.toPath()));
    }

    @Test
    public void videoDetailsDownloadSavesTheVideo() throws Exception {
        VideoDetailsProgram details = (VideoDetailsProgram) TestApp.openPost("1001", 3);
        details.findViewById(R.id.btn_download).performClick();
        Dialog download = ShadowDialog.getLatestDialog();

        // The video is saved in the strVideo folder under an .mp4 name.
        File saved = new File(InitialProgram.strVideo, "alice_Bx2Vid.mp4");
        await(() -> !download.isShowing());
        assertArrayEquals(fetch(AppUtils.currentItem.videoUrl), Files.readAllBytes(saved.toPath()));
    }

    @Test
    public void carouselDownloadSavesEverySlideAndShowsTheFinishedPanel() throws Exception {
        CarouselDetailsProgram details = (CarouselDetailsProgram) TestApp.openPost("1001", 2);
        details.findViewById(R.id.btn_download).performClick();

        View finished = ShadowDialog.getLatestDialog().findViewById(R.id.llFinished);
        // The finished panel shows once the whole album is done; slides 1 and 3 are pictures and
        // slide 2 is a video, so they end up in the two different folders.
        await(() -> finished.getVisibility() == View.VISIBLE);
        assertTrue(new File(InitialProgram.strPic, "alice_Cx3Alb_1.jpg").length() > 0);
        assertTrue(new File(InitialProgram.strVideo, "alice_Cx3Alb_2.mp4").length() > 0);
        assertTrue(new File(InitialProgram.strPic, "alice_Cx3Alb_3.jpg").length() > 0);
    }

    @Test
    public void withHideDialogTheCarouselGoesToTheBackgroundQueueSlideBySlide() throws Exception {
        // With hideDialog on, the album is handed to ForegroundService as one start intent, with
        // its three slides as a list of DownloadSource entries.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("hideDialog", true).commit();
        CarouselDetailsProgram details = (CarouselDetailsProgram) TestApp.openPost("1001", 2);
        details.findViewById(R.id.btn_download).performClick();

        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(ForegroundService.class.getName(), service.getComponent().getClassName());
        assertEquals("com.branovel.zx.foregroundservice.action.startforeground", service.getAction());
        @SuppressWarnings("unchecked")
        ArrayList<DownloadSource> sources = (ArrayList<DownloadSource>) service.getSerializableExtra("listSources");
        assertEquals(3, sources.size());
        assertEquals("alice_Cx3Alb_2.mp4", sources.get(1).getFileName());
        assertTrue(sources.get(1).isVideo() && sources.get(1).getUrl().endsWith(".mp4"));
        assertFalse(sources.get(2).isVideo());
    }

    @Test
    public void anItemThatCannotBeFetchedIsReportedAsAFailureAfterTheOthersAreSaved() throws Exception {
        // The first item's URL is not served and 3005-l.png is, so the failed item leaves no file,
        // the other is saved, and the listener hears a single finished call rather than succeeded.
        String media = "http://127.0.0.1:" + StubServer.port() + "/media/";
        List<String> heard = new ArrayList<>();
        download(TestApp.openPost("1001", 0), heard, new DownloadItem(media + "gone.jpg", "", "alice_gone.jpg", 0),
                new DownloadItem(media + "3005-l.png", "", "alice_kept.jpg", 0));
        await(() -> !heard.isEmpty());
        assertEquals(Arrays.asList("finished, cancelled: false"), heard);
        assertFalse(new File(InitialProgram.strPic, "alice_gone.jpg").exists());
        assertTrue(new File(InitialProgram.strPic, "alice_kept.jpg").length() > 0);
    }

    @Test
    public void aDownloadCancelledMidwayLeavesNoPartOfTheFileSoTheNextOneFetchesItWhole() throws Exception {
        // The latch holds back the second half of the file until it is released.
        CountDownLatch rest = new CountDownLatch(1);
        HttpServer slow = slowHost(new AtomicBoolean(true), rest);
        try {
            Activity details = TestApp.openPost("1001", 0);
            DownloadItem big = new DownloadItem("http://127.0.0.1:" + slow.getAddress().getPort() + "/big.jpg", "", "alice_big.jpg", 0);
            File saved = new File(InitialProgram.strPic, "alice_big.jpg");
            List<String> heard = new ArrayList<>();
            Dialog dialog = download(details, heard, big);
            // At least 1024 bytes on disk shows the first half is being written while the server
            // waits.
            await(() -> saved.length() >= 1024);
            dialog.findViewById(R.id.btnCancel).performClick();
            // The latch is released after the cancel so the server thread can finish; the partial
            // file must then be gone, with only a cancelled finish reported.
            rest.countDown();
            await(() -> !saved.exists());
            assertEquals(Arrays.asList("finished, cancelled: true"), heard);

            heard.clear();
            // A second run of the same item, with the latch already open, gets all 4096 bytes and
            // reports success.
            download(details, heard, big);
            await(() -> !heard.isEmpty());
            assertEquals(Arrays.asList("succeeded"), heard);
            assertEquals(4096, saved.length());
        } finally {
            // The server is stopped and its thread pool shut down so that no handler thread stays
            // blocked on the latch.
            slow.stop(0);
            ((ExecutorService) slow.getExecutor()).shutdownNow();
        }
    }

    @Test
    public void aFileMovedToTheBackgroundMidwayIsSavedWholeByTheServiceAndKept() throws Exception {
        AtomicBoolean slowLine = new AtomicBoolean(true);
        CountDownLatch rest = new CountDownLatch(1);
        HttpServer slow = slowHost(slowLine, rest);
        try {
            DownloadItem big = new DownloadItem("http://127.0.0.1:" + slow.getAddress().getPort() + "/big.jpg", "", "alice_big.jpg", 0);
            File saved = new File(InitialProgram.strPic, "alice_big.jpg");
            List<String> heard = new ArrayList<>();
            Dialog dialog = download(TestApp.openPost("1001", 0), heard, big);
            await(() -> saved.length() >= 1024);
            // Clearing the flag makes the service's own request get the whole file at once, while
            // the first transfer is still held.
            slowLine.set(false);
            dialog.findViewById(R.id.btnBackground).performClick();
            Intent handed = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            // The intent started by the dialog's background button is given to a real service
            // instance, which stops itself once it is done.
            ServiceController<ForegroundService> service = Robolectric.buildService(ForegroundService.class, handed).create().startCommand(0, 1);
            await(() -> shadowOf(service.get()).isStoppedBySelf());
            assertEquals(4096, saved.length());

            rest.countDown();   // the first transfer's last read comes in after the service saved the file
            // After the latch opens the first transfer ends; waiting for AsyncTask's pool to go
            // idle makes sure it has, and the file must still be the service's full 4096 bytes.
            await(() -> ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0);
            assertEquals(Arrays.asList("moved to background"), heard);
            assertEquals(4096, saved.length());
        } finally {
            slow.stop(0);
            ((ExecutorService) slow.getExecutor()).shutdownNow();
        }
    }

    /** A media host on a slow line: while slow is set, half of each 4096-byte file at once and the rest only when rest is let go; else the whole file. */
    private static HttpServer slowHost(AtomicBoolean slow, CountDownLatch rest) throws IOException {
        // Port 0 takes a free port, and the cached pool lets several held requests wait at the
        // same time.
        HttpServer host = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        host.setExecutor(Executors.newCachedThreadPool());
        host.createContext("/", ex -> {
            // The flag is read once per request, so changing it affects only requests that arrive
            // later.
            boolean held = slow.get();
            // The full 4096-byte length is sent in the headers before any of the body is written.
            ex.sendResponseHeaders(200, 4096);
            ex.getResponseBody().write(new byte[2048]);
            ex.getResponseBody().flush();
            try {
                if (held) rest.await();
            } catch (InterruptedException e) {
                // Restores the interrupt flag, and the second half is still written.
                Thread.currentThread().interrupt();
            }
            ex.getResponseBody().write(new byte[2048]);
            ex.close();
        });
        host.start();
        return host;
    }

    /** Starts RepostDownloader on the items behind its progress dialog, as the detail screens do; what it reports goes to heard. */
    private static Dialog download(Activity host, List<String> heard, DownloadItem... items) {
        Dialog dialog = RepostDialogs.createProgressDialog(host);
        new RepostDownloader(host, new RepostDownloader.DownloadListener() {
            @Override
            public void onFinished(boolean cancelled) {
                heard.add("finished, cancelled: " + cancelled);
            }

            @Override
            public void onMovedToBackground() {
                heard.add("moved to background");
            }

            @Override
            public void onSucceeded() {
                heard.add("succeeded");
            }
        }).startDownload(new ArrayList<>(Arrays.asList(items)), true, dialog);
        return dialog;
    }

    private static byte[] fetch(String url) throws Exception {
        // Reads the bytes the server serves for the URL, to compare them byte for byte with the
        // saved file.
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }
}
