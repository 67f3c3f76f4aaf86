/*
 * Shows one video post taken from the shared AppUtils.currentItem and lets the user play, like,
 * bookmark, refresh, download, repost or share it. onCreate copies the item's fields into the
 * activity, sizes the video frame from the item's dimensions and wires every listener. The inner
 * listener classes read and write the activity's fields through their outer reference, and like,
 * bookmark, caption and count changes are written back onto currentItem. Playback runs through
 * PlayToggleListener: the first tap starts a one-second Timer whose ProgressTimerTask switches the
 * loading spinner and poster image on the UI thread. Download, back and the saved-items menu go
 * through AdCall, which counts taps in the "BatchSave" preferences and may show an interstitial
 * before GoNext carries out the action. OkHttp callbacks run on background threads and post view
 * changes back with runOnUiThread.
 */
package com.branovel.activity;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.core.content.FileProvider;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.facebook.ads.Ad;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.AdError;
import com.facebook.ads.AdIconView;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.facebook.ads.NativeAdListener;
import com.facebook.ads.NativeBannerAd;
import com.branovel.R;
import com.branovel.follow.FollowButtonListener;
import com.branovel.transform.CircleTransform;
import com.branovel.swipebacklayout.SwipeBackActivity;
import com.branovel.swipebacklayout.SwipeBackLayout;
import com.branovel.data.TextResponse;
import com.branovel.data.InstagramApi;
import com.branovel.data.RepostDownloader;
import com.branovel.data.FeedResponse2;
import com.branovel.data.SourceType;
import com.branovel.data.DownloadItem;
import com.branovel.data.MediaItem2;
import com.branovel.data.ForegroundService;
import com.branovel.data.DownloadSource;
import com.branovel.data.ProfileResponse;
import com.branovel.data.AppUtils;
import com.github.chrisbanes.photoview.PhotoView;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

import static com.branovel.R.id.ad_choices_container;
import static com.branovel.R.id.btn_download;
import static com.branovel.R.id.btn_repost;
import static com.branovel.R.id.btn_share;
import static com.branovel.R.id.flVideView;
import static com.branovel.R.id.native_ad_call_to_action;
import static com.branovel.R.id.native_ad_social_context;
import static com.branovel.R.id.native_ad_sponsored_label;
import static com.branovel.R.id.native_ad_title;
import static com.branovel.R.id.native_icon_view;
import static com.branovel.R.id.tvCaption;
import static com.branovel.R.id.tvFollow;
import static com.branovel.R.id.tvUserName;

/**
 * A swipe-back activity that is its own click listener for the download, repost and share buttons,
 * and its own ViewTextCallback for taps on links in the caption.
 */
@TargetApi(Build.VERSION_CODES.GINGERBREAD)
public class VideoDetailsProgram extends SwipeBackActivity implements View.OnClickListener, ViewTextCallback {
    /**
     * videoReady is set when the player reports prepared and cleared on completion;
     * PlayToggleListener reads it to decide whether to show the spinner. hdPicLoaded records
     * whether the full-size profile picture reached the dialog, and this picks between saving the
     * shown bitmap and downloading the picture.
     */
    boolean bookmarked, liked, videoReady, hdPicLoaded;
    private boolean hideAd;
    /**
     * likeCount and commentCount are the numeric counts shown under the video. The like listener,
     * the refresh callback and onActivityResult each keep them in step with currentItem.
     */
    int likeCount, commentCount, showAdAfter;
    /**
     * fileName names the saved video under InitialProgram.strVideo, and with ".jpg" added it names
     * a downloaded profile picture. likesText and commentsText are the formatted counts used in
     * the labels.
     */
    public String videoUrl, username, fileName, likesText, commentsText, mediaId, fullName, caption, profilePicUrl;
    public NativeBannerAd nativeBannerAd;
    ImageView screenImage, profileImage;
    SwipeRefreshLayout swipeRefresh;
    CheckBox likeCheckBox, bookmarkCheckBox;
    LinkEnabledTextView captionView;
    RelativeLayout nativeAdContainer;
    TextView userNameView, likesView, commentsView;
    Animation loadingAnimation;
    SharedPreferences prefs, batchPrefs;
    SharedPreferences.Editor prefsEditor, batchEditor;
    InterstitialAd interstitialAd;
    /**
     * isPlaying holds the intended play state. PlayToggleListener flips it on each tap, and
     * onPause and completion reset it to false so the next tap starts playback.
     */
    boolean isPlaying = false;View playButton;
    VideoView videoView;
    int videoDuration = 0;
    /**
     * Cleared by the player's error listener and set again when the player prepares. While it is
     * false, a tap only shows a "not prepared" message.
     */
    boolean videoSupportedFlag = true;
    /**
     * Playback position seen on the previous progress tick. The starting value of -1 matches no
     * real position, so the first tick cannot count as a stall.
     */
    int lastPosition = -1;
    View loadingView;
    String userId, thumbnailUrl;

    /**
     * Created once with the activity. A TimerTask can be scheduled only once, so
     * PlayToggleListener schedules it behind the firstPlay guard.
     */
    TimerTask progressTimer = new ProgressTimerTask(this);
    /**
     * The Timer that runs progressTimer once the video has been played; cancelled in onDestroy.
     */
    Timer timer;

    /**
     * True until the first tap on the video; that tap reveals the VideoView and starts the
     * progress timer.
     */
    boolean firstPlay = true;

    /**
     * Called by the gesture detector's single-tap handler with a null view; the listener never
     * reads its argument.
     */
    View.OnClickListener singleTapListener = new PlayToggleListener(this);

    /**
     * Counts action taps in the "AdClick" preference, capped at 2, and goes to the interstitial
     * when the count reaches 2. Example: starting from 0, the first tap stores 1 and acts at once;
     * the second stores 2 and calls loadFullScreen. Only a dismissed interstitial resets the count
     * to 0, so while no ad has loaded every later tap checks for one again and then acts directly.
     */
    private void AdCall(final int mode, final View v) {
        int adClick = batchPrefs.getInt("AdClick", 0);
        if (adClick < 2) {
            batchEditor.putInt("AdClick", ++adClick).apply();
        }
        if (batchPrefs.getInt("AdClick", 0) == 2) {
            loadFullScreen(mode, v);
        } else {
            GoNext(mode,v);
        }
    }

