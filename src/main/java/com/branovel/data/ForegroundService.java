/*
 * Downloads queued files to the pictures or videos folder in a background thread while a
 * foreground notification shows progress. onStartCommand appends each request's files to the queue
 * and starts the worker thread only when none is running. downloadQueue takes files one by one
 * under the queue lock, and when it finds the queue empty it clears isRunning and the counters,
 * posts a summary and stops the service. The lock guards the queue, the counters, lastStartId and
 * isRunning, which onStartCommand and the worker both change.
 */
package com.branovel.data;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.branovel.activity.InitialProgram;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.LinkedList;

/**
 * Background download queue. Each start with ACTION_START adds its "listSources" to the queue; one
 * worker thread saves them to InitialProgram.strPic or strVideo and shows the progress in a
 * foreground notification. isRunning is true from the first start until the queue is empty, so a
 * caller that reads it true knows its items joined a running queue.
 */
public class ForegroundService extends Service {
    /**
     * The only action onStartCommand accepts; other intents are ignored.
     */
    public static final String ACTION_START = "com.branovel.zx.foregroundservice.action.startforeground";
    public static boolean isRunning;

    private static final String CHANNEL_ID = "downloads";
    /**
     * Shared by the progress notification and the completion notice, so the notice replaces the
     * progress bar.
     */
    private static final int NOTIFICATION_ID = 7001;

    private final LinkedList<DownloadSource> queue = new LinkedList<>();
    /**
     * total counts files queued since the worker started and done counts files finished, giving
     * the "3/5" text in progressNotification.
     */
    private int total;
    private int done;
    /**
     * The newest start id, passed to stopSelf(int) so a start arriving late keeps the service
     * alive.
     */
    private int lastStartId;
    private NotificationManager manager;
    private NotificationCompat.Builder builder;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Notifications need a channel from Android O on; low importance keeps the frequent
            // progress updates silent.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Downloads", NotificationManager.IMPORTANCE_LOW));
        }
        builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle("Downloading")
                .setOnlyAlertOnce(true);
    }

    @Override
    @SuppressWarnings("unchecked")
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null || !ACTION_START.equals(intent.getAction())) return START_NOT_STICKY;
        ArrayList<DownloadSource> sources = (ArrayList<DownloadSource>) intent.getSerializableExtra("listSources");
        synchronized (queue) {
            lastStartId = startId;
            if (sources != null) {
                queue.addAll(sources);
                total += sources.size();
            }
            // A running worker will reach the files just appended, so no second thread is started.
            if (isRunning) return START_NOT_STICKY;
            isRunning = true;
        }
        // Foreground status is taken before the work begins so the system keeps the service
        // running during the downloads.
        startForeground(NOTIFICATION_ID, progressNotification(0));
        new Thread(new Runnable() {
            @Override
            public void run() {
                downloadQueue();
            }
        }).start();
        return START_NOT_STICKY;
    }

    private Notification progressNotification(int percent) {
        // Shows the file being worked on as done + 1: with done 2 and total 5 the text reads "3/5
        // Downloading...".
        return builder.setContentText((done + 1) + "/" + total + " Downloading...")
                .setProgress(100, percent, false)
                .setOngoing(true)
                .build();
    }

    private void downloadQueue() {
        File dirPics = new File(InitialProgram.strPic);
        if (!dirPics.exists()) dirPics.mkdirs();
        File dirVideos = new File(InitialProgram.strVideo);
        if (!dirVideos.exists()) dirVideos.mkdirs();
        // Counts files that are on disk afterwards, including ones that already existed, for the
        // completion text.
        int saved = 0;
        while (true) {
            DownloadSource source;
            int stopId;
            synchronized (queue) {
                source = queue.poll();
                stopId = lastStartId;
                if (source == null) {
                    // A start that comes after this point finds isRunning false and starts a new
                    // worker; stopSelf(stopId) then does nothing, because its id is newer.
                    isRunning = false;
                    total = 0;
                    done = 0;
                }
            }
            if (source == null) {
                stopForeground(true);
                manager.notify(NOTIFICATION_ID, builder.setContentTitle("Download complete")
                        .setContentText(saved + (saved == 1 ? " file saved" : " files saved"))
                        .setSmallIcon(android.R.drawable.stat_sys_download_done)
                        .setProgress(0, 0, false)
                        .setOngoing(false)
                        .build());
                // The builder is reused by the next run, so its title and icon are put back to the
                // downloading state.
                builder.setContentTitle("Downloading").setSmallIcon(android.R.drawable.stat_sys_download);
                stopSelf(stopId);
                return;
            }
            // Video files go to the Movies folder path, all others to the Pictures folder path.
            if (download(source, source.isVideo() ? dirVideos : dirPics)) saved++;
            synchronized (queue) {
                done++;
            }
        }
    }

    /**
     * Saves one file unless it already exists. A failed transfer deletes its partial file. Returns
     * true when the file is on disk.
     */
    private boolean download(DownloadSource source, File dir) {
        File outputFile = new File(dir + "/" + source.getFileName());
        // An existing file counts as saved and is not downloaded again.
        if (outputFile.exists()) return true;
        String urlStr = source.getUrl();
        // drop the cache key query so the bare media URL is requested
        int index = urlStr.indexOf("?ig_cache_key");
        if (index != -1) urlStr = urlStr.substring(0, index);
        try {
            URLConnection connection = new URL(urlStr).openConnection();
            // Returns -1 when the server sends no length; percent then stays 0 for the whole file.
            int fileLength = connection.getContentLength();
            InputStream inputStream = new BufferedInputStream(connection.getInputStream(), 8192);
            OutputStream outputStream = new FileOutputStream(outputFile);
            byte[] buffer = new byte[8192];
            long read = 0;
            int shown = -1;
            int len;
            while ((len = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, len);
                read += len;
                // For example 512000 of 2048000 bytes gives 25.
                int percent = fileLength > 0 ? (int) (read * 100 / fileLength) : 0;
                // Notifies only when the whole percent changes, so a file causes at most about a
                // hundred updates.
                if (percent != shown) {
                    shown = percent;
                    manager.notify(NOTIFICATION_ID, progressNotification(percent));
                }
            }
            outputStream.close();
            inputStream.close();
            // Indexing the new file lets gallery apps show it.
            AppUtils.scanMediaFile(this, outputFile, source.isVideo() ? "video/*" : "image/*");
            return true;
        } catch (Exception e) {
            // Removes a partly written file so the exists check does not later take it for a
            // finished download.
            if (outputFile.exists()) outputFile.delete();
            return false;
        }
    }
}
