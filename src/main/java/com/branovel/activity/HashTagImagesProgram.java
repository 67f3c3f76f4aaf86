/*
 * Shows a three-column grid of posts from one feed, chosen by intent extras: a place, the popular
 * feed, archived posts, a bookmark collection, photos a user is tagged in, or a hashtag. It
 * downloads the selected ones. loadFeed sends the first-page request through the app's cookie
 * OkHttp client. The first-page callbacks parse the body with Gson on OkHttp's thread and post to
 * the UI thread, where the items list is rebuilt. The scroll listener asks for later pages with
 * the stored nextMaxId cursor, and those callbacks append to the same list. Failed or unreadable
 * responses are retried after one second, limited by counters shared between the feed and bookmark
 * callbacks. The download button and the saved menu entry go through AdCall, which may show an
 * interstitial ad before continuing.
 */
package com.branovel.activity;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.recyclerview.widget.RecyclerView;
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
import com.branovel.adapters.AdapterListeners;
import com.branovel.adapters.MediaGridAdapter;
import com.branovel.adapters.SpacingItemDecoration;
import com.branovel.adapters.NpaGridLayoutManager;
import com.branovel.follow.ToggleListener;
import com.branovel.swipebacklayout.SwipeBackActivity;
import com.branovel.swipebacklayout.SwipeBackLayout;
import com.branovel.data.FeedResponse;
import com.branovel.data.LinkResponse;
import com.branovel.data.TextResponse;
import com.branovel.data.MediaVersions;
import com.branovel.data.InstagramApi;
import com.branovel.data.RepostDownloader;
import com.branovel.data.FeedResponse2;
import com.branovel.data.DownloadItem;
import com.branovel.data.ImageVersions;
import com.branovel.data.MediaItem2;
import com.branovel.data.ForegroundService;
import com.branovel.data.CarouselItem;
import com.branovel.data.DownloadSource;
import com.branovel.data.AppUtils;
import com.branovel.data.VideoVersion;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;
import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The mode flags below are read from the intent once in onCreate and never change afterwards. They
 * decide every request URL, the response type parsed and which callback classes are used. The
 * activity registers itself as the grid adapter's item click listener.
 */
public class HashTagImagesProgram extends SwipeBackActivity implements AdapterListeners.OnItemClickListener {

    /**
     * Read from the "collectionId" extra and used only in the bookmarks branch of the URL chain,
     * to build the collection URL.
     */
    private String collectionId;
    /**
     * When true, responses are parsed as FeedResponse, where each entry wraps its post in
     * getMedia(), instead of FeedResponse2. The Bookmarks callbacks handle them.
     */
    boolean isBookmarks;
    View downloadButton;
    MediaGridAdapter feedAdapter;
    /**
     * Guards the scroll listener so only one next-page request is in flight. It is set true when a
     * page request is sent, and false when a page is shown or the retries give up.
     */
    boolean isLoadingMore;
    /**
     * Paging cursor from the last parsed response, sent URL-encoded as max_id. A null value,
     * whether never set or returned by the server, stops the scroll listener from requesting more
     * pages.
     */
    String nextMaxId;
    boolean isPopular;
    /**
     * True whenever a "placeName" extra is present. Place is tested first in every URL chain, so
     * it wins over all other flags.
     */
    boolean isPlace;
    boolean isTagged;
    private String taggedUserPk;
    CircularProgressBar circularProgress;
    SmoothProgressBar smoothProgress;
    RecyclerView recyclerView;
    boolean isArchived;
    boolean isPaginating;
    /**
     * The first-page counters are shared by FirstFeedCallback and FirstBookmarksCallback, and the
     * next-page counters by MoreFeedCallback and MoreBookmarksCallback. A parse counter goes back
     * to 0 after a body parses. A failure counter goes back to 0 as soon as any response arrives.
     */
    int firstPageParseRetries;
    int firstPageFailureRetries;
    int nextPageFailureRetries;
    int nextPageParseRetries;
    /**
     * This exact list instance is handed to MediaGridAdapter. First-page handlers clear and refill
     * it, and append handlers add to it. onItemClick indexes into it, so its order must match the
     * adapter positions.
     */
    ArrayList<DownloadItem> items = new ArrayList<>();
    private TextView loadingText;
    SwipeRefreshLayout swipeRefresh;
    SharedPreferences defaultPrefs;
    SharedPreferences.Editor prefsEditor;
    /**
     * From the default preferences, true when the key is absent. Passed to RepostDownloader, and
     * when false onCreateOptionsMenu swaps the select-all icon.
     */
    private boolean hideAd;
    int adCount;
    MenuItem selectAllItem;
    /**
     * Set on every loadFeed call. The retry tasks pass it back to loadFeed, and the next-page URLs
     * use it for the hashtag feed.
     */
    String currentTag;
    String placeName;
    String locationId;
    String latitude;
    String longitude;
    /**
     * Built once in onCreate and reused for every dialog download. downloadingView and
     * finishedView are the two panels swapped inside it.
     */
    Dialog downloadDialog;
    private View downloadingView;
    private View finishedView;
    /**
     * The "BatchSave" preference file. It holds the "AdClick" counter used by AdCall and the ad
     * placement IDs read under "fb_nb10" and "fb_int8".
     */
    SharedPreferences batchPrefs;
    SharedPreferences.Editor batchEditor;
    InterstitialAd interstitialAd;
    RelativeLayout nativeBannerContainer;
    public NativeBannerAd nativeBannerAd;

    // Counts clicks up to 2 and shows the interstitial on the second one
    private void AdCall(int type) {
        // Trace: a stored 0 becomes 1, which is not 2, so GoNext runs at once. A stored 1 becomes
        // 2 and loadFullScreen runs. At 2 nothing is written, so the value stays 2 until
        // onInterstitialDismissed resets it to 0. Until then every click tries the interstitial
        // again.
        int clicks = batchPrefs.getInt("AdClick", 0);
        if (clicks < 2) {
            batchEditor.putInt("AdClick", ++clicks).apply();
        }

        // Reading back right after apply() is fine. apply() updates the in-memory preferences at
        // once and only writes to disk later.
        if (batchPrefs.getInt("AdClick", 0) == 2) {
            loadFullScreen(type);
        } else {
            GoNext(type);
        }
    }

    /**
     * The action to run once any ad step is over: 1 starts downClick and 2 opens SavedProgram. Any
     * other value does nothing.
     */
    private void GoNext(int type) {
        switch (type) {
            case 1:
                downClick();
                break;
            case 2:
                startActivity(new Intent(getApplicationContext(), SavedProgram.class));
                break;
        }
    }