    /**
     * Carries out the action behind an AdCall mode: 1 runs Click with the tapped view, 2 opens the
     * saved-items screen, and 3 pauses any playing video and closes the activity. Any other mode
     * does nothing.
     */
    private void GoNext(int mode,View v) {
        if (mode == 1) {
            Click(v);
        } else if (mode == 2) {
            startActivity(new Intent(getApplicationContext(), SavedProgram.class));
        } else if (mode == 3) {
            if (videoView != null) {
                if (videoView.isPlaying()) videoView.pause();
            }
            finish();
        }
    }

    /**
     * Builds the banner inside nativeAdContainer from a loaded ad. Unregistering first drops any
     * earlier view registration. The AdChoices view goes at index 0 of its container, and only the
     * title and the call-to-action button are registered as clickable, with the icon passed as the
     * ad's icon view.
     */
    private void inflateNbAd(NativeBannerAd nativeBannerAd) {
        nativeBannerAd.unregisterView();
        LinearLayout adView = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.native_banner, nativeAdContainer, false);
        nativeAdContainer.addView(adView);
        RelativeLayout adChoicesContainer = adView.findViewById(ad_choices_container);
        adChoicesContainer.addView(new AdChoicesView(this, nativeBannerAd, true), 0);
        TextView nativeAdTitle = adView.findViewById(native_ad_title);
        TextView nativeAdSocialContext = adView.findViewById(native_ad_social_context);
        TextView sponsoredLabel = adView.findViewById(native_ad_sponsored_label);
        AdIconView nativeAdIcon = adView.findViewById(native_icon_view);
        Button nativeAdCallToAction = adView.findViewById(native_ad_call_to_action);
        nativeAdCallToAction.setText(nativeBannerAd.getAdCallToAction());
        // INVISIBLE keeps the button's space, so the layout does not shift.
        nativeAdCallToAction.setVisibility(nativeBannerAd.hasCallToAction() ? View.VISIBLE : View.INVISIBLE);
        nativeAdTitle.setText(nativeBannerAd.getAdvertiserName());
        nativeAdSocialContext.setText(nativeBannerAd.getAdSocialContext());
        sponsoredLabel.setText(nativeBannerAd.getSponsoredTranslation());
        List<View> clickableViews = new ArrayList<>();
        clickableViews.add(nativeAdTitle);
        clickableViews.add(nativeAdCallToAction);
        nativeBannerAd.registerViewForInteraction(adView, nativeAdIcon, clickableViews);
    }

    private void loadNativeBannerAd() {
        // The placement id is read from the "BatchSave" preferences under "fb_nb3", with a fixed
        // default when unset.
        nativeBannerAd = new NativeBannerAd(this, batchPrefs.getString("fb_nb3", "YOUR_PLACEMENT_ID"));
        nativeBannerAd.setAdListener(new NativeAdListener() {
            public void onMediaDownloaded(Ad ad) {

            }

            public void onError(Ad ad, AdError adError) {
                nativeAdContainer.setVisibility(View.GONE);
            }

            public void onAdLoaded(Ad ad) {
                // A load event for an ad that is no longer the current field value hides the
                // container instead of inflating stale content.
                if (nativeBannerAd == null || nativeBannerAd != ad) {
                    nativeAdContainer.setVisibility(View.GONE);
                    return;
                }
                nativeAdContainer.setVisibility(View.VISIBLE);
                inflateNbAd(nativeBannerAd);
            }

            public void onAdClicked(Ad ad) {

            }

            public void onLoggingImpression(Ad ad) {

            }
        });
        nativeBannerAd.loadAd();
    }

    /**
     * Saves the picture at url as fileName plus ".jpg". With the "hideDialog" preference on, the
     * job goes to ForegroundService as a one-item source list and only a toast is shown. Otherwise
     * RepostDownloader runs it with a progress dialog and reports the result through snackbars
     * anchored on swipeRefresh.
     */
    private void downloadProfilePic(String url) {
        if (prefs.getBoolean("hideDialog", false)) {
            Intent serviceIntent = new Intent(this, ForegroundService.class);
            serviceIntent.setAction("com.branovel.zx.foregroundservice.action.startforeground");
            ArrayList<DownloadSource> sources = new ArrayList<>();
            DownloadSource source = new DownloadSource(url, fileName + ".jpg", false);
            sources.add(source);
            serviceIntent.putExtra("listSources", sources);
            startService(serviceIntent);
            String msg;
            // startService returns before the service starts, so isRunning here still tells
            // whether a service was already running, and therefore whether the job joins a queue.
            if (ForegroundService.isRunning) msg = "Added to download queue";
            else msg = "Downloading in background";
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
            return;
        }
        RepostDownloader downloader = new RepostDownloader(this, new RepostDownloader.DownloadListener() {
            public void onSucceeded() {
                if (getApplicationContext() != null) {
                    final Snackbar snackbar = Snackbar.make(swipeRefresh, "Profile photo has been saved to Gallery", Snackbar.LENGTH_LONG);
                    snackbar.setAction("VIEW SAVED", new View.OnClickListener() {
                        public void onClick(View view) {
                            snackbar.dismiss();
                            startActivity(new Intent(getApplicationContext(), SavedProgram.class));
                        }
                    });
                    snackbar.setActionTextColor(Color.YELLOW);
                    snackbar.show();
                }
            }

            public void onFinished(boolean cancelled) {
                // The cancelled flag picks the message: a cancel says so, and any other finish is
                // reported as a connection error.
                Snackbar.make(swipeRefresh, cancelled ? "Download Cancelled" : "Connection Error, Try again", Snackbar.LENGTH_SHORT).show();
            }

            public void onMovedToBackground() {
                String msg;
                if (ForegroundService.isRunning) msg = "Added to download queue";
                else msg = "Downloading in background";
                Snackbar.make(swipeRefresh, msg, Snackbar.LENGTH_SHORT).show();
            }
        });
        ArrayList<DownloadItem> items = new ArrayList<>();
        DownloadItem item = new DownloadItem(url, null, null);
        item.fileName = fileName + ".jpg";
        items.add(item);
        downloader.setDismissDialog(true);
        downloader.startDownload(items, hideAd, RepostDialogs.createProgressDialog(this));
    }

    private void showProfilePicDialog(final String picFileName, final String userId) {
        // Reset for each dialog, so state from an earlier dialog cannot make Save skip the
        // download path.
        hdPicLoaded = false;
        final Dialog profileDialog = new Dialog(VideoDetailsProgram.this, R.style.CustomDialogTheme);
        final View dialogView = getLayoutInflater().inflate(R.layout.profile_pic_dialog, null);
        profileDialog.setContentView(dialogView);
        final PhotoView profileImageView = dialogView.findViewById(R.id.ivHdProfilePic);
        final View progressView = dialogView.findViewById(R.id.progressWheel1);
        // The dialog is a square as wide as the screen minus 20 pixels. It shows the small picture
        // from profilePicUrl at once, then asks for the user's info to swap in a larger one. The
        // Save button gets its listener only after that request answers.
        profileImageView.setLayoutParams(new FrameLayout.LayoutParams(AppUtils.screenWidth - 20, AppUtils.screenWidth - 20));
        Picasso.with(getApplicationContext()).load(profilePicUrl).noPlaceholder().into(profileImageView);
        // The id passed as userId builds the user-info URL. On success the returned "url"
        // replaces the small picture.
        MyApplication.getSharedInstance().getCookieHttpClient().newCall(InstagramApi.instance.withHeaders(new Request.Builder()
                .url(InstagramApi.instance.userInfoUrl(userId)).get().build()))
                .enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        // On a network failure the dialog is closed with an error toast, so its
                        // Save button never gets a listener.
                        runOnUiThread(new ConnectionErrorRunnable());
                    }

                    @Override
                    public void onResponse(Call call, Response response) {
                        String pictureUrl;
                        // A failure while reading the body, parsing it or finding the "url" entry
                        // (a null map, a wrong type) falls back to the small picture's URL.
                        try {
                            ProfileResponse profileResponse = (new Gson()).fromJson(response.body().string(), ProfileResponse.class);
                            LinkedTreeMap<String, Object> urlMap = (LinkedTreeMap<String, Object>)
                                    profileResponse.getUser().getHdProfilePicUrlInfo();
                            pictureUrl = (String) urlMap.get("url");
                        } catch (Exception ex) {
                            pictureUrl = profilePicUrl;
                        }
                        final String photoUrl = pictureUrl;
                        // This callback runs on OkHttp's background thread, while Picasso's into
                        // and all view changes must run on the main thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Picasso.with(getApplicationContext()).load(photoUrl).noPlaceholder().into(profileImageView, new ProfilePicLoadCallback());
                                dialogView.findViewById(R.id.btnSave).setOnClickListener(new SaveClickListener());
                            }

                            class ProfilePicLoadCallback implements com.squareup.picasso.Callback {
                                @Override
                                public void onSuccess() {
                                    // Only a successful load marks the picture as ready. On error
                                    // the spinner still goes away, but Save then takes the
                                    // download path.
                                    hdPicLoaded = true;
                                    progressView.setVisibility(View.GONE);
                                }

                                @Override
                                public void onError() {
                                    progressView.setVisibility(View.GONE);
                                }
                            }

                            class SaveClickListener implements View.OnClickListener {
                                @Override
                                public void onClick(View v) {
                                    // When the picture is ready it is fetched again as a Bitmap on
                                    // a worker thread, because Picasso's synchronous get must not
                                    // run on the main thread. The dialog closes and the success
                                    // snackbar shows right away, before the file is written.
                                    if (hdPicLoaded) {
                                        new Thread(new SaveImageRunnable()).start();
                                        profileDialog.dismiss();
                                        final Snackbar snackbar = Snackbar.make(swipeRefresh, "Profile photo has been saved to Gallery", Snackbar.LENGTH_LONG);
                                        snackbar.setAction("VIEW SAVED", new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                snackbar.dismiss();
                                                startActivity(new Intent(getApplicationContext(), SavedProgram.class));
                                            }
                                        });
                                        snackbar.setActionTextColor(Color.YELLOW);
                                        snackbar.show();
                                    } else {
                                        profileDialog.dismiss();
                                        downloadProfilePic(photoUrl);
                                    }
                                }

                                class SaveImageRunnable implements Runnable {
                                    @Override
                                    public void run() {
                                        try {
                                            File destFile = new File(InitialProgram.strPic + "/" + picFileName + ".jpg");
                                            Bitmap bitmap = Picasso.with(getApplicationContext()).load(photoUrl).get();
                                            // Written as JPEG at quality 100 to
                                            // InitialProgram.strPic/picFileName.jpg, then passed to
                                            // the media scanner so it appears in the gallery.
                                            try (FileOutputStream out = new FileOutputStream(destFile)) {
                                                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                                            }
                                            AppUtils.scanMediaFile(getApplicationContext(), destFile, "image/*");
                                        } catch (Exception ex) {
                                            // Any failure to fetch or write the bitmap falls back
                                            // to downloadProfilePic, which touches views and so is
                                            // posted to the main thread.
                                            runOnUiThread(new FallbackDownloadRunnable());
                                        }
                                    }

                                    class FallbackDownloadRunnable implements Runnable {
                                        @Override
                                        public void run() {
                                            downloadProfilePic(photoUrl);
                                        }
                                    }
                                }
                            }
                        });
                    }

                    class ConnectionErrorRunnable implements Runnable {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(), "Error in connection", Toast.LENGTH_SHORT).show();
                            profileDialog.dismiss();
                        }
                    }
                });
        profileDialog.show();
    }

    /**
     * Fetches the video as a single DownloadItem and acts on success according to the tapped
     * button. Download shows where the file was saved, repost copies a caption and hands the file
     * to AppUtils.repostMedia, and share opens a chooser for the saved file. Repost and share set
     * fromRepost, and that keeps them off the background-service path that plain downloads take
     * when "hideDialog" is on.
     */
    public void Click(final View v) {
        ArrayList<DownloadItem> items = new ArrayList<>();
        DownloadItem item = new DownloadItem(videoUrl, "", fileName, 1);
        item.videoUrl = videoUrl;
        items.add(item);
        RepostDownloader downloader = new RepostDownloader(this, new RepostDownloader.DownloadListener() {
            @Override
            public void onSucceeded() {
                if (v.getId() == btn_download) {
                    if (getApplicationContext() != null) {
                        String path = getResources().getString(R.string.folder_name);
                        Snackbar snackbar = Snackbar.make(swipeRefresh, "Video has been saved to " + path + " folder in gallery", Snackbar.LENGTH_SHORT);
                        snackbar.setAction("View Saved", new View.OnClickListener() {
                            public void onClick(View view) {
                                Intent intent = new Intent(getApplicationContext(), SavedProgram.class);
                                intent.putExtra("position", 1);
                                startActivity(intent);
                            }
                        });
                        snackbar.setActionTextColor(Color.YELLOW);
                        snackbar.show();
                    }
                } else if (v.getId() == btn_repost) {
                    if (getApplicationContext() != null) {
                        // The file is looked up under InitialProgram.strVideo with the same
                        // fileName the download used.
                        final String path = InitialProgram.strVideo + "/" + fileName;
                        // With "copyCaption" on (its default), a credit line followed by the
                        // original caption goes to the clipboard. If "ShowCaptionDialog" is also
                        // on, the repost waits for the dialog to be accepted, and the return skips
                        // the direct repost below.
                        if (prefs.getBoolean("copyCaption", true)) {
                            ClipboardManager clipboard = (ClipboardManager) getApplicationContext().getSystemService(Context.CLIPBOARD_SERVICE);
                            clipboard.setText("#Repost from @" + username + " by @QuickShare\n" +
                                    "•••\n" + caption);
                            if (prefs.getBoolean("ShowCaptionDialog", true)) {
                                RepostDialogs.showRepostDialog(VideoDetailsProgram.this, new RepostDialogs.RepostListener() {
                                    @Override
                                    public void onAccepted() {
                                        AppUtils.repostMedia(VideoDetailsProgram.this, "video/*", path);
                                    }
                                });
                                return;
                            }
                        }
                       AppUtils.repostMedia(VideoDetailsProgram.this, "video/*", path);
                    }
                } else if (v.getId() == btn_share) {
                    Intent share = new Intent(Intent.ACTION_SEND);
                    File file = new File(InitialProgram.strVideo + "/" + fileName);
                    Uri fileUri = FileProvider.getUriForFile(VideoDetailsProgram.this, "com.branovel.fileprovider", file);
                    share.setType("video/*");
                    share.putExtra(Intent.EXTRA_STREAM, fileUri);
                    // The promotional text is added on every third share. "randomThree" starts at
                    // 2, so the first share (2) has none and stores 3, the second (3 % 3 == 0)
                    // adds it and stores 4, and after that the fifth, the eighth and so on. commit
                    // writes synchronously, so the new count is stored before the chooser opens.
                    int shareCount = prefs.getInt("randomThree", 2);
                    if (shareCount % 3 == 0)
                        share.putExtra(Intent.EXTRA_TEXT, "Video shared from Instagram by QuickShare app.\nquickshare.example/app");
                    prefsEditor.putInt("randomThree", ++shareCount);
                    prefsEditor.commit();
                    // The read grant lets the chosen app open the FileProvider URI.
                    share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(Intent.createChooser(share, "Share video using"));
                }
            }

            @Override
            public void onFinished(boolean cancelled) {
                Snackbar.make(swipeRefresh, cancelled ? "Cancelled" : "Connection Error", Snackbar.LENGTH_SHORT).show();
            }

            @Override
            public void onMovedToBackground() {
                Snackbar.make(swipeRefresh, ForegroundService.isRunning ? "Added to download queue"
                        : "Downloading in background", Snackbar.LENGTH_SHORT).show();
            }

        });

        // The tapped button decides fromRepost, and the hideDialog check below reads it back.
        switch (v.getId()) {
            case btn_download:
                downloader.setFromRepost(false);
                break;
            case btn_repost:
            case btn_share:
                downloader.setFromRepost(true);
                break;
        }

        if (prefs.getBoolean("hideDialog", false) && !downloader.getFromRepost()) {
            Intent serviceIntent = new Intent(this, ForegroundService.class);
            serviceIntent.setAction("com.branovel.zx.foregroundservice.action.startforeground");
            ArrayList<DownloadSource> sources = new ArrayList<>();
            DownloadSource source = new DownloadSource(item.videoUrl, item.fileName, true);
            sources.add(source);
            serviceIntent.putExtra("listSources", sources);
            startService(serviceIntent);
            String msg;
            if (ForegroundService.isRunning) msg = "Added to download queue";
            else msg="Downloading in background";
            Snackbar.make(swipeRefresh, msg, Snackbar.LENGTH_SHORT).show();
            return;
        }

        downloader.setDismissDialog(true);
        downloader.startDownload(items, hideAd, RepostDialogs.createProgressDialog(this));
    }

    /**
     * Shows the preloaded interstitial when one is ready and holds the action until it closes.
     * Dismissing it resets the click counter, starts loading the next ad and then runs GoNext; an
     * ad error also runs GoNext. With no ad loaded, the action runs at once and the counter stays
     * at 2.
     */
    public void loadFullScreen(final int mode, final View v) {
        if (interstitialAd.isAdLoaded()) {
            interstitialAd.show();
            interstitialAd.setAdListener(new InterstitialAdListener() {
                public void onAdLoaded(Ad ad) {

                }

                public void onError(Ad ad, AdError adError) {
                    GoNext(mode, v);
                }

                public void onInterstitialDisplayed(Ad ad) {

                }

                public void onInterstitialDismissed(Ad ad) {
                    batchEditor.putInt("AdClick", 0).apply();
                    interstitialAd.loadAd();
                    GoNext(mode, v);
                }

                public void onAdClicked(Ad ad) {

                }

                public void onLoggingImpression(Ad ad) {

                }
            });
            return;
        }
        GoNext(mode, v);
    }

    /**
     * Text of the last caption link passed to onResult.
     */
    String clickedTag;
    @Override
    public void onResult(View v, String text) {
        clickedTag = text;
        Intent intent;
        if(text.contains("#")){
            intent = new Intent(getApplicationContext(), HashTagImagesProgram.class);
            intent.putExtra("tagName", clickedTag.replace("#", ""));
        }
        else {
            if (!text.contains("@")) return;
            intent = new Intent(getApplicationContext(), ProfileInfoProgram.class);
            intent.putExtra("username", clickedTag.replace("@", ""));
        }
        startActivity(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // 789 is the request code used when the comments label opens the comments screen. Only a
        // positive "noOfCommentsAdded" changes anything, so the label can switch straight to the
        // "View all" form.
        if (requestCode == 789 && resultCode == RESULT_OK) {
            if (intent != null) {
                int added = intent.getIntExtra("noOfCommentsAdded", 0);
                if (added > 0) {
                    commentCount += added;
                    // Keeps the count, its display text and currentItem.commentCount in step.
                    commentsText = AppUtils.formatCount(commentCount, 0);
                    commentsView.setText("View all " + commentsText + " comments");
                    AppUtils.currentItem.commentCount = commentCount + "";
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed(){
        // Back and the action bar's home button both go through AdCall with mode 3. Closing can
        // therefore wait behind an interstitial, and it ends in GoNext's pause and finish.
        AdCall(3,null);
    }

    @Override
    public void onClick(View view) {
        // Only download goes through AdCall; repost and share start Click at once.
        if (view.getId() == btn_download) {
            AdCall(1,view);
        } else {
            Click(view);
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Keeps the screen on while this screen is open; onDestroy clears the flag.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        prefsEditor = prefs.edit();
        showAdAfter = prefs.getInt("showAdAfter", 1);
        // currentItem is the shared item this screen shows. When it is null the activity closes
        // before inflating its layout, so none of the views below exist.
        DownloadItem item = AppUtils.currentItem;
        if (item == null) {
            finish();
            return;
        }
        videoUrl = item.videoUrl;
        fileName = item.fileName;
        thumbnailUrl = item.thumbnailUrl;
        username = item.username;
        caption = item.caption;

        int height = item.height;
        int width = item.width;

        // The like and bookmark listeners write these back to the shared item.
        liked = item.liked;
        bookmarked = item.bookmarked;
        // likeCount and commentCount hold decimal strings, so Integer.parseInt throws
        // unless both are plain ints. Every place that writes them back (like toggle, refresh,
        // comments result) keeps that format.
        likeCount = Integer.parseInt(item.likeCount);
        commentCount = Integer.parseInt(item.commentCount);
        likesText = AppUtils.formatCount(likeCount, 0);
        commentsText = AppUtils.formatCount(commentCount, 0);
        fullName = item.fullName;
        mediaId = item.id;
        // A missing dimension falls back to the shorter screen side, so when both are missing the
        // video frame is square; a missing width alone takes the height, square too. After this
        // block width is at least 1, so the division below cannot be by zero.
        if (width < 1 || height < 1) {
            DisplayMetrics displaymetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
            if (width < 1) width = displaymetrics.widthPixels > displaymetrics.heightPixels ? displaymetrics.heightPixels : displaymetrics.widthPixels;
            if (height < 1) height = displaymetrics.widthPixels > displaymetrics.heightPixels ?displaymetrics.heightPixels : displaymetrics.widthPixels;
            else {
                width = height;
            }
        }
        setContentView(R.layout.lay_video_details);
        // The "BatchSave" preferences hold the ad placement ids and the AdClick counter that
        // AdCall uses.
        batchPrefs = getSharedPreferences("BatchSave", Context.MODE_PRIVATE);
        batchEditor = batchPrefs.edit();
        interstitialAd =new InterstitialAd(this, batchPrefs.getString("fb_int2", "YOUR_PLACEMENT_ID"));
        interstitialAd.loadAd();
        this.nativeAdContainer = findViewById(R.id.native_banner_ad_container);
        loadNativeBannerAd();
        TextView followText = findViewById(tvFollow);
        // A null friendship hides the follow label. Otherwise the label shows following, a pending
        // request or neither, and FollowButtonListener handles taps on it.
        if(item.friendship!=null) {
            String followLabel;
            if (item.friendship.getFollowing()) {
                followLabel = "Following";
            }else if (item.friendship.getOutgoingRequest()){
                    followLabel = "Requested";
            }else {followLabel="Follow";};
            followText.setText(followLabel);
            followText.setOnClickListener(new FollowButtonListener(this, item.friendship, fullName, item.userId));
        }
        else{
            followText.setVisibility(View.GONE);
        }
        // Only a swipe from the left edge closes the screen.
        getSwipeBackLayout().setEdgeTrackingEnabled(SwipeBackLayout.EDGE_LEFT);
        loadingAnimation = AnimationUtils.loadAnimation(this, R.anim.animation_video_icon);
        // Defaults to true and is passed to every RepostDownloader.startDownload call in this
        // class.
        hideAd = prefs.getBoolean("hideAd", true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        userNameView = findViewById(tvUserName);
        likesView = findViewById(R.id.tvLikes);
        commentsView = findViewById(R.id.tvComments);
        profileImage = findViewById(R.id.ivDp);
        profilePicUrl = item.profilePicUrl;
        userId = item.userId;
        profileImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The file name is the owner's full name plus a random number from 0 to 999, for
                // example "Alice_457", so repeated saves of one picture usually get different
                // names.
                showProfilePicDialog(fullName + "_" + (new Random().nextInt(1000)), userId);
            }
        });
        userNameView.setText(username);
        userNameView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), ProfileInfoProgram.class);
                // The profile screen opened from the name gets userId and "fromDetails", while
                // caption mentions send a "username" instead.
                intent.putExtra("userId",userId);
                intent.putExtra("fromDetails",true);
                startActivity(intent);
            }
        });
        likesView.setText(likesText + " likes");
        // Counts below 1 show an invitation instead of "View all 0 comments".
        if (commentCount < 1)
            commentsView.setText("Be a first to comment on this video");
        else
            commentsView.setText("View all " + commentsText + " comments");
        likesView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(VideoDetailsProgram.this, ViewLikesActivity.class);
                intent.putExtra("imgId", mediaId);
                startActivity(intent);
            }
        });
        commentsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(VideoDetailsProgram.this, ViewCommentsActivity.class);
                intent.putExtra("imgId", mediaId);
                // Started for a result so that onActivityResult can add newly posted comments to
                // the count.
                startActivityForResult(intent, 789);
            }
        });
        videoView = findViewById(R.id.vvScreen);
        loadingView = findViewById(R.id.pbLoading);
        screenImage = findViewById(R.id.ivScreen);
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindow().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        // The frame spans the screen width minus 12 pixels and keeps the video's aspect ratio.
        // Multiplying before dividing keeps integer precision. Example: on a screen 1080 pixels
        // wide, a 720×1280 video gets a height of 1068 × 1280 / 720 = 1898 pixels.
        FrameLayout.LayoutParams parms = new FrameLayout.LayoutParams(displaymetrics.widthPixels  - 12, (displaymetrics.widthPixels - 12) * height/ width);
        parms.gravity = Gravity.CENTER_HORIZONTAL;
        parms.bottomMargin = 10;
        findViewById(flVideView).setLayoutParams(parms);
        // Checked after the layout and ads are set up. A null URL closes the screen with a message
        // instead of being passed to the player.
        if (videoUrl==null) {
            Toast.makeText(this, "Something wrong with this post. Contact QuickShare team for details.", Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        videoView.setVideoPath(videoUrl);
        // Returning true marks the error as handled, so the platform shows no error dialog and
        // does not call the completion listener. The cleared flag then stops taps from trying to
        // play.
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                try {
                    videoSupportedFlag = false;
                    Snackbar.make(swipeRefresh, "Video Not Supported to player" , Snackbar.LENGTH_SHORT).show();
                    loadingView.setVisibility(View.GONE);
                } catch (Exception e) {

                }
                return true;
            }
        });
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                videoSupportedFlag=true;
                // The duration is kept in milliseconds. videoReady lets the next tap hide the
                // spinner at once.
                videoDuration = mediaPlayer.getDuration();
                videoReady = true;
            }
        });
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                // On completion the screen goes back to the poster with the play button, the video
                // is rewound to the start, and both play flags are cleared so the next tap starts
                // over.
                loadingView.setVisibility(View.GONE);
                videoView.setVisibility(View.GONE);
                screenImage.setVisibility(View.VISIBLE);
                playButton.setVisibility(View.VISIBLE);
                videoView.seekTo(0);
                isPlaying=false;
                videoReady = false;
            }
        });

        // once the preview is shown, replace it with the full image
        Picasso.with(this).load(this.thumbnailUrl).into(screenImage, new com.squareup.picasso.Callback() {
            @Override
            public void onSuccess() {
                // noPlaceholder keeps the thumbnail visible until the full image replaces it.
                Picasso.with(getApplicationContext()).load(item.imageUrl).noPlaceholder().into(screenImage);
            }

            @Override
            public void onError() {
            }
        });
        // The profile picture is cropped to a circle. Its first successful load also brings up the
        // one-time tip dialog in ImageLoadCallback.
        Picasso.with(getApplicationContext()).load(profilePicUrl).transform(new CircleTransform()).placeholder(R.drawable.user_blank).fit().into(profileImage, new ImageLoadCallback(this));
        playButton = findViewById(R.id.btnPlayVideo);
        findViewById(btn_download).setOnClickListener(this);
        findViewById(btn_repost).setOnClickListener(this);
        findViewById(btn_share).setOnClickListener(this);
        captionView = findViewById(tvCaption);
        // LinkMovementMethod lets the link spans in the caption receive taps.
        captionView.setMovementMethod(LinkMovementMethod.getInstance());
        captionView.setLinkedText(caption);
        captionView.setTextColor(getResources().getColor(R.color.text_black));
        captionView.setLinkTextColor(getResources().getColor(R.color.linkColor));
        captionView.setOnTextLinkClickListener(this);
        likeCheckBox = findViewById(R.id.btn_liked);
        // The checked state is set before the listener is attached, so restoring the saved state
        // does not count as a new like.
        likeCheckBox.setChecked(liked);
        likeCheckBox.setOnCheckedChangeListener(new LikeCheckListener(this));
        swipeRefresh = findViewById(R.id.swiperefresh);
        swipeRefresh.setOnRefreshListener(new RefreshListener(this));

        bookmarkCheckBox = findViewById(R.id.btn_bookmark);

        // Items that cannot be saved hide the bookmark box and get no listener.
        if (!item.canSave) {
            bookmarkCheckBox.setVisibility(View.GONE);
        } else {
            // As with likes, restoring the state before attaching the listener sends no bookmark
            // request.
            bookmarkCheckBox.setChecked(bookmarked);
            bookmarkCheckBox.setOnCheckedChangeListener(new BookmarkCheckListener(this));
        }
        final ImageView heartView = findViewById(R.id.ivHeart);
        final GestureDetector detector = new GestureDetector(getApplicationContext(), new GestureDetector.SimpleOnGestureListener() {

            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent motionEvent) {
                Animation pulse = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.pulse_fade_in);
                pulse.setAnimationListener(new AnimationEndListener());
                heartView.startAnimation(pulse);
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                singleTapListener.onClick(null);
                return true;
            }

            class AnimationEndListener implements Animation.AnimationListener {
                @Override
                public void onAnimationStart(Animation animation) {
                    heartView.setVisibility(View.VISIBLE);
                    // setChecked fires LikeCheckListener only if the box was unchecked, so a
                    // double tap on a liked video plays the heart without changing the count.
                    likeCheckBox.setChecked(true);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    heartView.setVisibility(View.INVISIBLE);
                }
            }
        });
        // All touches on the video frame go to the detector, and its return value decides whether
        // they are consumed.
        findViewById(R.id.flVideView).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return detector.onTouchEvent(event);
            }
        });
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.details_view, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        // The timer is cancelled first so no further tick posts work that touches views. Playback
        // is stopped only if it is running, and the interstitial is destroyed after the superclass
        // call.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (timer != null) {
            timer.cancel();
        }
        if(videoView!=null) {
            if (videoView.isPlaying()) {
                videoView.stopPlayback();
            }
        }
        super.onDestroy();
        if(interstitialAd!=null){
            interstitialAd.destroy();
        }
    }

    /**
     * Home goes through onBackPressed and the saved-items entry through AdCall mode 2. The
     * superclass result is returned in every case.
     */
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == android.R.id.home) {
            onBackPressed();
        } else if (menuItem.getItemId() == R.id.action_saved) {
            AdCall(2,null);
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onPause() {
        // Pausing puts the screen back in its poster state with the spinner and play button, and
        // clears isPlaying so the next tap calls start rather than pause.
        if(videoView!=null) {
            if (videoView.isPlaying()) {
                isPlaying = false;
                videoView.pause();
                screenImage.setVisibility(View.VISIBLE);
                loadingView.setVisibility(View.VISIBLE);
                playButton.setVisibility(View.VISIBLE);
            }
        }
        super.onPause();
    }

    /**
     * Toggles playback on each tap while the player has not reported an error. The first tap also
     * shows the VideoView and schedules progressTimer every second after a one-second delay.
     * firstPlay prevents a second schedule, which Timer would reject for the same task. Until the
     * player is prepared, the spinner shows and animates.
     */
    class PlayToggleListener implements View.OnClickListener {
        final VideoDetailsProgram outer;

        PlayToggleListener(VideoDetailsProgram outer) {
            this.outer = outer;
        }

        public void onClick(View view) {
            if (outer.videoSupportedFlag) {
                if (outer.firstPlay) {
                    outer.videoView.setVisibility(View.VISIBLE);
                    outer.firstPlay = false;
                    outer.timer = new Timer();
                    outer.timer.scheduleAtFixedRate(outer.progressTimer, 1000, 1000);
                }
                if (outer.videoReady) {
                    outer.loadingView.clearAnimation();
                    outer.loadingView.setVisibility(View.GONE);
                } else {
                    outer.loadingView.setVisibility(View.VISIBLE);
                    outer.loadingView.startAnimation(outer.loadingAnimation);
                }
                // isPlaying is flipped after acting on its old value: true pauses and brings back
                // the play button, false starts playback and hides it.
                if (outer.isPlaying) {
                    outer.videoView.pause();
                    outer.playButton.setVisibility(View.VISIBLE);
                } else {
                    outer.videoView.start();
                    outer.videoView.setVisibility(View.VISIBLE);
                    outer.playButton.setVisibility(View.GONE);
                }
                outer.isPlaying = !outer.isPlaying;
            } else {
                Snackbar.make(outer.swipeRefresh, "Video not prepared.. please wait", Snackbar.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Applies bookmark taps to the shared item and the activity, then sends the new saved state
     * for mediaId.
     */
    class BookmarkCheckListener implements CompoundButton.OnCheckedChangeListener {
        final VideoDetailsProgram outer;

        BookmarkCheckListener(VideoDetailsProgram outer) {
            this.outer = outer;
        }

        /**
         * Same as likes: currentItem.bookmarked and bookmarked change at once, and the response is
         * ignored.
         */
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            AppUtils.currentItem.bookmarked = isChecked;
            outer.bookmarked = isChecked;
            InstagramApi.instance.setMediaSaved(isChecked, outer.mediaId,new NoOpCallback(this));
        }

        class NoOpCallback implements Callback {
            final BookmarkCheckListener parent;

            NoOpCallback(BookmarkCheckListener parent) {
                this.parent = parent;
            }

            @Override
            public void onFailure(Call call, IOException e) {}

            @Override
            public void onResponse(Call call, Response response) {}
        }
    }

    /**
     * Pull-to-refresh fetches the media info for mediaId with the cookie client and API headers,
     * and RefreshResponseCallback applies the result.
     */
    class RefreshListener implements SwipeRefreshLayout.OnRefreshListener {
        final VideoDetailsProgram outer;

        RefreshListener(VideoDetailsProgram outer) {
            this.outer = outer;
        }

        public void onRefresh() {
            MyApplication.getSharedInstance().getCookieHttpClient().newCall(InstagramApi.instance.withHeaders(new Request.Builder()
                    .url(InstagramApi.instance.mediaInfoUrl(outer.mediaId)).get().build()))
                    .enqueue(new RefreshResponseCallback(this));
        }

        class RefreshResponseCallback implements Callback {
            final RefreshListener parent;

            RefreshResponseCallback(RefreshListener parent) {
                this.parent = parent;
            }

            @Override
            public void onFailure(Call call, IOException e) {
                outer.runOnUiThread(new HideRefreshOnFailure(this));
            }

            @Override
            public void onResponse(Call call, Response response) {
                // The refresh spinner stops as soon as any response arrives, before the body is
                // parsed; the error path posts the same stop again.
                outer.runOnUiThread(new HideRefreshOnSuccess(this));
                try {
                    String body=response.body().string();
                    FeedResponse2 feedResponse = (new Gson()).fromJson(body, FeedResponse2.class);
                    // Only an "ok" status updates anything, and the first item in the list is
                    // taken as this media. Caption, counts and their texts are written on this
                    // background thread and then shown on the main thread by UpdateCountsRunnable.
                    // A missing caption becomes an empty string.
                    if (feedResponse.getStatus().equals("ok")) {
                        MediaItem2 mediaItem = feedResponse.getItems().get(0);
                        TextResponse captionResponse = mediaItem.getCaption();
                        outer.caption = captionResponse != null ? captionResponse.getText() : "";
                        AppUtils.currentItem.caption = outer.caption;
                        outer.likeCount = Integer.parseInt("" + mediaItem.getLikeCount());
                        outer.commentCount = Integer.parseInt("" + mediaItem.getCommentCount());
                        AppUtils.currentItem.likeCount = "" + outer.likeCount;
                        AppUtils.currentItem.commentCount = "" + mediaItem.getCommentCount();
                        outer.likesText = AppUtils.formatCount(outer.likeCount, 0);
                        outer.commentsText = AppUtils.formatCount(mediaItem.getCommentCount(), 0);
                        outer.runOnUiThread(new UpdateCountsRunnable(this));
                    }
                } catch (IOException | RuntimeException e) {
                    e.printStackTrace();
                    outer.runOnUiThread(new HideRefreshOnError(this));
                }
            }

            class HideRefreshOnError implements Runnable {
                final RefreshResponseCallback parent;

                HideRefreshOnError(RefreshResponseCallback parent) {
                    this.parent = parent;
                }

                @Override
                public void run() {
                    parent.parent.outer.swipeRefresh.setRefreshing(false);
                }
            }

            class UpdateCountsRunnable implements Runnable {
                final RefreshResponseCallback parent;

                UpdateCountsRunnable(RefreshResponseCallback parent) {
                    this.parent = parent;
                }

                @Override
                public void run() {
                    // Uses the same label rules as onCreate, so a refreshed count of zero also
                    // shows the invitation.
                    parent.parent.outer.likesView.setText(parent.parent.outer.likesText + " likes");
                    if (parent.parent.outer.commentCount < 1)
                        parent.parent.outer.commentsView.setText("Be a first to comment on this video");
                    else
                        parent.parent.outer.commentsView.setText("View all " + parent.parent.outer.commentsText + " comments");
                    parent.parent.outer.captionView.setLinkedText(parent.parent.outer.caption);
                }
            }

            class HideRefreshOnSuccess implements Runnable {
                final RefreshResponseCallback parent;

                HideRefreshOnSuccess(RefreshResponseCallback parent) {
                    this.parent = parent;
                }

                @Override
                public void run() {
                    parent.parent.outer.swipeRefresh.setRefreshing(false);
                }
            }

            class HideRefreshOnFailure implements Runnable {
                final RefreshResponseCallback parent;

                HideRefreshOnFailure(RefreshResponseCallback parent) {
                    this.parent = parent;
                }

                @Override
                public void run() {
                    parent.parent.outer.swipeRefresh.setRefreshing(false);
                }
            }

        }
    }

    /**
     * Updates the like state right away: the shared item, the count and the label all change, then
     * the like or unlike goes to the API and its answer is ignored. Example: with 99 likes,
     * checking gives likeCount 100 and currentItem.likeCount "100"; unchecking brings both back to
     * 99.
     */
    class LikeCheckListener implements CompoundButton.OnCheckedChangeListener {
        final VideoDetailsProgram outer;

        LikeCheckListener(VideoDetailsProgram outer) {
            this.outer = outer;
        }

        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            AppUtils.currentItem.liked = isChecked;
            if (isChecked) {
                outer.likeCount++;
            } else {
                outer.likeCount--;
            }
            AppUtils.currentItem.likeCount = outer.likeCount + "";
            outer.likesText = AppUtils.formatCount(outer.likeCount, 0);
            outer.likesView.setText(outer.likesText + " likes");
            InstagramApi.instance.setMediaLike(isChecked, outer.mediaId, new NoOpLikeCallback(this));
        }

        class NoOpLikeCallback implements Callback {
            final LikeCheckListener parent;

            NoOpLikeCallback(LikeCheckListener parent) {
                this.parent = parent;
            }

            @Override
            public void onFailure(Call call, IOException e) {}

            @Override
            public void onResponse(Call call, Response response) {}
        }
    }

    /**
     * After a successful profile picture load, shows the quick-tip dialog for
     * SourceType.TYPE_USERNAME if "detailHint" is still true, then clears that preference. If the
     * window is already gone, showing the dialog throws BadTokenException; the exception is
     * swallowed before the preference is written, so the tip can show on a later visit.
     */
    class ImageLoadCallback implements com.squareup.picasso.Callback {
        final VideoDetailsProgram outer;

        ImageLoadCallback(VideoDetailsProgram outer) {
            this.outer = outer;
        }
        public void onSuccess() {
            try {
                if ((outer.prefs.getBoolean("detailHint", true))) {
                    RepostDialogs.showQuickTipDialog(outer, SourceType.TYPE_USERNAME);
                    SharedPreferences.Editor editor = outer.prefs.edit();
                    editor.putBoolean("detailHint", false);
                    editor.commit();
                }
            } catch (WindowManager.BadTokenException e) {

            }
        }

        public void onError() {
        }
    }

    /**
     * Runs on the Timer's own thread, so each tick posts ProgressRunnable to the main thread
     * before touching views.
     */
    class ProgressTimerTask extends TimerTask {
        final VideoDetailsProgram outer;

        ProgressTimerTask(VideoDetailsProgram outer) {
            this.outer = outer;
        }

        public void run() {
            outer.runOnUiThread(new ProgressRunnable(this));
        }

        class ProgressRunnable implements Runnable {
            final ProgressTimerTask parent;

            ProgressRunnable(ProgressTimerTask parent) {
                this.parent = parent;
            }

            @Override
            public void run() {
                // While playing, an unchanged position since the last tick counts as a stall and
                // shows the spinner. A new position is recorded; positions of zero or less stop
                // there. Otherwise a visible spinner is hidden along with the poster, and if the
                // spinner was already gone the poster is hidden only while it is still visible.
                // Trace: ticks at 0, 0, 1000 record 0 and return, then show the spinner, then hide
                // both.
                if (parent.outer.videoView.isPlaying()) {
                    int currentPosition = parent.outer.videoView.getCurrentPosition();
                    if (parent.outer.lastPosition == currentPosition) {
                        parent.outer.loadingView.setVisibility(View.VISIBLE);
                        parent.outer.loadingView.startAnimation(parent.outer.loadingAnimation);
                        return;
                    }
                    parent.outer.lastPosition = currentPosition;
                    if (currentPosition <= 0) {
                        return;
                    }
                    if (parent.outer.loadingView.getVisibility() != View.GONE) {
                        parent.outer.loadingView.clearAnimation();
                        parent.outer.loadingView.setVisibility(View.GONE);
                    } else if (parent.outer.screenImage.getVisibility() != View.VISIBLE) {
                        return;
                    }
                    parent.outer.screenImage.setVisibility(View.GONE);
                }
            }
        }
    }

}
