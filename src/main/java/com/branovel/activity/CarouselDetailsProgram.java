/*
 * Shows one multi-slide post in a swipeable pager and plays video slides as they are selected. It
 * lets the user download every slide, repost or share the current slide, like or bookmark the
 * post, refresh its caption and counts, and view or save the author's profile photo. onCreate
 * reads the post from the static AppUtils.currentItem, copies its fields into this activity and
 * wires the views, closing the screen early if the post or its slides are missing. currentSlide
 * follows the selected page and is what repost and share act on. Download taps pass through
 * AdCall, which may show an interstitial before Click hands items to ForegroundService or to
 * RepostDownloader with the shared downloadDialog. The default preferences hold user settings and
 * hints, while the "BatchSave" file holds the ad tap counter and ad placement ids.
 */
package com.branovel.activity;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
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
import androidx.viewpager.widget.ViewPager;

import com.facebook.ads.Ad;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.AdError;
import com.facebook.ads.AdIconView;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.facebook.ads.NativeAdListener;
import com.facebook.ads.NativeBannerAd;
import com.branovel.R;
import com.branovel.adapters.CarouselAdapter;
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
import com.branovel.data.CarouselItem;
import com.branovel.data.DownloadSource;
import com.branovel.data.ProfileResponse;
import com.branovel.data.AppUtils;
import com.github.chrisbanes.photoview.PhotoView;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Detail screen for one carousel post. Slides come from AppUtils.currentItem.slides. Like,
 * bookmark and comment changes are written back into that shared item so other screens see them.
 */
public class CarouselDetailsProgram extends SwipeBackActivity implements View.OnClickListener, ViewTextCallback {

    /**
     * Pages are looked up by the tags "video", "image" and "loading" followed by the page index,
     * both when a page is selected and when its tab is unselected.
     */
    private ViewPager viewPager;
    /**
     * Read from the "hideAd" preference, default true, and passed to every
     * RepostDownloader.startDownload call.
     */
    private boolean hideAd;
    /**
     * Progress and finished sections inside downloadDialog. Click shows progressLayout when a
     * download starts, and its success callback switches to finishedLayout only for the download
     * button.
     */
    private View progressLayout;
    private View finishedLayout;
    public String sourceUrl;
    /**
     * Copied from the post in onCreate and also used as the base name for profile photo downloads
     * in downloadProfilePic.
     */
    public String fileName;
    public String username;
    public String fullName;
    public String caption;
    public String mediaId;
    public String profilePicUrl;
    public String likesText;
    public String commentsText;
    /**
     * Initial like and bookmark states, applied to the check boxes before their listeners are
     * attached.
     */
    boolean liked, bookmarked;
    LinkEnabledTextView captionView;
    TextView likesView, commentsView, userNameView;
    ImageView profileImage;
    SharedPreferences defaultPrefs;
    /**
     * Kept in a field so onAdLoaded can check that the ad it receives is the current one.
     */
    public NativeBannerAd nativeBannerAd;
    RelativeLayout nativeAdContainer;
    /**
     * userId feeds the follow button, the profile screen and the profile photo request. tappedText
     * keeps the last caption link the user tapped.
     */
    String userId, tappedText;
    SharedPreferences.Editor defaultEditor;
    CheckBox likeCheckBox, bookmarkCheckBox;
    /**
     * Raw counts parsed in onCreate. likesText and commentsText are their formatted forms and are
     * recomputed whenever these change.
     */
    int likeCount, commentCount;
    /**
     * Slide of the page last selected. It starts as slide 0 and is what repost and share act on.
     */
    CarouselItem currentSlide;
    /**
     * The same object as AppUtils.currentItem, read once in onCreate.
     */
    DownloadItem carouselData;
    Animation loadingAnimation;
    SwipeRefreshLayout swipeRefresh;
    /**
     * One dialog reused for all slide downloads. It holds the progress and finished sections and
     * the native banner ad container.
     */
    Dialog downloadDialog;
    /**
     * True only once the HD photo has loaded into the open profile photo dialog. It decides
     * whether Save writes the shown bitmap or starts a fresh download.
     */
    boolean hdPicLoaded;
    boolean nativeEnabled;
    FrameLayout imageFrame;
    InterstitialAd interstitialAd;
    /**
     * Preference file "BatchSave", holding the "AdClick" counter and the ad placement ids.
     */
    SharedPreferences batchPrefs;
    SharedPreferences.Editor batchEditor;

    /**
     * Closes the download dialog from its Done button, then lets RepostDialogs offer the rate
     * dialog based on the default preferences.
     */
    View.OnClickListener doneListener = new View.OnClickListener() {
        public void onClick(View view) {
            if (view.getId() == R.id.btnDone) {
                downloadDialog.dismiss();
                RepostDialogs.showRateDialogIfNotRated(CarouselDetailsProgram.this, defaultPrefs);
            }
        }
    };

