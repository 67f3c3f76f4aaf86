/*
 * Downloads DownloadItem media into the picture and video folders from InitialProgram while a
 * caller-supplied dialog shows progress and a native banner ad. startDownload builds an AsyncTask:
 * onPreExecute wires the dialog and loads the ad, downloadAll runs on the thread pool and reports
 * through updateProgress, and handleResult tells the DownloadListener the outcome. The task and
 * its two button listeners share the finished, cancelled and movedToBackground flags and the outer
 * outputFile. fromRepost is read while the dialog is set up, so setFromRepost belongs before
 * startDownload, and setDismissDialog after it.
 */
package com.branovel.data;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.ads.Ad;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.AdError;
import com.facebook.ads.AdIconView;
import com.facebook.ads.NativeAdListener;
import com.facebook.ads.NativeBannerAd;
import com.branovel.R;
import com.branovel.activity.InitialProgram;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

public class RepostDownloader
{
    Activity activity;
    DownloadListener listener;
    public NativeBannerAd nativeBannerAd;
    RelativeLayout adContainer;
    SharedPreferences.Editor editor;
    SharedPreferences preferences;
    /**
     * File being written, null between items; the background button deletes it when set.
     */
    File outputFile = null;
    private boolean fromRepost;
    private int lastIndex = -1;
    /**
     * Read by handleResult at the end; setFromRepost overwrites it with fromRepost.
     */
    private boolean dismissDialog;

