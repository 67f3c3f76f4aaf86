/*
 * Shows the details of one media item handed over through AppUtils.currentItem: the image, the
 * owner's name and picture, the caption with tappable tags, the like and comment counts, and the
 * follow, like and bookmark state. onCreate copies the item into fields and builds the views.
 * Like, bookmark, refresh and comment results then write their changes both to those fields and
 * back to AppUtils.currentItem. Network replies arrive on OkHttp threads, which update the fields
 * and then pass UI work to runOnUiThread. Save, repost and share all go through Click. Click
 * reuses a file already under InitialProgram.strPic, writes the loaded image itself, or falls back
 * to RepostDownloader or ForegroundService. The download button and back navigation first pass
 * through AdCall, which counts taps in the "BatchSave" preferences and can show an interstitial
 * before continuing.
 */
package com.branovel.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.method.LinkMovementMethod;
import android.view.GestureDetector;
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
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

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
 * The activity is its own click listener for the download, repost and share buttons. It is also
 * the ViewTextCallback that receives taps on links in the caption, through onResult.
 */
public class ImageDetailsProgram extends SwipeBackActivity implements View.OnClickListener, ViewTextCallback {

    ImageView image, profileImage;
    LinkEnabledTextView captionView;
    FrameLayout imageContainer;
    TextView userNameView, likesView, commentsView;

    /**
     * These are copied from AppUtils.currentItem in onCreate. likesText and commentsText always
     * hold AppUtils.formatCount of the current likeCount and commentCount, and they are rebuilt
     * whenever a count changes.
     */
    public String caption, username, mediaUrl, likesText, commentsText, profilePicUrl, fileName, fullName, imageId;
    /**
     * Click assigns this, and both its background writer thread and AfterDownloadRunnable read it.
     */
    File savedFile;
    /**
     * Holds the text of the last caption link tapped, as onResult receives it.
     */
    String clickedTag, userId;

    /**
     * Read from the "hideAd" preference, with a default of true, and passed unchanged to every
     * RepostDownloader.startDownload call.
     */
    private boolean hideAd;
    /**
     * likeCount and commentCount change through like toggles, pull-to-refresh and the comments
     * screen's result, and every change is mirrored into AppUtils.currentItem as a string.
     */
    int likeCount, commentCount, showAdAfter;

    /**
     * imageLoaded turns true only when the full-size image has loaded. Click relies on that to
     * decide whether it can take the bitmap from Picasso or must go through a download.
     */
    boolean imageLoaded, liked, bookmarked;

    /**
     * prefs is the app's default preference file. batchPrefs is the "BatchSave" file, which holds
     * the ad placement ids and the AdClick counter that AdCall uses.
     */
    SharedPreferences prefs, batchPrefs;
    SharedPreferences.Editor prefsEditor, batchEditor;
    CheckBox likeCheckBox, bookmarkCheckBox;
    /**
     * The interstitial is created and starts loading in onCreate. loadFullScreen shows it, its
     * dismiss handler loads it again, and onDestroy destroys it.
     */
    InterstitialAd interstitialAd;
    public NativeBannerAd nativeBannerAd;
    RelativeLayout nativeAdContainer;

    /**
     * showProfilePicDialog resets this flag and ImageLoadCallback sets it; the dialog's save
     * button checks it.
     */
    boolean hdPicLoaded;
    SwipeRefreshLayout swipeRefresh;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The screen stays on for as long as this window is showing.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        prefsEditor = prefs.edit();

        showAdAfter = prefs.getInt("showAdAfter", 1);

        //get the data object saved
        DownloadItem downItem = AppUtils.currentItem;
        // Without a current item there is nothing to show, so the activity finishes before
        // setContentView. The return keeps the rest of onCreate from touching views that were
        // never inflated.
        if (downItem == null) {
            finish();
            return;
        } else {
            mediaUrl = downItem.imageUrl;
            fileName = downItem.fileName;
            username = downItem.username;
            caption = downItem.caption;
            // likeCount and commentCount must hold decimal integers, or parseInt throws and onCreate
            // fails.
            likeCount = Integer.parseInt(downItem.likeCount);
            commentCount = Integer.parseInt(downItem.commentCount);
            // formatCount is used here with a second argument of 0, the same way as every other
            // call in this class.
            likesText = AppUtils.formatCount(likeCount, 0);
            commentsText = AppUtils.formatCount(commentCount, 0);
            fullName = downItem.fullName;
            imageId = downItem.id;
            liked = downItem.liked;
            bookmarked = downItem.bookmarked;
        }

        // The layout is inflated only after the item check, and every findViewById below depends
        // on it.
        setContentView(R.layout.prog_image_details);

        batchPrefs = getSharedPreferences("BatchSave", Context.MODE_PRIVATE);
        batchEditor = batchPrefs.edit();

        // The placement id comes from the "fb_int5" entry of BatchSave, with a literal fallback.
        // Loading starts now, so the ad may be ready by the time AdCall reaches its threshold.
        interstitialAd = new InterstitialAd(this, batchPrefs.getString("fb_int5", "YOUR_PLACEMENT_ID"));
        interstitialAd.loadAd();

        // The container has to be looked up before loadNativeBannerAd runs, because that method's
        // listener shows, hides and fills it.
        nativeAdContainer = findViewById(R.id.native_banner_ad_container);
        loadNativeBannerAd();

        TextView followText = findViewById(R.id.tvFollow);
        // If the item has no friendship data, the follow label is hidden and gets no click
        // handler.
        if (downItem.friendship != null)
        {
            // An existing follow gives "Following". Otherwise a pending outgoing request gives
            // "Requested", and anything else gives "Follow". For example, following false with an
            // outgoing request true shows "Requested".
            String followLabel = downItem.friendship.getFollowing() ? "Following" : ((downItem.friendship.getOutgoingRequest())? "Requested" : "Follow");
            followText.setText(followLabel);
            followText.setOnClickListener(new FollowButtonListener(this, downItem.friendship, fullName, downItem.userId));
        }
        else
            followText.setVisibility(View.GONE);