    private void inflateNbAd(NativeBannerAd nativeBannerAd) {
        // Clears any earlier view registration for this ad before new views are registered below.
        nativeBannerAd.unregisterView();

        // Inflated with attachToRoot false and then added by hand, so the root LinearLayout is
        // returned and can be searched for the child views.
        LinearLayout adView = (LinearLayout) LayoutInflater.from(HashTagImagesProgram.this).inflate(R.layout.native_banner, nativeBannerContainer, false);
        nativeBannerContainer.addView(adView);

        RelativeLayout adChoicesContainer = adView.findViewById(R.id.ad_choices_container);
        AdChoicesView adChoicesView = new AdChoicesView(HashTagImagesProgram.this, nativeBannerAd, true);
        adChoicesContainer.addView(adChoicesView, 0);

        TextView nativeAdTitle = adView.findViewById(R.id.native_ad_title);
        TextView nativeAdSocialContext = adView.findViewById(R.id.native_ad_social_context);
        TextView sponsoredLabel = adView.findViewById(R.id.native_ad_sponsored_label);
        AdIconView nativeAdIconView = adView.findViewById(R.id.native_icon_view);
        Button nativeAdCallToAction = adView.findViewById(R.id.native_ad_call_to_action);
        nativeAdCallToAction.setText(nativeBannerAd.getAdCallToAction());
        // INVISIBLE rather than GONE, so the button keeps its space in the layout when the ad has
        // no call to action.
        nativeAdCallToAction.setVisibility(nativeBannerAd.hasCallToAction() ? View.VISIBLE : View.INVISIBLE);
        nativeAdTitle.setText(nativeBannerAd.getAdvertiserName());
        nativeAdSocialContext.setText(nativeBannerAd.getAdSocialContext());
        sponsoredLabel.setText(nativeBannerAd.getSponsoredTranslation());
        // Only the title and the call-to-action button are registered as clickable. The icon is
        // passed to registerViewForInteraction separately.
        List<View> clickableViews = new ArrayList<>();
        clickableViews.add(nativeAdTitle);
        clickableViews.add(nativeAdCallToAction);

        nativeBannerAd.registerViewForInteraction(adView, nativeAdIconView, clickableViews);
    }

    private void loadNativeBannerAd() {
        // The placement ID comes from the "fb_nb10" preference, with the literal default used when
        // the key is absent.
        nativeBannerAd = new NativeBannerAd(HashTagImagesProgram.this, batchPrefs.getString("fb_nb10", "YOUR_PLACEMENT_ID"));

        NativeAdListener nativeAdListener = new NativeAdListener() {

            @Override
            public void onMediaDownloaded(Ad ad) {
                // Native ad finished downloading all assets
            }

            @Override
            public void onError(Ad ad, AdError adError) {
                // Native ad failed to load
                nativeBannerContainer.setVisibility(View.GONE);
            }

            @Override
            public void onAdLoaded(Ad ad) {
                // Native ad is loaded and ready to be displayed
                if (nativeBannerAd == null || nativeBannerAd != ad) {
                    nativeBannerContainer.setVisibility(View.GONE);
                } else {
                    nativeBannerContainer.setVisibility(View.VISIBLE);
                    inflateNbAd(nativeBannerAd);
                }
            }

            @Override
            public void onAdClicked(Ad ad) {
                // Native ad clicked
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                // Native ad impression
            }
        };

        // Request an ad
        nativeBannerAd.setAdListener(nativeAdListener);
        nativeBannerAd.loadAd();
    }