    public RepostDownloader(Activity activity, DownloadListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    /**
     * Fills a native_banner layout with the ad's texts and adds it to adContainer; only the title
     * and call-to-action button are registered as clickable, with the icon view passed separately.
     */
    private void inflateNbAd(NativeBannerAd nativeBannerAd) {
        nativeBannerAd.unregisterView();
        LinearLayout adView = (LinearLayout) LayoutInflater.from(activity).inflate(R.layout.native_banner,
                adContainer, false);
        adContainer.addView(adView);

        RelativeLayout adChoicesContainer = adView.findViewById(R.id.ad_choices_container);
        AdChoicesView adChoicesView = new AdChoicesView(activity, nativeBannerAd, true);
        adChoicesContainer.addView(adChoicesView, 0);

        TextView nativeAdTitle = adView.findViewById(R.id.native_ad_title);
        TextView nativeAdSocialContext = adView.findViewById(R.id.native_ad_social_context);
        TextView sponsoredLabel = adView.findViewById(R.id.native_ad_sponsored_label);
        AdIconView nativeAdIconView = adView.findViewById(R.id.native_icon_view);
        Button nativeAdCallToAction = adView.findViewById(R.id.native_ad_call_to_action);

        nativeAdCallToAction.setText(nativeBannerAd.getAdCallToAction());
        // INVISIBLE rather than GONE keeps the button's space when the ad has no call to action.
        nativeAdCallToAction.setVisibility(nativeBannerAd.hasCallToAction() ? View.VISIBLE : View.INVISIBLE);
        nativeAdTitle.setText(nativeBannerAd.getAdvertiserName());
        nativeAdSocialContext.setText(nativeBannerAd.getAdSocialContext());
        sponsoredLabel.setText(nativeBannerAd.getSponsoredTranslation());

        List<View> clickableViews = new ArrayList<>();
        clickableViews.add(nativeAdTitle);
        clickableViews.add(nativeAdCallToAction);

        nativeBannerAd.registerViewForInteraction(adView, nativeAdIconView, clickableViews);
    }

    /**
     * The placement id comes from the BatchSave preference fb_nb1, so preferences must already be
     * set, as startDownload does first.
     */
    private void loadNativeBannerAd() {
        nativeBannerAd = new NativeBannerAd(activity, preferences.getString("fb_nb1", "YOUR_PLACEMENT_ID"));
        nativeBannerAd.setAdListener(new NativeAdListener()
        {
            @Override
            public void onMediaDownloaded(Ad ad) {}

            @Override
            public void onError(Ad ad, AdError adError) {
                adContainer.setVisibility(View.GONE);
            }
            @Override
            public void onAdLoaded(Ad ad) {
                // A callback for an ad no longer held in nativeBannerAd hides the container
                // instead of inflating it.
                if (nativeBannerAd == null || nativeBannerAd != ad) {
                    adContainer.setVisibility(View.GONE);
                    return;
                }
                adContainer.setVisibility(View.VISIBLE);
                inflateNbAd(nativeBannerAd);
            }

            @Override
            public void onAdClicked(Ad ad) {}

            @Override
            public void onLoggingImpression(Ad ad) {}
        });
        nativeBannerAd.loadAd();
    }

    @SuppressLint("StaticFieldLeak")
    public void startDownload(final ArrayList<DownloadItem> items, final boolean hideDiamond, final Dialog dialog) {
        // Sets preferences here, before the task starts, because onPreExecute then calls
        // loadNativeBannerAd, which reads them.
        editor = (preferences = activity.getSharedPreferences("BatchSave", Context.MODE_PRIVATE)).edit();

        // A raw AsyncTask, so typed helpers are reached through casting overrides: doInBackground
        // to downloadAll, onProgressUpdate to updateProgress, onPostExecute to handleResult.
        AsyncTask task = new AsyncTask()
        {
            TextView statusText;
            TextView percentText;
            View cancelButton;
            boolean finished;
            boolean cancelled;
            boolean movedToBackground;
            // Set from items.size() in onPreExecute; the worker loops over exactly this many
            // entries.
            int totalCount = 0;

            // Hands the remaining items to ForegroundService. Setting cancelled stops the worker
            // loop after its current chunk. Setting finished stops handleResult from reporting a
            // second time. Setting movedToBackground keeps the worker from deleting the file by
            // name, which by then may be the service's.
            class BackgroundClickListener implements View.OnClickListener {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    listener.onMovedToBackground();
                    finished = true;
                    movedToBackground = true;
                    cancelled = true;
                    ArrayList<DownloadSource> sources = new ArrayList<>();
                    // Only items not marked downloaded are passed on, so saved or skipped files
                    // are not fetched again; mediaType 1 selects videoUrl.
                    for (DownloadItem item: items) {
                        if (!item.downloaded) {
                            boolean video = item.mediaType == 1;
                            sources.add(new DownloadSource(video ? item.videoUrl : item.imageUrl, item.fileName, video));
                        }
                    }
                    // Removes the partial file of the item in progress; that item is not yet
                    // marked downloaded, so the service gets it again.
                    if (outputFile != null && outputFile.exists()) outputFile.delete();
                    Intent intent = new Intent(activity, ForegroundService.class);
                    intent.setAction("com.branovel.zx.foregroundservice.action.startforeground");
                    intent.putExtra("fromRepost", fromRepost);
                    // The remaining sources and fromRepost travel to the service as extras.
                    intent.putExtra("listSources", sources);
                    activity.startService(intent);
                }
            }

            // Reports cancellation right away and sets finished so handleResult stays silent; the
            // worker stops after writing its current buffer and deletes the partial file.
            class CancelClickListener implements View.OnClickListener {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    listener.onFinished(true);
                    finished = true;
                    cancelled = true;
                }
            }
            
            // Items whose file already exists are skipped. A failing item has its partial file
            // deleted and the loop moves on, and FAILED comes back at the end. CANCELLED is
            // returned only when a cancel arrives during a transfer; its partial file is deleted,
            // unless the background button has already done so. Streams are closed on every path.
            DownloadResult downloadAll(Void... voids) {
                // One failure leaves FAILED for the rest of the run; later successes do not reset
                // it.
                DownloadResult result = DownloadResult.SUCCEEDED;
                File dirPics = new File(InitialProgram.strPic);
                if (!dirPics.exists()) dirPics.mkdirs();
                File dirVideos = new File(InitialProgram.strVideo);
                if (!dirVideos.exists()) dirVideos.mkdirs();

                for (int i = 0, percent = 0; i < totalCount; i++) {
                    DownloadItem item = items.get(i);
                    InputStream inputStream = null;
                    OutputStream outputStream = null;
                    try {
                        String urlStr = item.mediaType == 0 ? item.imageUrl: item.videoUrl;
                        // drop the cache key query so the bare media URL is requested
                        int index = urlStr.indexOf("?ig_cache_key");
                        // For example p.jpg?ig_cache_key=abc&se=7 becomes p.jpg; any parameters
                        // after the key go too.
                        if (index != -1) urlStr = urlStr.substring(0, index);

                        File dir = item.mediaType == 0 ? dirPics : dirVideos;
                        outputFile = new File(dir + "/" + item.fileName);
                        // An existing file with this name is taken as done with no size or content
                        // check.
                        if (!outputFile.exists()) {
                            URL url = new URL(urlStr);
                            URLConnection connection = url.openConnection();
                            connection.connect();
                            // Denominator for percent: 51200 of 204800 bytes read gives 25.
                            int fileLength = connection.getContentLength();
                            inputStream = new BufferedInputStream(connection.getInputStream(), 8192);
                            outputStream = new FileOutputStream(outputFile);

                            byte[] buffer = new byte[1024];
                            long bytesRead = 0;
                            // progress values: item number, item count, percent of the current file
                            publishProgress(new Integer[][]{{i+1, this.totalCount, percent}});
                            // cancelled is tested only after each write, so every buffer read is
                            // saved before the loop stops.
                            do {
                                int len = inputStream.read(buffer);
                                if (len == -1) break;
                                bytesRead += len;
                                percent = (int) (bytesRead * 100 / fileLength);
                                publishProgress(new Integer[][]{{i+1, this.totalCount, percent}});
                                outputStream.write(buffer, 0, len);
                            } while (!cancelled);
                            // Tested however the loop ended; a set flag closes both streams and
                            // returns CANCELLED without touching later items. The file is kept
                            // when moved to background because the button has already deleted it
                            // by name.
                            if (cancelled) {
                                outputStream.close();
                                inputStream.close();
                                if (!movedToBackground) outputFile.delete();
                                return DownloadResult.CANCELLED;
                            }

                            AppUtils.scanMediaFile(activity, outputFile, item.mediaType == 0 ? "image/*" : "video/*");

                            outputStream.flush();
                            outputStream.close();
                            inputStream.close();
                        } else {
                            // A skipped file reports 100 or 0 percent by index parity: item 3 (i =
                            // 2) shows 100, and updateProgress ignores the 0.
                            publishProgress(new Integer[][]{{i+1, this.totalCount, i % 2 == 0 ? 100 : 0}});
                        }
                        // Set only after a save or skip; clearing outputFile keeps the catch and
                        // the background button from deleting a finished file.
                        item.downloaded = true;
                        outputFile = null;
                    } catch (Throwable t) {
                        try {
                            if (outputStream != null) outputStream.close();
                            if (inputStream != null) inputStream.close();
                        } catch (IOException ignored) {}
                        // outputFile is null when the failure came before it was set, since the
                        // previous item cleared it, so no other item's file is deleted.
                        if (outputFile != null && outputFile.exists())
                            outputFile.delete();
                        result = DownloadResult.FAILED;
                    }
                }
                return result;
            }

            // Reports only if neither button has and the dialog is still showing: SUCCEEDED goes
            // to onSucceeded, FAILED to onFinished(false), CANCELLED to onFinished(true). The
            // dialog is dismissed here only when dismissDialog is set. Exceptions from the dialog
            // or listener are ignored.
            void handleResult(DownloadResult result) {
                try {
                    if (!finished && dialog.isShowing()) {
                        if (dismissDialog) dialog.dismiss();
                        if (result == DownloadResult.SUCCEEDED) listener.onSucceeded();
                        else listener.onFinished(result == DownloadResult.CANCELLED);
                    }
                } catch (Exception r) {}
                super.onPostExecute(result);
            }
            
            // Values are item number, item count and percent: with fromRepost false, {2, 5, 40}
            // shows "2/5 Downloading..." and "40%". A zero percent leaves the previous text.
            void updateProgress(Integer[]... values) {
                int progress = values[0][0], total = values[0][1], percent = values[0][2];

                String text = fromRepost ? "Preparing" : progress + "/" + total + " Downloading...";
                statusText.setText(text);
                if (percent > 0) percentText.setText(percent + "%");
                super.onProgressUpdate(values);
            }

            protected DownloadResult runInBackground(Void... voids) {
                return downloadAll(voids);
            }

            @Override
            protected Object doInBackground(Object[] voids) {
                return runInBackground((Void[])voids);
            }

            protected void finishWith(DownloadResult result) {
                handleResult(result);
            }

            @Override
            protected void onPostExecute(Object result) {
                finishWith((DownloadResult) result);
            }

            // Runs on the UI thread before the worker, so totalCount and both button listeners are
            // ready before downloadAll starts; the dialog is made non-cancelable so the back key
            // cannot close it.
            @Override
            protected void onPreExecute() {
                adContainer = dialog.findViewById(R.id.native_banner_ad_container);
                loadNativeBannerAd();
                cancelButton = dialog.findViewById(R.id.btnCancel);
                dialog.findViewById(R.id.flDownload).setVisibility(fromRepost ? View.GONE : View.VISIBLE);
                if (hideDiamond) dialog.findViewById(R.id.ivDiamond).setVisibility(View.GONE);
                dialog.findViewById(R.id.btnBackground).setOnClickListener(new BackgroundClickListener());
                cancelButton.setOnClickListener(new CancelClickListener());
                statusText = dialog.findViewById(R.id.tvTotalItems);
                statusText.setText("Connecting...");
                percentText = dialog.findViewById(R.id.tvDownloading);
                percentText.setText("0%");
                dialog.show();
                dialog.setCancelable(false);
                totalCount = items.size();
                super.onPreExecute();
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void onProgressUpdate(Object[] values) {
                updateProgress((Integer[][])values);
            }

            protected void showProgress(Integer[]... values) {
                updateProgress(values);
            }
        };
        // THREAD_POOL_EXECUTOR lets this task run alongside other AsyncTasks rather than queue
        // behind them.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }
    public void setDismissDialog(boolean dismissDialog) {
        this.dismissDialog = dismissDialog;
    }
    public boolean getFromRepost() {
        return fromRepost;
    }
    public void setFromRepost(boolean fromRepost) {
        this.fromRepost = fromRepost;
        dismissDialog = this.fromRepost;
    }
    /**
     * downloadAll returns FAILED when any item could not be downloaded.
     */
    enum DownloadResult
    {
        FAILED,
        SUCCEEDED,
        CANCELLED,
    }
    /**
     * Called on the UI thread: onMovedToBackground or onFinished(true) from a button, otherwise
     * the outcome from handleResult; onFinished(false) means at least one item failed.
     */
    public interface DownloadListener
    {
        void onFinished(boolean cancelled);
        void onMovedToBackground();
        void onSucceeded();
    }
}
