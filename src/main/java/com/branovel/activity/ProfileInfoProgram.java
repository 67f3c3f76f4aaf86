/*
 * Shows a remote user's profile: header, follow state, stories and a three-column post grid whose
 * entries can be opened or batch-downloaded. Start-up requests full info for a userId extra, or
 * searches a username extra and uses the first hit. bindProfile then fills the header and fetches
 * the friendship status, which decides whether loadFeed runs. Feed pages become DownloadItems in
 * the shared items list that MediaGridAdapter shows, paged by the maxId cursor. OkHttp callbacks
 * post UI work through runOnUiThread, and failed requests retry after one second until a per-path
 * counter reaches 4.
 */
package com.branovel.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.facebook.ads.Ad;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.AdError;
import com.facebook.ads.AdIconView;
import com.facebook.ads.NativeAdListener;
import com.facebook.ads.NativeBannerAd;
import com.branovel.R;
import com.branovel.adapters.AdapterListeners;
import com.branovel.adapters.MediaGridAdapter;
import com.branovel.adapters.NpaGridLayoutManager;
import com.branovel.adapters.SpacingItemDecoration;
import com.branovel.follow.ToggleListener;
import com.branovel.transform.CircleTransform;
import com.branovel.swipebacklayout.SwipeBackActivity;
import com.branovel.swipebacklayout.SwipeBackLayout;
import com.branovel.data.LinkResponse;
import com.branovel.data.TextResponse;
import com.branovel.data.MediaVersions;
import com.branovel.data.InstagramApi;
import com.branovel.data.RepostDownloader;
import com.branovel.data.FeedResponse2;
import com.branovel.data.FriendshipStatus;
import com.branovel.data.SourceType;
import com.branovel.data.DownloadItem;
import com.branovel.data.ImageVersions;
import com.branovel.data.MediaItem2;
import com.branovel.data.ForegroundService;
import com.branovel.data.CarouselItem;
import com.branovel.data.UserResponse;
import com.branovel.data.DownloadSource;
import com.branovel.data.StoriesResponse;
import com.branovel.data.HistoryUser;
import com.branovel.data.ProfileResponse;
import com.branovel.data.AppUtils;
import com.branovel.data.VideoVersion;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.internal.LinkedTreeMap;
import com.squareup.picasso.Picasso;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;
import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The activity is its own click listener only for the download dialog's Done button, which is
 * routed through onClick. It is also its own grid item listener, registered on the adapter in
 * onCreate. SwipeBackActivity supplies the swipe-back layout, which onCreate limits to the left
 * edge.
 */
public class ProfileInfoProgram extends SwipeBackActivity implements View.OnClickListener, AdapterListeners.OnItemClickListener {

    /**
     * Holds the last non-empty stories response. openStories assigns it just before starting
     * StoryPlayerActivity, so the stories are handed over outside the intent extras. Being static,
     * it outlives this activity instance and keeps its last value until it is overwritten.
     */
    public static StoriesResponse currentStories;

    /**
     * Set to this activity in onCreate and cleared in onDestroy, so while it is non-null it points
     * at the live screen.
     */
    public static ProfileInfoProgram instance;
    public NativeBannerAd nativeBannerAd;
    SmoothProgressBar topProgress;
    /**
     * The one list shared with MediaGridAdapter. The constructor creates it, onCreate hands it to
     * the adapter, bindFeedPage clears and refills it, appendFeedPage adds to it and onItemClick
     * indexes it by adapter position. Assigning a new list to this field would leave the adapter
     * showing the old one.
     */
    ArrayList<DownloadItem> items;
    Button followButton;
    RecyclerView recyclerView;
    MediaGridAdapter mediaAdapter;
    TextView postCountView, followsCountView, followersCountView, statusText, fullNameView, bioView;
    ImageView profileImage;
    /**
     * Assigned in onCreateOptionsMenu and null until the menu exists; the adapter's selection
     * listener shows and hides it.
     */
    MenuItem selectAllItem;
    CircularProgressBar feedProgress, storyProgress;
    SwipeRefreshLayout swipeRefresh;
    /**
     * userId comes from the intent or from the first search hit, and must be set before any feed,
     * friendship, story or follow request. maxId is the paging cursor from the last feed response;
     * the scroll listener only asks for another page while it is non-null. profilePicUrl is the
     * small header picture and hdProfilePicUrl the large one shown on tap.
     */
    String username = null, maxId, userId, hdProfilePicUrl, profilePicUrl;
    ImageButton storyButton;
    /**
     * isLoadingMore stops the scroll listener from sending a second page request while one is
     * pending. It is set before the request and cleared after a page is bound or the page retries
     * give up. photoReady turns true only once the high-resolution picture has loaded in the
     * profile picture dialog, and it decides which save path that dialog takes.
     */
    boolean loading, isLoadingMore, photoReady, openedById;
    /**
     * Friendship status from the last friendship response, and null after a failed read or parse.
     * It is copied into every DownloadItem built from a feed page and read when a follow request
     * succeeds.
     */
    FriendshipStatus friendship;
    /**
     * Built once in onCreate and reused by every download started from this screen, both for the
     * grid and for the profile picture.
     */
    Dialog downloadDialog;
    int adCount;
    View downloadButton, finishedView, downloadingView;
    /**
     * prefs is the default preference file holding the hideAd, hideDialog and adCount values read
     * here. batchPrefs is the private "BatchSave" file, and the banner placement ID is read from
     * it.
     */
    SharedPreferences.Editor prefsEditor;
    SharedPreferences.Editor batchEditor;
    SharedPreferences prefs;
    SharedPreferences batchPrefs;
    RelativeLayout adContainer;
    /**
     * Retry counters come in pairs per request chain: the ErrorCount fields count transport
     * failures from onFailure, and the RetryCount fields count bodies that could not be read or
     * parsed. A delayed task increments a counter and retries while the counter is below 4. After
     * a first failure the counter goes to 1, 2 and 3 with a new request each time, and the fourth
     * failure reaches 4 and gives up. A response that arrives resets its chain's ErrorCount to 0.
     */
    private int userErrorCount, searchRetryCount, feedRetryCount, feedPageRetryCount, storiesRetryCount,
            userRetryCount, searchErrorCount, feedErrorCount, feedPageErrorCount, storiesErrorCount;
    /**
     * Key prefix for the story player's launch extras, so the keys come out as "ANIM.left",
     * "ANIM.top", "ANIM.width" and so on.
     */
    private String extraPrefix = "ANIM";
    /**
     * Read from prefs with true as the default. It is passed to every
     * RepostDownloader.startDownload call here and, when false, swaps the select-all menu icon.
     */
    private boolean hideAd;

    /**
     * Creating the list here, before onCreate, lets the adapter be built around the same instance
     * that the feed methods fill later.
     */
    public ProfileInfoProgram() {
        items = new ArrayList<>();
    }

    /**
     * Follow button handler; it reads the button's current text to choose between follow, unfollow
     * and cancelling a pending request.
     */
    private View.OnClickListener followClickListener = new FollowClickListener();

    /**
     * Builds the banner view each time an ad loads. The previous view registration is dropped and
     * native_banner is inflated into adContainer inside the download dialog. The choices view goes
     * first in its own container and the text fields come from the ad. Only the title and the
     * call-to-action button are registered as clickable, with the icon view passed separately.
     */
    private void inflateNbAd(NativeBannerAd nativeBannerAd) {
        nativeBannerAd.unregisterView();

        LinearLayout adView = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.native_banner, adContainer, false);
        adContainer.addView(adView);

        RelativeLayout adChoicesContainer = adView.findViewById(R.id.ad_choices_container);
        AdChoicesView adChoicesView = new AdChoicesView(this, nativeBannerAd, true);
        adChoicesContainer.addView(adChoicesView, 0);

        TextView nativeAdTitle = adView.findViewById(R.id.native_ad_title);
        TextView nativeAdSocialContext = adView.findViewById(R.id.native_ad_social_context);
        TextView sponsoredLabel = adView.findViewById(R.id.native_ad_sponsored_label);
        AdIconView nativeAdIconView = adView.findViewById(R.id.native_icon_view);
        Button nativeAdCallToAction = adView.findViewById(R.id.native_ad_call_to_action);

        nativeAdCallToAction.setText(nativeBannerAd.getAdCallToAction());
        // With no call to action the button is made invisible rather than gone, so it still takes
        // up its space in the row.
        nativeAdCallToAction.setVisibility(
                nativeBannerAd.hasCallToAction() ? View.VISIBLE : View.INVISIBLE);
        nativeAdTitle.setText(nativeBannerAd.getAdvertiserName());

        nativeAdSocialContext.setText(nativeBannerAd.getAdSocialContext());
        sponsoredLabel.setText(nativeBannerAd.getSponsoredTranslation());

        List<View> clickableViews = new ArrayList<>();
        clickableViews.add(nativeAdTitle);
        clickableViews.add(nativeAdCallToAction);