    private void loadFeed(String tagName) {
        // With no shared application or no cookie client, nothing is sent: no progress bar, no
        // callback and no retry.
        if (MyApplication.getSharedInstance() == null || MyApplication.getSharedInstance().getCookieHttpClient() == null) {
            return;
        }
        String url;
        // Stored before the URL is built, so the hashtag branch, the retries and the paging URLs
        // all see the same tag.
        currentTag = tagName;
        // The branch order is place, popular, archived, bookmarks, tagged, and otherwise hashtag.
        // The first true flag wins.
        url = isPlace ? InstagramApi.instance.locationFeedUrl(locationId) : isPopular ? InstagramApi.instance.popularFeedUrl() :
                isArchived ? InstagramApi.instance.onlyMeFeedUrl() : isBookmarks ? InstagramApi.instance.collectionUrl(collectionId) :
                        isTagged ? InstagramApi.instance.userTagsFeedUrl(taggedUserPk) : InstagramApi.instance.tagFeedUrl(currentTag);
        MyApplication.getSharedInstance().getCookieHttpClient()
                .newCall(InstagramApi.instance.withHeaders(new Request.Builder()
                        .url(url)
                        .get()
                        .build()))
                .enqueue(isBookmarks ? new FirstBookmarksCallback() : new FirstFeedCallback());
        // enqueue returns at once and the callback runs later on an OkHttp thread, so showing the
        // bar after enqueue still comes before any response is handled.
        smoothProgress.setVisibility(View.VISIBLE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hash_tag_images_avtivity);
        getSwipeBackLayout().setEdgeTrackingEnabled(SwipeBackLayout.EDGE_LEFT);
        batchPrefs = getSharedPreferences("BatchSave", MODE_PRIVATE);
        batchEditor = batchPrefs.edit();
        // Loaded here so that by the second AdCall click the interstitial may already be available
        // to loadFullScreen.
        interstitialAd = new InterstitialAd(this, batchPrefs.getString("fb_int8", "YOUR_PLACEMENT_ID"));
        interstitialAd.loadAd();
        nativeBannerContainer = findViewById(R.id.native_banner_ad_container);
        loadNativeBannerAd();
        defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefsEditor = defaultPrefs.edit();
        hideAd = defaultPrefs.getBoolean("hideAd", true);
        downloadButton = findViewById(R.id.btn_download);
        circularProgress = findViewById(R.id.pbLoading);
        smoothProgress = findViewById(R.id.spb);
        loadingText = findViewById(R.id.tvLoading);
        loadingText.setTypeface(AppUtils.typeface);
        isPopular = getIntent().getBooleanExtra("popular", false);
        isArchived = getIntent().getBooleanExtra("isArchived", false);
        isBookmarks = getIntent().getBooleanExtra("isBookmarks", false);
        isTagged = getIntent().getBooleanExtra("isTagged", false);
        String userName = "me";
        if (isTagged) {
            taggedUserPk = getIntent().getStringExtra("pk");
            if (getIntent().hasExtra("userName")) {
                userName = getIntent().getStringExtra("userName");
            }
        }
        placeName = getIntent().getStringExtra("placeName");
        collectionId = getIntent().getStringExtra("collectionId");
        String collectionName = getIntent().getStringExtra("collectionName");
        latitude = getIntent().getStringExtra("lat");
        longitude = getIntent().getStringExtra("lng");
        locationId = getIntent().getStringExtra("locId");
        // Place mode depends only on whether the extra is present, not on locationId. It is tested
        // first in the title and URL chains.
        isPlace = placeName != null;
        final String tagName = getIntent().getStringExtra("tagName");
        ActionBar actionBar = getSupportActionBar();
        // Uses the same flag order as loadFeed. Example: with only a tagName of "cats", the title
        // is "#cats". With isTagged and no "userName" extra, it is "Photos of me".
        String title = isPlace ? placeName : isPopular ? "Popular" : isArchived ? "Archived" : isBookmarks ? "Bookmarks(" + collectionName + ")" :
                isTagged ? "Photos of " + userName : "#" + tagName;
        getSupportActionBar().setTitle(title);
        actionBar.setTitle(title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        recyclerView = findViewById(R.id.recycler_view);
        feedAdapter = new MediaGridAdapter(getApplicationContext(), items);
        feedAdapter.setItemClickListener(this);
        feedAdapter.setSelectionListener(new SelectAllListener());
        int padding = 5;
        SpacingItemDecoration spacingItemDecoration = new SpacingItemDecoration(padding);
        recyclerView.addItemDecoration(spacingItemDecoration);
        // Three columns. The spacing decoration above adds 5 between cells.
        final NpaGridLayoutManager layoutManager = new NpaGridLayoutManager(getApplicationContext(), 3);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(feedAdapter);
        recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Paging is gated by there being children, no request in flight and a non-null
                // cursor. isLoadingMore is set at once, so further scroll events send no duplicate
                // request.
                if (layoutManager.getChildCount() > 0 && !isLoadingMore && nextMaxId != null &&
                        layoutManager.findLastVisibleItemPosition() <= feedAdapter.getItemCount()) {
                    isLoadingMore = true;
                    isPaginating = true;
                    circularProgress.setVisibility(View.VISIBLE);
                    MyApplication.getSharedInstance().getCookieHttpClient()
                            .newCall(InstagramApi.instance.withHeaders(new Request.Builder()
                                    .url((isPlace ? InstagramApi.instance.locationFeedUrl(locationId) : isPopular ? InstagramApi.instance.popularFeedUrl() :
                                            isArchived ? InstagramApi.instance.onlyMeFeedUrl() : isBookmarks ? InstagramApi.instance.collectionUrl(collectionId) :
                                                    isTagged ? InstagramApi.instance.userTagsFeedUrl(taggedUserPk) : InstagramApi.instance.tagFeedUrl(currentTag)) +
                                            (isPopular ? "&max_id=" : "?max_id=") + InstagramApi.instance.urlEncode(nextMaxId))
                                    .get()
                                    .build()))
                            .enqueue(isBookmarks ? new MoreBookmarksCallback() : new MoreFeedCallback());
                }
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

            }
        });
        // Runs before swipeRefresh is looked up. This works because the response is handled on
        // OkHttp's thread and posted to the UI queue, which runs only after onCreate returns.
        loadFeed(tagName);
        swipeRefresh = findViewById(R.id.swiperefresh);
        swipeRefresh.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // A refresh reloads the first page with the original tag. The first-page
                        // handler replaces the items and stops the refresh spinner.
                        loadFeed(tagName);
                    }
                });
        adCount = defaultPrefs.getInt("adCount", 0);
        View dlgView = getLayoutInflater().inflate(R.layout.download_progress_dialog, null);
        downloadDialog = new Dialog(this, R.style.CustomDialogTheme);
        downloadDialog.setContentView(dlgView);
        // Not cancelable, so the only ways out are the Done and View buttons, which both dismiss
        // it.
        downloadDialog.setCancelable(false);
        downloadingView = dlgView.findViewById(R.id.llDownloading);
        finishedView = dlgView.findViewById(R.id.llFinished);
        View btnDone = dlgView.findViewById(R.id.btnDone);
        btnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                downloadDialog.dismiss();
                // After closing, the rating prompt may be shown, depending on the default
                // preferences.
                RepostDialogs.showRateDialogIfNotRated(HashTagImagesProgram.this, defaultPrefs);
            }
        });
        View btnView = dlgView.findViewById(R.id.btnView);
        btnView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                downloadDialog.dismiss();
                startActivity(new Intent(getApplicationContext(), SavedProgram.class));
            }
        });
        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // Goes through the ad counter. The download itself runs in downClick, either at
                // once or after the interstitial closes.
                AdCall(1);
            }
        });
    }

    /**
     * Builds grid items from the first bookmark page, puts them in items and ends every loading
     * indicator. nextMaxId is taken from this response.
     */
    private void showBookmarkPage(FeedResponse feedResponse) {
        if (feedAdapter == null || loadingText == null || smoothProgress == null || circularProgress == null) {
            return;
        }
        // Posts from getItems() come first, then getRankedItems(). Each bookmark entry holds its
        // post in getMedia().
        ArrayList<DownloadItem> pageItems = new ArrayList<>();
        List<MediaItem2> feedItems = new ArrayList<>();
        feedItems.addAll(feedResponse.getItems());
        feedItems.addAll(feedResponse.getRankedItems());
        for (MediaItem2 mItem : feedItems) {
            MediaItem2 media = mItem.getMedia();
            ImageVersions versions = media.getImageVersions();
            boolean isSlider = false;
            List<MediaVersions> carouselMedia = media.getCarouselMedia();
            // For a carousel, the grid image comes from the first slide. A post with no image
            // versions at all is skipped.
            if (carouselMedia != null) {
                isSlider = true;
                versions = carouselMedia.get(0).getImageVersions();
            }
            if (versions == null) {
                continue;
            }
            // The first candidate is used as the full image and the last as the thumbnail. With
            // three candidates, index 0 is big and index 2 is small. With one, both are the same
            // URL.
            LinkResponse big = versions.getCandidates().get(0);
            LinkResponse small = versions.getCandidates().get(versions.getCandidates().size() - 1);
            DownloadItem downloadItem;
            List<VideoVersion> videoVersions = media.getVideoVersions();
            // A post with video versions becomes media type 1, named from username and code.
            // Example: user "ann" and code "XYZ" give "ann_XYZ.mp4". Width and height come from
            // the first video version.
            if (videoVersions.size() > 0) {
                VideoVersion videoVersion = videoVersions.get(0);
                downloadItem = new DownloadItem(big.getUrl(), small.getUrl(), videoVersion.getUrl());
                downloadItem.mediaType = 1;
                downloadItem.fileName = media.getUser().getUsername() + "_" + media.getCode() + ".mp4";
                downloadItem.width = videoVersion.getWidth();
                downloadItem.height = videoVersion.getHeight();

            } else {
                // The image path passes no video URL and leaves mediaType as DownloadItem sets it,
                // which onItemClick reads as the image detail screen when it is 0.
                downloadItem = new DownloadItem(big.getUrl(), small.getUrl(), null);
                downloadItem.fileName = media.getUser().getUsername() + "_" + media.getCode() + ".jpg";
            }
            TextResponse captionResponse = media.getCaption();
            // A missing caption becomes an empty string, so later code never sees null here.
            String caption = captionResponse != null ? captionResponse.getText() : "";
            downloadItem.caption = caption;
            downloadItem.commentCount = media.getCommentCount() + "";
            downloadItem.id = media.getId();
            downloadItem.likeCount = media.getLikeCount() + "";
            downloadItem.profilePicUrl = media.getUser().profilePicUrl;
            downloadItem.username = media.getUser().getUsername();
            downloadItem.fullName = media.getUser().fullName;
            downloadItem.userId = media.getUser().getPk();
            downloadItem.liked = media.getHasLiked();
            downloadItem.bookmarked = media.getHasViewerSaved();
            downloadItem.canSave = media.getCanViewerSave();
            downloadItem.carousel = isSlider;
            downloadItem.friendship = media.getUser().getFriendshipStatus();
            // Carousels get type 8, replacing the video type set above. Slides are numbered from
            // 1: the second image slide of "ann"/"XYZ" is "ann_XYZ_2.jpg". A slide counts as video
            // when it has any video versions list.
            if (isSlider) {
                downloadItem.mediaType = 8;
                downloadItem.slides = new ArrayList<>();
                int i = 0;
                for (MediaVersions mediaVersions : carouselMedia) {
                    i++;
                    boolean isVideo = mediaVersions.getVideoVersions() != null;
                    List<LinkResponse> linkResponses = mediaVersions.getImageVersions().getCandidates();
                    CarouselItem carouselItem = new CarouselItem(linkResponses.get(0).getUrl(),
                            linkResponses.get(linkResponses.size() - 1).getUrl(), isVideo,
                            media.getUser().getUsername() + "_" + media.getCode() + "_" + i + (isVideo ? ".mp4" : ".jpg"));
                    if (isVideo) {
                        carouselItem.videoUrl = mediaVersions.getVideoVersions().get(0).getUrl();
                    }
                    downloadItem.slides.add(carouselItem);
                }
            }
            pageItems.add(downloadItem);
        }
        // The first page replaces whatever the list held before.
        items.clear();
        items.addAll(pageItems);
        loadingText.setVisibility(View.GONE);
        isLoadingMore = false;
        // The adapter gets the same list that was just refilled, so later appends to items are
        // seen after notifyDataSetChanged.
        feedAdapter.setItems(items);
        // The cursor is taken from the first page here. If the response has none, paging stays off
        // until the next refresh.
        nextMaxId = feedResponse.getNextMaxId();
        smoothProgress.setVisibility(View.GONE);
        circularProgress.setVisibility(View.GONE);
        updateEmptyState();
        // This also ends a pull-to-refresh, since refreshes come back through this method.
        swipeRefresh.setRefreshing(false);
    }

    private void appendBookmarkPage(FeedResponse feedResponse) {
        // Maps each later bookmark page the same way as showBookmarkPage, then adds the result to
        // the end instead of replacing. It does not touch loadingText, the empty state or the
        // refresh spinner.
        if (feedAdapter == null || items == null || circularProgress == null) {
            return;
        }
        // The cursor is moved forward before mapping, so the next scroll asks for the page after
        // this one.
        nextMaxId = feedResponse.getNextMaxId();
        ArrayList<DownloadItem> pageItems = new ArrayList<>();
        List<MediaItem2> feedItemList = new ArrayList<>();
        feedItemList.addAll(feedResponse.getItems());
        feedItemList.addAll(feedResponse.getRankedItems());
        for (MediaItem2 feedItem : feedItemList) {
            MediaItem2 media = feedItem.getMedia();
            ImageVersions versions = media.getImageVersions();
            boolean isSlider = false;
            List<MediaVersions> carouselMedia = media.getCarouselMedia();
            if (carouselMedia != null) {
                isSlider = true;
                versions = carouselMedia.get(0).getImageVersions();
            }
            if (versions == null) {
                continue;
            }
            LinkResponse big = versions.getCandidates().get(0);
            LinkResponse small = versions.getCandidates().get(versions.getCandidates().size() - 1);
            DownloadItem downloadItem;
            List<VideoVersion> videoVersions = media.getVideoVersions();
            if (videoVersions.size() > 0) {
                VideoVersion videoVersion = videoVersions.get(0);
                downloadItem = new DownloadItem(big.getUrl(), small.getUrl(), videoVersion.getUrl());
                downloadItem.mediaType = 1;
                downloadItem.fileName = media.getUser().getUsername() + "_" + media.getCode() + ".mp4";
                downloadItem.width = videoVersion.getWidth();
                downloadItem.height = videoVersion.getHeight();
            } else {
                downloadItem = new DownloadItem(big.getUrl(), small.getUrl(), null);
                downloadItem.fileName = media.getUser().getUsername() + "_" + media.getCode() + ".jpg";
            }
            TextResponse captionResponse = media.getCaption();
            String caption = captionResponse != null ? captionResponse.getText() : "";
            downloadItem.caption = caption;
            downloadItem.commentCount = media.getCommentCount() + "";
            downloadItem.id = media.getId();
            downloadItem.likeCount = media.getLikeCount() + "";
            downloadItem.profilePicUrl = media.getUser().profilePicUrl;
            downloadItem.username = media.getUser().getUsername();
            downloadItem.fullName = media.getUser().fullName;
            downloadItem.userId = media.getUser().getPk();
            downloadItem.liked = media.getHasLiked();
            downloadItem.bookmarked = media.getHasViewerSaved();
            downloadItem.canSave = media.getCanViewerSave();
            downloadItem.carousel = isSlider;
            downloadItem.friendship = media.getUser().getFriendshipStatus();
            if (isSlider) {
                downloadItem.mediaType = 8;
                downloadItem.slides = new ArrayList<>();
                int i = 0;
                for (MediaVersions mediaVersions : carouselMedia) {
                    i++;
                    boolean isVideo = mediaVersions.getVideoVersions() != null;
                    List<LinkResponse> linkResponses = mediaVersions.getImageVersions().getCandidates();
                    CarouselItem carouselItem = new CarouselItem(linkResponses.get(0).getUrl(),
                            linkResponses.get(linkResponses.size() - 1).getUrl(), isVideo,
                            media.getUser().getUsername() + "_" + media.getCode() + "_" + i + (isVideo ? ".mp4" : ".jpg"));
                    if (isVideo) {
                        carouselItem.videoUrl = mediaVersions.getVideoVersions().get(0).getUrl();
                    }
                    downloadItem.slides.add(carouselItem);
                }
            }
            pageItems.add(downloadItem);
        }
        items.addAll(pageItems);
        isLoadingMore = false;
        // New unselected items have been added, so the adapter's all-selected state is reset
        // before it redraws.
        feedAdapter.resetSelectAllFlag();
        feedAdapter.notifyDataSetChanged();
        circularProgress.setVisibility(View.GONE);
    }

    /**
     * Same mapping as showBookmarkPage, but FeedResponse2 entries are the posts themselves, so
     * fields are read straight from each item without getMedia().
     */
    private void showFeedPage(FeedResponse2 feedResponse2) {
        if (feedAdapter == null || loadingText == null || smoothProgress == null || circularProgress == null) {
            return;
        }
        ArrayList<DownloadItem> pageItems = new ArrayList<>();
        List<MediaItem2> feedItems = new ArrayList<>();
        feedItems.addAll(feedResponse2.getItems());
        feedItems.addAll(feedResponse2.getRankedItems());

        for (MediaItem2 mItem : feedItems) {
            ImageVersions versions = mItem.getImageVersions();
            boolean isSlider = false;
            List<MediaVersions> carouselMedia = mItem.getCarouselMedia();
            if (carouselMedia != null) {
                isSlider = true;
                versions = carouselMedia.get(0).getImageVersions();
            }
            if (versions == null) {
                continue;
            }
            LinkResponse big = versions.getCandidates().get(0);
            LinkResponse small = versions.getCandidates().get(versions.getCandidates().size() - 1);
            DownloadItem downloadItem;
            List<VideoVersion> videoVersions = mItem.getVideoVersions();
            if (videoVersions.size() > 0) {
                VideoVersion videoVersion = videoVersions.get(0);
                downloadItem = new DownloadItem(big.getUrl(), small.getUrl(), videoVersion.getUrl());
                downloadItem.mediaType = 1;
                downloadItem.fileName = mItem.getUser().getUsername() + "_" + mItem.getCode() + ".mp4";
                downloadItem.width = videoVersion.getWidth();
                downloadItem.height = videoVersion.getHeight();
            } else {
                downloadItem = new DownloadItem(big.getUrl(), small.getUrl(), null);
                downloadItem.fileName = mItem.getUser().getUsername() + "_" + mItem.getCode() + ".jpg";
            }
            TextResponse captionResponse = mItem.getCaption();
            String caption = captionResponse != null ? captionResponse.getText() : "";
            downloadItem.caption = caption;
            downloadItem.commentCount = mItem.getCommentCount() + "";
            downloadItem.id = mItem.getId();
            downloadItem.likeCount = mItem.getLikeCount() + "";
            downloadItem.profilePicUrl = mItem.getUser().profilePicUrl;
            downloadItem.username = mItem.getUser().getUsername();
            downloadItem.fullName = mItem.getUser().fullName;
            downloadItem.userId = mItem.getUser().getPk();
            downloadItem.liked = mItem.getHasLiked();
            downloadItem.bookmarked = mItem.getHasViewerSaved();
            downloadItem.canSave = mItem.getCanViewerSave();
            downloadItem.carousel = isSlider;
            downloadItem.friendship = mItem.getUser().getFriendshipStatus();
            if (isSlider) {
                downloadItem.mediaType = 8;
                downloadItem.slides = new ArrayList<>();
                int i = 0;
                for (MediaVersions mediaVersions : carouselMedia) {
                    i++;
                    boolean isVideo = mediaVersions.getVideoVersions() != null;
                    List<LinkResponse> linkResponses = mediaVersions.getImageVersions().getCandidates();
                    CarouselItem carouselItem = new CarouselItem(linkResponses.get(0).getUrl(),
                            linkResponses.get(linkResponses.size() - 1).getUrl(), isVideo,
                            mItem.getUser().getUsername() + "_" + mItem.getCode() + "_" + i + (isVideo ? ".mp4" : ".jpg"));
                    if (isVideo) {
                        carouselItem.videoUrl = mediaVersions.getVideoVersions().get(0).getUrl();
                    }
                    downloadItem.slides.add(carouselItem);
                }
            }
            pageItems.add(downloadItem);
        }
        items.clear();
        items.addAll(pageItems);
        loadingText.setVisibility(View.GONE);
        smoothProgress.setVisibility(View.GONE);
        feedAdapter.setItems(items);
        isLoadingMore = false;
        nextMaxId = feedResponse2.getNextMaxId();
        smoothProgress.setVisibility(View.GONE);
        circularProgress.setVisibility(View.GONE);
        updateEmptyState();
        swipeRefresh.setRefreshing(false);
    }

    /**
     * The append version for non-bookmark feeds. The cursor is updated first, then the mapped
     * items are added and the grid is redrawn.
     */
    private void appendFeedPage(FeedResponse2 feedResponse) {
        if (feedAdapter == null || items == null || circularProgress == null) {
            return;
        }
        nextMaxId = feedResponse.getNextMaxId();
        ArrayList<DownloadItem> pageItems = new ArrayList<>();
        List<MediaItem2> feedItemList = new ArrayList<>();
        feedItemList.addAll(feedResponse.getItems());
        feedItemList.addAll(feedResponse.getRankedItems());
        for (MediaItem2 feedItem : feedItemList) {
            ImageVersions versions = feedItem.getImageVersions();
            boolean isSlider = false;
            List<MediaVersions> carouselMedia = feedItem.getCarouselMedia();
            if (carouselMedia != null) {
                isSlider = true;
                versions = carouselMedia.get(0).getImageVersions();
            }
            if (versions == null) {
                continue;
            }
            LinkResponse big = versions.getCandidates().get(0);
            LinkResponse small = versions.getCandidates().get(versions.getCandidates().size() - 1);
            DownloadItem downloadItem;
            List<VideoVersion> videoVersions = feedItem.getVideoVersions();
            if (videoVersions.size() > 0) {
                VideoVersion videoVersion = videoVersions.get(0);
                downloadItem = new DownloadItem(big.getUrl(), small.getUrl(), videoVersion.getUrl());
                downloadItem.mediaType = 1;
                downloadItem.fileName = feedItem.getUser().getUsername() + "_" + feedItem.getCode() + ".mp4";
                downloadItem.width = videoVersion.getWidth();
                downloadItem.height = videoVersion.getHeight();
            } else {
                downloadItem = new DownloadItem(big.getUrl(), small.getUrl(), null);
                downloadItem.fileName = feedItem.getUser().getUsername() + "_" + feedItem.getCode() + ".jpg";
            }
            TextResponse captionResponse = feedItem.getCaption();
            String caption = captionResponse != null ? captionResponse.getText() : "";
            downloadItem.caption = caption;
            downloadItem.commentCount = feedItem.getCommentCount() + "";
            downloadItem.id = feedItem.getId();
            downloadItem.likeCount = feedItem.getLikeCount() + "";
            downloadItem.profilePicUrl = feedItem.getUser().profilePicUrl;
            downloadItem.username = feedItem.getUser().getUsername();
            downloadItem.fullName = feedItem.getUser().fullName;
            downloadItem.userId = feedItem.getUser().getPk();
            downloadItem.liked = feedItem.getHasLiked();
            downloadItem.bookmarked = feedItem.getHasViewerSaved();
            downloadItem.canSave = feedItem.getCanViewerSave();
            downloadItem.carousel = isSlider;
            downloadItem.friendship = feedItem.getUser().getFriendshipStatus();
            if (isSlider) {
                downloadItem.mediaType = 8;
                downloadItem.slides = new ArrayList<>();
                int i = 0;
                for (MediaVersions mediaVersions : carouselMedia) {
                    i++;
                    boolean isVideo = mediaVersions.getVideoVersions() != null;
                    List<LinkResponse> linkResponses = mediaVersions.getImageVersions().getCandidates();
                    CarouselItem carouselItem = new CarouselItem(linkResponses.get(0).getUrl(),
                            linkResponses.get(linkResponses.size() - 1).getUrl(), isVideo,
                            feedItem.getUser().getUsername() + "_" + feedItem.getCode() + "_" + i + (isVideo ? ".mp4" : ".jpg"));
                    if (isVideo) {
                        carouselItem.videoUrl = mediaVersions.getVideoVersions().get(0).getUrl();
                    }
                    downloadItem.slides.add(carouselItem);
                }
            }
            pageItems.add(downloadItem);
        }
        items.addAll(pageItems);
        isLoadingMore = false;
        feedAdapter.resetSelectAllFlag();
        feedAdapter.notifyDataSetChanged();
        circularProgress.setVisibility(View.GONE);
    }

    /**
     * An empty list shows "No Items" and hides the download button. Any items hide the text and
     * show the button.
     */
    private void updateEmptyState() {
        if (items.size() > 0) {
            loadingText.setVisibility(View.GONE);
            downloadButton.setVisibility(View.VISIBLE);
        } else {
            loadingText.setText("No Items");
            loadingText.setVisibility(View.VISIBLE);
            downloadButton.setVisibility(View.GONE);
        }
    }

    /**
     * OkHttp calls these methods on a background thread, so every view change is posted with
     * runOnUiThread. The retry runnables build their Handler on the UI thread, so the delayed
     * retry also runs there.
     */
    class FirstFeedCallback implements Callback {
        @Override
        public void onFailure(Call call, IOException e) {
            runOnUiThread(new FailureRetryTask());
        }

        @Override
        public void onResponse(Call call, Response response) {
            // A response arrived, so the network-failure count starts over even if this body later
            // fails to parse.
            firstPageFailureRetries = 0;
            try {
                // string() reads the whole body and closes it. An IOException while reading, or a
                // body that is not JSON, goes to the read-error retry, not the network-failure one.
                String json = response.body().string();
                FeedResponse2 feedResponse = new Gson().fromJson(json, FeedResponse2.class);
                firstPageParseRetries = 0;
                // Gson returns null for an empty body. Then nothing is posted and no retry is
                // scheduled.
                if (feedResponse == null) {
                    return;
                }
                runOnUiThread(new ShowFirstPageTask(feedResponse));
            } catch (IOException | JsonSyntaxException e) {
                e.printStackTrace();
                runOnUiThread(new ParseErrorRetryTask());
            }
        }

        /**
         * Carries the parsed response from OkHttp's thread to the UI thread, where showFeedPage
         * may touch the views.
         */
        class ShowFirstPageTask implements Runnable {
            final FeedResponse2 response;

            ShowFirstPageTask(FeedResponse2 response) {
                this.response = response;
            }

            @Override
            public void run() {
                showFeedPage(this.response);
            }
        }

        /**
         * Runs on the UI thread, so new Handler() binds to the main looper. The retry fires 1000
         * ms later.
         */
        class ParseErrorRetryTask implements Runnable {
            @Override
            public void run() {
                new Handler().postDelayed(new ParseErrorRetryDelayTask(), 1000);
            }

            class ParseErrorRetryDelayTask implements Runnable {
                @Override
                public void run() {
                    // The count rises before the check. Bad bodies at counts 1, 2 and 3 each
                    // reload the first page, and the fourth gives up, so there is the first
                    // request plus 3 retries.
                    firstPageParseRetries++;
                    if (firstPageParseRetries < 4) {
                        loadFeed(currentTag);
                    } else {
                        // The counter is not reset when giving up. It returns to 0 only after a
                        // later body parses, so a refresh whose body again fails goes straight to
                        // this branch.
                        if (smoothProgress == null || loadingText == null) {
                            return;
                        }
                        smoothProgress.setVisibility(View.GONE);
                        isPaginating = false;
                        isLoadingMore = false;
                        loadingText.setText("No data retrieved. Please check internet, restart app or try again after some time");
                        if (getApplicationContext() != null) {
                            Toast.makeText(getApplicationContext(), "No data retrieved. Please check internet, restart app or try again after some time", Toast.LENGTH_LONG).show();
                        }
                        if (swipeRefresh != null) {
                            swipeRefresh.setRefreshing(false);
                        }
                    }
                }
            }
        }

        /**
         * Handles onFailure, where no response arrived. It waits one second on the UI thread and
         * then calls loadFeed again.
         */
        class FailureRetryTask implements Runnable {
            @Override
            public void run() {
                new Handler().postDelayed(new FailureRetryDelayTask(), 1000);
            }

            class FailureRetryDelayTask implements Runnable {
                @Override
                public void run() {
                    // firstPageFailureRetries counts network failures for the first page and is shared with
                    // FirstBookmarksCallback. It is set back to 0 only in onResponse.
                    firstPageFailureRetries++;
                    if (firstPageFailureRetries < 4) {
                        loadFeed(currentTag);
                    } else {
                        if (smoothProgress == null || loadingText == null) {
                            return;
                        }
                        smoothProgress.setVisibility(View.GONE);
                        isPaginating = false;
                        isLoadingMore = false;
                        loadingText.setText("No data retrieved. Please check internet, restart app or try again after some time");
                        if (getApplicationContext() != null) {
                            Toast.makeText(getApplicationContext(), "No data retrieved. Please check internet, restart app or try again after some time", Toast.LENGTH_LONG).show();
                        }
                        if (swipeRefresh != null) {
                            swipeRefresh.setRefreshing(false);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles later pages. Retries rebuild the page URL from the stored nextMaxId instead of
     * calling loadFeed, which would fetch the first page and replace the items.
     */
    class MoreFeedCallback implements Callback {
        @Override
        public void onFailure(Call call, IOException e) {
            runOnUiThread(new FailureRetryTask());
        }

        @Override
        public void onResponse(Call call, Response response) {
            // Any response resets the paging failure count, even one whose body later fails to
            // parse.
            nextPageFailureRetries = 0;
            try {
                String json = response.body().string();
                FeedResponse2 feedResponse = new Gson().fromJson(json, FeedResponse2.class);
                nextPageParseRetries = 0;
                if (feedResponse == null) {
                    return;
                }
                // Appending is done on the UI thread because appendFeedPage changes items and
                // tells the adapter to redraw.
                runOnUiThread(new AppendPageTask(feedResponse));
            } catch (IOException | JsonSyntaxException e) {
                e.printStackTrace();
                runOnUiThread(new ParseErrorRetryTask());
            }
        }

        /**
         * Carries one parsed next page to the UI thread.
         */
        class AppendPageTask implements Runnable {
            final FeedResponse2 response;

            AppendPageTask(FeedResponse2 response) {
                this.response = response;
            }

            @Override
            public void run() {
                appendFeedPage(this.response);
            }
        }

        class ParseErrorRetryTask implements Runnable {
            @Override
            public void run() {
                new Handler().postDelayed(new ParseErrorRetryDelayTask(), 1000);
            }

            class ParseErrorRetryDelayTask implements Runnable {
                @Override
                public void run() {
                    // Incremented before the check, like the other retry counters: three
                    // re-requests of the same cursor, then the fourth bad body gives up.
                    nextPageParseRetries++;
                    if (nextPageParseRetries < 4) {
                        if (MyApplication.getSharedInstance() == null || MyApplication.getSharedInstance().getCookieHttpClient() == null) {
                            return;
                        }
                        MyApplication.getSharedInstance().getCookieHttpClient()
                                .newCall(InstagramApi.instance.withHeaders(new Request.Builder()
                                        .url((isPlace ? InstagramApi.instance.locationFeedUrl(locationId) : isPopular ? InstagramApi.instance.popularFeedUrl() :
                                                isArchived ? InstagramApi.instance.onlyMeFeedUrl() : isBookmarks ? InstagramApi.instance.collectionUrl(collectionId) :
                                                        isTagged ? InstagramApi.instance.userTagsFeedUrl(taggedUserPk) : InstagramApi.instance.tagFeedUrl(currentTag)) +
                                                (isPopular ? "&max_id=" : "?max_id=") + InstagramApi.instance.urlEncode(nextMaxId))
                                        .get()
                                        .build()))
                                .enqueue(isBookmarks ? new MoreBookmarksCallback() : new MoreFeedCallback());
                    } else {
                        // Giving up keeps the grid and clears isLoadingMore, so a later scroll can
                        // ask for the same cursor again. The counter stays at 4 or above until a
                        // body parses.
                        if (circularProgress == null) {
                            return;
                        }
                        circularProgress.setVisibility(View.GONE);
                        isPaginating = false;
                        isLoadingMore = false;
                        if (getApplicationContext() != null) {
                            Toast.makeText(getApplicationContext(), "No more feeds retrieved. Please check internet, restart app or try again after some time", Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        }

        /**
         * Network-failure retry for later pages. After one second on the UI thread, it re-requests
         * the page at the stored cursor.
         */
        class FailureRetryTask implements Runnable {
            @Override
            public void run() {
                new Handler().postDelayed(new FailureRetryDelayTask(), 1000);
            }

            class FailureRetryDelayTask implements Runnable {
                @Override
                public void run() {
                    // nextPageFailureRetries counts network failures while paging and is shared with
                    // MoreBookmarksCallback. Because the increment comes before the check, a page
                    // gets the initial request plus 3 retries.
                    nextPageFailureRetries++;
                    if (nextPageFailureRetries < 4) {
                        if (MyApplication.getSharedInstance() == null || MyApplication.getSharedInstance().getCookieHttpClient() == null) {
                            return;
                        }
                        MyApplication.getSharedInstance().getCookieHttpClient()
                                .newCall(InstagramApi.instance.withHeaders(new Request.Builder()
                                        .url((isPlace ? InstagramApi.instance.locationFeedUrl(locationId) : isPopular ? InstagramApi.instance.popularFeedUrl() :
                                                isArchived ? InstagramApi.instance.onlyMeFeedUrl() : isBookmarks ? InstagramApi.instance.collectionUrl(collectionId) :
                                                        isTagged ? InstagramApi.instance.userTagsFeedUrl(taggedUserPk) : InstagramApi.instance.tagFeedUrl(currentTag)) +
                                                (isPopular ? "&max_id=" : "?max_id=") + InstagramApi.instance.urlEncode(nextMaxId))
                                        .get()
                                        .build()))
                                .enqueue(isBookmarks ? new MoreBookmarksCallback() : new MoreFeedCallback());
                    } else {
                        // Same give-up as the parse branch: the spinner is hidden, the paging
                        // flags are cleared and a toast is shown. The items are kept.
                        if (circularProgress == null) {
                            return;
                        }
                        circularProgress.setVisibility(View.GONE);
                        isPaginating = false;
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
     * Starts a download of the adapter's selected items. It goes through the background service
     * when the "hideDialog" preference is true, and otherwise through RepostDownloader with the
     * progress dialog. The selection is cleared after either path starts.
     */
    public void downClick() {
        if (feedAdapter == null) {
            Snackbar.make(recyclerView, "Select some items first", Snackbar.LENGTH_SHORT).show();
            return;
        }
        ArrayList<DownloadItem> selectedItems = feedAdapter.getSelectedItems();
        if (selectedItems.size() <= 0) {
            Snackbar.make(recyclerView, "Select some items first", Snackbar.LENGTH_SHORT).show();
            return;
        }
        // The "hideDialog" preference picks the path. It is false when absent, so by default the
        // dialog path runs.
        if (defaultPrefs.getBoolean("hideDialog", false)) {
            Intent startIntent = new Intent(HashTagImagesProgram.this, ForegroundService.class);
            startIntent.setAction("com.branovel.zx.foregroundservice.action.startforeground");
            ArrayList<DownloadSource> downloadSources = new ArrayList<>();
            for (DownloadItem item : selectedItems) {
                // Items of type 1 are sent by videoUrl and marked as video. Every other type,
                // carousels included, is sent by imageUrl. Each is named by its fileName.
                downloadSources.add(item.mediaType == 1 ? new DownloadSource(item.videoUrl, item.fileName, true) : new DownloadSource(item.imageUrl, item.fileName, false));
            }
            startIntent.putExtra("listSources", downloadSources);
            startService(startIntent);
            // isRunning is read just after startService. The service starts asynchronously, so a
            // service not yet running gives "Downloading in background".
            Snackbar.make(recyclerView, ForegroundService.isRunning ? "Added to download queue" : "Downloading in background", Snackbar.LENGTH_SHORT).show();

        } else {
            // onSucceeded swaps the dialog to its finished panel. onFinished reports either a
            // cancel or a connection error. onMovedToBackground reports that the work went to the
            // queue.
            class DownloadProgressListener implements RepostDownloader.DownloadListener {
                @Override
                public void onSucceeded() {
                    finishedView.setVisibility(View.VISIBLE);
                    downloadingView.setVisibility(View.GONE);
                }

                @Override
                public void onFinished(boolean cancelled) {
                    Snackbar
                            .make(recyclerView, cancelled ? "Download Cancelled" : "Connection Error, Try again", Snackbar.LENGTH_SHORT)
                            .show();
                }

                @Override
                public void onMovedToBackground() {
                    Snackbar.make(recyclerView, ForegroundService.isRunning ? "Added to download queue" : "Downloading in background", Snackbar.LENGTH_SHORT).show();
                }
            }
            RepostDownloader downloader = new RepostDownloader(HashTagImagesProgram.this, new DownloadProgressListener());
            // The dialog is reused, so it is set back to the downloading panel before each run.
            finishedView.setVisibility(View.GONE);
            downloadingView.setVisibility(View.VISIBLE);
            downloader.startDownload(selectedItems, hideAd, downloadDialog);
        }
        feedAdapter.clearSelection();
    }

    @Override
    public void onBackPressed() {
        // While checkboxes are showing, back hides them and clears the selection instead of
        // leaving. An IllegalStateException from the default handling is answered with finish().
        if (feedAdapter == null || feedAdapter.checkBoxVisibility == View.GONE) {
            try {
                super.onBackPressed();
            } catch (IllegalStateException e) {
                finish();
            }
        } else {
            feedAdapter.setCheckBoxVisibility(View.GONE);
            feedAdapter.clearSelection();
        }
    }

    public void loadFullScreen(int type) {
        // The ad is shown only when already loaded. Otherwise the action goes ahead at once and
        // AdClick stays at 2, so the next click tries again.
        if (interstitialAd.isAdLoaded()) {
            interstitialAd.show();
            interstitialAd.setAdListener(new InterstitialAdListener() {

                // A load error still lets the waiting action run.
                @Override
                public void onError(Ad ad, AdError adError) {
                    // Ad failed to load
                    GoNext(type);
                }

                @Override
                public void onAdLoaded(Ad ad) {
                    // Ad loaded and ready to be displayed
                }

                @Override
                public void onAdClicked(Ad ad) {
                    // Ad clicked
                }

                @Override
                public void onLoggingImpression(Ad ad) {
                    // Ad impression
                }

                @Override
                public void onInterstitialDisplayed(Ad ad) {
                    // Interstitial displayed callback
                }

                @Override
                public void onInterstitialDismissed(Ad ad) {
                    // Interstitial dismissed callback
                    batchEditor.putInt("AdClick", 0).apply();
                    interstitialAd.loadAd();
                    GoNext(type);
                }
            });
        } else {
            GoNext(type);
        }
    }

    @Override
    public void onItemClick(View view, int position) {
        DownloadItem item = items.get(position);
        // The item reaches the detail screen through the static AppUtils.currentItem, not through
        // the intent. Only isBookmarks travels as an extra.
        AppUtils.currentItem = item;
        Intent intent = new Intent();
        intent.putExtra("isBookmarks", isBookmarks);
        // Type 8 opens the carousel screen and 0 the image screen. Every other value, such as 1
        // for video, opens the video screen.
        intent.setClass(getApplicationContext(), item.mediaType == 8 ? CarouselDetailsProgram.class :
                item.mediaType == 0 ? ImageDetailsProgram.class : VideoDetailsProgram.class);
        startActivity(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_hashtags, menu);
        // Kept so SelectAllListener can show or hide it. It stays null until the menu has been
        // created.
        selectAllItem = menu.findItem(R.id.action_selectall);
        if (!hideAd) {
            selectAllItem.setIcon(R.drawable.ic_select_all_pro);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Each ad is destroyed only if it was created, since either field may be null.
        if (interstitialAd != null) {
            interstitialAd.destroy();
        }
        if (nativeBannerAd != null) {
            nativeBannerAd.destroy();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The up arrow runs the same logic as back, so it first closes selection mode when
            // checkboxes are showing.
            onBackPressed();
        } else if (item.getItemId() == R.id.action_selectall) {
            feedAdapter.toggleSelectAll();
        } else if (item.getItemId() == R.id.action_saved) {
            // Opening the saved screen goes through the ad counter, with GoNext type 2.
            AdCall(2);
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The adapter reports whether checkboxes are visible, and the select-all menu item is shown
     * only then.
     */
    class SelectAllListener implements ToggleListener {
        @Override
        public void onStateChanged(boolean checkBoxVisible) {
            selectAllItem.setVisible(checkBoxVisible);
        }
    }

    /**
     * This uses the same firstPageParseRetries and firstPageFailureRetries counters as FirstFeedCallback. Its retries
     * go through loadFeed, which picks this callback again because isBookmarks does not change
     * while the screen is open.
     */
    class FirstBookmarksCallback implements Callback {
        @Override
        public void onFailure(Call call, IOException e) {
            runOnUiThread(new FailureRetryTask());
        }

        @Override
        public void onResponse(Call call, Response response) {
            // The network-failure count is cleared when any response arrives, before the body is
            // read.
            firstPageFailureRetries = 0;
            try {
                String json = response.body().string();
                // Bookmark responses use FeedResponse, whose entries wrap each post in getMedia().
                // That is why showBookmarkPage is used rather than showFeedPage.
                FeedResponse feedResponse = new Gson().fromJson(json, FeedResponse.class);
                firstPageParseRetries = 0;
                if (feedResponse == null) {
                    return;
                }
                runOnUiThread(new ShowFirstBookmarkPageTask(feedResponse));
            } catch (IOException | JsonSyntaxException e) {
                e.printStackTrace();
                runOnUiThread(new ParseErrorRetryTask());
            }
        }

        /**
         * Carries the first parsed bookmark page to the UI thread for showBookmarkPage.
         */
        class ShowFirstBookmarkPageTask implements Runnable {
            final FeedResponse response;

            ShowFirstBookmarkPageTask(FeedResponse response) {
                this.response = response;
            }

            @Override
            public void run() {
                showBookmarkPage(this.response);
            }
        }

        /**
         * Posts the bookmark parse retry with a one-second delay on the main looper.
         */
        class ParseErrorRetryTask implements Runnable {
            @Override
            public void run() {
                new Handler().postDelayed(new ParseErrorRetryDelayTask(), 1000);
            }

            class ParseErrorRetryDelayTask implements Runnable {
                @Override
                public void run() {
                    // Same limit as the feed version: the first request plus three reloads through
                    // loadFeed, then the failure message.
                    firstPageParseRetries++;
                    if (firstPageParseRetries < 4) {
                        loadFeed(currentTag);
                    } else {
                        if (smoothProgress == null || loadingText == null) {
                            return;
                        }
                        smoothProgress.setVisibility(View.GONE);
                        isPaginating = false;
                        isLoadingMore = false;
                        loadingText.setText("No data retrieved. Please check internet, restart app or try again after some time");
                        if (getApplicationContext() != null) {
                            Toast.makeText(getApplicationContext(), "No data retrieved. Please check internet, restart app or try again after some time", Toast.LENGTH_LONG).show();
                        }
                        if (swipeRefresh != null) {
                            swipeRefresh.setRefreshing(false);
                        }
                    }
                }
            }
        }

        class FailureRetryTask implements Runnable {
            @Override
            public void run() {
                // Waits one second on the UI thread, then raises the shared first-page failure
                // counter and reloads or gives up.
                new Handler().postDelayed(new FailureRetryDelayTask(), 1000);
            }

            class FailureRetryDelayTask implements Runnable {
                @Override
                public void run() {
                    firstPageFailureRetries++;
                    if (firstPageFailureRetries < 4) {
                        loadFeed(currentTag);
                    } else {
                        if (smoothProgress == null || loadingText == null) {
                            return;
                        }
                        smoothProgress.setVisibility(View.GONE);
                        isPaginating = false;
                        isLoadingMore = false;
                        loadingText.setText("No data retrieved. Please check internet, restart app or try again after some time");
                        if (getApplicationContext() != null) {
                            Toast.makeText(getApplicationContext(), "No data retrieved. Please check internet, restart app or try again after some time", Toast.LENGTH_LONG).show();
                        }
                        if (swipeRefresh != null) {
                            swipeRefresh.setRefreshing(false);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles later bookmark pages and appends them to the grid. Retries reuse the stored
     * nextMaxId and the shared nextPageParseRetries and nextPageFailureRetries counters.
     */
    class MoreBookmarksCallback implements Callback {
        @Override
        public void onFailure(Call call, IOException e) {
            runOnUiThread(new FailureRetryTask());
        }

        @Override
        public void onResponse(Call call, Response response) {
            // Any arrived response clears the shared paging failure count.
            nextPageFailureRetries = 0;
            try {
                String json = response.body().string();
                FeedResponse feedResponse = new Gson().fromJson(json, FeedResponse.class);
                nextPageParseRetries = 0;
                if (feedResponse == null) {
                    return;
                }
                // Appending is posted to the UI thread, where appendBookmarkPage changes the list
                // and redraws the grid.
                runOnUiThread(new AppendBookmarkPageTask(feedResponse));
            } catch (IOException | JsonSyntaxException e) {
                e.printStackTrace();
                runOnUiThread(new ParseErrorRetryTask());
            }
        }

        class AppendBookmarkPageTask implements Runnable {
            final FeedResponse response;

            AppendBookmarkPageTask(FeedResponse response) {
                this.response = response;
            }

            @Override
            public void run() {
                appendBookmarkPage(this.response);
            }
        }

        class ParseErrorRetryTask implements Runnable {
            @Override
            public void run() {
                // Posts the retry with a one-second delay on the main looper.
                new Handler().postDelayed(new ParseErrorRetryDelayTask(), 1000);
            }

            class ParseErrorRetryDelayTask implements Runnable {
                @Override
                public void run() {
                    // The first request plus three re-requests of the same cursor, then the fourth
                    // parse failure gives up.
                    nextPageParseRetries++;
                    if (nextPageParseRetries < 4) {
                        if (MyApplication.getSharedInstance() == null || MyApplication.getSharedInstance().getCookieHttpClient() == null) {
                            return;
                        }
                        // Re-sends the request at the stored nextMaxId. With isBookmarks set,
                        // MoreBookmarksCallback is picked again for the reply.
                        MyApplication.getSharedInstance().getCookieHttpClient()
                                .newCall(InstagramApi.instance.withHeaders(new Request.Builder()
                                        .url((isPlace ? InstagramApi.instance.locationFeedUrl(locationId) : isPopular ? InstagramApi.instance.popularFeedUrl() :
                                                isArchived ? InstagramApi.instance.onlyMeFeedUrl() : isBookmarks ? InstagramApi.instance.collectionUrl(collectionId) :
                                                        InstagramApi.instance.tagFeedUrl(currentTag)) +
                                                (isPopular ? "&max_id=" : "?max_id=") + InstagramApi.instance.urlEncode(nextMaxId))
                                        .get()
                                        .build()))
                                .enqueue(isBookmarks ? new MoreBookmarksCallback() : new MoreFeedCallback());
                    } else {
                        if (circularProgress == null) {
                            return;
                        }
                        // Giving up clears isLoadingMore and keeps the loaded bookmarks, so a
                        // later scroll can try the same cursor again.
                        circularProgress.setVisibility(View.GONE);
                        isPaginating = false;
                        isLoadingMore = false;
                        if (getApplicationContext() != null) {
                            Toast.makeText(getApplicationContext(), "No more feeds retrieved. Please check internet, restart app or try again after some time", Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        }

        class FailureRetryTask implements Runnable {
            @Override
            public void run() {
                new Handler().postDelayed(new FailureRetryDelayTask(), 1000);
            }

            class FailureRetryDelayTask implements Runnable {
                @Override
                public void run() {
                    // Counts network failures for later pages, shared with MoreFeedCallback. It is
                    // incremented before the check against 4.
                    nextPageFailureRetries++;
                    if (nextPageFailureRetries < 4) {
                        if (MyApplication.getSharedInstance() == null || MyApplication.getSharedInstance().getCookieHttpClient() == null) {
                            return;
                        }
                        MyApplication.getSharedInstance().getCookieHttpClient()
                                .newCall(InstagramApi.instance.withHeaders(new Request.Builder()
                                        .url((isPlace ? InstagramApi.instance.locationFeedUrl(locationId) : isPopular ? InstagramApi.instance.popularFeedUrl() :
                                                isArchived ? InstagramApi.instance.onlyMeFeedUrl() : isBookmarks ? InstagramApi.instance.collectionUrl(collectionId) :
                                                        isTagged ? InstagramApi.instance.userTagsFeedUrl(taggedUserPk) : InstagramApi.instance.tagFeedUrl(currentTag)) +
                                                (isPopular ? "&max_id=" : "?max_id=") + InstagramApi.instance.urlEncode(nextMaxId))
                                        .get()
                                        .build()))
                                .enqueue(isBookmarks ? new MoreBookmarksCallback() : new MoreFeedCallback());
                    } else {
                        if (circularProgress == null) {
                            return;
                        }
                        // After the last retry fails, the spinner is hidden, paging is unblocked
                        // and a toast is shown.
                        circularProgress.setVisibility(View.GONE);
                        isPaginating = false;
                        isLoadingMore = false;
                        if (getApplicationContext() != null) {
                            Toast.makeText(getApplicationContext(), "No more feeds retrieved. Please check internet, restart app or try again after some time", Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        }
    }

}