    /**
     * Starts or resumes video when a page is selected, and blocks pull-to-refresh while the pager
     * is moving.
     */
    private class PageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrollStateChanged(int state) {
            // Pull-to-refresh is allowed only when the pager is idle, so a sideways drag between
            // slides is not taken as a refresh gesture.
            setSwipeRefreshEnabled(state == ViewPager.SCROLL_STATE_IDLE);
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {

            // Every page change, image or video, moves currentSlide, so repost and share follow
            // the visible slide.
            currentSlide = carouselData.slides.get(position);
            if (currentSlide.isVideo) {

                VideoView videoView = viewPager.findViewWithTag("video" + position);
                final ImageView imageView = viewPager.findViewWithTag("image" + position);
                final ImageView loadingView = viewPager.findViewWithTag("loading" + position);

                // Shows the thumbnail first and, once it has loaded, replaces it with the full
                // image in the same view. If the thumbnail fails, the view stays empty and the
                // full image is never requested.
                Picasso.with(getApplicationContext()).load(currentSlide.thumbnailUrl).noPlaceholder().into(imageView, new com.squareup.picasso.Callback() {
                    @Override
                    public void onSuccess() {
                        Picasso.with(getApplicationContext()).load(currentSlide.imageUrl).noPlaceholder().into(imageView);
                    }

                    @Override
                    public void onError() {

                    }
                });

                try {
                    // A VideoView that can pause already has a prepared player from an earlier
                    // visit, so it is resumed rather than loaded again.
                    if (videoView.canPause()) {

                        // A nonzero position was stored by onTabUnselected when this slide was
                        // left while playing, and it is used once and then reset to 0. For
                        // example, leaving at 5300 ms resumes at 5300 ms on return. With 0,
                        // nothing is started here.
                        if (currentSlide.getPlaybackPosition() != 0) {
                            videoView.seekTo(currentSlide.getPlaybackPosition());
                            videoView.start();
                            currentSlide.setPlaybackPosition(0);
                        }

                        // Restarting on completion makes each video loop.
                        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mp) {
                                videoView.start();
                            }
                        });

                    } else {

                        // First visit: the loading icon animates until the player is prepared. The
                        // thumbnail and icon are then hidden and playback starts.
                        loadingView.startAnimation(loadingAnimation);
                        videoView.setVideoPath(currentSlide.videoUrl);
                        videoView.requestFocus();
                        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                            @Override
                            public void onPrepared(MediaPlayer arg0) {

                                imageView.setVisibility(View.GONE);
                                loadingAnimation.cancel();
                                loadingAnimation.reset();
                                loadingView.clearAnimation();
                                loadingView.setVisibility(View.GONE);
                                videoView.start();
                            }
                        });

                        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mp) {
                                videoView.start();
                            }
                        });

                    }
                } catch (Exception e) {
                    // Any failure in the video setup is reported with a toast, and the loading
                    // icon is hidden so it does not stay on screen.
                    Toast.makeText(getApplicationContext(), "Error Cannot Play Video", Toast.LENGTH_LONG).show();
                    loadingView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * ViewPager does not call onPageSelected for the page shown at start, so this replays the
     * selection for the current item.
     */
    private class InitialPageSelector implements Runnable {
        public void run() {
            pageListener.onPageSelected(viewPager.getCurrentItem());
        }
    }

    /**
     * A single listener instance, shared by the pager and InitialPageSelector.
     */
    private ViewPager.OnPageChangeListener pageListener = new PageChangeListener();


    /**
     * whichAct 1 continues to Click with the tapped view, and 2 opens the saved screen. In
     * onClick, only the download button comes through here.
     */
    private void AdCall(int whichAct, View v) {

        // Counts taps up to two; at two an interstitial is tried before continuing
        int clicks = batchPrefs.getInt("AdClick", 0);
        // The counter stops at 2 and is reset to 0 only when an interstitial is dismissed, so
        // while no ad is ready every later tap tries again. Example: 0 becomes 1 and continues, 1
        // becomes 2 and tries the ad, and after dismissal it is 0 again.
        if (clicks < 2) {
            batchEditor.putInt("AdClick", clicks + 1).apply();
        }

        if (batchPrefs.getInt("AdClick", 0) == 2) {

            loadFullScreen(whichAct, v);

        } else {
            GoNext(whichAct, v);
        }
    }

    /**
     * Performs the action that AdCall deferred. Any other whichAct value does nothing.
     */
    private void GoNext(int whichAct, View v) {
        if (whichAct == 1) {
            Click(v);
        } else if (whichAct == 2) {
            startActivity(new Intent(getApplicationContext(), SavedProgram.class));
        }
    }

    /**
     * Fills nativeAdContainer with a fresh native_banner layout for the loaded ad, and registers
     * only the title and the call-to-action button as clickable.
     */
    private void inflateNbAd(final NativeBannerAd nbAd) {

        // Drops any earlier view registration before the ad is bound to the new layout.
        nbAd.unregisterView();
        LayoutInflater inflater = LayoutInflater.from(this);
        LinearLayout adView = (LinearLayout) inflater.inflate(R.layout.native_banner, nativeAdContainer, false);
        nativeAdContainer.addView(adView);
        RelativeLayout adChoicesContainer = adView.findViewById(R.id.ad_choices_container);
        AdChoicesView adChoicesView = new AdChoicesView(this, nbAd, true);
        adChoicesContainer.addView(adChoicesView, 0);
        TextView nativeAdTitle = adView.findViewById(R.id.native_ad_title);
        TextView nativeAdSocialContext = adView.findViewById(R.id.native_ad_social_context);
        TextView sponsoredLabel = adView.findViewById(R.id.native_ad_sponsored_label);
        AdIconView nativeAdIconView = adView.findViewById(R.id.native_icon_view);
        Button nativeAdCallToAction = adView.findViewById(R.id.native_ad_call_to_action);
        nativeAdCallToAction.setText(nbAd.getAdCallToAction());
        // INVISIBLE rather than GONE keeps the button's space in the layout when the ad has no
        // call to action.
        nativeAdCallToAction.setVisibility(
                nbAd.hasCallToAction() ? View.VISIBLE : View.INVISIBLE);
        nativeAdTitle.setText(nbAd.getAdvertiserName());
        nativeAdSocialContext.setText(nbAd.getAdSocialContext());
        sponsoredLabel.setText(nbAd.getSponsoredTranslation());
        List<View> clickableViews = new ArrayList<>();
        clickableViews.add(nativeAdTitle);
        clickableViews.add(nativeAdCallToAction);
        nbAd.registerViewForInteraction(
                adView,
                nativeAdIconView,
                clickableViews);

    }

    /**
     * Loads the native banner shown inside downloadDialog. The container stays hidden unless this
     * exact ad loads.
     */
    private void loadNativeBannerAd(){

        // The placement id comes from the "fb_nb2" key in the BatchSave file, with a literal
        // fallback.
        nativeBannerAd = new NativeBannerAd(this,batchPrefs.getString("fb_nb2","YOUR_PLACEMENT_ID"));
        nativeBannerAd.setAdListener(new NativeAdListener() {
            @Override
            public void onMediaDownloaded(Ad ad) {
            }

            @Override
            public void onError(Ad ad, AdError adError) {
                // A failed load hides the container, so the dialog shows no empty ad space.
                nativeAdContainer.setVisibility(View.GONE);
            }

            @Override
            public void onAdLoaded(Ad ad) {

                // A load event for any ad other than the one held in nativeBannerAd hides the
                // container instead of filling it.
                if (nativeBannerAd == null || nativeBannerAd != ad) {
                    nativeAdContainer.setVisibility(View.GONE);
                    return;
                }

                nativeAdContainer.setVisibility(View.VISIBLE);
                inflateNbAd(nativeBannerAd);
            }

            @Override
            public void onAdClicked(Ad ad) {

            }

            @Override
            public void onLoggingImpression(Ad ad) {
            }
        });

        nativeBannerAd.loadAd();
    }

    /**
     * Saves a profile photo URL as fileName plus ".jpg", using the post's file name field rather
     * than the random name built for the dialog.
     */
    private void downloadProfilePic(String mediaUrl) {

        // With "hideDialog" set, the download goes to ForegroundService as a single non-video
        // source. The toast text depends on whether the service was already running at the moment
        // it is checked.
        if (defaultPrefs.getBoolean("hideDialog", false)) {
            Intent intent = new Intent(CarouselDetailsProgram.this, ForegroundService.class);
            intent.setAction("com.branovel.zx.foregroundservice.action.startforeground");
            ArrayList<DownloadSource> sources = new ArrayList<>();
            sources.add(new DownloadSource(mediaUrl, fileName + ".jpg", false));
            intent.putExtra("listSources", sources);
            startService(intent);
            Toast.makeText(CarouselDetailsProgram.this, ForegroundService.isRunning ? "Added to download queue" : "Downloading in background", Toast.LENGTH_SHORT).show();
        } else {
            // Otherwise the in-app downloader runs with a new progress dialog, is set to dismiss
            // it, and reports through ProfilePicDownloadListener.
            RepostDownloader downloader = new RepostDownloader(this, new CarouselDetailsProgram.ProfilePicDownloadListener());
            DownloadItem profileItem = new DownloadItem(mediaUrl, null, null);
            profileItem.fileName = fileName + ".jpg";
            ArrayList<DownloadItem> listItems = new ArrayList<>();
            listItems.add(profileItem);
            downloader.setDismissDialog(true);
            downloader.startDownload(listItems, hideAd, RepostDialogs.createProgressDialog(this));
        }
    }

    /**
     * Callbacks for the profile photo download started by downloadProfilePic, which is why the
     * success text mentions the profile photo.
     */
    private class ProfilePicDownloadListener implements RepostDownloader.DownloadListener {

        /**
         * The snackbar is anchored to swipeRefresh, and its VIEW SAVED action opens the saved
         * screen.
         */
        @Override
        public void onSucceeded() {
            if (getApplicationContext() != null) {
                final Snackbar snackbar = Snackbar.make(swipeRefresh, "Profile photo has been saved to Gallery", Snackbar.LENGTH_LONG);
                snackbar.setAction("VIEW SAVED", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        snackbar.dismiss();
                        startActivity(new Intent(getApplicationContext(), SavedProgram.class));
                    }
                });
                snackbar.setActionTextColor(Color.YELLOW);
                snackbar.show();
            }

        }

        /**
         * Shows a cancelled message if the download was cancelled, and a connection error message
         * otherwise.
         */
        @Override
        public void onFinished(boolean cancelled) {
            Snackbar.make(swipeRefresh, (cancelled) ? "Download Cancelled" : "Connection Error, Try again", Snackbar.LENGTH_SHORT).show();
        }

        @Override
        public void onMovedToBackground() {
            Snackbar.make(swipeRefresh, (ForegroundService.isRunning) ? "Added to download queue" : "Downloading in background", Snackbar.LENGTH_SHORT).show();
        }

    }

    /**
     * The dialog appears at once, before the user info request completes, and its Save button is
     * wired only after a response arrives. Both parameters are captured by the callbacks, and
     * userId here hides the field of the same name.
     */
    private void showProfilePicDialog(final String picFileName, final String userId) {

        hdPicLoaded = false;
        final Dialog dialog = new Dialog(this, R.style.CustomDialogTheme);
        final View contentView = getLayoutInflater().inflate(R.layout.profile_pic_dialog, null);
        dialog.setContentView(contentView);

        final PhotoView photoView = contentView.findViewById(R.id.ivHdProfilePic);
        final View progressWheel = contentView.findViewById(R.id.progressWheel1);

        // Square view 20 px smaller than AppUtils.screenWidth on each side; for example, 1080 gives
        // 1060 x 1060.
        photoView.setLayoutParams(new FrameLayout.LayoutParams(AppUtils.screenWidth - 20, AppUtils.screenWidth - 20));
        // The standard-resolution photo is shown while the HD lookup runs.
        Picasso.with(getApplicationContext()).load(profilePicUrl).noPlaceholder().into(photoView);

        // The request runs on OkHttp's background thread, so all view work in its callbacks is
        // posted back with runOnUiThread.
        MyApplication.getInstance().getHttpClient().newCall(InstagramApi.instance.withHeaders(new Request.Builder().url(
                InstagramApi.instance.userInfoUrl(userId)).get().build())).enqueue(new okhttp3.Callback() {

            public void onResponse(Call call, Response response) {

                String hdpicUrl = "";
                try{

                    // Any failure here, whether a bad body, a missing user or info map, or a wrong
                    // map type, falls back to the standard photo URL, so Save always has a URL to
                    // use.
                    ProfileResponse profileResponse = new Gson().fromJson(response.body().string(), ProfileResponse.class);
                    LinkedTreeMap<String, String> urlMap = (LinkedTreeMap<String, String>) profileResponse.getUser().getHdProfilePicUrlInfo();
                    hdpicUrl = urlMap.get("url");

                } catch (Exception e) {
                    hdpicUrl = profilePicUrl;
                }

                // Copied into a final local so the UI-thread runnables and the save task can
                // capture it.
                final String finalUrl = hdpicUrl;
                runOnUiThread(new Runnable() {
                    public void run() {
                        // Loads the chosen URL over the standard image. PhotoLoadCallback decides
                        // whether Save reuses this image.
                        Picasso.with(getApplicationContext()).load(finalUrl).noPlaceholder().into(photoView, new PhotoLoadCallback());
                        contentView.findViewById(R.id.btnSave).setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                // hdPicLoaded is set only after the image has loaded into the view.
                                // It is reset at the start of this method, so it never carries
                                // over from an earlier dialog.
                                if (hdPicLoaded) {
                                    // The save runs on a new thread because Picasso's blocking
                                    // get() may not be called on the main thread. The dialog
                                    // closes and the snackbar shows without waiting for the write
                                    // to finish.
                                    new Thread(new SaveImageTask()).start();
                                    dialog.dismiss();
                                    final Snackbar snackbar = Snackbar.make(swipeRefresh, "Profile photo has been saved to Gallery", Snackbar.LENGTH_LONG);
                                    snackbar.setAction("VIEW SAVED", new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            snackbar.dismiss();
                                            startActivity(new Intent(getApplicationContext(), SavedProgram.class));
                                        }
                                    });
                                    snackbar.setActionTextColor(Color.YELLOW);
                                    snackbar.show();
                                } else {
                                    dialog.dismiss();
                                    // If the image is not on screen yet, the URL is downloaded
                                    // through the regular path instead.
                                    downloadProfilePic(finalUrl);
                                }
                            }

                            class SaveImageTask implements Runnable {

                                public void run() {
                                    try {
                                        // The file is written under InitialProgram.strPic using
                                        // this method's picFileName parameter, not the field.
                                        File copyFile = new File(InitialProgram.strPic + "/" + picFileName + ".jpg");
                                        // Fetches the bitmap again for the same URL, which Picasso
                                        // may serve from its cache, and writes it as JPEG at
                                        // quality 100.
                                        Bitmap bm = Picasso.with(getApplicationContext()).load(finalUrl).get();
                                        try (FileOutputStream out = new FileOutputStream(copyFile)) {
                                            bm.compress(Bitmap.CompressFormat.JPEG, 100, out);
                                        }
                                        // Registers the new file with the media scanner so it
                                        // appears in the gallery.
                                        AppUtils.scanMediaFile(getApplicationContext(), copyFile,"image/*");
                                    } catch (Exception e1) {
                                        // Any failure in fetching, writing or scanning falls back
                                        // to downloadProfilePic on the UI thread.
                                        runOnUiThread(new SaveRetryTask());
                                    }
                                }

                                class SaveRetryTask implements Runnable {
                                    public void run() {
                                        downloadProfilePic(finalUrl);
                                    }
                                }
                            }
                        });
                    }

                    // Both outcomes hide the spinner. Only success sets hdPicLoaded, so after a
                    // failed HD load Save uses the download path.
                    class PhotoLoadCallback implements com.squareup.picasso.Callback {

                        @Override
                        public void onSuccess() {
                            hdPicLoaded = true;
                            progressWheel.setVisibility(View.GONE);
                        }

                        @Override
                        public void onError() {
                            progressWheel.setVisibility(View.GONE);
                        }
                    }
                });
            }

            // On network failure the dialog closes with a toast, so its Save button is never
            // wired.
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(getApplicationContext(), "Error in connection", Toast.LENGTH_SHORT).show();
                        dialog.dismiss();
                    }
                });
            }
        });
        dialog.show();
    }

    /**
     * The null check covers calls made before swipeRefresh is assigned in onCreate.
     */
    private void setSwipeRefreshEnabled(boolean enabled) {
        if (this.swipeRefresh != null) {
            this.swipeRefresh.setEnabled(enabled);
        }
    }

    /**
     * Builds the download list for the tapped button and starts it. The listener chooses what
     * happens after success from the same view's id. Download takes every slide, while repost and
     * share take only currentSlide.
     */
    public void Click(View view) {
        RepostDownloader downloader = new RepostDownloader(this, new RepostDownloader.DownloadListener() {
            @Override
            public void onSucceeded() {
                if (getApplicationContext() != null) {
                    // For a plain download, the dialog switches from its progress section to its
                    // finished section.
                    if (view.getId() == R.id.btn_download) {
                        finishedLayout.setVisibility(View.VISIBLE);
                        progressLayout.setVisibility(View.GONE);
                    } else if (view.getId() == R.id.btn_repost) {

                        // The file is looked up in the video or picture folder under the slide's
                        // file name, the same name given to its DownloadItem below.
                        String filePath = (currentSlide.isVideo ? InitialProgram.strVideo : InitialProgram.strPic) + "/" + currentSlide.fileName;

                        // With "copyCaption" on, a repost header naming the author is put on the
                        // clipboard with the caption.
                        if (defaultPrefs.getBoolean("copyCaption", true)) {
                            ClipboardManager clipboard = (ClipboardManager) getApplicationContext().getSystemService(Context.CLIPBOARD_SERVICE);
                            clipboard.setText("#Repost from @" + username + " by @DemoShare\n•••\n" + caption);

                            // The dialog path returns early and reposts only if the user accepts.
                            // Without the dialog, or without caption copying, the repost starts at
                            // once.
                            if (defaultPrefs.getBoolean("ShowCaptionDialog", true)) {

                                RepostDialogs.showRepostDialog(CarouselDetailsProgram.this, new RepostDialogs.RepostListener() {
                                    @Override
                                    public void onAccepted() {
                                        AppUtils.repostMedia(CarouselDetailsProgram.this, currentSlide.isVideo ? "video/*" : "image/*", filePath);
                                    }
                                });

                                return;
                            }
                        }
                        AppUtils.repostMedia(CarouselDetailsProgram.this, currentSlide.isVideo ? "video/*" : "image/*", filePath);
                    }

                    else if (view.getId() == R.id.btn_share) {
                        Intent shareIntent = new Intent(Intent.ACTION_SEND);
                        // The saved file is shared through the app's FileProvider authority, and
                        // the read grant added below lets the receiving app open it.
                        Uri sourceUri = FileProvider.getUriForFile(CarouselDetailsProgram.this, "com.branovel.fileprovider", new File((currentSlide.isVideo ? InitialProgram.strVideo : InitialProgram.strPic) + "/" + currentSlide.fileName));
                        shareIntent.setType(currentSlide.isVideo ? "video/*" : "image/*");
                        shareIntent.putExtra(Intent.EXTRA_STREAM, sourceUri);

                        // Promo text is added to every third share
                        int shareCount = defaultPrefs.getInt("randomThree", 2);
                        // The counter defaults to 2 and is saved after every share, with commit
                        // writing it synchronously. Example: 2 adds no text and stores 3, 3 adds
                        // the text and stores 4, and the next text comes at 6.
                        if (shareCount % 3 == 0) {
                            shareIntent.putExtra(Intent.EXTRA_TEXT, (currentSlide.isVideo ? "Video" : "Picture") + " shared from Instagram by DemoShare app.\ndemoshare.example/app");
                        } defaultEditor.putInt("randomThree", shareCount + 1);
                        defaultEditor.commit();
                        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        startActivity(Intent.createChooser(shareIntent, "Share " + (currentSlide.isVideo ? "Video" : "Picture") + " using"));
                    }
                }
            }

            @Override
            public void onFinished(boolean cancelled) {
                // A finish that was not cancelled is reported as a failed request.
                Snackbar.make(viewPager, !cancelled ? "Request Failed. Check Connection" : "Request cancelled", Snackbar.LENGTH_SHORT).show();
            }

            @Override
            public void onMovedToBackground() {
                Snackbar.make(swipeRefresh, ForegroundService.isRunning ? "Added to download queue" : "Downloading in background", Snackbar.LENGTH_SHORT).show();
            }
        });
        ArrayList<DownloadItem> itemSource = new ArrayList<>();

        switch (view.getId()) {
            case R.id.btn_download:
                // setFromRepost(false) marks a plain download, the only kind that can go to
                // ForegroundService below.
                downloader.setFromRepost(false);

                for (CarouselItem item: carouselData.slides) {
                    DownloadItem downloadItemFile;

                    // Media type 1 marks a video and also fills videoUrl, which the
                    // ForegroundService branch reads. Media type 0 marks an image.
                    if (item.isVideo) {
                        downloadItemFile = new DownloadItem(item.videoUrl, "", item.fileName, 1);
                        downloadItemFile.videoUrl = item.videoUrl;
                    } else {
                        downloadItemFile = new DownloadItem(item.imageUrl, "", item.fileName, 0);
                    }
                    itemSource.add(downloadItemFile);
                }
                break;

            case R.id.btn_repost:

                downloader.setFromRepost(true);
                DownloadItem downloadItemFile;

                if (currentSlide.isVideo) {
                    downloadItemFile = new DownloadItem(currentSlide.videoUrl, "", currentSlide.fileName, 1);
                    downloadItemFile.videoUrl = currentSlide.videoUrl;
                } else {
                    downloadItemFile = new DownloadItem(currentSlide.imageUrl, "", currentSlide.fileName, 0);
                }
                itemSource.add(downloadItemFile);
                break;

            case R.id.btn_share:

                if (currentSlide.isVideo) {
                    downloadItemFile = new DownloadItem(currentSlide.videoUrl, "", currentSlide.fileName, 1);
                    downloadItemFile.videoUrl = currentSlide.videoUrl;
                } else {
                    downloadItemFile = new DownloadItem(currentSlide.imageUrl, "", currentSlide.fileName, 0);
                }
                itemSource.add(downloadItemFile);
                // Share is flagged as a repost as well, so it always uses the in-app downloader.
                downloader.setFromRepost(true);
                break;
        }

        // Only a plain download with "hideDialog" set goes to ForegroundService. Everything else
        // uses the in-app downloader and shows the progress part of downloadDialog.
        if (defaultPrefs.getBoolean("hideDialog", false) && !downloader.getFromRepost()) {
            Intent intent = new Intent(CarouselDetailsProgram.this, ForegroundService.class);
            intent.setAction("com.branovel.zx.foregroundservice.action.startforeground");
            ArrayList<DownloadSource> sources = new ArrayList<>();
            for (DownloadItem downloadItem : itemSource) {
                // Video sources are flagged true and take videoUrl, while images are flagged false
                // and take imageUrl.
                if (downloadItem.mediaType == 1) {
                    sources.add(new DownloadSource(downloadItem.videoUrl, downloadItem.fileName, true));
                } else sources.add(new DownloadSource(downloadItem.imageUrl, downloadItem.fileName, false));
            }
            intent.putExtra("listSources", sources);
            startService(intent);
            Snackbar.make(swipeRefresh, ForegroundService.isRunning ? "Added to download queue" : "Downloading in background", Snackbar.LENGTH_SHORT).show();
        } else {
            downloader.startDownload(itemSource, hideAd, downloadDialog);

            // Resets the dialog to its progress section, in case it still shows the finished
            // section from an earlier download.
            progressLayout.setVisibility(View.VISIBLE);
            finishedLayout.setVisibility(View.GONE);

        }
    }

    /**
     * Shows the interstitial if one is loaded and runs the deferred action when it is dismissed or
     * fails. With nothing loaded, the action runs at once and the tap counter stays at 2.
     */
    public void loadFullScreen(final int action, final View v) {

        if (interstitialAd.isAdLoaded()) {
            interstitialAd.show();

            interstitialAd.setAdListener(new InterstitialAdListener() {
                @Override
                public void onInterstitialDisplayed(Ad ad) {

                }

                @Override
                public void onInterstitialDismissed(Ad ad) {
                    // After a shown ad, the counter starts over and a new ad is loaded for the
                    // next round.
                    batchEditor.putInt("AdClick", 0).apply();
                    interstitialAd.loadAd();
                    GoNext(action, v);
                }

                @Override
                public void onError(Ad ad, AdError adError) {
                    GoNext(action, v);
                }

                @Override
                public void onAdLoaded(Ad ad) {
                }

                @Override
                public void onAdClicked(Ad ad) {

                }

                @Override
                public void onLoggingImpression(Ad ad) {

                }

            });
        } else {
            GoNext(action, v);
        }
    }

    /**
     * Puts the refreshed counts and caption on screen with the same texts onCreate uses. It is
     * posted from the refresh callback because that callback runs off the UI thread.
     */
    private class UpdateCountsUi implements Runnable {

        public void run() {

            likesView.setText(likesText + " likes");
            commentsView.setText(commentCount < 1 ? "Be a first to comment on this Album" : "View all " + commentsText + " comments");
            captionView.setLinkedText(caption);
        }
    }

    /**
     * StopRefreshOnSuccess, StopRefreshOnError and StopRefreshOnFailure each only end the refresh
     * spinner on the UI thread.
     */
    private class StopRefreshOnSuccess implements Runnable {

        public void run() {
            swipeRefresh.setRefreshing(false);
        }
    }

    private class StopRefreshOnError implements Runnable {
        public void run() {
            swipeRefresh.setRefreshing(false);
        }
    }

    private class StopRefreshOnFailure implements Runnable {
        public void run() {
            swipeRefresh.setRefreshing(false);
        }
    }

    /**
     * Routes taps on caption links. Text containing '#' opens the hashtag screen with every '#'
     * removed, and otherwise text containing '@' opens the profile screen by username. '#' is
     * checked first, so "#a@b" opens the hashtag screen as "a@b", and text with neither character
     * does nothing.
     */
    @Override
    public void onResult(View view, String tappedText) {
        this.tappedText = tappedText;
        if (tappedText.contains("#")) {
            Intent intent = new Intent(getApplicationContext(), HashTagImagesProgram.class);
            intent.putExtra("tagName", this.tappedText.replace("#", ""));
            startActivity(intent);
        } else if (tappedText.contains("@")) {
            Intent intent = new Intent(getApplicationContext(), ProfileInfoProgram.class);
            intent.putExtra("username", this.tappedText.replace("@", ""));
            startActivity(intent);
        }
    }


    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 789 is the request code used when the comments screen is opened, and only a positive
        // number of added comments changes anything. Example: 12 comments plus 3 added gives 15,
        // and the label becomes "View all " plus the formatted 15.
        if (requestCode == 789 && resultCode == RESULT_OK && data != null) {
            int noOfCommentsAdded = data.getIntExtra("noOfCommentsAdded", 0);
            if (noOfCommentsAdded > 0) {
                this.commentCount += noOfCommentsAdded;
                this.commentsText = AppUtils.formatCount(this.commentCount, 0);
                this.commentsView.setText("View all " + this.commentsText + " comments");
                // currentItem.commentCount holds the comment count as text; onCreate parses it back
                // with Integer.parseInt.
                AppUtils.currentItem.commentCount = this.commentCount + "";
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Download taps go through the ad counter, while repost and share go straight to Click.
     */
    public void onClick(View v) {

        if(v.getId() == R.id.btn_download){
            AdCall(1,v);
        }else{
            Click(v);
        }

    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen on while the post, which may hold videos, is open.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        this.defaultPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        this.defaultEditor = this.defaultPrefs.edit();

        // The post is passed through the static AppUtils.currentItem. Without it the screen
        // closes before any view is set up.
        carouselData = AppUtils.currentItem;

        if (carouselData == null) {
            finish();
            return;
        } else {
            // likeCount and commentCount must hold
            // whole-number strings, or parseInt throws
            // NumberFormatException.
            this.sourceUrl = this.carouselData.imageUrl;
            this.fileName = this.carouselData.fileName;
            this.username = this.carouselData.username;
            this.caption = this.carouselData.caption;
            this.likeCount = Integer.parseInt(this.carouselData.likeCount);
            this.commentCount = Integer.parseInt(this.carouselData.commentCount);
            this.likesText = AppUtils.formatCount(this.likeCount, 0);
            this.commentsText = AppUtils.formatCount(this.commentCount, 0);
            this.fullName = this.carouselData.fullName;
            this.mediaId = this.carouselData.id;
            this.liked = this.carouselData.liked;
            this.bookmarked = this.carouselData.bookmarked;

            // A null slides list closes the screen, and an empty list makes
            // get(0) throw, so at least one slide is required.
            if (this.carouselData.slides == null) {
                // finish only takes effect after onCreate returns, so the toast still shows.
                finish();
                Toast.makeText(this, "Something went wrong. Try again or restart app!", Toast.LENGTH_SHORT).show();
                return;
            }
            currentSlide = carouselData.slides.get(0);
        }
        // The layout is set only after both checks pass, so the findViewById calls below run only
        // for a valid post.
        setContentView(R.layout.prog_carousel_details);

        batchPrefs = getSharedPreferences("BatchSave", Context.MODE_PRIVATE);
        batchEditor = batchPrefs.edit();

        // The interstitial is loaded up front so it may be ready by the time the tap counter
        // reaches 2. Its placement id comes from "fb_int1".
        interstitialAd = new InterstitialAd(this, batchPrefs.getString("fb_int1", "YOUR_PLACEMENT_ID"));
        interstitialAd.loadAd();

        TextView followBtn = findViewById(R.id.tvFollow);

        // The follow button shows Following, otherwise Requested for a pending request, otherwise
        // Follow. Without friendship data it is hidden.
        if(carouselData.friendship != null) {
            followBtn.setText((carouselData.friendship.getFollowing()) ? "Following" : (carouselData.friendship.getOutgoingRequest()) ? "Requested" : "Follow");
            FollowButtonListener followButtonListener = new FollowButtonListener(this, carouselData.friendship, fullName, carouselData.userId);
            followBtn.setOnClickListener(followButtonListener);
        } else {
            followBtn.setVisibility(View.GONE);
        }

        // A swipe from the left edge closes the screen through SwipeBackActivity.
        getSwipeBackLayout().setEdgeTrackingEnabled(SwipeBackLayout.EDGE_LEFT);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        this.viewPager = findViewById(R.id.viewPager);

        this.hideAd = this.defaultPrefs.getBoolean("hideAd", true);
        this.nativeEnabled = this.defaultPrefs.getBoolean("nativeEnabled", false);
        final CarouselAdapter carouselAdapter = new CarouselAdapter(this, this.carouselData.slides);
        this.loadingAnimation = AnimationUtils.loadAnimation(this, R.anim.animation_video_icon);
        this.viewPager.setAdapter(carouselAdapter);
        final TabLayout tabLayout = findViewById(R.id.tabLayout);
        // The tab dots follow the pager pages, and the second argument lets the tabs refresh when
        // the adapter's data changes.
        tabLayout.setupWithViewPager(this.viewPager, true);
        this.viewPager.setOnPageChangeListener(this.pageListener);

        // The download dialog is built once here and reused. setCancelable(false) stops back
        // presses and outside taps from closing it.
        final View dialogLayout = getLayoutInflater().inflate(R.layout.download_progress_dialog, null);
        downloadDialog = new Dialog(this, R.style.CustomDialogTheme);
        downloadDialog.setContentView(dialogLayout);
        downloadDialog.setCancelable(false);
        this.progressLayout = dialogLayout.findViewById(R.id.llDownloading);
        this.finishedLayout = dialogLayout.findViewById(R.id.llFinished);
        // The native banner lives inside this dialog, so it is loaded once here and seen only
        // while the dialog is open.
        nativeAdContainer = dialogLayout.findViewById(R.id.native_banner_ad_container);
        loadNativeBannerAd();
        dialogLayout.findViewById(R.id.btnDone).setOnClickListener(this.doneListener);
        dialogLayout.findViewById(R.id.btnView).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                downloadDialog.dismiss();
                startActivity(new Intent(getApplicationContext(), SavedProgram.class));
            }
        });

        // Only the unselect callback does any work.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            public void onTabSelected(TabLayout.Tab tab) {
            }

            public void onTabUnselected(TabLayout.Tab tab) {

                // When a video slide loses selection while playing, its position is stored on the
                // slide and the video is paused, and onPageSelected resumes from that position.
                // Errors such as a missing view are ignored.
                CarouselItem item = carouselData.slides.get(tab.getPosition());
                if (item.isVideo) {

                    try {

                        VideoView videoView = viewPager.findViewWithTag("video" + tab.getPosition());
                        if (videoView.isPlaying()) {

                            item = carouselData.slides.get(tab.getPosition());
                            item.setPlaybackPosition(videoView.getCurrentPosition());
                            videoView.pause();
                        }

                    } catch (Exception e) {
                    }
                }
            }

            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        this.userNameView = findViewById(R.id.tvUserName);
        this.likesView = findViewById(R.id.tvLikes);
        this.commentsView = findViewById(R.id.tvComments);

        this.likesView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(CarouselDetailsProgram.this, ViewLikesActivity.class);
                intent.putExtra("imgId", CarouselDetailsProgram.this.mediaId);
                CarouselDetailsProgram.this.startActivity(intent);
            }
        });
        this.commentsView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(CarouselDetailsProgram.this, ViewCommentsActivity.class);
                intent.putExtra("imgId", CarouselDetailsProgram.this.mediaId);
                // Opened for result with code 789, so onActivityResult can add the new comments to
                // the count.
                CarouselDetailsProgram.this.startActivityForResult(intent, 789);
            }
        });
        this.profileImage = findViewById(R.id.ivDp);
        this.profilePicUrl = this.carouselData.profilePicUrl;
        this.userId = this.carouselData.userId;
        this.profileImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The file name gets a random suffix from 0 to 99, for example "Alice_42".
                CarouselDetailsProgram.this.showProfilePicDialog(CarouselDetailsProgram.this.fullName + "_" + new Random().nextInt(100), CarouselDetailsProgram.this.userId);
            }
        });
        this.imageFrame = findViewById(R.id.flImage);
        this.userNameView.setText(this.username);
        this.userNameView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(CarouselDetailsProgram.this.getApplicationContext(), ProfileInfoProgram.class);
                intent.putExtra("userId", CarouselDetailsProgram.this.userId);
                intent.putExtra("fromDetails", true);
                CarouselDetailsProgram.this.startActivity(intent);
            }
        });
        this.likesView.setText(this.likesText + " likes");
        this.commentsView.setText(this.commentCount < 1 ? "Be a first to comment on this Album" : "View all " + this.commentsText + " comments");
        // The image frame is square, with both sides equal to AppUtils.screenWidth.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) this.imageFrame.getLayoutParams();
        params.width = AppUtils.screenWidth;
        params.height = AppUtils.screenWidth;
        this.imageFrame.setLayoutParams(params);

        findViewById(R.id.btn_download).setOnClickListener(this);
        findViewById(R.id.btn_repost).setOnClickListener(this);
        findViewById(R.id.btn_share).setOnClickListener(this);
        this.captionView = findViewById(R.id.tvCaption);
        // LinkMovementMethod makes the caption's links tappable, and taps come back through
        // onResult because this activity is set as the link click listener below.
        this.captionView.setMovementMethod(LinkMovementMethod.getInstance());
        this.captionView.setLinkedText(this.caption);
        this.captionView.setTextColor(getResources().getColor(R.color.text_black));
        this.captionView.setLinkTextColor(getResources().getColor(R.color.linkColor));
        this.captionView.setOnTextLinkClickListener(this);
        this.likeCheckBox = findViewById(R.id.btn_liked);
        // The state is set before the listener is attached, so the initial value does not change
        // the count.
        this.likeCheckBox.setChecked(this.liked);
        // The count changes locally and is written back to currentItem.likeCount as text. The
        // request result is ignored, so the UI is not reverted if it fails.
        this.likeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppUtils.currentItem.liked = isChecked;
                // Example: with 120 likes, checking gives 121 and unchecking goes back to 120.
                CarouselDetailsProgram.this.likeCount = isChecked ? CarouselDetailsProgram.this.likeCount + 1 : CarouselDetailsProgram.this.likeCount - 1;
                AppUtils.currentItem.likeCount = CarouselDetailsProgram.this.likeCount + "";
                CarouselDetailsProgram.this.likesText = AppUtils.formatCount(CarouselDetailsProgram.this.likeCount, 0);
                CarouselDetailsProgram.this.likesView.setText(CarouselDetailsProgram.this.likesText + " likes");
                InstagramApi.instance.setMediaLike(isChecked, CarouselDetailsProgram.this.mediaId, new okhttp3.Callback() {
                    public void onFailure(Call call, IOException e) {
                    }

                    public void onResponse(Call call, Response response) {
                    }
                });
            }
        });
        // Only a first slide that is a video needs the replayed selection that starts its
        // playback. Posting waits until the pager has laid out its pages.
        if (currentSlide.isVideo) {
            this.viewPager.post(new InitialPageSelector());
        }
        // After the circular profile image loads, ImageLoadCallback may show the one-time tip.
        Picasso.with(getApplicationContext()).load(this.profilePicUrl).transform(new CircleTransform()).fit().into(this.profileImage, new ImageLoadCallback());
        this.swipeRefresh = findViewById(R.id.swiperefresh);
        this.swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            // Refresh requests the media info for mediaId and, on an "ok" status, updates the
            // caption and counts both here and in currentItem.
            public void onRefresh() {
                MyApplication.getInstance().getHttpClient().newCall(InstagramApi.instance.withHeaders(new Request.Builder().url(InstagramApi.instance.mediaInfoUrl(CarouselDetailsProgram.this.mediaId)).get().build())).enqueue(new okhttp3.Callback() {
                    public void onResponse(Call call, Response response) {
                        // The spinner stops as soon as any response arrives, before the body is
                        // parsed.
                        CarouselDetailsProgram.this.runOnUiThread(new StopRefreshOnSuccess());
                        try {
                            FeedResponse2 feedResponse = new Gson().fromJson(response.body().string(), FeedResponse2.class);
                            if (feedResponse.getStatus().equals("ok")) {
                                // Only the first returned item is used. An empty list throws and
                                // is handled by the catch below.
                                MediaItem2 item = feedResponse.getItems().get(0);
                                TextResponse captionResponse = item.getCaption();
                                // A missing caption becomes an empty string.
                                CarouselDetailsProgram.this.caption = captionResponse != null ? captionResponse.getText() : "";
                                AppUtils.currentItem.caption = CarouselDetailsProgram.this.caption;
                                CarouselDetailsProgram.this.likeCount = Integer.parseInt(item.getLikeCount() + "");
                                CarouselDetailsProgram.this.commentCount = Integer.parseInt(item.getCommentCount() + "");
                                // Counts are written back into currentItem in the same text form
                                // that onCreate reads.
                                AppUtils.currentItem.likeCount = CarouselDetailsProgram.this.likeCount + "";
                                AppUtils.currentItem.commentCount = item.getCommentCount() + "";
                                CarouselDetailsProgram.this.likesText = AppUtils.formatCount(CarouselDetailsProgram.this.likeCount, 0);
                                CarouselDetailsProgram.this.commentsText = AppUtils.formatCount(CarouselDetailsProgram.this.commentCount, 0);
                                CarouselDetailsProgram.this.runOnUiThread(new UpdateCountsUi());
                            }
                        } catch (IOException | RuntimeException e) {
                            e.printStackTrace();
                            CarouselDetailsProgram.this.runOnUiThread(new StopRefreshOnError());
                        }
                    }

                    public void onFailure(Call call, IOException e) {
                        CarouselDetailsProgram.this.runOnUiThread(new StopRefreshOnFailure());
                    }
                });
            }
        });
        this.bookmarkCheckBox = findViewById(R.id.btn_bookmark);

        // The bookmark control is shown only when the item can be saved; otherwise it stays
        // hidden and unwired.
        if (carouselData.canSave) {

            this.bookmarkCheckBox.setChecked(this.bookmarked);
            this.bookmarkCheckBox.setOnCheckedChangeListener(new BookmarkCheckListener());

        } else {

            this.bookmarkCheckBox.setVisibility(View.GONE);
        }

        final ImageView heartView = findViewById(R.id.ivHeart);
        // Double-tapping a slide plays a heart pulse and checks the like box when the animation
        // starts. If the box is already checked, no change event fires, so a double tap never
        // unlikes or counts twice.
        carouselAdapter.setDoubleTapListener(new CarouselAdapter.DoubleTapListener() {
            @Override
            public void onDoubleTap() {
                final Animation pulse = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.pulse_fade_in);
                pulse.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        heartView.setVisibility(View.VISIBLE);
                        likeCheckBox.setChecked(true);
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        heartView.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });

                heartView.startAnimation(pulse);
            }
        });
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.details_view, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Runs once the profile image is shown. The quick tip appears only while "detailHint" is true,
     * and the flag is then cleared so the tip does not repeat.
     */
    private class ImageLoadCallback implements com.squareup.picasso.Callback {
        public void onSuccess() {
            // A BadTokenException, raised when the window can no longer show a dialog, is ignored
            // before the flag is cleared, so the tip can appear on a later visit.
            try {
                if (CarouselDetailsProgram.this.defaultPrefs.getBoolean("detailHint", true)) {
                    RepostDialogs.showQuickTipDialog(CarouselDetailsProgram.this, SourceType.TYPE_USERNAME);
                    SharedPreferences.Editor editor = CarouselDetailsProgram.this.defaultPrefs.edit();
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
     * The item's bookmarked field stores the bookmark state. The request result is ignored.
     */
    private class BookmarkCheckListener implements CompoundButton.OnCheckedChangeListener {
        /**
         * Keeps the activity field and the shared item in step with the box.
         */
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            AppUtils.currentItem.bookmarked = isChecked;
            CarouselDetailsProgram.this.bookmarked = isChecked;
            InstagramApi.instance.setMediaSaved(isChecked, CarouselDetailsProgram.this.mediaId, new okhttp3.Callback() {
                public void onFailure(Call call, IOException e) {
                }

                public void onResponse(Call call, Response response) {
                }

            });
        }
    }

    public void onDestroy() {
        super.onDestroy();
        // The null check covers the case where onCreate finished the activity before the
        // interstitial was created.
        if (interstitialAd != null) {
            interstitialAd.destroy();
        }
    }

    /**
     * Home closes the screen. The saved-items action goes through the ad counter with whichAct 2,
     * which never uses the null view.
     */
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == android.R.id.home) {
            finish();
        } else if (item.getItemId() == R.id.action_saved) {
            AdCall(2, null);
        }

        return super.onOptionsItemSelected(item);
    }
}