        nativeBannerAd.registerViewForInteraction(adView, nativeAdIconView, clickableViews);
    }

    /**
     * Called once from onCreate, after batchPrefs and adContainer exist. The placement ID comes
     * from the "fb_nb9" key of batchPrefs, with the literal fallback shown here. A load error
     * hides the container, and a successful load shows it and inflates the banner.
     */
    private void loadNativeBannerAd() {

        nativeBannerAd = new NativeBannerAd(this, batchPrefs.getString("fb_nb9", "YOUR_PLACEMENT_ID"));
        nativeBannerAd.setAdListener(new NativeAdListener() {
            @Override
            public void onMediaDownloaded(Ad ad) {

            }

            @Override
            public void onError(Ad ad, AdError adError) {
                adContainer.setVisibility(View.GONE);
            }

            @Override
            public void onAdLoaded(Ad ad) {
                // A load event is used only for the ad object currently held in nativeBannerAd; an
                // event for any other ad hides the container instead.
                if (nativeBannerAd == null || nativeBannerAd != ad) {
                    adContainer.setVisibility(View.GONE);
                    return;
                }

                adContainer.setVisibility(View.VISIBLE);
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
     * The dialog loads the small profilePicUrl into a square view and, only when that succeeds,
     * loads hdUrl into the same view; photoReady becomes true only after this second load. Save
     * then writes the loaded image from a background thread or, if the picture is not ready, hands
     * the URL to downloadPhoto. photoReady is reset first so that a previous dialog's state does
     * not carry over.
     */
    private void showProfilePicDialog(final String fileBase, final String hdUrl) {
        photoReady = false;
        final Dialog dialog = new Dialog(this, R.style.CustomDialogTheme);
        View view = getLayoutInflater().inflate(R.layout.profile_pic_dialog, null);
        dialog.setContentView(view);
        final ImageView hdPic = view.findViewById(R.id.ivHdProfilePic);

        final View progressWheel = view.findViewById(R.id.progressWheel1);
        // The square's side is the screen width minus 20 pixels; for a 1080-pixel-wide screen the
        // view is 1060 by 1060.
        hdPic.setLayoutParams(new FrameLayout.LayoutParams(AppUtils.screenWidth - 20, AppUtils.screenWidth - 20));

        Picasso.with(getApplicationContext()).load(profilePicUrl).noPlaceholder().into(hdPic, new com.squareup.picasso.Callback() {
            @Override
            public void onSuccess() {
                // With noPlaceholder the small picture stays in the view until the HD one replaces
                // it.
                Picasso.with(getApplicationContext()).load(hdUrl).noPlaceholder().into(hdPic, new ProfilePicCallback());
            }

            @Override
            public void onError() {
                // If the small picture fails, the HD load is never attempted and photoReady stays
                // false, so Save goes to downloadPhoto.
                progressWheel.setVisibility(View.GONE);
            }

            class ProfilePicCallback implements com.squareup.picasso.Callback {
                @Override
                public void onError() {
                    progressWheel.setVisibility(View.GONE);
                }

                @Override
                public void onSuccess() {
                    progressWheel.setVisibility(View.GONE);
                    photoReady = true;
                }
            }
        });
        view.findViewById(R.id.btnSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When the picture is ready, the snackbar appears at once while the file is
                // written on a separate thread.
                if (photoReady) {
                    new Thread(new SavePhotoRunnable()).start();
                    dialog.dismiss();
                    final Snackbar snackbar = Snackbar.make(recyclerView,
                            "Profile photo has been saved to Gallery", Snackbar.LENGTH_LONG);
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
                    // When the picture is not ready, the URL goes to downloadPhoto, which
                    // downloads it fresh under the same file base name.
                    dialog.dismiss();
                    downloadPhoto(fileBase, hdUrl);
                }
            }

            // Runs off the main thread because Picasso's synchronous get() refuses to run on it.
            // The bitmap is compressed as JPEG at quality 100 into InitialProgram.strPic under
            // fileBase plus ".jpg", and the file is then passed to AppUtils.scanMediaFile.
            // try-with-resources closes the stream even when compress throws.
            class SavePhotoRunnable implements Runnable {
                @Override
                public void run() {
                    try {
                        String strPic = InitialProgram.strPic;
                        Bitmap bmpOrig = Picasso.with(getApplicationContext()).load(hdUrl).get();
                        try (FileOutputStream out = new FileOutputStream(new File(strPic + "/" + fileBase + ".jpg"))) {
                            bmpOrig.compress(Bitmap.CompressFormat.JPEG, 100, out);
                        }
                        AppUtils.scanMediaFile(getApplicationContext(), new File(strPic + "/" + fileBase + ".jpg"), "image/*");
                    } catch (Exception e) {
                        // Any exception from fetching, writing or scanning falls back to
                        // downloadPhoto, posted to the main thread because downloadPhoto shows UI.
                        runOnUiThread(new SavePhotoErrorRunnable());
                    }
                }

                class SavePhotoErrorRunnable implements Runnable {
                    @Override
                    public void run() {
                        downloadPhoto(fileBase, hdUrl);
                    }
                }
            }
        });
        dialog.show();

    }

    /**
     * Takes the first search hit's pk as userId and requests that user's full info, which
     * UserCallback handles. userId is set before the client check, so when the client is missing
     * the method returns quietly with userId already filled. An empty result list only shows a
     * toast.
     */
    private void loadUserProfile(final UserResponse response) {
        if (!response.getUsers().isEmpty()) {
            // Concatenating with "" turns the numeric pk into the string form that every URL
            // builder here takes.
            userId = "" + response.getUsers().get(0).getPk();
            if (MyApplication.getSharedInstance() == null || MyApplication.getSharedInstance().getCookieHttpClient() == null) {
                return;
            }
            MyApplication.getSharedInstance().getCookieHttpClient().newCall(
                    InstagramApi.instance.withHeaders(
                            new Request.Builder().url(InstagramApi.instance.userInfoUrl(userId)).get().build()))
                    .enqueue(new UserCallback());

        } else if (getApplicationContext() != null) {
            Toast.makeText(getApplicationContext(), "No User found", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Re-enables the stories button that loadStories disabled, then either reports that there are
     * no stories or opens the player. The extras pass the current orientation, the button's
     * on-screen left, top, width and height, and position -1. overridePendingTransition(0, 0)
     * turns off the system transition.
     */
    private void openStories(StoriesResponse stories) {
        if (storyProgress == null || storyButton == null) {
            return;
        }
        storyProgress.setVisibility(View.GONE);
        storyButton.setClickable(true);
        List<MediaItem2> storyItemList = stories.getStories();
        // A null or empty story list ends here and leaves currentStories with its previous value.
        if (storyItemList == null || storyItemList.isEmpty()) {
            if (getApplicationContext() != null) {
                Toast.makeText(getApplicationContext(), "No Stories found from this user", Toast.LENGTH_LONG).show();
            }
            return;
        }
        currentStories = stories;
        Intent intent = new Intent(getApplicationContext(), StoryPlayerActivity.class);
        int[] screenLocation = new int[2];
        storyButton.getLocationOnScreen(screenLocation);

        intent.putExtra(extraPrefix + ".orientation", getResources().getConfiguration().orientation)
                .putExtra(extraPrefix + ".left", screenLocation[0])
                .putExtra(extraPrefix + ".top", screenLocation[1])
                .putExtra(extraPrefix + ".width", storyButton.getWidth())
                .putExtra(extraPrefix + ".height", storyButton.getHeight())
                .putExtra("position", -1);
        startActivityForResult(intent, 123);
        overridePendingTransition(0, 0);

    }

    /**
     * Fills the header from the full profile, then sends the friendship request, so the first feed
     * load waits for the follow state. Runs on the main thread through UserRunnable, with userId
     * already set by onCreate or loadUserProfile. The swipe-to-refresh listener is attached here,
     * so no refresh listener exists before the profile arrives.
     */
    private void bindProfile(ProfileResponse response) {

        profilePicUrl = response.getUser().getProfilePicUrl();
        Picasso.with(getApplicationContext())
                .load(profilePicUrl)
                .placeholder(R.drawable.user_blank)
                .transform(new CircleTransform())
                .into(profileImage, new PicassoProfileCallback());
        // username is overwritten from the profile, so a screen opened by userId also gets its
        // title and the name used in the unfollow prompt.
        final HistoryUser user = response.getUser();
        username = user.getUsername();
        getSupportActionBar().setTitle("" + username);
        fullNameView.setText("" + user.fullName);
        // A whitespace-only biography counts as empty and hides the view.
        if (user.biography == null || user.biography.trim().length() <= 0) {
            bioView.setVisibility(View.GONE);
        } else {
            bioView.setTypeface(AppUtils.boldTypeface);
            bioView.setText("" + user.biography);
        }
        postCountView.setText("" + AppUtils.formatCount(user.getMediaCount(), 0));
        followersCountView.setText("" + AppUtils.formatCount(user.getFollowerCount(), 0));
        followsCountView.setText("" + AppUtils.formatCount(user.getFollowingCount(), 0));
        topProgress.setVisibility(View.GONE);
        loading = false;
        feedProgress.setVisibility(View.GONE);
        swipeRefresh = findViewById(R.id.swiperefresh);
        swipeRefresh.setOnRefreshListener(new RefreshListener());

        // FriendshipCallback handles the reply: it picks the follow button label and calls
        // loadFeed unless the account is private and not followed.
        MyApplication.getSharedInstance().getCookieHttpClient().newCall(
                InstagramApi.instance.withHeaders(new Request.Builder().url(InstagramApi.instance.friendshipShowUrl(userId)).get().build()))
                .enqueue(new FriendshipCallback());

        try {
            // The HD info arrives as an untyped value, which Gson represents as a LinkedTreeMap,
            // so its "url" entry is read by key. Any failure here, such as a null value or another
            // type, is swallowed and leaves hdProfilePicUrl unchanged.
            hdProfilePicUrl = (String) ((LinkedTreeMap) user.getHdProfilePicUrlInfo()).get("url");

        } catch (Exception e) {

        }
        // Without an HD URL the header picture gets no click listener.
        if (hdProfilePicUrl != null) {
            profileImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The file base is picId, an underscore and a random number from 0 to 999, for
                    // example "12345_417". Each tap draws a new number, so saves of the same
                    // picture usually get different names.
                    showProfilePicDialog(user.picId + "_" + (new Random().nextInt(1000)), hdProfilePicUrl);
                }
            });
        }
    }

    /**
     * Binds the first feed page on the main thread. Every post becomes a DownloadItem, and the
     * shared list is replaced only after all posts are mapped, so an exception during mapping
     * drops the page and leaves the previous list on screen. Whether or not mapping worked, both
     * progress bars are then hidden, the empty state is updated and the refresh spinner stops.
     */
    private void bindFeedPage(FeedResponse2 response) {
        // Returns before touching anything when the views or the adapter are not in place.
        if (topProgress == null || feedProgress == null || mediaAdapter == null) {
            return;
        }
        try {
            // The cursor is taken before mapping, so even a page dropped by an exception moves
            // paging on.
            maxId = response.getNextMaxId();
            ArrayList<DownloadItem> pageItems = new ArrayList<>();
            List<MediaItem2> allItems = new ArrayList<>();
            allItems.addAll(response.getItems());
            // Regular items come first in the grid and ranked items follow them.
            allItems.addAll(response.getRankedItems());
            for (MediaItem2 mediaItem : allItems) {
                ImageVersions versions = mediaItem.getImageVersions();
                List<MediaVersions> carouselMedias = mediaItem.getCarouselMedia();
                boolean isCarousel = false;
                // A carousel shows its first slide in the grid, and the post's top-level image
                // versions are not used.
                if (carouselMedias != null) {
                    versions = carouselMedias.get(0).getImageVersions();
                    isCarousel = true;
                }
                // Posts without image versions are skipped and never reach the list.
                if (versions == null) {
                    continue;
                }
                // Candidate 0 becomes the full image and the last candidate the thumbnail. With
                // three candidates, index 0 is the full image and index 2 the thumbnail; with one
                // candidate both are the same URL.
                LinkResponse bestImg = versions.getCandidates().get(0);
                LinkResponse thumbImg = versions.getCandidates().get(versions.getCandidates().size() - 1);

                List<VideoVersion> videoList = mediaItem.getVideoVersions();
                DownloadItem item;
                // A non-empty video list makes a video entry with mediaType 1, named
                // username_code.mp4 and sized from the first video version. Otherwise the entry is
                // a photo named username_code.jpg.
                if (videoList.size() > 0) {
                    item = new DownloadItem(bestImg.getUrl(), thumbImg.getUrl(), videoList.get(0).getUrl());
                    item.mediaType = 1;
                    item.fileName = mediaItem.getUser().getUsername() + "_" + mediaItem.getCode() + ".mp4";
                    // Concatenating with "" and parsing turns the numeric width and height into
                    // ints.
                    item.width = Integer.parseInt(videoList.get(0).getWidth() + "");
                    item.height = Integer.parseInt(videoList.get(0).getHeight() + "");
                } else {
                    item = new DownloadItem(bestImg.getUrl(), thumbImg.getUrl(), null);
                    item.fileName = mediaItem.getUser().getUsername() + "_" + mediaItem.getCode() + ".jpg";
                }
                // appendFeedPage fills the same fields and must stay in step.
                TextResponse caption = mediaItem.getCaption();
                // A post without a caption gets an empty string rather than null.
                item.caption = (caption != null) ? caption.getText() : "";
                item.commentCount = mediaItem.getCommentCount() + "";
                item.id = mediaItem.getId();
                item.likeCount = mediaItem.getLikeCount() + "";
                item.fullName = mediaItem.getUser().fullName;
                item.username = mediaItem.getUser().getUsername();
                item.profilePicUrl = mediaItem.getUser().getProfilePicUrl();
                item.userId = mediaItem.getUser().getPk();
                item.liked = mediaItem.getHasLiked();
                item.bookmarked = mediaItem.getHasViewerSaved();
                item.canSave = mediaItem.getCanViewerSave();
                item.carousel = isCarousel;
                // Each item keeps the friendship status that is current when it is mapped.
                item.friendship = friendship;
                // Carousels set mediaType to 8 even when the top-level post had video, and
                // onItemClick then opens the carousel screen. Slides are numbered from 1, so a
                // two-slide post whose second slide is a video gives username_code_1.jpg and
                // username_code_2.mp4.
                if (isCarousel) {
                    item.mediaType = 8;
                    item.slides = new ArrayList<>();
                    int childNumber = 0;
                    for (MediaVersions medias : carouselMedias) {
                        childNumber++;
                        // A slide counts as video when its video versions are non-null, and then
                        // the first version supplies the slide's video URL.
                        boolean isVideo = medias.getVideoVersions() != null;
                        List<LinkResponse> imageUrls = medias.getImageVersions().getCandidates();
                        String filename = mediaItem.getUser().getUsername() + "_" +
                                mediaItem.getCode() + "_" + childNumber + (isVideo ? ".mp4" : ".jpg");
                        CarouselItem carouselItem = new CarouselItem(
                                imageUrls.get(0).getUrl(),
                                imageUrls.get(imageUrls.size() - 1).getUrl(),
                                isVideo, filename);
                        if (isVideo) {
                            carouselItem.videoUrl = medias.getVideoVersions().get(0).getUrl();
                        }
                        item.slides.add(carouselItem);
                    }
                }
                pageItems.add(item);

            }
            // Refills the shared list that the adapter was built with, then hands the same list
            // back to the adapter.
            items.clear();
            items.addAll(pageItems);
            mediaAdapter.setItems(items);
            isLoadingMore = false;
        } catch (Exception ignored) {
        }
        // Runs after the try, so a dropped page still clears the loading indicators.
        topProgress.setVisibility(View.GONE);
        loading = false;
        feedProgress.setVisibility(View.GONE);
        updateEmptyState();
        // swipeRefresh is assigned in bindProfile, so it is null only if the profile has not been
        // bound.
        if (swipeRefresh != null) {
            swipeRefresh.setRefreshing(false);
        }
    }

    /**
     * Saves one picture. With the hideDialog preference on, the URL goes to ForegroundService as a
     * single non-video DownloadSource, and a toast says whether it joined a running queue.
     * Otherwise RepostDownloader downloads it through the shared progress dialog with
     * setDismissDialog(true) and reports through ProfilePhotoDownloadListener.
     */
    private void downloadPhoto(String fileBase, String url) {
        if (prefs.getBoolean("hideDialog", false)) {

            Intent serviceIntent = new Intent(this, ForegroundService.class);
            // This action string and the "listSources" extra are the same ones that the grid's
            // download button sends.
            serviceIntent.setAction("com.branovel.zx.foregroundservice.action.startforeground");
            ArrayList<DownloadSource> sources = new ArrayList<>();
            sources.add(new DownloadSource(url, fileBase + ".jpg", false));
            serviceIntent.putExtra("listSources", sources);
            startService(serviceIntent);

            // ForegroundService.isRunning is read right after startService returns, and the
            // message follows its value at that moment.
            Toast.makeText(this, ForegroundService.isRunning ? "Added to download queue" :
                    "Downloading in background", Toast.LENGTH_SHORT).show();

            return;
        }
        RepostDownloader downloader = new RepostDownloader(this, new ProfilePhotoDownloadListener());
        DownloadItem item = new DownloadItem(url, null, null);
        item.fileName = fileBase + ".jpg";
        // This local list shadows the items field, so the grid's list is not touched.
        ArrayList<DownloadItem> items = new ArrayList<>();
        items.add(item);
        downloader.setDismissDialog(true);
        downloader.startDownload(items, hideAd, downloadDialog);
    }

    /**
     * Binds a later feed page with the same mapping as bindFeedPage, but appends to the shared
     * list instead of replacing it. It neither updates the empty state nor stops the refresh
     * spinner. It runs on the main thread through FeedPageRunnable.
     */
    private void appendFeedPage(FeedResponse2 response) {
        if (feedProgress == null || mediaAdapter == null || items == null) {
            return;
        }
        // maxId moves to the next cursor before mapping. A null cursor ends paging, because the
        // scroll listener checks it.
        maxId = response.getNextMaxId();
        ArrayList<DownloadItem> pageItems = new ArrayList<>();
        List<MediaItem2> allItems = new ArrayList<>();
        allItems.addAll(response.getItems());
        allItems.addAll(response.getRankedItems());
        for (MediaItem2 mediaItem : allItems) {
            ImageVersions versions = mediaItem.getImageVersions();
            List<MediaVersions> carouselMedias = mediaItem.getCarouselMedia();
            boolean isCarousel = false;
            if (carouselMedias != null) {
                versions = carouselMedias.get(0).getImageVersions();
                isCarousel = true;
            }
            if (versions == null) {
                continue;
            }
            LinkResponse bestImg = versions.getCandidates().get(0);
            LinkResponse thumbImg = versions.getCandidates().get(versions.getCandidates().size() - 1);

            List<VideoVersion> videoList = mediaItem.getVideoVersions();
            DownloadItem item;
            if (videoList.size() > 0) {
                item = new DownloadItem(bestImg.getUrl(), thumbImg.getUrl(), videoList.get(0).getUrl());
                item.mediaType = 1;
                item.fileName = mediaItem.getUser().getUsername() + "_" + mediaItem.getCode() + ".mp4";
                item.width = Integer.parseInt(videoList.get(0).getWidth() + "");
                item.height = Integer.parseInt(videoList.get(0).getHeight() + "");
            } else {
                item = new DownloadItem(bestImg.getUrl(), thumbImg.getUrl(), null);
                item.fileName = mediaItem.getUser().getUsername() + "_" + mediaItem.getCode() + ".jpg";
            }
            TextResponse caption = mediaItem.getCaption();
            item.caption = (caption != null) ? caption.getText() : "";
            item.commentCount = mediaItem.getCommentCount() + "";
            item.id = mediaItem.getId();
            item.likeCount = mediaItem.getLikeCount() + "";
            item.fullName = mediaItem.getUser().fullName;
            item.username = mediaItem.getUser().getUsername();
            item.profilePicUrl = mediaItem.getUser().getProfilePicUrl();
            item.userId = mediaItem.getUser().getPk();
            item.liked = mediaItem.getHasLiked();
            item.bookmarked = mediaItem.getHasViewerSaved();
            item.canSave = mediaItem.getCanViewerSave();
            item.carousel = isCarousel;
            item.friendship = friendship;

            if (isCarousel) {
                item.mediaType = 8;
                item.slides = new ArrayList<>();
                int childNumber = 0;
                for (MediaVersions medias : carouselMedias) {
                    childNumber++;
                    boolean isVideo = medias.getVideoVersions() != null;
                    List<LinkResponse> imageUrls = medias.getImageVersions().getCandidates();
                    String filename = mediaItem.getUser().getUsername() + "_" +
                            mediaItem.getCode() + "_" + childNumber + (isVideo ? ".mp4" : ".jpg");
                    CarouselItem carouselItem = new CarouselItem(
                            imageUrls.get(0).getUrl(),
                            imageUrls.get(imageUrls.size() - 1).getUrl(),
                            isVideo, filename);
                    if (isVideo) {
                        carouselItem.videoUrl = medias.getVideoVersions().get(0).getUrl();
                    }
                    item.slides.add(carouselItem);
                }
            }
            pageItems.add(item);

        }
        // Rows are appended in place, so existing rows keep their positions and onItemClick
        // indexes stay valid.
        items.addAll(pageItems);
        isLoadingMore = false;
        mediaAdapter.resetSelectAllFlag();
        // The whole data set is reported as changed, not only the inserted range.
        mediaAdapter.notifyDataSetChanged();
        feedProgress.setVisibility(View.GONE);

    }

    /**
     * Requests the first feed page for userId, without a max_id, and hands the reply to
     * FeedCallback. It does nothing while the views are missing, the shared client is unavailable
     * or userId is null. The callers are the friendship handler, the feed retry tasks and the
     * swipe-to-refresh listener.
     */
    private void loadFeed() {
        if (topProgress == null || feedProgress == null) {
            return;
        }
        if (MyApplication.getSharedInstance() == null || MyApplication.getSharedInstance().getCookieHttpClient() == null || userId == null) {
            return;
        }
        topProgress.setVisibility(View.VISIBLE);
        loading = true;
        feedProgress.setVisibility(View.VISIBLE);
        MyApplication.getSharedInstance().getCookieHttpClient()
                .newCall(InstagramApi.instance.withHeaders(
                        new Request.Builder().url(InstagramApi.instance.userFeedUrl(userId)).get().build()))
                .enqueue(new FeedCallback());
    }

    /**
     * Shows "No Items" and hides the download button when the shared list is empty, and does the
     * reverse otherwise. It is called only from bindFeedPage, after a first page.
     */
    private void updateEmptyState() {
        if (statusText == null || downloadButton == null) {
            return;
        }
        if (items.size() > 0) {
            statusText.setVisibility(View.GONE);
            downloadButton.setVisibility(View.VISIBLE);
        } else {
            statusText.setText("No Items");
            statusText.setVisibility(View.VISIBLE);
            downloadButton.setVisibility(View.GONE);
        }
    }

    /**
     * Fetches the user's stories through StoriesCallback. The button is made unclickable while the
     * request runs, so repeated taps do not start parallel requests; openStories and the give-up
     * branches make it clickable again. Without a userId, only a toast appears.
     */
    private void loadStories() {
        if (userId == null) {
            Toast.makeText(getApplicationContext(), "Please wait for user details", Toast.LENGTH_SHORT).show();
            return;
        }
        storyButton.setClickable(false);
        storyProgress.setVisibility(View.VISIBLE);
        MyApplication.getSharedInstance().getCookieHttpClient().newCall(
                InstagramApi.instance.withHeaders(
                        new Request.Builder().url(InstagramApi.instance.userReelMediaUrl(userId)).get().build()))
                .enqueue(new StoriesCallback());
    }

    /**
     * Tells the network callbacks whether the screen is gone before they post UI work. isDestroyed
     * exists from API level 17, so older systems use isFinishing instead.
     */
    private boolean isActivityGone() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return isDestroyed();
        } else return isFinishing();
    }

    /**
     * AppUtils.currentItem hands the tapped item to the detail screen. mediaType 8 opens the
     * carousel screen, 0 the image screen, and any other value the video screen.
     */
    @Override
    public void onItemClick(View view, int position) {
        // The position comes from the adapter, which shows this same list, so it indexes the
        // tapped entry.
        DownloadItem downloadItem = items.get(position);
        AppUtils.currentItem = downloadItem;
        Intent intent = new Intent();
        if (downloadItem.mediaType == 8) {
            intent.setClass(getApplicationContext(), CarouselDetailsProgram.class);
        } else intent.setClass(getApplicationContext(), downloadItem.mediaType == 0 ?
                ImageDetailsProgram.class : VideoDetailsProgram.class);

        startActivityForResult(intent, 123);
    }

    @Override
    public void onBackPressed() {
        // While the adapter shows its selection checkboxes, back only clears the selection. The
        // toolbar's home button goes through here as well.
        if (mediaAdapter != null && mediaAdapter.checkBoxVisibility != View.GONE) {
            mediaAdapter.clearSelection();
        } else {
            try {
                super.onBackPressed();
            } catch (IllegalStateException ignored) {
                finish();
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Done in the download dialog closes it and then calls showRateDialogIfNotRated with
            // the default preferences.
            case R.id.btnDone:
                downloadDialog.dismiss();
                RepostDialogs.showRateDialogIfNotRated(this, prefs);
                break;
        }
    }

    /**
     * Order matters here. The layout and toolbar come first, preferences come before the ad and
     * hideAd, and the dialog view exists before the ad container is looked up. The adapter, grid
     * and buttons are all set up before the profile request is sent near the end.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The screen stays on while this activity is open, and onDestroy clears the flag.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN exists from API level 16, so it is set only there and
        // later.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
        setContentView(R.layout.activity_detailed_information_acitivity);
        getSwipeBackLayout().setEdgeTrackingEnabled(SwipeBackLayout.EDGE_LEFT);
        instance = this;
        Toolbar toolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setElevation(4.0f);

        // Preferences must be loaded before loadNativeBannerAd, which reads the placement ID from
        // them, and before hideAd is read.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefsEditor = prefs.edit();
        hideAd = prefs.getBoolean("hideAd", true);
        followButton = findViewById(R.id.btnFollow);
        followButton.setOnClickListener(followClickListener);

        fullNameView = findViewById(R.id.tvFullName);
        bioView = findViewById(R.id.tvBio);
        adCount = prefs.getInt("adCount", 0);
        // One download dialog serves every download from this screen, and back or outside taps
        // cannot cancel it. The grid download's listener switches between its downloading and
        // finished panels.
        View dialogView = getLayoutInflater().inflate(R.layout.download_progress_dialog, null);
        downloadDialog = new Dialog(this, R.style.CustomDialogTheme);
        downloadDialog.setContentView(dialogView);
        downloadDialog.setCancelable(false);
        downloadingView = dialogView.findViewById(R.id.llDownloading);
        finishedView = dialogView.findViewById(R.id.llFinished);

        batchPrefs = getSharedPreferences("BatchSave", Context.MODE_PRIVATE);
        batchEditor = batchPrefs.edit();
        // The ad container sits inside the download dialog's view, so the banner appears within
        // that dialog.
        adContainer = dialogView.findViewById(R.id.native_banner_ad_container);
        loadNativeBannerAd();

        dialogView.findViewById(R.id.btnDone).setOnClickListener(this);
        dialogView.findViewById(R.id.btnView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                downloadDialog.dismiss();
                startActivity(new Intent(getApplicationContext(), SavedProgram.class));
            }
        });

        downloadButton = findViewById(R.id.btn_download);

        topProgress = findViewById(R.id.google_now);
        storyProgress = findViewById(R.id.storyLoading);

        // A userId extra skips the username search; without one, the username extra is searched
        // first.
        if (getIntent().hasExtra("userId")) {
            openedById = true;
            userId = getIntent().getStringExtra("userId");
        } else {
            openedById = false;
            userId = null;
            username = getIntent().getStringExtra("username");
        }
        // Both are assigned by the start-path branch below and enqueued once.
        Call call;
        Callback callback;
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        statusText = findViewById(R.id.tvLoading);
        statusText.setTypeface(AppUtils.boldTypeface);
        feedProgress = findViewById(R.id.pbLoading);
        postCountView = findViewById(R.id.tvPostCount);
        followsCountView = findViewById(R.id.tvFollowsCount);
        followersCountView = findViewById(R.id.tvFollowersCount);
        profileImage = findViewById(R.id.ivProfile);

        recyclerView = findViewById(R.id.recycler_view);

        // The adapter is built around the shared items list, so filling that list and notifying
        // the adapter is enough to update the grid.
        mediaAdapter = new MediaGridAdapter(getApplicationContext(), items);
        mediaAdapter.setItemClickListener(this);
        mediaAdapter.setSelectionListener(new ToggleListener() {
            @Override
            public void onStateChanged(boolean visible) {
                // The adapter reports when selection mode turns on or off, and the select-all item
                // follows. The item is assigned in onCreateOptionsMenu.
                selectAllItem.setVisible(visible);
            }
        });
        // Three columns, with 5 as the value given to the spacing decoration.
        int spanCount = 3;
        recyclerView.addItemDecoration(new SpacingItemDecoration(5));
        final NpaGridLayoutManager layoutManager = new NpaGridLayoutManager(getApplicationContext(), spanCount);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(mediaAdapter);
        // Paging trigger, checked on every scroll. Its checks include that the grid has laid-out
        // children, that no page request is pending and that maxId is non-null. Setting
        // isLoadingMore first blocks further scroll events from sending duplicates until the page
        // is appended or the retries give up.
        recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                int totalItemCount = layoutManager.getChildCount();
                int lastVisibleItem = layoutManager.findLastVisibleItemPosition();
                if (totalItemCount > 0 && !isLoadingMore && maxId != null && lastVisibleItem <= mediaAdapter.getItemCount()) {
                    isLoadingMore = true;
                    loading = true;
                    feedProgress.setVisibility(View.VISIBLE);

                    MyApplication.getSharedInstance().getCookieHttpClient()
                            .newCall(InstagramApi.instance.withHeaders(
                                    new Request.Builder().url(InstagramApi.instance.userFeedUrl(userId) + "?max_id=" + InstagramApi.instance.urlEncode(maxId)).get().build()))
                            .enqueue(new FeedPageCallback());
                }
            }
        });

        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When the adapter is missing, the same snackbar is shown as for an empty
                // selection.
                if (mediaAdapter == null) {
                    Snackbar.make(recyclerView, "Select some items first", Snackbar.LENGTH_SHORT).show();
                    return;
                }

                // A local list of the selected entries, shadowing the items field.
                ArrayList<DownloadItem> items = mediaAdapter.getSelectedItems();
                if (items.size() > 0) {

                    // With hideDialog on, each entry becomes a DownloadSource with its fileName.
                    // mediaType 1 sends the video URL flagged as video; every other type,
                    // carousels included, sends imageUrl flagged as not video.
                    if (prefs.getBoolean("hideDialog", false)) {

                        Intent serviceIntent = new Intent(ProfileInfoProgram.this, ForegroundService.class);
                        serviceIntent.setAction("com.branovel.zx.foregroundservice.action.startforeground");
                        ArrayList<DownloadSource> sources = new ArrayList<>();
                        for (DownloadItem downloadItem : items) {
                            sources.add(downloadItem.mediaType == 1 ?
                                    new DownloadSource(downloadItem.videoUrl, downloadItem.fileName, true) :
                                    new DownloadSource(downloadItem.imageUrl, downloadItem.fileName, false));
                        }
                        serviceIntent.putExtra("listSources", sources);
                        startService(serviceIntent);
                        Snackbar.make(recyclerView, ForegroundService.isRunning ? "Added to download queue" : "Downloading in background", Snackbar.LENGTH_SHORT).show();

                    } else {
                        // Otherwise the shared dialog is switched to its downloading panel first,
                        // because a previous download may have left the finished panel showing.
                        RepostDownloader downloader = new RepostDownloader(ProfileInfoProgram.this, new DownloadProgressListener());
                        finishedView.setVisibility(View.GONE);
                        downloadingView.setVisibility(View.VISIBLE);
                        downloader.startDownload(items, hideAd, downloadDialog);
                    }
                    // The selection is cleared in both paths once the entries have been handed
                    // off.
                    mediaAdapter.clearSelection();
                } else {
                    Snackbar.make(recyclerView, "Select some items first", Snackbar.LENGTH_SHORT).show();
                }

            }

            // Switches the dialog to its finished panel on success. onFinished covers both a
            // cancel and any other end, and the other end is reported as a connection error.
            class DownloadProgressListener implements RepostDownloader.DownloadListener {
                @Override
                public void onSucceeded() {
                    finishedView.setVisibility(View.VISIBLE);
                    downloadingView.setVisibility(View.GONE);
                }

                @Override
                public void onFinished(boolean cancelled) {
                    Snackbar.make(recyclerView, cancelled ? "Download Cancelled" : "Connection Error, Try again", Snackbar.LENGTH_SHORT).show();
                }

                @Override
                public void onMovedToBackground() {
                    Snackbar.make(recyclerView, ForegroundService.isRunning ? "Added " +
                            "to download queue" : "Downloading in background", Snackbar.LENGTH_SHORT).show();
                }
            }
        });

        // The two start paths differ in both URL and callback. UserCallback parses a full profile,
        // while UserSearchCallback parses a search result.
        if (userId != null) {
            call = MyApplication.getSharedInstance().getCookieHttpClient().newCall(InstagramApi.instance.withHeaders(
                    new Request.Builder().url(InstagramApi.instance.userInfoUrl(userId)).get().build()));
            callback = new UserCallback();
        } else {
            call = MyApplication.getSharedInstance().getCookieHttpClient().newCall(InstagramApi.instance.withHeaders(
                    new Request.Builder().url(InstagramApi.instance.userSearchUrl(username)).get().build()));
            callback = new UserSearchCallback();
        }

        // The request is sent before the top progress bar is shown. Callbacks post to the main
        // thread, which is busy until onCreate returns, so the reply cannot hide the bar before it
        // appears.
        call.enqueue(callback);
        topProgress.setVisibility(View.VISIBLE);

        // Followers and following open the same list screen with a different boolean extra, and
        // both need userId.
        findViewById(R.id.llFollowers).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (userId == null) {
                    Toast.makeText(getApplicationContext(), "Please wait for user details", Toast.LENGTH_SHORT).show();
                    return;
                }
                Intent intent = new Intent(getApplicationContext(), ViewLikesActivity.class);
                intent.putExtra("fromFollowers", true);
                intent.putExtra("userId", userId);
                startActivity(intent);
            }
        });
        findViewById(R.id.llFollowing).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (userId == null) {
                    Toast.makeText(getApplicationContext(), "Please wait for user details", Toast.LENGTH_SHORT).show();
                    return;
                }
                Intent intent = new Intent(getApplicationContext(), ViewLikesActivity.class);
                intent.putExtra("fromFollowing", true);
                intent.putExtra("userId", userId);
                startActivity(intent);
            }
        });

        // Tagged posts open HashTagImagesProgram with isTagged, the user's pk and the current
        // username.
        findViewById(R.id.btnTagged).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (userId == null) {
                    Toast.makeText(getApplicationContext(), "Please wait for user details", Toast.LENGTH_SHORT).show();
                    return;
                }
                Intent intent = new Intent(ProfileInfoProgram.this, HashTagImagesProgram.class);
                intent.putExtra("isTagged", true);
                intent.putExtra("pk", userId);
                intent.putExtra("userName", username);
                startActivityForResult(intent, 123);
            }
        });

        // storyButton is assigned last in onCreate, and its click listener is the only path to
        // loadStories.
        storyButton = findViewById(R.id.btnStories);

        storyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadStories();
            }
        });
    }

    /**
     * Keeps the select-all item so that the adapter's selection listener can show and hide it;
     * with hideAd false the item gets a different icon.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_hashtags, menu);
        selectAllItem = menu.findItem(R.id.action_selectall);

        if (!hideAd) {
            selectAllItem.setIcon(R.drawable.ic_select_all_pro);
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Clears the keep-screen-on flag and the static instance before the default teardown.
     */
    @Override
    public void onDestroy() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        instance = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home goes through onBackPressed, so it also clears an active selection before leaving.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        } else if (item.getItemId() == R.id.action_selectall) {
            mediaAdapter.toggleSelectAll();
        } else if (item.getItemId() == R.id.action_saved) {
            startActivity(new Intent(getApplicationContext(), SavedProgram.class));
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Handles the username search. Network failures retry after 1 s, counted in searchErrorCount.
     * When that count reaches 4 the screen finishes.
     */
    class UserSearchCallback implements Callback {
        @Override
        public void onFailure(Call call, IOException e) {
            if (isActivityGone()) {
                return;
            }
            runOnUiThread(new SearchErrorRunnable());
        }

        @Override
        public void onResponse(Call call, Response response) {
            if (isActivityGone()) {
                return;
            }
            try {

                UserResponse userResponse = new Gson().fromJson(response.body().string(), UserResponse.class);

                // Any response that arrives resets the transport failure count, whatever its
                // content.
                searchErrorCount = 0;
                // Only a response whose status is "ok" is used, and only it resets the retry
                // count. Any other status posts nothing.
                if (userResponse != null && userResponse.getStatus().equals("ok")) {
                    searchRetryCount = 0;
                    runOnUiThread(new SearchResultRunnable(userResponse));
                }

            } catch (NullPointerException | IllegalStateException | JsonSyntaxException npe) {
                runOnUiThread(new SearchRetryRunnable());
            } catch (IOException e) {

                // An IOException while reading is only logged, and no retry is scheduled.
                e.printStackTrace();
            }

        }

        class SearchResultRunnable implements Runnable {
            final UserResponse response;

            SearchResultRunnable(UserResponse response) {
                this.response = response;
            }

            @Override
            public void run() {
                loadUserProfile(response);
            }
        }

        class SearchRetryRunnable implements Runnable {
            @Override
            public void run() {
                // runOnUiThread puts this on the main thread, so the new Handler attaches to the
                // main looper and the retry runs there one second later.
                new Handler().postDelayed(new SearchRetryTask(), 1000);
            }

            class SearchRetryTask implements Runnable {
                @Override
                public void run() {
                    searchRetryCount++;
                    // searchRetryCount starts at 0, so three delayed retries happen at counts 1, 2
                    // and 3, and the fourth failure ends the screen with a toast.
                    if (searchRetryCount < 4) {
                        MyApplication.getSharedInstance().getCookieHttpClient()
                                .newCall(InstagramApi.instance.withHeaders(
                                        new Request.Builder().url(InstagramApi.instance.userSearchUrl(username)).get().build()))
                                .enqueue(new UserSearchCallback());
                    } else {
                        if (topProgress == null) {
                            return;
                        }
                        topProgress.setVisibility(View.GONE);
                        loading = false;
                        isLoadingMore = false;
                        if (getApplicationContext() != null) {
                            Toast.makeText(getApplicationContext(), "No data retrieved. Please check internet and try again", Toast.LENGTH_LONG).show();
                        }
                        finish();
                    }
                }
            }
        }

        class SearchErrorRunnable implements Runnable {
            @Override
            public void run() {
                new Handler().postDelayed(new SearchErrorTask(), 1000);
            }

            class SearchErrorTask implements Runnable {
                @Override
                public void run() {
                    searchErrorCount++;
                    // Transport failures have the same limit of 4. If the shared client is
                    // missing, the chain ends quietly and the screen stays open.
                    if (searchErrorCount < 4) {
                        if (MyApplication.getSharedInstance() == null || MyApplication.getSharedInstance().getCookieHttpClient() == null) {
                            return;
                        }
                        MyApplication.getSharedInstance().getCookieHttpClient()
                                .newCall(InstagramApi.instance.withHeaders(
                                        new Request.Builder().url(InstagramApi.instance.userSearchUrl(username)).get().build()))
                                .enqueue(new UserSearchCallback());
                    } else {
                        if (topProgress == null) {
                            return;
                        }
                        topProgress.setVisibility(View.GONE);
                        loading = false;
                        isLoadingMore = false;
                        if (getApplicationContext() != null) {
                            Toast.makeText(getApplicationContext(), "No data retrieved. Please check internet and try again", Toast.LENGTH_LONG).show();
                        }
                        finish();
                    }
                }
            }
        }

    }

    /**
     * Stories request. Network failures retry loadStories after 1 s until storiesErrorCount
     * reaches 4. Read errors and bodies that are not JSON retry until storiesRetryCount reaches 4.
     */
    class StoriesCallback implements Callback {
        @Override
        public void onFailure(Call call, IOException e) {
            if (isActivityGone()) {
                return;
            }
            runOnUiThread(new StoriesErrorRunnable());
        }

        @Override
        public void onResponse(Call call, Response response) {
            if (isActivityGone()) {
                return;
            }
            // A response that arrives resets the transport count before its body is read.
            storiesErrorCount = 0;
            try {
                StoriesResponse storiesResponse = new Gson().fromJson(response.body().string(), StoriesResponse.class);
                // Reset as soon as parsing returns, even when the parse produced null.
                storiesRetryCount = 0;
                // Gson returns null for an empty body, and in that case nothing is posted.
                if (storiesResponse != null) {
                    runOnUiThread(new StoriesRunnable(storiesResponse));
                }

            } catch (IOException | JsonSyntaxException e) {
                e.printStackTrace();
                if (!isActivityGone()) {
                    // Read and parse errors retry through StoriesRetryRunnable unless the screen
                    // is already gone.
                    runOnUiThread(new StoriesRetryRunnable());
                }
            }
        }

        class StoriesRunnable implements Runnable {
            final StoriesResponse stories;

            StoriesRunnable(StoriesResponse stories) {
                this.stories = stories;
            }

            @Override
            public void run() {
                // Exceptions from openStories are logged so that a malformed response does not
                // crash the main thread.
                try {
                    openStories(stories);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        class StoriesRetryRunnable implements Runnable {
            @Override
            public void run() {
                new Handler().postDelayed(new StoriesRetryTask(), 1000);
            }

            class StoriesRetryTask implements Runnable {
                @Override
                public void run() {
                    storiesRetryCount++;
                    if (storiesRetryCount < 4) {
                        // Each retry goes through loadStories, which disables the button and shows
                        // the spinner again.
                        loadStories();
                    } else {
                        // Giving up makes the button clickable again and hides the spinner.
                        storyProgress.setVisibility(View.GONE);
                        storyButton.setClickable(true);
                        Toast.makeText(getApplicationContext(), "error fetching stories", Toast.LENGTH_LONG).show();
                    }
                }
            }
        }

        class StoriesErrorRunnable implements Runnable {
            @Override
            public void run() {
                new Handler().postDelayed(new StoriesErrorTask(), 1000);
            }

            class StoriesErrorTask implements Runnable {
                @Override
                public void run() {
                    storiesErrorCount++;
                    if (storiesErrorCount < 4) {
                        loadStories();
                    } else {
                        if (storyProgress == null || storyButton == null) {
                            return;
                        }
                        storyProgress.setVisibility(View.GONE);
                        storyButton.setClickable(true);
                        if (getApplicationContext() != null) {
                            Toast.makeText(getApplicationContext(), "Unable to fetch stories", Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        }


    }

    /**
     * Decides the follow button label and whether the feed loads. A transport failure is ignored,
     * and onFailure schedules nothing.
     */
    class FriendshipCallback implements Callback {
        @Override
        public void onFailure(Call call, IOException e) {
        }

        @Override
        public void onResponse(Call call, Response response) {
            if (isActivityGone()) {
                return;
            }
            try {
                // Parsed on the OkHttp thread; any read or parse error posts null instead.
                FriendshipStatus friendshipStatus = new Gson().fromJson(response.body().string(), FriendshipStatus.class);
                runOnUiThread(new FriendshipRunnable(friendshipStatus));

            } catch (IllegalStateException | JsonSyntaxException e) {
                runOnUiThread(new FriendshipRunnable(null));
            } catch (IOException e) {
                runOnUiThread(new FriendshipRunnable(null));
                e.printStackTrace();
            }
        }

        class FriendshipRunnable implements Runnable {
            /**
             * The constructor runs on the OkHttp thread and stores the status straight into the
             * shared friendship field, and run then applies that field on the main thread.
             */
            FriendshipRunnable(FriendshipStatus friendshipStatus) {
                friendship = friendshipStatus;
            }

            private void applyFriendship(FriendshipStatus friendshipStatus) {
                // A null status leaves the button label and the grid as they are.
                if (friendshipStatus == null) return;
                if (followButton == null || statusText == null || getApplicationContext() == null) {
                    return;
                }
                // When the user is already followed, the label becomes "Following" and the feed
                // loads.
                if (friendshipStatus.getFollowing()) {
                    followButton.setText("Following");
                    statusText.setText("Loading posts..");
                    loadFeed();
                    return;
                }

                // When the user is not followed, the label is "Requested" if an outgoing request
                // is pending and "Follow" otherwise. A private account then only gets an
                // explanation, while a public one loads its feed.
                boolean isRequested = friendshipStatus.getOutgoingRequest();
                followButton.setText(isRequested ? "Requested" : "Follow");
                if (friendshipStatus.isPrivate()) {
                    statusText.setText("Private Profile\n" + (isRequested ? "You can see posts when they accept your request" : "You can follow user on Instagram to view their stuff"));
                } else {
                    loadFeed();
                }
            }

            @Override
            public void run() {
                applyFriendship(friendship);
            }
        }
    }

    /**
     * Handles next-page requests sent by the scroll listener. A parsed page is appended through
     * FeedPageRunnable, and transport failures retry with the unchanged maxId after one second
     * until feedPageErrorCount reaches 4.
     */
    class FeedPageCallback implements Callback {
        @Override
        public void onFailure(Call call, IOException e) {
            if (isActivityGone()) {
                return;
            }
            runOnUiThread(new FeedPageErrorRunnable());
        }

        @Override
        public void onResponse(Call call, Response response) {
            if (isActivityGone()) {
                return;
            }
            // A response that arrives resets the transport count for this chain.
            feedPageErrorCount = 0;
            final FeedResponse2 feedResponse;
            // An OutOfMemoryError or IOException while reading the body, or a body that is not
            // JSON, drops this page without a retry.
            try {
                feedResponse = new Gson().fromJson(response.body().string(), FeedResponse2.class);
            } catch (OutOfMemoryError e) {
                // running out of memory while parsing drops this page
                return;
            } catch (IOException | JsonSyntaxException e) {
                e.printStackTrace();
                return;
            }
            try {
                feedPageRetryCount = 0;
            } catch (final Throwable t) {
                try {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (t instanceof OutOfMemoryError) {
                                Toast.makeText(ProfileInfoProgram.this, "Out_of_memory. Trying again.", Toast.LENGTH_SHORT).show();
                                System.gc();
                            }
                            new Handler().postDelayed(new FeedPageRetryTask(), 1000);

                        }

                        class FeedPageRetryTask implements Runnable {
                            @Override
                            public void run() {
                                feedPageRetryCount++;
                                if (feedPageRetryCount < 4) {
                                    MyApplication.getSharedInstance().getCookieHttpClient()
                                            .newCall(InstagramApi.instance.withHeaders(
                                                    new Request.Builder().url(InstagramApi.instance.userFeedUrl(userId) + "?max_id=" + InstagramApi.instance.urlEncode(maxId))
                                                            .get()
                                                            .build()))
                                            .enqueue(new FeedPageCallback());
                                } else {
                                    if (feedProgress == null) {
                                        return;
                                    }
                                    feedProgress.setVisibility(View.GONE);
                                    loading = false;
                                    isLoadingMore = false;
                                    if (getApplicationContext() != null) {
                                        Toast.makeText(getApplicationContext(), "No more feeds retrieved. Please check internet, restart app or try again after some time", Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }

                    });
                    if (feedResponse != null) {
                        runOnUiThread(new FeedPageRunnable(feedResponse));
                    }
                } catch (OutOfMemoryError e) {
                    if (feedResponse != null) {
                        runOnUiThread(new FeedPageRunnable(feedResponse));
                    }
                    return;
                }
            }

            // A null parse result, as Gson gives for an empty body, posts nothing.
            if (feedResponse == null) {
                return;
            }
            try {
                runOnUiThread(new FeedPageRunnable(feedResponse));
            } catch (OutOfMemoryError ignored) {
            }
        }

        class FeedPageRunnable implements Runnable {
            final FeedResponse2 feed;

            FeedPageRunnable(FeedResponse2 feed) {
                this.feed = feed;
            }

            @Override
            public void run() {
                appendFeedPage(feed);
            }
        }

        class FeedPageErrorRunnable implements Runnable {
            @Override
            public void run() {
                new Handler().postDelayed(new FeedPageErrorTask(), 1000);
            }

            class FeedPageErrorTask implements Runnable {
                @Override
                public void run() {
                    feedPageErrorCount++;
                    // maxId only changes when a page is bound, so every retry asks for the same
                    // page again.
                    if (feedPageErrorCount < 4) {
                        if (MyApplication.getSharedInstance() == null || MyApplication.getSharedInstance().getCookieHttpClient() == null) {
                            return;
                        }
                        MyApplication.getSharedInstance().getCookieHttpClient().newCall(
                                InstagramApi.instance.withHeaders(
                                        new Request.Builder().url(InstagramApi.instance.userFeedUrl(userId) + "?max_id=" + InstagramApi.instance.urlEncode(maxId)).get().build()))
                                .enqueue(new FeedPageCallback());
                    } else {
                        if (feedProgress == null) {
                            return;
                        }
                        // Giving up clears isLoadingMore, so the next scroll can ask for the same
                        // page again.
                        feedProgress.setVisibility(View.GONE);
                        loading = false;
                        isLoadingMore = false;
                        if (getApplicationContext() != null) {
                            Toast.makeText(getApplicationContext(), "No more feeds retrieved. Please check internet, restart app or try again after some time", Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        }
    }

    /**
     * First page of the feed. Network failures go through feedErrorCount and read errors through
     * feedRetryCount. Both retry loadFeed after 1 s and stop at 4.
     */
    class FeedCallback implements Callback {
        @Override
        public void onFailure(Call call, IOException e) {
            if (isActivityGone()) {
                return;
            }
            runOnUiThread(new FeedErrorRunnable());
        }

        @Override
        public void onResponse(Call call, Response response) {
            if (isActivityGone()) {
                return;
            }
            // A response that arrives resets the transport count before its body is read.
            feedErrorCount = 0;
            try {
                FeedResponse2 feedResponse = new Gson().fromJson(response.body().string(), FeedResponse2.class);
                // Reset when a response has been read, before it is bound.
                feedRetryCount = 0;
                // A null parse result posts nothing, and both progress bars stay as loadFeed left
                // them.
                if (feedResponse != null) {
                    runOnUiThread(new FeedRunnable(feedResponse));
                }

            } catch (IOException | JsonSyntaxException e) {
                e.printStackTrace();
                // Read errors and non-JSON text go through FeedRetryRunnable and are counted in
                // feedRetryCount.
                runOnUiThread(new FeedRetryRunnable());
            }
        }

        class FeedRunnable implements Runnable {
            final FeedResponse2 feed;

            FeedRunnable(FeedResponse2 feed) {
                this.feed = feed;
            }

            @Override
            public void run() {
                bindFeedPage(feed);
            }
        }

        class FeedRetryRunnable implements Runnable {
            @Override
            public void run() {
                new Handler().postDelayed(new FeedRetryTask(), 1000);
            }

            class FeedRetryTask implements Runnable {
                @Override
                public void run() {
                    feedRetryCount++;
                    if (feedRetryCount < 4) {
                        // loadFeed shows both progress bars again and sends a fresh first-page
                        // request with a new FeedCallback.
                        loadFeed();
                    } else {
                        if (feedProgress == null) {
                            return;
                        }
                        feedProgress.setVisibility(View.GONE);
                        loading = false;
                        isLoadingMore = false;
                        if (getApplicationContext() != null) {
                            Toast.makeText(getApplicationContext(), "No feed data retrieved. Please check internet, restart app or try again after some time", Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        }

        class FeedErrorRunnable implements Runnable {
            @Override
            public void run() {
                new Handler().postDelayed(new FeedErrorTask(), 1000);
            }

            class FeedErrorTask implements Runnable {
                @Override
                public void run() {
                    feedErrorCount++;
                    if (feedErrorCount < 4) {
                        loadFeed();
                    } else {
                        if (feedProgress == null) {
                            return;
                        }
                        feedProgress.setVisibility(View.GONE);
                        loading = false;
                        isLoadingMore = false;
                        if (getApplicationContext() != null) {
                            Toast.makeText(getApplicationContext(), "No feed data retrieved. Please check internet, restart app or try again after some time", Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        }

    }

    /**
     * Full profile request for userId. Network failures are counted in userErrorCount and
     * parse failures in userRetryCount. Either path finishes the screen when
     * its count reaches 4.
     */
    class UserCallback implements Callback {

        @Override
        public void onFailure(Call call, IOException e) {
            if (isActivityGone()) {
                return;
            }
            runOnUiThread(new UserErrorRunnable());
        }

        @Override
        public void onResponse(Call call, Response response) {
            if (isActivityGone()) {
                return;
            }
            // A response that arrives resets the transport count before its body is read.
            userErrorCount = 0;
            try {

                ProfileResponse profileResponse = new Gson().fromJson(response.body().string(), ProfileResponse.class);

                try {
                    userRetryCount = 0;
                } catch (IllegalStateException ise) {
                    runOnUiThread(new UserRetryRunnable());
                    return;
                }
                // Only a non-null response whose status is "ok" is bound; any other status posts
                // nothing.
                if (profileResponse != null && profileResponse.getStatus().equals("ok")) {
                    runOnUiThread(new UserRunnable(profileResponse));
                }

            } catch (IllegalStateException | JsonSyntaxException ise) {
                runOnUiThread(new UserRetryRunnable());
            } catch (IOException e) {

                e.printStackTrace();
            }
        }

        class UserRunnable implements Runnable {
            final ProfileResponse profile;

            UserRunnable(ProfileResponse profile) {
                this.profile = profile;
            }

            @Override
            public void run() {
                bindProfile(profile);
            }
        }

        class UserRetryRunnable implements Runnable {
            @Override
            public void run() {
                new Handler().postDelayed(new UserRetryTask(), 1000);
            }

            class UserRetryTask implements Runnable {
                @Override
                public void run() {
                    userRetryCount++;
                    if (userRetryCount < 4) {
                        if (MyApplication.getSharedInstance() == null || MyApplication.getSharedInstance().getCookieHttpClient() == null) {
                            return;
                        }
                        // Each retry asks again for the full profile of the same userId.
                        MyApplication.getSharedInstance().getCookieHttpClient().newCall(
                                InstagramApi.instance.withHeaders(
                                        new Request.Builder().url(InstagramApi.instance.userInfoUrl(userId)).get().build()))
                                .enqueue(new UserCallback());

                    } else {
                        if (topProgress == null) {
                            return;
                        }
                        topProgress.setVisibility(View.GONE);
                        loading = false;
                        isLoadingMore = false;
                        if (getApplicationContext() != null) {
                            Toast.makeText(getApplicationContext(), "No data retrieved. Please check internet connection and try again", Toast.LENGTH_LONG).show();
                        }
                        // Giving up finishes the screen, because the header cannot be filled
                        // without a profile.
                        finish();
                    }
                }
            }
        }

        class UserErrorRunnable implements Runnable {
            @Override
            public void run() {
                new Handler().postDelayed(new UserErrorTask(), 1000);
            }

            class UserErrorTask implements Runnable {
                @Override
                public void run() {
                    userErrorCount++;
                    if (userErrorCount < 4) {
                        if (MyApplication.getSharedInstance() == null || MyApplication.getSharedInstance().getCookieHttpClient() == null) {
                            return;
                        }
                        MyApplication.getSharedInstance().getCookieHttpClient().newCall(
                                InstagramApi.instance.withHeaders(
                                        new Request.Builder().url(InstagramApi.instance.userInfoUrl(userId)).get().build()))
                                .enqueue(new UserCallback());

                    } else {
                        if (topProgress == null) {
                            return;
                        }
                        topProgress.setVisibility(View.GONE);
                        loading = false;
                        isLoadingMore = false;
                        if (getApplicationContext() != null) {
                            Toast.makeText(getApplicationContext(), "No data retrieved. Please check internet connection and try again", Toast.LENGTH_LONG).show();
                        }
                        finish();
                    }
                }
            }
        }

    }

    /**
     * The button's own text is its state. "Follow" sends a follow request, and "Requested" or
     * "Following" asks for confirmation and then unfollows. Any other text, such as "Requesting.."
     * or "Canceling" while a call is pending, makes the tap do nothing.
     */
    class FollowClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            final String label = ((Button) v).getText() + "";

            if (label.equals("Follow")) {
                statusText.setText("Sending request");
                // The label changes before the call, so taps made while it is pending fall through
                // the checks below.
                followButton.setText("Requesting..");
                InstagramApi.instance.follow(userId, new FollowCallback());
                return;
            }
            if (!label.equals("Requested") && !label.equals("Following")) {
                return;
            }
            // true means unfollowing a followed user and false means cancelling a pending request.
            // It chooses the prompt, the interim labels and the label restored on failure.
            final boolean following = label.equals("Following");
            RepostDialogs.showLogoutDialog(ProfileInfoProgram.this,
                    following ? ("Unfollow user " + username + "?") : "Cancel follow request?",
                    new RepostDialogs.ConfirmListener() {
                        @Override
                        public void onConfirm() {
                            statusText.setText(following ? "Unfollow requesting" : "Canceling request..");
                            followButton.setText(following ? "Requesting.." : "Canceling");
                            // Both unfollowing and cancelling a request go through the same
                            // unfollow call.
                            InstagramApi.instance.unfollow(userId, new UnfollowCallback());
                        }

                        class UnfollowCallback implements Callback {

                            @Override
                            public void onFailure(Call call, IOException e) {
                                if (isActivityGone()) {
                                    return;
                                }
                                runOnUiThread(new UnfollowErrorRunnable());
                            }

                            @Override
                            public void onResponse(Call call, Response response) {
                                if (isActivityGone()) {
                                    return;
                                }
                                // Any response that arrives, whatever its HTTP status, is handled
                                // as success.
                                runOnUiThread(new UnfollowSuccessRunnable());
                            }

                            class UnfollowSuccessRunnable implements Runnable {
                                @Override
                                public void run() {
                                    if (statusText == null || followButton == null) {
                                        return;
                                    }
                                    // The same message and the "Follow" label are shown after an
                                    // unfollow as after a cancelled request.
                                    statusText.setText("Follow Request has been cancelled!");
                                    followButton.setText("Follow");
                                }
                            }

                            class UnfollowErrorRunnable implements Runnable {
                                @Override
                                public void run() {
                                    if (statusText == null || followButton == null) {
                                        return;
                                    }
                                    // On failure the label from before the tap is restored, so the
                                    // user can try again.
                                    statusText.setText(following ? "Following" : "Failed to cancel request!");
                                    if (getApplicationContext() != null) {
                                        Toast.makeText(getApplicationContext(), "Retry", Toast.LENGTH_SHORT).show();
                                    }
                                    followButton.setText(following ? "Following" : "Requested");
                                }
                            }

                        }
                    });

        }

        class FollowCallback implements Callback {

            @Override
            public void onFailure(Call call, IOException e) {

                if (isActivityGone()) {
                    return;
                }
                runOnUiThread(new FollowErrorRunnable());
            }

            @Override
            public void onResponse(Call call, Response response) {
                // isSuccessful means a status from 200 to 299; any other status returns before
                // touching the UI.
                if (!response.isSuccessful()) {

                    return;
                }
                if (isActivityGone()) {
                    return;
                }
                runOnUiThread(new FollowSuccessRunnable());
            }

            class FollowSuccessRunnable implements Runnable {
                @Override
                public void run() {
                    if (statusText == null || followButton == null) {
                        return;
                    }
                    // A public account is followed at once and shows "Following"; a private one
                    // shows "Requested" with an explanation.
                    if (!friendship.isPrivate()) {
                        followButton.setText("Following");
                        return;
                    }
                    statusText.setText("Request has been sent!\nYou can see their posts when they accept your request.");
                    followButton.setText("Requested");
                }
            }

            class FollowErrorRunnable implements Runnable {
                @Override
                public void run() {
                    statusText.setText("Failed to send request!");
                    Toast.makeText(getApplicationContext(), "Retry", Toast.LENGTH_SHORT).show();
                    // After a transport failure the label returns to "Follow", so a new tap sends
                    // the request again.
                    followButton.setText("Follow");
                }
            }

        }
    }

    /**
     * Listener for the single profile picture download. Success offers a shortcut to the saved
     * screen, onFinished reports a cancel or a connection error, and a move to the background
     * reports the queue state.
     */
    class ProfilePhotoDownloadListener implements RepostDownloader.DownloadListener {
        @Override
        public void onSucceeded() {
            final Snackbar snackbar = Snackbar.make(recyclerView, "Profile photo " +
                    "has been saved to Gallery", Snackbar.LENGTH_LONG);
            snackbar.setAction("VIEW SAVED", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    snackbar.dismiss();
                    startActivity(new Intent(getApplicationContext(), SavedProgram.class));
                }
            });
            snackbar.show();
        }

        @Override
        public void onFinished(boolean cancelled) {
            Snackbar.make(recyclerView, cancelled ? "Download Cancelled" : "Connection Error, Try again", Snackbar.LENGTH_SHORT).show();
        }

        @Override
        public void onMovedToBackground() {
            Snackbar.make(recyclerView, ForegroundService.isRunning ? "Added " +
                    "to download queue" : "Downloading in background", Snackbar.LENGTH_SHORT).show();
        }
    }

    /**
     * Attached to the header picture load in bindProfile; a failed load does nothing.
     */
    class PicassoProfileCallback implements com.squareup.picasso.Callback {
        @Override
        public void onError() {
        }

        @Override
        public void onSuccess() {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            try {
                // dpHint starts as true, so the quick tip follows only the first successful header
                // load. commit writes the false value synchronously before the method returns.
                if (prefs.getBoolean("dpHint", true)) {
                    RepostDialogs.showQuickTipDialog(ProfileInfoProgram.this, SourceType.TYPE_DP);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("dpHint", false);
                    editor.commit();
                }
            } catch (WindowManager.BadTokenException ignored) {

            }

        }
    }

    /**
     * Attached to the swipe-to-refresh layout in bindProfile, once the profile has been bound.
     */
    class RefreshListener implements SwipeRefreshLayout.OnRefreshListener {
        @Override
        public void onRefresh() {
            // Refreshing re-runs the first-page request, which replaces the current list.
            loadFeed();
        }
    }

}