        // Swipe-to-close is tracked only from the left edge of the screen.
        getSwipeBackLayout().setEdgeTrackingEnabled(SwipeBackLayout.EDGE_LEFT);

        final ImageView heartView = findViewById(R.id.ivHeart);

        swipeRefresh = findViewById(R.id.swiperefresh);
        // Pulling down sends a fresh media-info request through RefreshListener, which then
        // updates the caption and counts.
        swipeRefresh.setOnRefreshListener(new RefreshListener());

        hideAd = prefs.getBoolean("hideAd", true);

        // The up arrow is handled in onOptionsItemSelected, which treats it as a back press.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        userNameView = findViewById(R.id.tvUserName);
        likesView = findViewById(R.id.tvLikes);
        commentsView = findViewById(R.id.tvComments);

        // Tapping the likes count opens the likers list for this media id.
        likesView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ImageDetailsProgram.this, ViewLikesActivity.class);
                intent.putExtra("imgId", imageId);
                startActivity(intent);
            }
        });

        commentsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ImageDetailsProgram.this, ViewCommentsActivity.class);
                intent.putExtra("imgId", imageId);
                // Request code 789 is the one onActivityResult matches, so that comments posted on
                // that screen get added to the count shown here.
                startActivityForResult(intent, 789);
            }
        });

        image = findViewById(R.id.ivImage);

        // onDown returns true because the touch listener returns the detector's result. If
        // ACTION_DOWN were not consumed, the view would receive none of the later events, and
        // double taps would never be recognised.
        final GestureDetector detector = new GestureDetector(getApplicationContext(), new GestureDetector.SimpleOnGestureListener() {

            public boolean onDown(MotionEvent e) {
                return true;
            }

            public void onLongPress(MotionEvent e) {
                super.onLongPress(e);
            }

            public boolean onDoubleTapEvent(MotionEvent e) {
                return true;
            }

            // A double tap plays the heart pulse and, when it starts, checks the like box.
            // setChecked(true) notifies LikeCheckListener only if the box was unchecked, so
            // double-tapping an image that is already liked does not change the count again.
            public boolean onDoubleTap(MotionEvent e) {
                Animation pulse = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.pulse_fade_in);
                pulse.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        heartView.setVisibility(View.VISIBLE);
                        likeCheckBox.setChecked(true);
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // The heart only shows while the pulse animation runs.
                        heartView.setVisibility(View.GONE);

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                heartView.startAnimation(pulse);

                return true;
            }
        });

        // Every touch on the image goes to the gesture detector, and the detector's result decides
        // whether the event is consumed.
        image.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return detector.onTouchEvent(event);
            }
        });

        profileImage = findViewById(R.id.ivDp);
        // profilePicUrl and userId are stored in fields because the profile dialog and the
        // username tap use them after onCreate has returned.
        profilePicUrl = downItem.profilePicUrl;
        userId = downItem.userId;
        profileImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saved profile pictures are named the owner's full name plus a random 0 to 999
                // suffix, for example "Alice_457". Repeated saves usually differ, but two saves can
                // still collide.
                showProfilePicDialog(fullName + "_" + (new Random().nextInt(1000)), userId);
            }
        });
        imageContainer = findViewById(R.id.flImage);

        userNameView.setText(username);

        userNameView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opening the profile passes the user id and marks that the profile was reached
                // from this screen.
                Intent intent = new Intent(getApplicationContext(), ProfileInfoProgram.class);
                intent.putExtra("userId", userId);
                intent.putExtra("fromDetails", true);
                startActivity(intent);
            }
        });

        // The likes line shows the formatted count followed by " likes"; UpdateCountsRunnable uses
        // the same format.
        likesView.setText(likesText + " likes");

        // Zero or a negative count shows the invitation text. Any other count shows "View all N
        // comments", and onActivityResult and UpdateCountsRunnable repeat this rule.
        if(commentCount < 1)
            commentsView.setText("Be a first to comment on this photo");
        else
            commentsView.setText("View all " + commentsText + " comments");

        // The image container is made square, with a side of the screen width minus 10. With a
        // screen width of 1080, for example, it becomes 1070 by 1070. The cast assumes the
        // container's parent is a LinearLayout.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) imageContainer.getLayoutParams();
        params.width = AppUtils.screenWidth - 10;
        params.height = AppUtils.screenWidth - 10;
        imageContainer.setLayoutParams(params);

        // The wheel stays visible until the full image loads or either of the two loads fails.
        final CircularProgressBar progressWheel = findViewById(R.id.progressWheel1);
        progressWheel.setVisibility(View.VISIBLE);

        // The small image from thumbnailUrl loads first. The full image then replaces it with
        // noPlaceholder, so the small version stays visible while the large one loads.
        Picasso.with(getApplicationContext()).load(downItem.thumbnailUrl).into(image, new Callback() {
            @Override
            public void onSuccess() {
                // The full image is requested only after the thumbnail has succeeded. If the
                // thumbnail fails, the full image is never requested and imageLoaded stays false,
                // so Click takes the download path.
                Picasso.with(getApplicationContext()).load(mediaUrl).noPlaceholder().into(image, new Callback() {
                    @Override
                    public void onSuccess() {
                        progressWheel.setVisibility(View.GONE);
                        // From this point on, Click can take the bitmap straight from Picasso
                        // instead of downloading it.
                        imageLoaded = true;
                    }

                    @Override
                    public void onError() {
                        progressWheel.setVisibility(View.GONE);
                        imageLoaded = false;
                    }
                });
            }

            @Override
            public void onError() {
                progressWheel.setVisibility(View.GONE);
                imageLoaded = false;
            }
        });

        // The owner's picture is cropped to a circle and fitted to its view. Once it has loaded,
        // HintPictureCallback may show the one-time tip.
        Picasso.with(getApplicationContext())
                .load(profilePicUrl)
                .placeholder(R.drawable.user_blank)
                .transform(new CircleTransform())
                .fit()
                .into(profileImage, new HintPictureCallback());

        // All three action buttons are handled by this activity's onClick.
        findViewById(R.id.btn_download).setOnClickListener(this);
        findViewById(R.id.btn_repost).setOnClickListener(this);
        findViewById(R.id.btn_share).setOnClickListener(this);
        captionView = findViewById(R.id.tvCaption);
        // The caption needs LinkMovementMethod for its links to respond to taps. Tapped links come
        // back through onResult, because the activity is registered as the link listener.
        captionView.setMovementMethod(LinkMovementMethod.getInstance());
        captionView.setLinkedText(caption);
        captionView.setTextColor(getResources().getColor(R.color.text_black));
        captionView.setLinkTextColor(getResources().getColor(R.color.linkColor));
        captionView.setOnTextLinkClickListener(this);

        likeCheckBox = findViewById(R.id.btn_liked);
        // The box is checked before its listener is attached, so restoring the saved state does
        // not send a like request.
        likeCheckBox.setChecked(liked);
        likeCheckBox.setOnCheckedChangeListener(new LikeCheckListener());

        bookmarkCheckBox = findViewById(R.id.btn_bookmark);
        // When the item cannot be saved, the bookmark box is hidden and never gets a listener.
        if (downItem.canSave) {
            bookmarkCheckBox.setChecked(bookmarked);
            bookmarkCheckBox.setOnCheckedChangeListener(new BookmarkCheckListener());
        } else
            bookmarkCheckBox.setVisibility(View.GONE);
    }

    /**
     * Updates the like locally as soon as the box changes. The count moves by one in the field, in
     * currentItem and on screen, for example 41 to 42 when checked and back to 41 when unchecked,
     * and then the new state is sent to the server.
     */
    class LikeCheckListener implements CompoundButton.OnCheckedChangeListener
    {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Writing back to currentItem means that reopening this item through
            // AppUtils.currentItem shows the toggled state and count.
            AppUtils.currentItem.liked = isChecked;
            likeCount = isChecked? likeCount + 1 : likeCount - 1;
            AppUtils.currentItem.likeCount = "" + likeCount;
            likesText = AppUtils.formatCount(likeCount, 0);
            likesView.setText(likesText + " likes");

            // The request carries the new checked state and the media id. LikeCallback does
            // nothing with the outcome, so the screen keeps the new state whatever the server
            // replies.
            InstagramApi.instance.setMediaLike(isChecked, imageId, new LikeCallback());
        }

        class LikeCallback implements okhttp3.Callback
        {

            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) {

            }
        }
    }

    /**
     * Unlike the like listener, the bookmark listener changes no count: it only stores the new
     * state and sends it with the media id.
     */
    class BookmarkCheckListener implements CompoundButton.OnCheckedChangeListener
    {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

            // The bookmark state is mirrored into currentItem.bookmarked, where onCreate reads it.
            AppUtils.currentItem.bookmarked = isChecked;
            bookmarked = isChecked;

            // BookmarkCallback leaves both outcomes unhandled, just as LikeCallback does.
            InstagramApi.instance.setMediaSaved(isChecked, imageId, new BookmarkCallback());
        }

        class BookmarkCallback implements okhttp3.Callback
        {

            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) {

            }
        }
    }

    /**
     * Builds the native banner UI from the loaded ad's metadata and registers it for clicks.
     * unregisterView is called first so that the ad is detached from any view it was registered
     * with before being tied to the newly inflated layout.
     */
    private void inflateNbAd(NativeBannerAd nativeBannerAd) {

        nativeBannerAd.unregisterView();

// Add the Ad view into the ad container.
        LayoutInflater inflater = LayoutInflater.from(this);
// Inflate the Ad view.
        LinearLayout adView = (LinearLayout) inflater.inflate(R.layout.native_banner, nativeAdContainer, false);
        // The layout is inflated with attachToRoot false, so that the container's layout params
        // apply, and then added to the container explicitly.
        nativeAdContainer.addView(adView);

// Add the AdOptions view
        RelativeLayout adChoicesContainer = adView.findViewById(R.id.ad_choices_container);
        // The ad-choices view goes in at index 0, which puts it first in its container.
        AdChoicesView adChoicesView = new AdChoicesView(this, nativeBannerAd, true);
        adChoicesContainer.addView(adChoicesView, 0);

// Create native UI using the ad metadata.
        TextView nativeAdTitle = adView.findViewById(R.id.native_ad_title);
        TextView nativeAdSocialContext = adView.findViewById(R.id.native_ad_social_context);
        TextView sponsoredLabel = adView.findViewById(R.id.native_ad_sponsored_label);
        AdIconView nativeAdIconView = adView.findViewById(R.id.native_icon_view);
        Button nativeAdCallToAction = adView.findViewById(R.id.native_ad_call_to_action);

// Set the Text.
        nativeAdCallToAction.setText(nativeBannerAd.getAdCallToAction());
        // INVISIBLE rather than GONE keeps the button's space when the ad has no call to action,
        // so the layout does not shift.
        nativeAdCallToAction.setVisibility(
                nativeBannerAd.hasCallToAction() ? View.VISIBLE : View.INVISIBLE);
        nativeAdTitle.setText(nativeBannerAd.getAdvertiserName());
        nativeAdSocialContext.setText(nativeBannerAd.getAdSocialContext());
        sponsoredLabel.setText(nativeBannerAd.getSponsoredTranslation());

// Create a list of clickable views
        List<View> clickableViews = new ArrayList<>();
        // Only the title and the call-to-action button are registered as clickable. The icon view
        // is passed separately, so the library can fill it.
        clickableViews.add(nativeAdTitle);
        clickableViews.add(nativeAdCallToAction);

// Register the Title and CTA button to listen for clicks.
        nativeBannerAd.registerViewForInteraction(
                adView,
                nativeAdIconView,
                clickableViews);
    }

    /**
     * Creates the native banner with the "fb_nb5" placement id from BatchSave. The container is
     * shown only when the load succeeds, and it is hidden on any error.
     */
    private void loadNativeBannerAd()
    {
        nativeBannerAd = new NativeBannerAd(this, batchPrefs.getString("fb_nb5", "YOUR_PLACEMENT_ID"));
        nativeBannerAd.setAdListener(new NativeAdListener() {
            @Override
            public void onError(Ad ad, AdError adError) {
                nativeAdContainer.setVisibility(View.GONE);
            }

            @Override
            public void onAdLoaded(Ad ad) {

                // A callback for an ad that is no longer the one held in the field is ignored, and
                // the container is hidden, so a stale load never inflates a view.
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

            @Override
            public void onMediaDownloaded(Ad ad) {

            }

        });
// load the native banner ad
        nativeBannerAd.loadAd();
    }

    /**
     * Runs when Click has no file and no loaded image to save. The listener's success action
     * depends on which button started the download: the download button shows the saved snackbar,
     * while repost and share act on the file expected at InitialProgram.strPic/fileName.
     */
    private void showDownloadDialog(final View v, ArrayList<DownloadItem> downloadItemList)
    {
        RepostDownloader downloader = new RepostDownloader(this, new RepostDownloader.DownloadListener() {
            @Override
            public void onSucceeded() {
                // The success action runs only while getApplicationContext is non-null.
                if (getApplicationContext() != null)
                {
                    if (v.getId() == R.id.btn_download)
                        showSavedSnackbar();
                    else if (v.getId() == R.id.btn_repost)
                        repostFile(InitialProgram.strPic + "/" + fileName);
                    else if (v.getId() == R.id.btn_share)
                        shareFile(new File(InitialProgram.strPic + "/" + fileName));
                }
            }

            @Override
            public void onFinished(boolean cancelled) {
                // A cancelled flag of false shows the connection-failure text, and true shows the
                // cancelled text.
                Snackbar.make(image, (!cancelled)? "Request Failed. Check Connection" : "Request cancelled", Snackbar.LENGTH_SHORT).show();
            }

            @Override
            public void onMovedToBackground() {
                Snackbar.make(swipeRefresh, ForegroundService.isRunning ? "Added to download queue" : "Downloading in background", Snackbar.LENGTH_SHORT).show();
            }
        });

        // The download button runs in plain download mode. Repost and share set the repost mode,
        // which the condition below uses to force the in-app dialog.
        switch (v.getId())
        {
            case R.id.btn_download:
                downloader.setFromRepost(false);
                break;
            case R.id.btn_repost:
            case R.id.btn_share:
                downloader.setFromRepost(true);
                break;

        }

        // The download runs in the app with a progress dialog when the user has not chosen to hide
        // dialogs, or when repost or share needs the file straight away. Only a plain download
        // with "hideDialog" set goes to the background service. For example, hideDialog true with
        // the download button goes to the service, while hideDialog true with share still uses the
        // dialog.
        if (!prefs.getBoolean("hideDialog", false) || downloader.getFromRepost())
        {
            downloader.setDismissDialog(true);
            downloader.startDownload(downloadItemList, hideAd, RepostDialogs.createProgressDialog(this));
            return;
        }
        // For the background path, only the first list entry is queued, as a DownloadSource built
        // from its URL and file name; Click always passes a one-item list.
        Intent intent = new Intent(this, ForegroundService.class);
        intent.setAction("com.branovel.zx.foregroundservice.action.startforeground");
        ArrayList<Object> list = new ArrayList<>();
        list.add(new DownloadSource(downloadItemList.get(0).imageUrl, downloadItemList.get(0).fileName, false));
        intent.putExtra("listSources", list);
        startService(intent);

        // The message depends on whether the service was already running when the request was
        // sent.
        Snackbar.make(swipeRefresh, ForegroundService.isRunning ? "Added to download queue" : "Downloading in background", Snackbar.LENGTH_SHORT).show();
    }

    /**
     * Fetches the media's current info with the shared cookie client and the InstagramApi headers.
     * The request runs asynchronously, and its callbacks stop the refresh spinner and apply any
     * new caption and counts.
     */
    class RefreshListener implements SwipeRefreshLayout.OnRefreshListener
    {
        @Override
        public void onRefresh() {
            MyApplication.getSharedInstance().getCookieHttpClient()
                    .newCall(InstagramApi.instance.withHeaders(
                            new Request.Builder()
                                    .url(InstagramApi.instance.mediaInfoUrl(imageId))
                                    .get()
                                    .build())
                    ).enqueue(new RefreshResponseCallback());
        }

        class RefreshResponseCallback implements okhttp3.Callback
        {
            @Override
            public void onFailure(Call call, IOException e) {
                // On a network failure the spinner stops, and the fields and views stay as they
                // were.
                runOnUiThread(new RefreshFailedRunnable());
            }

            @Override
            public void onResponse(Call call, Response response) {

                // The spinner stops as soon as any response arrives, before parsing, so a reply
                // whose status is not "ok" still ends the refresh.
                runOnUiThread(new StopRefreshRunnable());

                try {
                    // This runs on an OkHttp thread. The fields written below are read later on
                    // the UI thread by UpdateCountsRunnable, which is queued only after all of
                    // them have been set.
                    FeedResponse2 feedResponse = new Gson().fromJson(response.body().string(), FeedResponse2.class);
                    // Nothing changes unless the status is "ok".
                    if(feedResponse.getStatus().equals("ok")) {

                        // Only the first item is used. An empty list throws an index exception,
                        // which the RuntimeException branch catches.
                        MediaItem2 mediaItem2 = feedResponse.getItems().get(0);
                        TextResponse captionResponse = mediaItem2.getCaption();
                        // A missing caption becomes an empty string, so setLinkedText always gets
                        // a non-null value.
                        caption = captionResponse != null? captionResponse.getText() : "";
                        AppUtils.currentItem.caption = caption;

                        // The value is turned into text and parsed back into an int, for example
                        // 1234 becomes "1234" and then 1234. A value that is not a plain integer,
                        // or that does not fit in an int, throws NumberFormatException, which the
                        // catch turns into stopping the spinner.
                        likeCount = Integer.parseInt(mediaItem2.getLikeCount() + "");
                        commentCount = Integer.parseInt(mediaItem2.getCommentCount() + "");

                        AppUtils.currentItem.likeCount = "" + likeCount;
                        // The comment count is stored from the raw value's string form, while the
                        // like count is stored from the parsed int.
                        AppUtils.currentItem.commentCount = "" + mediaItem2.getCommentCount();

                        likesText = AppUtils.formatCount(likeCount, 0);
                        commentsText = AppUtils.formatCount(commentCount, 0);

                        runOnUiThread(new UpdateCountsRunnable());
                    }
                } catch (IOException | RuntimeException e) {
                    e.printStackTrace();
                    // Stops the spinner again after a read or parse error; the fields keep
                    // whatever had already been assigned before the failure.
                    runOnUiThread(new StopRefreshOnErrorRunnable());
                }
            }

            /**
             * StopRefreshOnErrorRunnable, RefreshFailedRunnable and StopRefreshRunnable all do the
             * same thing, and each one only clears the refreshing state on the UI thread.
             */
            class StopRefreshOnErrorRunnable implements Runnable
            {
                @Override
                public void run() {
                    swipeRefresh.setRefreshing(false);
                }
            }

            class RefreshFailedRunnable implements Runnable
            {
                @Override
                public void run() {
                    swipeRefresh.setRefreshing(false);
                }
            }

            class StopRefreshRunnable implements Runnable
            {
                @Override
                public void run() {
                    swipeRefresh.setRefreshing(false);
                }
            }

            /**
             * Applies the refreshed values using the same likes and comments rules as onCreate,
             * then re-links the caption.
             */
            class UpdateCountsRunnable implements Runnable
            {

                @Override
                public void run() {
                    likesView.setText(likesText + " likes");

                    if(commentCount < 1)
                        commentsView.setText("Be a first to comment on this photo");
                    else
                        commentsView.setText("View all " + commentsText + " comments");

                    captionView.setLinkedText(caption);

                }
            }
        }
    }

    /**
     * Shows the username quick tip once, after the profile picture loads, and then turns the
     * "detailHint" preference off for good. If the window has already gone when the picture
     * arrives, showing the dialog throws BadTokenException, which is ignored, and the flag stays
     * true so the tip can appear next time.
     */
    class HintPictureCallback implements Callback
    {
        @Override
        public void onSuccess() {
            try {
                if (prefs.getBoolean("detailHint", true)) {
                    RepostDialogs.showQuickTipDialog(ImageDetailsProgram.this, SourceType.TYPE_USERNAME);

                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("detailHint", false);
                    // commit writes synchronously, so the flag is stored before this callback
                    // returns.
                    editor.commit();
                }
            } catch (WindowManager.BadTokenException e)
            {
                //ignore window token exception
            }
        }

        @Override
        public void onError() {

        }
    }

    /**
     * Reports the result of downloading a profile picture through RepostDownloader. On success it
     * shows a snackbar whose action opens the saved-items screen.
     */
    class ProfilePicDownloadListener implements RepostDownloader.DownloadListener
    {
        @Override
        public void onSucceeded() {
            if (getApplicationContext() != null)
            {
                final Snackbar snackbar = Snackbar.make(swipeRefresh, "Profile photo has been saved to Gallery", Snackbar.LENGTH_LONG);
                snackbar.setAction("VIEW SAVED", new View.OnClickListener() {

                    @Override
                    public void onClick(View view)
                    {
                        snackbar.dismiss();
                        startActivity(new Intent(getApplicationContext(), SavedProgram.class));
                    }
                });
                snackbar.setActionTextColor(Color.YELLOW);
                snackbar.show();
            }
        }

        @Override
        public void onFinished(boolean cancelled) {
            // Cancelled shows "Download Cancelled"; anything else is reported as a connection
            // error.
            Snackbar.make(swipeRefresh, (cancelled)? "Download Cancelled" : "Connection Error, Try again", Snackbar.LENGTH_SHORT).show();
        }

        @Override
        public void onMovedToBackground() {
            Snackbar.make(swipeRefresh, ForegroundService.isRunning ? "Added to download queue" : "Downloading in background", Snackbar.LENGTH_SHORT).show();
        }
    }

    /**
     * hdPicLoaded starts false on every open. The save button only saves directly once the HD
     * image has loaded into the dialog.
     */
    private void showProfilePicDialog(final String picFileName, final String userId)
    {
        hdPicLoaded = false;
        // The dialog shows the small profile picture at once. It then asks for the user's info to
        // find an HD URL, and only once that answer is handled does the save button get its
        // handler.
        final Dialog dialog = new Dialog(this, R.style.CustomDialogTheme);

        LayoutInflater inflater = getLayoutInflater();
        View view = inflater.inflate(R.layout.profile_pic_dialog, null);
        dialog.setContentView(view);

        final ImageView dialogImage = view.findViewById(R.id.ivHdProfilePic);
        View progressBar = view.findViewById(R.id.progressWheel1);

        // The picture is shown as a square as wide as the screen, and the known low-resolution URL
        // fills it while the HD request is in flight.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(AppUtils.screenWidth, AppUtils.screenWidth);
        dialogImage.setLayoutParams(params);
        Picasso.with(getApplicationContext()).load(profilePicUrl).noPlaceholder().into(dialogImage);

        //do another request and try to get the HD Version of profile picture from the server
        MyApplication.getSharedInstance().getCookieHttpClient()
                .newCall(InstagramApi.instance.withHeaders(
                        new Request.Builder()
                                .url(InstagramApi.instance.userInfoUrl(userId) )
                                .get()
                                .build())
                ).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // If the user-info request fails, a toast is shown and the dialog closes, so the
                // save button is never wired.
                runOnUiThread(new ConnectionErrorRunnable());
            }

            @Override
            public void onResponse(Call call, Response response) {
                String pictureUrl;
                try {
                    // Any problem reading the response, such as a missing user, a missing HD entry
                    // or a failed cast, drops to the catch. The catch falls back to the
                    // low-resolution URL, so photoUrl is never left unset.
                    ProfileResponse profileResponse = new Gson().fromJson(response.body().string(), ProfileResponse.class);
                    // Gson deserialises the untyped HD info as a LinkedTreeMap, and the picture
                    // address is read from its "url" key.
                    LinkedTreeMap urlMap = (LinkedTreeMap) profileResponse.getUser().getHdProfilePicUrlInfo();
                    pictureUrl = (String)urlMap.get("url");
                } catch (Exception exc) {
                    pictureUrl = profilePicUrl;
                }

                final String photoUrl = pictureUrl;

                // Picasso loads into views and listener changes have to run on the main thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // ImageLoadCallback sets hdPicLoaded when this load succeeds, even if
                        // photoUrl is the low-resolution fallback.
                        Picasso.with(getApplicationContext()).load(photoUrl).noPlaceholder().into(dialogImage, new ImageLoadCallback());
                        view.findViewById(R.id.btnSave).setOnClickListener(new SaveButtonClickListener());
                    }

                    class ImageLoadCallback implements com.squareup.picasso.Callback
                    {

                        @Override
                        public void onSuccess() {
                            // After this point, the save button writes the bitmap itself instead
                            // of downloading it again.
                            hdPicLoaded = true;
                            progressBar.setVisibility(View.GONE);
                        }

                        @Override
                        public void onError() {
                            progressBar.setVisibility(View.GONE);
                        }
                    }

                    class SaveButtonClickListener implements View.OnClickListener{

                        @Override
                        public void onClick(View v) {
                            // If the picture has loaded, it is written on a worker thread and the
                            // dialog closes. Otherwise the URL is handed to downloadProfilePic.
                            if(hdPicLoaded)
                            {
                                new Thread(new SaveImageRunnable()).start();

                                dialog.dismiss();

                                // The snackbar is shown without waiting for the write. If the
                                // write throws, RetrySaveRunnable hands the URL to
                                // downloadProfilePic.
                                final Snackbar snackbar = Snackbar.make(swipeRefresh, "Profile photo has been saved to Gallery", Snackbar.LENGTH_LONG);
                                snackbar.setAction("VIEW SAVED", new View.OnClickListener() {

                                    @Override
                                    public void onClick(View view)
                                    {
                                        snackbar.dismiss();
                                        startActivity(new Intent(getApplicationContext(), SavedProgram.class));
                                    }
                                });
                                snackbar.setActionTextColor(Color.YELLOW);
                                snackbar.show();
                            }
                            else
                                downloadProfilePic(photoUrl);
                        }

                        class SaveImageRunnable implements Runnable
                        {
                            @Override
                            public void run() {
                                try
                                {
                                    // The profile picture is saved as picFileName with ".jpg"
                                    // appended, at JPEG quality 100.
                                    File destFile = new File(InitialProgram.strPic + "/" + picFileName + ".jpg");

                                    // Picasso's get is a blocking call and cannot run on the main
                                    // thread, which is why this runnable runs on its own Thread.
                                    Bitmap bitmap = Picasso.with(getApplicationContext()).load(photoUrl).get();
                                    // The try-with-resources block closes the stream even if
                                    // compress throws. JPEG quality 100 is the highest setting.
                                    try (FileOutputStream out = new FileOutputStream(destFile)) {
                                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                                    }

                                    // The written file is passed to AppUtils.scanMediaFile with an
                                    // image MIME pattern.
                                    AppUtils.scanMediaFile(getApplicationContext(), destFile,"image/*");
                                } catch (Exception e) {
                                    // Any failure, including a missing target directory, falls
                                    // back to downloadProfilePic on the UI thread, after the
                                    // success snackbar has already been shown.
                                    runOnUiThread(new RetrySaveRunnable());
                                }
                            }

                            class RetrySaveRunnable implements Runnable
                            {
                                @Override
                                public void run() {
                                    downloadProfilePic(photoUrl);
                                }
                            }
                        }
                    }
                });
            }

            class ConnectionErrorRunnable implements Runnable
            {
                @Override
                public void run() {
                    Toast.makeText(getApplicationContext(), "Error in connection", Toast.LENGTH_SHORT).show();
                    dialog.dismiss();
                }
            }
        });

        // The dialog is shown immediately, while the user-info request is still in flight.
        dialog.show();
    }

    /**
     * Reposts a saved file. When "copyCaption" is on (the default), a repost header naming the
     * owner, followed by the caption, is put on the clipboard. The confirmation dialog is then
     * shown if "ShowCaptionDialog" is also on. With "copyCaption" off, the clipboard is left alone
     * and the media is reposted at once.
     */
    private void repostFile(final String filepath)
    {
        if (prefs.getBoolean("copyCaption", true))
        {
            ClipboardManager clipManager = (ClipboardManager) getApplicationContext().getSystemService(Context.CLIPBOARD_SERVICE);
            clipManager.setText("#Repost from @" + username + " by @Picshare\n•••\n" + caption);

            if (prefs.getBoolean("ShowCaptionDialog", true))
                RepostDialogs.showRepostDialog(this, new RepostDialogs.RepostListener() {
                    @Override
                    public void onAccepted() {
                        // The file is reposted only after the user accepts the dialog; this
                        // listener has no other path.
                        AppUtils.repostMedia(ImageDetailsProgram.this, "image/*", filepath);
                    }
                });
            else
                AppUtils.repostMedia(this, "image/*", filepath);
        }
        else
            AppUtils.repostMedia(this, "image/*", filepath);
    }

    /**
     * Shares a saved image through a chooser. The file is exposed through FileProvider with the
     * "com.branovel.fileprovider" authority, and read access is granted to the app the user picks.
     */
    private void shareFile(File f)
    {
        Intent intent = new Intent(Intent.ACTION_SEND);

        Uri contentUri = FileProvider.getUriForFile(ImageDetailsProgram.this, "com.branovel.fileprovider", f);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_STREAM, contentUri);

        // The "randomThree" counter starts at 2, and the promotional text is attached only when
        // the counter is divisible by 3. For example, the stored value goes 2, 3, 4, 5, 6, so the
        // second, fifth, eighth and later shares carry the text.
        int shareCount = prefs.getInt("randomThree", 2);

        if (shareCount%3 == 0)
            intent.putExtra(Intent.EXTRA_TEXT, "Picture shared from Instagram by Picshare app.\npicshare.example/app");

        prefsEditor.putInt("randomThree", (shareCount + 1));
        // commit stores the new counter synchronously, before the chooser opens.
        prefsEditor.commit();

        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(intent, "Share Picture using"));
    }

    /**
     * Downloads a profile picture from its URL under the media's fileName with ".jpg" appended,
     * which is different from the picFileName that the direct save uses. With "hideDialog" set, it
     * goes to the background service; otherwise RepostDownloader runs it with a progress dialog.
     */
    private void downloadProfilePic(String imgUrl)
    {
        if (prefs.getBoolean("hideDialog", false))
        {
            Intent intent = new Intent(this, ForegroundService.class);
            intent.setAction("com.branovel.zx.foregroundservice.action.startforeground");
            ArrayList<Object> list = new ArrayList<>();
            list.add(new DownloadSource(imgUrl, fileName + ".jpg", false));
            intent.putExtra("listSources", list);
            startService(intent);
            Toast.makeText(this, ForegroundService.isRunning ? "Added to download queue" : "Downloading in background", Toast.LENGTH_SHORT).show();
            return;
        }

        // ProfilePicDownloadListener reports the outcome with its own snackbars instead of the
        // ones used for the media item.
        RepostDownloader downloader = new RepostDownloader(this, new ProfilePicDownloadListener());
        DownloadItem downloadItem = new DownloadItem(imgUrl, null, null);
        downloadItem.fileName = fileName + ".jpg";
        ArrayList<DownloadItem> downloadItems = new ArrayList<>();
        downloadItems.add(downloadItem);
        downloader.setDismissDialog(true);
        downloader.startDownload(downloadItems, hideAd, RepostDialogs.createProgressDialog(this));
    }

    /**
     * Confirms a save and offers a "View Saved" action that opens the saved-items screen.
     */
    private void showSavedSnackbar()
    {
        Snackbar snackbar = Snackbar.make(swipeRefresh, "Picture has been saved to Gallery", Snackbar.LENGTH_LONG);
        snackbar.setAction("View Saved", new ViewSavedClickListener());
        snackbar.setActionTextColor(Color.YELLOW);
        snackbar.show();
    }

    /**
     * The download button goes through the ad counter (type 1, which ends in Click), while repost
     * and share go straight to Click.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btn_download)
            AdCall(1, view);
        else
            Click(view);
    }

    /**
     * Acts on the image file for the given button. An existing file at
     * InitialProgram.strPic/fileName is reused at once. If the image is loaded, Picasso's bitmap
     * is written to that path on a worker thread. If neither holds, the download dialog fetches
     * mediaUrl.
     */
    public void Click(final View view)
    {
        savedFile = new File(InitialProgram.strPic + "/" + fileName);
        // A file left by an earlier save, repost or share is reused, so the same image is not
        // fetched twice.
        if (savedFile.exists())
        {
            if (view.getId() == R.id.btn_repost)
                repostFile(savedFile.getAbsolutePath());
            else if (view.getId() == R.id.btn_download)
                showSavedSnackbar();
            else if (view.getId() == R.id.btn_share)
                shareFile(savedFile);

        }
        else
        {
            if (imageLoaded)
            {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try
                        {
                            // mkdirs creates the picture directory if it is missing. Its result is
                            // not checked; if the directory cannot be made, opening the stream
                            // throws IOException.
                            savedFile.getParentFile().mkdirs();
                            // This is a blocking fetch; it runs on a new Thread because Picasso's
                            // get cannot run on the main thread.
                            Bitmap bitmap = Picasso.with(getApplicationContext()).load(mediaUrl).get();
                            try (FileOutputStream out = new FileOutputStream(savedFile)) {
                                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                            }
                            AppUtils.scanMediaFile(getApplicationContext(), savedFile, "image/*");
                            // The button action runs only after the file has been written and
                            // scanned, so repost and share always receive a complete file.
                            runOnUiThread(new AfterDownloadRunnable());
                        } catch (IOException e) {
                        }
                    }

                    class AfterDownloadRunnable implements Runnable
                    {
                        @Override
                        public void run() {
                            // These button checks repeat the branch for an existing file.
                            if (view.getId() == R.id.btn_repost)
                                repostFile(savedFile.getAbsolutePath());
                            else if (view.getId() == R.id.btn_download)
                                showSavedSnackbar();
                            else if (view.getId() == R.id.btn_share)
                                shareFile(savedFile);
                        }
                    }
                }).start();
            }
            else
            {
                ArrayList<DownloadItem> list = new ArrayList<>();
                // The list holds the single item that showDownloadDialog's service path reads with
                // get(0).
                list.add(new DownloadItem(mediaUrl, "", fileName, 0));
                showDownloadDialog(view, list);
            }
        }
    }

    /**
     * Shows the interstitial if it is ready and continues with GoNext once it is dismissed or
     * fails. If no ad is ready, it continues straight away. The type and view are passed through
     * unchanged.
     */
    public void loadFullScreen(final int type, final View v)
    {
        if (interstitialAd.isAdLoaded())
        {
            interstitialAd.show();
            interstitialAd.setAdListener(new InterstitialAdListener() {

                @Override
                public void onError(Ad ad, AdError adError) {
                    GoNext(type, v);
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

                @Override
                public void onInterstitialDismissed(Ad ad) {
                    // Resetting AdClick to 0 means the counter has to climb back to 2 before the
                    // next interstitial, and the reload prepares an ad for that moment.
                    batchEditor.putInt("AdClick", 0).apply();
                    interstitialAd.loadAd();
                    GoNext(type, v);
                }

                @Override
                public void onInterstitialDisplayed(Ad ad) {
                }
            });
        }
        else
            GoNext(type, v);
    }

    /**
     * Counts taps in the BatchSave "AdClick" value, which stops at 2. Starting from 0, the first
     * tap stores 1 and goes on directly. The second stores 2 and tries the interstitial. If no ad
     * was loaded, the counter stays at 2, so every later tap tries again until an ad is dismissed
     * and the counter resets.
     */
    private void AdCall(int type, View v)
    {
        int adClick = batchPrefs.getInt("AdClick", 0);
        if (adClick < 2)
            batchEditor.putInt("AdClick", (adClick + 1)).apply();

        // apply updates the in-memory preferences at once, so this read already sees the value
        // just stored.
        if (batchPrefs.getInt("AdClick", 0) == 2)
            loadFullScreen(type, v);
        else
            GoNext(type, v);
    }

    /**
     * Continues after the ad gate. Type 1 runs Click on the view, 2 opens the saved-items screen,
     * and 3 finishes the activity; any other value does nothing. Only type 1 uses the view, which
     * is why the other types are passed null.
     */
    private void GoNext(int type, View v)
    {
        if (type == 1)
            Click(v);
        else if (type == 2)
            startActivity(new Intent(getApplicationContext(), SavedProgram.class));
        else if (type == 3)
            finish();
    }

    @Override
    public void onResult(View view, String text)
    {
        clickedTag = text;
        if (text.contains("#"))
        {
            Intent intent = new Intent(getApplicationContext(), HashTagImagesProgram.class);
            intent.putExtra("tagName", clickedTag.replace("#", ""));
            startActivity(intent);
        }
        else if (text.contains("@"))
        {
            Intent intent = new Intent(getApplicationContext(), ProfileInfoProgram.class);
            intent.putExtra("username", clickedTag.replace("@", ""));
            startActivity(intent);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only results from the comments screen (request 789) that come back with RESULT_OK and
        // data are applied.
        if(requestCode == 789 && resultCode == Activity.RESULT_OK && data != null)
        {
            int noOfCommentsAdded = data.getIntExtra("noOfCommentsAdded", 0);

            // A missing extra defaults to 0, and zero or negative values are ignored. For example,
            // 4 existing comments with 2 added gives 6, and the "View all" text is rebuilt from 6.
            if (noOfCommentsAdded > 0)
            {
                commentCount += noOfCommentsAdded;
                commentsText = AppUtils.formatCount(commentCount, 0);
                commentsView.setText("View all " + commentsText + " comments");
                // The new comment count is written back to currentItem.commentCount, where onCreate
                // reads it from.
                AppUtils.currentItem.commentCount = "" + commentCount;
            }
        }
        // super is always called, whether or not the result was used here.
        super.onActivityResult(requestCode, resultCode, data);
    }

    class ViewSavedClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Opens the saved-items screen; showSavedSnackbar uses this as its action.
            startActivity(new Intent(getApplicationContext(), SavedProgram.class));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The up arrow behaves like back, so it also passes through the ad gate before finishing.
        if (item.getItemId() == android.R.id.home)
        {
            onBackPressed();
        }
        else if (item.getItemId() == R.id.action_saved)
        {
            // The saved-items menu entry goes through the ad counter as type 2.
            AdCall(2, null);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.details_view, menu);
        // The details_view menu supplies the action_saved entry that onOptionsItemSelected
        // handles.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onBackPressed()
    {
        // Back does not call super. The activity finishes only through GoNext type 3, either
        // straight away or after an interstitial has been dismissed or has failed.
        AdCall(3, null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The null check covers the case where onCreate finished early with no current item,
        // before the interstitial was created.
        if (interstitialAd != null) {
            interstitialAd.destroy();
        }
    }
}
