/*
 * Shows the signed-in user's own profile: a header with the picture and counts, a three-column
 * grid of posts that pages as it scrolls, a stories button and a full-size profile picture viewer.
 * onCreateView builds the views once and calls loadProfileInfo. That response fills the header and
 * then calls loadUserFeed, whose response passes through replaceFeed into the static posts list.
 * Scrolling then requests further pages with the stored maxId cursor, and appendFeed adds each
 * one. Every request kind has an OkHttp callback that moves results to the UI thread. On a network
 * failure or an unreadable body it retries after one second, up to three more times, with its own
 * pair of counters. State leaves the fragment through static fields: posts, instance,
 * AppUtils.currentItem for detail screens and ProfileInfoProgram.currentStories for the story
 * player.
 */
package com.branovel.collections;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.branovel.R;
import com.branovel.activity.RepostDialogs;
import com.branovel.activity.CarouselDetailsProgram;
import com.branovel.activity.CollectionsProgram;
import com.branovel.activity.HashTagImagesProgram;
import com.branovel.activity.ImageDetailsProgram;
import com.branovel.activity.InitialProgram;
import com.branovel.activity.MyApplication;
import com.branovel.activity.ProfileInfoProgram;
import com.branovel.activity.SavedProgram;
import com.branovel.activity.StoryPlayerActivity;
import com.branovel.activity.VideoDetailsProgram;
import com.branovel.activity.ViewLikesActivity;
import com.branovel.adapters.MediaGridAdapter;
import com.branovel.adapters.AdapterListeners;
import com.branovel.adapters.SpacingItemDecoration;
import com.branovel.adapters.NpaGridLayoutManager;
import com.branovel.follow.ToggleListener;
import com.branovel.transform.CircleTransform;
import com.branovel.data.LinkResponse;
import com.branovel.data.TextResponse;
import com.branovel.data.MediaVersions;
import com.branovel.data.InstagramApi;
import com.branovel.data.RepostDownloader;
import com.branovel.data.FeedResponse2;
import com.branovel.data.DownloadItem;
import com.branovel.data.ImageVersions;
import com.branovel.data.SessionPreferences;
import com.branovel.data.MediaItem2;
import com.branovel.data.ForegroundService;
import com.branovel.data.CarouselItem;
import com.branovel.data.DownloadSource;
import com.branovel.data.StoriesResponse;
import com.branovel.data.HistoryUser;
import com.branovel.data.ProfileResponse;
import com.branovel.data.AppUtils;
import com.branovel.data.VideoVersion;
import com.github.chrisbanes.photoview.PhotoView;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.internal.LinkedTreeMap;
import com.squareup.picasso.Callback;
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
import okhttp3.Request;
import okhttp3.Response;

/**
 * Tapping a grid cell reaches onItemClick through the adapter's item click listener.
 */
public class ProfileFragment extends Fragment implements AdapterListeners.OnItemClickListener {

    /**
     * Created once in onCreateView and never replaced. It wraps the static posts list, so
     * notifying it after posts changes is enough to redraw the grid.
     */
    MediaGridAdapter adapter;
    TextView postCountText, followingCountText, followersCountText, emptyView;
    RecyclerView recyclerView;
    /**
     * isLoading is set when a profile or first-page request starts and cleared when it finishes or
     * gives up. loadingMore blocks further scroll paging while one page request is pending.
     * hdPicReady turns true only after the dialog has shown the full-size picture.
     */
    boolean isLoading, hdPicReady, loadingMore;
    /**
     * maxId is the paging cursor from the last feed response, and null means there is no next
     * page. userId is the pk from the profile response and stays null until that response is
     * shown, unless the following button fills it first.
     */
    String maxId, profilePicUrl, hdProfilePicUrl, fullName, userIdArg, userId;
    CircularProgressBar loadingWheel;
    ImageView profileImage;
    /**
     * Each request kind counts parse failures apart from network failures. A parse counter resets
     * only after a body parses, and a fail counter resets whenever any HTTP response arrives, even
     * one with an error status.
     */
    private int profileParseRetries, pageParseRetries, feedParseRetries, storiesParseRetries;
    private int profileFailRetries, pageFailRetries, feedFailRetries, storiesFailRetries;
    ImageButton storiesButton;
    /**
     * Set in onCreate, so it points at the most recently created fragment, not at the one on
     * screen.
     */
    public static ProfileFragment instance;
    SwipeRefreshLayout swipeRefresh;
    /**
     * The application context is used for toasts, Picasso loads, intents and preferences,
     * including in callbacks that run after the activity is gone.
     */
    Context appContext;

    /**
     * getId() on this session supplies the id in every profile and feed URL this fragment builds.
     */
    SessionPreferences userSession;
    View rootView;
    /**
     * A null top bar means onCreateView has not run yet, and loadProfileInfo and loadUserFeed
     * return early in that case.
     */
    SmoothProgressBar topProgressBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate so that other screens can reach this fragment through the
        // static field once creation starts.
        instance = this;
        appContext = getActivity().getApplicationContext();
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views are built, listeners set and the profile load started only the first time. Later
        // calls return the same rootView, so the loaded header and grid survive a return from the
        // back stack without a reload.
        if (rootView == null) {
            rootView = LayoutInflater.from(getActivity()).inflate(R.layout.frag_profile, null, false);
            swipeRefresh = rootView.findViewById(R.id.swiperefresh);
            userSession = new SessionPreferences(appContext);
            topProgressBar = rootView.findViewById(R.id.google_now);
            loadingWheel = rootView.findViewById(R.id.pbLoading);

            emptyView = rootView.findViewById(R.id.tvLoading);
            emptyView.setTypeface(AppUtils.typeface);
            postCountText = rootView.findViewById(R.id.tvPostCount);
            followingCountText = rootView.findViewById(R.id.tvFollowsCount);
            followersCountText = rootView.findViewById(R.id.tvFollowersCount);
            profileImage = rootView.findViewById(R.id.ivProfile);
            rootView.findViewById(R.id.llFollowers).setOnClickListener(new FollowersClickListener());
            rootView.findViewById(R.id.llFollowing).setOnClickListener(new FollowingClickListener());

            recyclerView =  rootView.findViewById(R.id.recycler_view);
            // The adapter gets the static posts list, so rows from earlier loads are there
            // straight away.
            adapter = new MediaGridAdapter(appContext, posts);
            adapter.setItemClickListener(this);
            adapter.setSelectionListener(new ProfileToggleListener());
            recyclerView.addItemDecoration(new SpacingItemDecoration(5));
            // Three posts per row.
            final NpaGridLayoutManager layoutManager = new NpaGridLayoutManager(appContext, 3);
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setHasFixedSize(true);
            recyclerView.setAdapter(adapter);
            // setOnScrollListener replaces any earlier listener rather than adding one.
            recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView view, int scrollState) {
                    super.onScrollStateChanged(view, scrollState);
                }

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    // A visible position is at most getItemCount() - 1, so the second test holds
                    // whenever rows are laid out. Any scroll therefore starts the next page while
                    // a cursor exists and no page is pending.
                    if (layoutManager.getChildCount() > 0 && !loadingMore) {
                        if (maxId != null && layoutManager.findLastVisibleItemPosition() <= adapter.getItemCount()) {
                            // Set before the request is queued so the scroll events that follow do
                            // not queue the same page again. appendFeed clears it, and so do the
                            // page retry handlers when they give up.
                            loadingMore = true;
                            loadingWheel.setVisibility(View.VISIBLE);
                            // max_id is URL-encoded and appended to the userFeedUrl.
                            // Requests use the session id, not the userId argument.
                            String urlString = InstagramApi.instance.userFeedUrl(userSession.getId())
                                    + "?max_id=" + InstagramApi.instance.urlEncode(maxId);
                            // OkHttp runs the callback on its own thread, so PostsPageCallback
                            // posts its work to the UI thread.
                            MyApplication.getSharedInstance().getCookieHttpClient().newCall(InstagramApi.instance.withHeaders(
                                    new Request.Builder().url(urlString).get().build())).enqueue(new PostsPageCallback());
                        }
                    }
                }
            });
            // The fragment must be created with an arguments bundle, otherwise getArguments()
            // returns null and this line throws.
            userIdArg = getArguments().getString("userId");
            // Starts the chain: profile header first, then the first page of posts once the header
            // is shown.
            loadProfileInfo();
            rootView.findViewById(R.id.btnBookmarks).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(appContext, CollectionsProgram.class);
                    intent.putExtra("isBookmarks", true);
                    startActivity(intent);
                }
            });
            // Passes userId, which is null until the profile has loaded or the following button
            // has filled it.
            rootView.findViewById(R.id.btnTagged).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(appContext, HashTagImagesProgram.class);
                    intent.putExtra("isTagged", true);
                    intent.putExtra("pk", userId);
                    startActivity(intent);
                }
            });

            storiesButton = rootView.findViewById(R.id.btnStories);
            storiesButton.setOnClickListener(new StoriesClickListener(this));
        }
        return rootView;
    }

    boolean selectAllVisible;

    @Override
    public void onResume() {
        // Falls back to "My Profile" until showProfile has set fullName.
        InitialProgram.instance.setActionBarTitle(fullName != null ? fullName : "My Profile");
        InitialProgram.instance.getSupportActionBar().setElevation(0f);
        InitialProgram.instance.setSelectAllVisible(selectAllVisible);
        // The archived item is shown and popular is hidden while this screen is resumed, and
        // onStop reverses both.
        if (InitialProgram.instance.optionsMenu != null) {
            InitialProgram.instance.optionsMenu.findItem(R.id.action_archived).setVisible(true);
            InitialProgram.instance.optionsMenu.findItem(R.id.action_popular).setVisible(false);
        }
        // The view must be focusable and hold focus, otherwise the OnKeyListener set below gets no
        // back key events.
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener(new BackKeyListener(this));
        super.onResume();
    }

    /**
     * Turns one page of results into DownloadItems and adds them after the rows already in posts.
     * It leaves the busy state with scroll paging allowed again.
     */
    private void appendFeed(FeedResponse2 result) {
        // Returns without touching anything once the views have not been created. posts is static
        // and is never reassigned.
        if (adapter == null || posts == null || loadingWheel == null) return;
        // The cursor is replaced by this page's next one. A null value stops scroll paging until
        // replaceFeed sets a new cursor.
        maxId = result.getNextMaxId();
        List<DownloadItem> newItems = new ArrayList<>();
        List<MediaItem2> allMedias = new ArrayList<>();
        // Ranked items come first, then ordinary items, and both lists must be non-null because
        // addAll throws on null.
        allMedias.addAll(result.getRankedItems());
        allMedias.addAll(result.getItems());
        for (MediaItem2 media : allMedias) {
            ImageVersions versions = media.getImageVersions();
            List<MediaVersions> carouselSlides = media.getCarouselMedia();
            boolean isCarousel = false;
            // A carousel has no image versions of its own here, so the first slide's versions
            // stand in for its cover.
            if (carouselSlides != null) {
                isCarousel = true;
                versions = carouselSlides.get(0).getImageVersions();
            }
            // Media without any image versions is skipped and gets no grid cell.
            if (versions == null) continue;
            // The first candidate is used as the full-size URL and the last as the thumbnail. With
            // three candidates that is index 0 and index 2, and a single candidate serves as both.
            LinkResponse largest = versions.getCandidates().get(0);
            LinkResponse smallest = versions.getCandidates().get(versions.getCandidates().size() - 1);
            // getVideoVersions() must return a list, even an empty one. A non-empty list makes
            // this a video item.
            List<VideoVersion> versionList = media.getVideoVersions();
            DownloadItem item;
            if (versionList.size() > 0) {
                item = new DownloadItem(largest.getUrl(), smallest.getUrl(),
                        versionList.get(0).getUrl());
                // 1 marks a video. Image items keep the mediaType the DownloadItem constructor
                // gives them, and onItemClick opens the image screen only for 0.
                item.mediaType = 1;
                // Username "sam" and code "Xy1" give "sam_Xy1.mp4".
                item.fileName = media.getUser().getUsername() + "_" + media.getCode() + ".mp4";
                item.width = versionList.get(0).getWidth();
                item.height = versionList.get(0).getHeight();
            } else {
                item = new DownloadItem(largest.getUrl(), smallest.getUrl(), null);
                item.fileName = media.getUser().getUsername() + "_" + media.getCode() + ".jpg";
            }
            // A post without a caption gets an empty string, not null.
            String title = "";
            TextResponse caption = media.getCaption();
            if (caption != null) {
                title = caption.getText();
            }
            item.caption = title;
            // Counts are stored as text by concatenating with an empty string. A count of 12
            // becomes "12".
            item.commentCount = "" + media.getCommentCount();
            item.id = media.getId();
            item.likeCount = "" + media.getLikeCount();
            item.fullName = media.getUser().fullName;
            item.username = media.getUser().getUsername();
            item.profilePicUrl = media.getUser().getProfilePicUrl();
            item.userId = media.getUser().getPk();
            item.liked = media.getHasLiked();
            item.bookmarked = media.getHasViewerSaved();
            item.canSave = media.getCanViewerSave();
            item.carousel = isCarousel;
            // 8 marks a carousel and overrides the 1 set above when the post also carries video
            // versions.
            if (isCarousel) {
                item.mediaType = 8;
                item.slides = new ArrayList<>();
                // Slides are numbered from 1. For "sam" and code "Xy1", an image then a video give
                // "sam_Xy1_1.jpg" and "sam_Xy1_2.mp4".
                int n = 0;
                for (MediaVersions slideVersion : carouselSlides) {
                    boolean isVideo = false;
                    ++n;
                    // A slide counts as video when it has a video versions list. The first entry
                    // of that list becomes its video URL.
                    if (slideVersion.getVideoVersions() != null) isVideo = true;
                    List<LinkResponse> candidates = slideVersion.getImageVersions().getCandidates();
                    CarouselItem slide = new CarouselItem(candidates.get(0).getUrl(),
                            candidates.get(candidates.size() - 1).getUrl(), isVideo,
                            media.getUser().getUsername() + "_" + media.getCode() + "_"
                                    + n + ((isVideo) ? ".mp4" : ".jpg"));
                    if (isVideo)
                        slide.videoUrl = slideVersion.getVideoVersions().get(0).getUrl();
                    item.slides.add(slide);
                }
            }
            newItems.add(item);
        }
        // The list is changed in place, and the adapter holds this same object, so
        // notifyDataSetChanged is enough to show the new rows.
        posts.addAll(newItems);
        loadingMore = false;
        adapter.resetSelectAllFlag();
        adapter.notifyDataSetChanged();
        loadingWheel.setVisibility(View.GONE);
    }

    /**
     * This is a static list, so every instance of this fragment shares it, and it outlives the
     * fragment's view. The adapter holds this same list object. replaceFeed refills it and
     * appendFeed adds to it.
     */
    public static ArrayList<DownloadItem> posts = new ArrayList<>();

    /**
     * The adapter only exists after onCreateView, so this must not be called earlier.
     */
    public void toggleSelectAll() {
        adapter.toggleSelectAll();
    }

    /**
     * Requests the header data for the session user. The response goes to ProfileInfoCallback, and
     * its success path starts the feed load.
     */
    public void loadProfileInfo() {
        // Returns silently, with no progress shown, when the view is not built yet or the shared
        // HTTP client is missing.
        if (topProgressBar == null || MyApplication.getSharedInstance() == null ||
                MyApplication.getSharedInstance().getCookieHttpClient() == null) return;
        topProgressBar.setVisibility(View.VISIBLE);
        isLoading = true;
        MyApplication.getSharedInstance().getCookieHttpClient().newCall(InstagramApi.instance.withHeaders(
                new Request.Builder().url(InstagramApi.instance.userInfoUrl(userSession.getId())).get()
                        .build())).enqueue(new ProfileInfoCallback());
    }

    /**
     * Handles the response to a next-page request made by scrolling or by one of its own retries.
     * The body is parsed whatever the HTTP status is.
     */
    class PostsPageCallback implements okhttp3.Callback {
        @Override
        public void onFailure(Call call, IOException e) {
            if (getActivity() != null) {
                getActivity().runOnUiThread(new PageFailureRunnable());
            }
        }

        @Override
        public void onResponse(Call call, final Response response) {
            // Any response, even one with an error status, counts as reaching the server, so the
            // network failure count starts over here.
            pageFailRetries = 0;
            try {
                // A body that cannot be read or is not JSON leads to a delayed retry. An empty
                // body parses to null and is dropped without a retry.
                FeedResponse2 result = new Gson().fromJson(response.body().string(), FeedResponse2.class);
                pageParseRetries = 0;
                // A null activity means the fragment is detached, and the parsed page is dropped.
                if (getActivity() != null && result != null) {
                    getActivity().runOnUiThread(new PageResultRunnable(result));
                }
            } catch (IOException | JsonParseException e) {
                e.printStackTrace();
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new PageParseErrorRunnable());
                }
            }
        }

        /**
         * Runs on the UI thread because appendFeed changes the adapter and views.
         */
        class PageResultRunnable implements Runnable {
            final FeedResponse2 result;

            PageResultRunnable(FeedResponse2 result) {
                this.result = result;
            }

            @Override
            public void run() {
                appendFeed(result);
            }
        }

        class PageParseErrorRunnable implements Runnable {
            @Override
            public void run() {
                // This runs on the UI thread through runOnUiThread, so the Handler is bound to the
                // main looper and the delayed retry runs there too.
                new Handler().postDelayed(new PageParseRetryRunnable(), 1000L);
            }

            class PageParseRetryRunnable implements Runnable {
                @Override
                public void run() {
                    // The counter goes up before the test. Errors one to three make it 1, 2 and 3
                    // and each retries, and the fourth makes it 4 and gives up. It stays at 4
                    // until a later body parses, so the next error after giving up gives up at
                    // once.
                    pageParseRetries = pageParseRetries + 1;
                    if (pageParseRetries < 4) {
                        if (MyApplication.getSharedInstance() != null
                                && MyApplication.getSharedInstance().getCookieHttpClient() != null) {
                            // maxId has not moved because the failed page never reached
                            // appendFeed, so the retry asks for the same page.
                            String urlString = InstagramApi.instance.userFeedUrl(userSession.getId())
                                    + "?max_id=" + InstagramApi.instance.urlEncode(maxId);
                            MyApplication.getSharedInstance().getCookieHttpClient().newCall(InstagramApi.instance.withHeaders(
                                    new Request.Builder().url(urlString).get().build())).enqueue(new PostsPageCallback());
                        }
                    } else if (loadingWheel != null) {
                        // Giving up clears loadingMore, so a later scroll can ask for the page
                        // again.
                        loadingWheel.setVisibility(View.GONE);
                        isLoading = false;
                        loadingMore = false;
                        if (appContext != null) {
                            Toast.makeText(appContext,
                                    "No more data retrieved. Please check internet, restart app or try again after some time",
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        }

        /**
         * Same retry scheme as the parse case, counted in pageFailRetries and triggered when the
         * request fails at the network level.
         */
        class PageFailureRunnable implements Runnable {
            @Override
            public void run() {
                new Handler().postDelayed(new PageFailureRetryRunnable(), 1000L);
            }

            class PageFailureRetryRunnable implements Runnable {
                @Override
                public void run() {
                    // Reset to zero in onResponse, so only consecutive network failures count
                    // toward the limit.
                    pageFailRetries = pageFailRetries + 1;
                    if (pageFailRetries < 4) {
                        if (MyApplication.getSharedInstance() != null
                                && MyApplication.getSharedInstance().getCookieHttpClient() != null) {
                            String urlString = InstagramApi.instance.userFeedUrl(userSession.getId())
                                    + "?max_id=" + InstagramApi.instance.urlEncode(maxId);
                            MyApplication.getSharedInstance().getCookieHttpClient().newCall(InstagramApi.instance.withHeaders(
                                    new Request.Builder().url(urlString).get().build())).enqueue(new PostsPageCallback());
                        }
                    } else if (loadingWheel != null) {
                        loadingWheel.setVisibility(View.GONE);
                        isLoading = false;
                        loadingMore = false;
                        if (appContext != null) {
                            Toast.makeText(appContext,
                                    "No more data retrieved. Please check internet, restart app or try again after some time",
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        }
    }

    /**
     * Requests the first page with no max_id. It is called after the header is shown, by
     * pull-to-refresh and by the feed retry handlers, and its response goes to UserFeedCallback.
     */
    public void loadUserFeed() {
        if (topProgressBar == null || MyApplication.getSharedInstance() == null ||
                MyApplication.getSharedInstance().getCookieHttpClient() == null) return;
        topProgressBar.setVisibility(View.VISIBLE);
        isLoading = true;
        // loadingWheel is read without a null check. It is set in the same onCreateView pass as
        // topProgressBar, which the guard above has checked.
        loadingWheel.setVisibility(View.VISIBLE);
        MyApplication.getSharedInstance().getCookieHttpClient().newCall(InstagramApi.instance.withHeaders(
                new Request.Builder().url(InstagramApi.instance.userFeedUrl(userSession.getId())).get()
                .build())).enqueue(new UserFeedCallback());
    }

    /**
     * Loads the first page. It refills the shared posts list and then hands that same list to
     * the adapter. It also ends every busy indicator, including a pull-to-refresh that was
     * running.
     */
    private void replaceFeed(FeedResponse2 result) {
        // Returns without changes when the views have not been created.
        if (adapter == null || emptyView == null || topProgressBar == null || loadingWheel == null) return;
        maxId = result.getNextMaxId();
        List<DownloadItem> newItems = new ArrayList<>();
        List<MediaItem2> allMedias = new ArrayList<>();
        allMedias.addAll(result.getRankedItems());
        allMedias.addAll(result.getItems());

        for (MediaItem2 media : allMedias) {
            ImageVersions versions = media.getImageVersions();
            List<MediaVersions> carouselSlides = media.getCarouselMedia();
            boolean isCarousel = false;
            if (carouselSlides != null) {
                isCarousel = true;
                versions = carouselSlides.get(0).getImageVersions();
            }
            if (versions == null) continue;
            LinkResponse largest = versions.getCandidates().get(0);
            LinkResponse smallest = versions.getCandidates().get(versions.getCandidates().size() - 1);
            List<VideoVersion> versionList = media.getVideoVersions();
            DownloadItem item;
            if (versionList.size() > 0) {
                item = new DownloadItem(largest.getUrl(), smallest.getUrl(),
                        versionList.get(0).getUrl());
                item.mediaType = 1;
                item.fileName = media.getUser().getUsername() + "_" + media.getCode() + ".mp4";
                item.width = versionList.get(0).getWidth();
                item.height = versionList.get(0).getHeight();
            } else {
                item = new DownloadItem(largest.getUrl(), smallest.getUrl(), null);
                item.fileName = media.getUser().getUsername() + "_" + media.getCode() + ".jpg";
            }
            String title = "";
            TextResponse caption = media.getCaption();
            if (caption != null) title = caption.getText();
            item.caption = title;
            item.commentCount = "" + media.getCommentCount();
            item.id = media.getId();
            item.likeCount = "" + media.getLikeCount();
            item.fullName = media.getUser().fullName;
            item.username = media.getUser().getUsername();
            item.profilePicUrl = media.getUser().getProfilePicUrl();
            item.userId = media.getUser().getPk();
            item.liked = media.getHasLiked();
            item.bookmarked = media.getHasViewerSaved();
            item.canSave = media.getCanViewerSave();
            item.carousel = isCarousel;
            if (isCarousel) {
                item.mediaType = 8;
                item.slides = new ArrayList<>();
                int n = 0;
                for (MediaVersions slide : carouselSlides) {
                    boolean isVideo = false;
                    n++;
                    if (slide.getVideoVersions() != null) isVideo = true;
                    List<LinkResponse> candidates = slide.getImageVersions().getCandidates();
                    CarouselItem slideItem = new CarouselItem(candidates.get(0).getUrl(),
                            candidates.get(candidates.size() - 1).getUrl(), isVideo,
                            media.getUser().getUsername() + "_" + media.getCode() + "_"
                                    + n + ((isVideo) ? ".mp4" : ".jpg"));
                    if (isVideo)
                        slideItem.videoUrl = slide.getVideoVersions().get(0).getUrl();
                    item.slides.add(slideItem);
                }
            }
            newItems.add(item);
        }
        // The static list is cleared and refilled, so every adapter holding it, including one from
        // another instance of this fragment, now shows this page.
        posts.clear();
        posts.addAll(newItems);
        // The adapter is handed the same static list it already holds.
        adapter.setItems(posts);
        loadingMore = false;
        topProgressBar.setVisibility(View.GONE);
        isLoading = false;
        loadingWheel.setVisibility(View.GONE);
        updateEmptyView();
        // This also stops a pull-to-refresh spinner, because SwipeListener reloads through
        // loadUserFeed and ends up here.
        swipeRefresh.setRefreshing(false);
    }

    /**
     * The empty message depends only on the shared posts list.
     */
    private void updateEmptyView() {
        // Reads the static list, so rows left from an earlier load also hide the message.
        if (posts.size() > 0) {
            emptyView.setVisibility(View.GONE);
        } else {
            emptyView.setText("No Items");
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * itemPosition indexes the static posts list, so the adapter must show that list in the same
     * order. The item is passed to the next screen through the static AppUtils.currentItem.
     * mediaType 8 opens the carousel screen, 0 opens the image screen, and any other value opens
     * the video screen.
     */
    @Override
    public void onItemClick(View view, int itemPosition) {
        // itemPosition must lie within posts, or get throws IndexOutOfBoundsException.
        DownloadItem item = posts.get(itemPosition);
        AppUtils.currentItem = item;
        Intent i = new Intent();
        if (item.mediaType == 8)
            i.setClass(appContext, CarouselDetailsProgram.class);
        else if (item.mediaType == 0) {
            i.setClass(appContext, ImageDetailsProgram.class);
        } else
            i.setClass(appContext, VideoDetailsProgram.class);
        startActivity(i);
    }

    /**
     * Handles the user info response. On success it fills the header, starts the feed load and
     * turns on pull-to-refresh and the profile picture tap. Its failures retry the whole profile
     * request.
     */
    class ProfileInfoCallback implements okhttp3.Callback {
        private void showProfile(ProfileResponse profileResponse) {
            // Does nothing when the views or the activity's static instance are gone, and in that
            // case the feed load is never started.
            if (topProgressBar != null && loadingWheel != null && appContext != null
                    && InitialProgram.instance != null) {
                final HistoryUser user = profileResponse.getUser();
                // The stories, tagged, followers and following actions read this id.
                userId = user.getPk();
                profilePicUrl = user.getProfilePicUrl();
                // Picasso loads in the background and crops the picture to a circle before setting
                // it.
                Picasso.with(appContext)
                        .load(profilePicUrl)
                        .transform(new CircleTransform())
                        .into(profileImage);
                fullName = user.getFullName();
                InitialProgram.instance.setActionBarTitle(fullName);
                postCountText.setText("" + AppUtils.formatCount(user.getMediaCount(), 0));
                followersCountText.setText("" + AppUtils.formatCount(user.getFollowerCount(), 0));
                followingCountText.setText("" + AppUtils.formatCount(user.getFollowingCount(), 0));
                topProgressBar.setVisibility(View.GONE);
                isLoading = false;
                loadingWheel.setVisibility(View.GONE);
                // The grid is loaded only after the header succeeds, so a profile that never loads
                // leaves the grid empty.
                loadUserFeed();
                // Registered only here, so pulling down before the header has loaded starts no
                // refresh.
                swipeRefresh.setOnRefreshListener(new SwipeListener());
                try {
                    // Gson leaves this loosely typed field as a LinkedTreeMap. A missing field,
                    // wrong type or missing "url" key is swallowed, and hdProfilePicUrl keeps its
                    // earlier value, null on the first load.
                    LinkedTreeMap hdPicInfo = (LinkedTreeMap) user.getHdProfilePicUrlInfo();
                    hdProfilePicUrl = (String) hdPicInfo.get("url");
                } catch (Exception e) {
                }
                // Without a full-size URL, tapping the picture does nothing.
                if (hdProfilePicUrl != null) {
                    profileImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The file base is the username, an underscore and a random number
                            // from 0 to 999, for example "sam_417". It is drawn on each tap, so
                            // saves of the same picture usually get different names.
                            showProfilePicDialog(user.username + "_" + new Random().nextInt(1000), hdProfilePicUrl);
                        }
                    });
                }
            }
        }

        @Override
        public void onFailure(Call call, IOException e) {
            if (getActivity() != null) {
                getActivity().runOnUiThread(new ProfileFailureRunnable());
            }
        }

        @Override
        public void onResponse(Call call, final Response response) {
            profileFailRetries = 0;
            try {
                ProfileResponse profileResponse = new Gson().fromJson(response.body().string(), ProfileResponse.class);
                profileParseRetries = 0;
                // Only a body whose status is "ok" is shown. Any other status is dropped with no
                // retry and no message, and the top bar stays visible.
                if (profileResponse != null && profileResponse.getStatus().equals("ok") && getActivity() != null) {
                    getActivity().runOnUiThread(new ProfileResultRunnable(this, profileResponse));
                }
            } catch (IOException | JsonParseException e) {
                e.printStackTrace();
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new ProfileParseErrorRunnable());
                }
            }
        }

        /**
         * Holds the callback so that its private showProfile can run on the UI thread.
         */
        class ProfileResultRunnable implements Runnable {
            final ProfileInfoCallback callback;
            final ProfileResponse profileResponse;

            ProfileResultRunnable(ProfileInfoCallback callback, ProfileResponse profileResponse) {
                this.callback = callback;
                this.profileResponse = profileResponse;
            }

            @Override
            public void run() {
                callback.showProfile(profileResponse);
            }
        }

        /**
         * A pull reloads only the first page of posts, not the header counts or picture.
         */
        class SwipeListener implements SwipeRefreshLayout.OnRefreshListener {
            @Override
            public void onRefresh() {
                loadUserFeed();
            }
        }

        class ProfileParseErrorRunnable implements Runnable {
            @Override
            public void run() {
                new Handler().postDelayed(new ProfileParseRetryRunnable(), 1000L);
            }

            class ProfileParseRetryRunnable implements Runnable {
                @Override
                public void run() {
                    // Same counting as the other handlers: three retries, one second apart, then
                    // give up on the fourth consecutive error.
                    profileParseRetries = profileParseRetries + 1;
                    if (profileParseRetries < 4) {
                        // The retry repeats the whole profile request, which also restarts the
                        // feed load after it succeeds.
                        loadProfileInfo();
                    } else if (topProgressBar != null && emptyView != null) {
                        // Giving up hides the top bar and puts the message in emptyView, and it
                        // stops any refresh spinner.
                        topProgressBar.setVisibility(View.GONE);
                        isLoading = false;
                        loadingMore = false;
                        emptyView.setText("No data retrieved. Please check internet, restart app or try again after some time");
                        if (appContext != null) {
                            Toast.makeText(appContext,
                                    "No data retrieved. Please check internet, restart app or try again after some time",
                                    Toast.LENGTH_LONG).show();
                        }
                        try {
                            if (swipeRefresh != null) {
                                swipeRefresh.setRefreshing(false);
                            }
                        } catch (Exception e) {
                        }
                    }
                }
            }
        }

        /**
         * Network failure counterpart of the parse handler above, counted in profileFailRetries.
         */
        class ProfileFailureRunnable implements Runnable {
            @Override
            public void run() {
                new Handler().postDelayed(new ProfileFailureRetryRunnable(), 1000L);
            }

            class ProfileFailureRetryRunnable implements Runnable {
                @Override
                public void run() {
                    profileFailRetries = profileFailRetries + 1;
                    if (profileFailRetries < 4) {
                        loadProfileInfo();
                    } else if (topProgressBar != null && emptyView != null) {
                        topProgressBar.setVisibility(View.GONE);
                        isLoading = false;
                        loadingMore = false;
                        emptyView.setText("No data retrieved. Please check internet, restart app or try again after some time");
                        if (appContext != null) {
                            Toast.makeText(appContext,
                                    "No data retrieved. Please check internet, restart app or try again after some time",
                                    Toast.LENGTH_LONG).show();
                        }
                        try {
                            if (swipeRefresh != null) {
                                swipeRefresh.setRefreshing(false);
                            }
                        } catch (Exception e) {
                        }
                    }
                }
            }
        }
    }

    /**
     * Holds the fragment so that a tap can call its private fetchStories.
     */
    class StoriesClickListener implements View.OnClickListener {
        final ProfileFragment fragment;

        public StoriesClickListener(ProfileFragment profileFragment) {
            this.fragment = profileFragment;
        }

        @Override
        public void onClick(View v) {
            fragment.fetchStories();
        }
    }

    /**
     * Opens the story player for the fetched stories, or reports that there are none. It
     * re-enables the stories button first, which fetchStories disabled.
     */
    private void openStories(StoriesResponse storiesResponse) {
        if (storiesButton != null && getActivity() != null && appContext != null) {
            storiesButton.setClickable(true);
            List<MediaItem2> currentStories = storiesResponse.getStories();
            if (currentStories != null && !currentStories.isEmpty()) {
                // The player reads the response from this static field, not from the intent.
                ProfileInfoProgram.currentStories = storiesResponse;
                Intent intent = new Intent(appContext, StoryPlayerActivity.class);
                // getLocationOnScreen fills index 0 with x and index 1 with y.
                int[] startingLocation = new int[2];
                storiesButton.getLocationOnScreen(startingLocation);
                // The button's on-screen rectangle and the current orientation are passed under
                // keys such as "ANIM.left" and "ANIM.width".
                intent.putExtra(extraPrefix + ".orientation", getResources().getConfiguration().orientation)
                        .putExtra(extraPrefix + ".left", startingLocation[0])
                        .putExtra(extraPrefix + ".top", startingLocation[1])
                        .putExtra(extraPrefix + ".width", storiesButton.getWidth())
                        .putExtra(extraPrefix + ".height", storiesButton.getHeight())
                        .putExtra("position", -1);
                getActivity().startActivity(intent);
                // Turns off the default activity transition for this start.
                getActivity().overridePendingTransition(0, 0);
            } else {
                // A null or empty stories list only shows this toast.
                Toast.makeText(appContext, "You have no stories", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Handles the stories response. It does not check a status field, and any non-null body is
     * handed to openStories.
     */
    class StoriesCallback implements okhttp3.Callback {
        @Override
        public void onFailure(Call call, IOException e) {
            if (getActivity() != null) {
                getActivity().runOnUiThread(new StoriesFailureRunnable());
            }
        }

        @Override
        public void onResponse(Call call, final Response response) {
            storiesFailRetries = 0;
            try {
                StoriesResponse storiesResponse = new Gson().fromJson(response.body().string(), StoriesResponse.class);
                storiesParseRetries = 0;
                if (storiesResponse != null && getActivity() != null) {
                    getActivity().runOnUiThread(new StoriesResultRunnable(storiesResponse));
                }
            } catch (IOException | JsonParseException e) {
                e.printStackTrace();
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new StoriesParseErrorRunnable());
                }
            }
        }

        class StoriesResultRunnable implements Runnable {
            final StoriesResponse storiesResponse;

            StoriesResultRunnable(StoriesResponse storiesResponse) {
                this.storiesResponse = storiesResponse;
            }

            @Override
            public void run() {
                // Any exception from openStories is printed and dropped. The button has been
                // re-enabled at its start by then, unless the exception came before that line.
                try {
                    openStories(storiesResponse);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // Retries up to three more times, one second apart, before giving up.
        class StoriesParseErrorRunnable implements Runnable {
            @Override
            public void run() {
                new Handler().postDelayed(new StoriesParseRetryRunnable(), 1000L);
            }

            /**
             * Each retry goes through fetchStories again, so the "Fetching your stories" toast
             * shows on every attempt.
             */
            class StoriesParseRetryRunnable implements Runnable {
                @Override
                public void run() {
                    storiesParseRetries = storiesParseRetries + 1;
                    if (storiesParseRetries < 4) {
                        fetchStories();
                    } else if (storiesButton != null) {
                        // Re-enabled here because fetchStories disabled it and no result will
                        // arrive.
                        storiesButton.setClickable(true);
                        if (appContext != null) {
                            Toast.makeText(appContext, "error fetching stories", Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        }

        /**
         * Network failure counterpart of the parse handler above, counted in storiesFailRetries.
         */
        class StoriesFailureRunnable implements Runnable {
            @Override
            public void run() {
                new Handler().postDelayed(new StoriesFailureRetryRunnable(), 1000L);
            }

            class StoriesFailureRetryRunnable implements Runnable {
                @Override
                public void run() {
                    // Reset in onResponse, so only consecutive network failures reach the limit of
                    // three retries.
                    storiesFailRetries = storiesFailRetries + 1;
                    if (storiesFailRetries < 4) {
                        fetchStories();
                    } else if (storiesButton != null) {
                        storiesButton.setClickable(true);
                        if (appContext != null) {
                            Toast.makeText(appContext, "Unable to fetch stories", Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        }
    }

    /**
     * Fetches the reel for userId. Until the header has loaded, or the following button has set
     * the id, it only asks the user to wait.
     */
    private void fetchStories() {
        if (userId == null) {
            Toast.makeText(appContext, "Please wait for load profile", Toast.LENGTH_SHORT).show();
            return;
        }
        Toast.makeText(appContext, "Fetching your stories", Toast.LENGTH_SHORT).show();
        // Stays disabled until openStories runs or a retry handler gives up, so repeated taps do
        // not queue duplicate requests.
        storiesButton.setClickable(false);
        String urlString = InstagramApi.instance.userReelMediaUrl(userId);
        MyApplication.getSharedInstance().getCookieHttpClient().newCall(InstagramApi.instance.withHeaders(
                new Request.Builder().url(urlString).get().build())).enqueue(new StoriesCallback());
    }

    /**
     * Undoes the menu changes made in onResume and stops any refresh spinner. Exceptions from
     * either step are ignored, so the stop always reaches super.onStop.
     */
    @Override
    public void onStop() {
        try {
            if (InitialProgram.instance.optionsMenu != null) {
                InitialProgram.instance.optionsMenu.findItem(R.id.action_archived).setVisible(false);
                InitialProgram.instance.optionsMenu.findItem(R.id.action_popular).setVisible(true);
            }
        } catch (Exception e) {
        }
        try {
            if (swipeRefresh != null)
                swipeRefresh.setRefreshing(false);
        } catch (Exception e) {
        }
        super.onStop();
    }

    /**
     * Prefix for the intent extra keys that describe the stories button's position for the player.
     */
    private String extraPrefix = "ANIM";

    /**
     * Hands the checked grid items to the activity's download and then clears the selection. An
     * empty selection only shows a snackbar.
     */
    public void downloadSelected() {
        if (adapter == null) return;
        ArrayList<DownloadItem> selectedItems = adapter.getSelectedItems();
        if (selectedItems.size() > 0) {
            InitialProgram.instance.startDownload(selectedItems);
            adapter.clearSelection();
        } else
            Snackbar.make(recyclerView, "Select some items first.", Snackbar.LENGTH_SHORT).show();
    }

    /**
     * Shows the profile picture in a zoomable dialog, small version first and then the full-size
     * one. Save writes the shown full-size picture straight to the picture folder, and otherwise
     * falls back to downloadProfilePic.
     */
    private void showProfilePicDialog(final String fileBase, final String url) {
        // Reset for each dialog so that Save does not rely on a picture loaded in an earlier one.
        hdPicReady = false;
        final Dialog dialog = new Dialog(getActivity(), R.style.CustomDialogTheme);
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.profile_pic_dialog, null);
        dialog.setContentView(view);
        final PhotoView imageIv = view.findViewById(R.id.ivHdProfilePic);

        final View progressWheel = view.findViewById(R.id.progressWheel1);
        // A square sized to the screen width minus 20 pixels.
        imageIv.setLayoutParams(new FrameLayout.LayoutParams(AppUtils.screenWidth - 20, AppUtils.screenWidth - 20));
        // Shows the small picture first, then swaps in the full-size one.
        Picasso.with(appContext).load(profilePicUrl).noPlaceholder().into(imageIv, new Callback() {
            @Override
            public void onSuccess() {
                // The full-size load starts only after the small one succeeds. If the small one
                // fails, hdPicReady stays false and Save uses the downloader.
                Picasso.with(appContext).load(url).noPlaceholder().into(imageIv, new PictureLoadCallback());
            }

            class PictureLoadCallback implements Callback {
                @Override
                public void onError() {
                    progressWheel.setVisibility(View.GONE);
                }

                @Override
                public void onSuccess() {
                    progressWheel.setVisibility(View.GONE);
                    hdPicReady = true;
                }
            }

            @Override
            public void onError() {
                progressWheel.setVisibility(View.GONE);
            }
        });
        view.findViewById(R.id.btnSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog closes and the success snackbar shows at once, before the background
                // write has finished. A failed write falls back to downloadProfilePic.
                if (hdPicReady) {
                    // Picasso's blocking get() throws when called on the main thread, so the fetch
                    // and write run on a new thread.
                    new Thread(new SaveImageRunnable()).start();
                    dialog.dismiss();
                    final Snackbar snackbar = Snackbar.make(recyclerView,
                            "Profile photo has been saved to Gallery", Snackbar.LENGTH_LONG);
                    snackbar.setAction("VIEW SAVED", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            snackbar.dismiss();
                            getActivity().startActivity(new Intent(appContext, SavedProgram.class));
                        }
                    });
                    snackbar.show();
                } else {
                    dialog.dismiss();
                    downloadProfilePic(fileBase, url);
                }
            }

            class SaveImageRunnable implements Runnable {
                @Override
                public void run() {
                    try {
                        String strPic = InitialProgram.strPic;
                        Bitmap picture = Picasso.with(appContext).load(url).get();
                        // Writes a JPEG at quality 100 to the folder in InitialProgram.strPic.
                        // fileBase "sam_417" gives "sam_417.jpg" there.
                        picture.compress(Bitmap.CompressFormat.JPEG, 100, new FileOutputStream(new File(strPic + '/' +
                                fileBase + ".jpg")));
                        // The media scan makes the new file visible to gallery apps.
                        AppUtils.scanMediaFile(appContext, new File(strPic + '/' + fileBase + ".jpg"), "image/*");
                    } catch (Exception e) {
                        // Any failure, from the fetch, the write or the scan, goes back to the UI
                        // thread and retries through downloadProfilePic.
                        if (getActivity() != null) getActivity().runOnUiThread(new DownloadRetryRunnable());
                    }
                }

                class DownloadRetryRunnable implements Runnable {
                    @Override
                    public void run() {
                        downloadProfilePic(fileBase, url);
                    }
                }
            }

        });
        dialog.show();
    }

    /**
     * Downloads the full-size picture in one of two ways, chosen by the "hideDialog" preference.
     * With it set, ForegroundService downloads in the background. Otherwise RepostDownloader
     * downloads with a progress dialog and reports to DownloadCallback.
     */
    private void downloadProfilePic(final String fileBase, final String fullUrl) {
        boolean noDialog = PreferenceManager.getDefaultSharedPreferences(appContext).getBoolean("hideDialog", false);
        if (noDialog) {
            Intent intent = new Intent(appContext, ForegroundService.class);
            intent.setAction("com.branovel.zx.foregroundservice.action.startforeground");
            final ArrayList<DownloadSource> list = new ArrayList<>();
            // The source pairs the full-size URL with the file name, for example "sam_417.jpg".
            list.add(new DownloadSource(fullUrl, fileBase + ".jpg", false));
            intent.putExtra("listSources", list);
            appContext.startService(intent);
            // isRunning is read right after startService, which starts the service asynchronously,
            // so it reflects whether the service was already running.
            Toast.makeText(appContext, ForegroundService.isRunning ? "Added to download queue" :
                    "Downloading in background", Toast.LENGTH_SHORT).show();
        } else {
            RepostDownloader downloader = new RepostDownloader(getActivity(), new DownloadCallback());
            // Only the full-size URL is set, with no thumbnail or video URL.
            DownloadItem di = new DownloadItem(fullUrl, null, null);
            di.fileName = fileBase + ".jpg";
            final ArrayList<DownloadItem> diList = new ArrayList<>();
            diList.add(di);
            downloader.setDismissDialog(true);
            downloader.startDownload(diList, true, RepostDialogs.createProgressDialog(getActivity()));

        }
    }

    /**
     * The adapter reports when its select-all control should show. The value is kept so that
     * onResume can restore it in the shared action bar.
     */
    class ProfileToggleListener implements ToggleListener {
        @Override
        public void onStateChanged(boolean visible) {
            selectAllVisible = visible;
            InitialProgram.instance.setSelectAllVisible(selectAllVisible);
        }

    }

    /**
     * Handles the first-page response from loadUserFeed. Results go to replaceFeed, and failures
     * retry the first page with feedParseRetries and feedFailRetries.
     */
    class UserFeedCallback implements okhttp3.Callback {
        @Override
        public void onFailure(Call call, IOException e) {
            if (getActivity() != null) {
                getActivity().runOnUiThread(new FeedFailureRunnable());
            }
        }

        @Override
        public void onResponse(Call call, final Response response) {
            // Any response resets the network failure count, even one with an error status.
            feedFailRetries = 0;
            try {
                FeedResponse2 result = new Gson().fromJson(response.body().string(), FeedResponse2.class);
                // Reset only once the body has parsed, so only consecutive unreadable bodies reach
                // the limit.
                feedParseRetries = 0;
                if (getActivity() != null && result != null) {
                    getActivity().runOnUiThread(new FeedResultRunnable(result));
                }
            } catch (IOException | JsonParseException e) {
                e.printStackTrace();
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new FeedParseErrorRunnable());
                }
            }
        }

        /**
         * Runs replaceFeed on the UI thread because it changes views and the shared list.
         */
        class FeedResultRunnable implements Runnable {
            final FeedResponse2 result;

            FeedResultRunnable(FeedResponse2 result) {
                this.result = result;
            }

            @Override
            public void run() {
                replaceFeed(result);
            }
        }

        class FeedParseErrorRunnable implements Runnable {
            @Override
            public void run() {
                new Handler().postDelayed(new FeedParseRetryRunnable(), 1000L);
            }

            class FeedParseRetryRunnable implements Runnable {
                @Override
                public void run() {
                    // The fourth consecutive parse error gives up, after three retries one second
                    // apart.
                    feedParseRetries = feedParseRetries + 1;
                    if (feedParseRetries < 4) {
                        // Retries the first page only. The header is not reloaded.
                        loadUserFeed();
                    } else if (topProgressBar != null && emptyView != null) {
                        // Giving up ends both busy flags and the top bar, puts the message in
                        // emptyView and stops a pull-to-refresh spinner.
                        topProgressBar.setVisibility(View.GONE);
                        isLoading = false;
                        loadingMore = false;
                        emptyView.setText("No data retrieved. Please check internet, restart app or try again after some time");
                        if (appContext != null) {
                            Toast.makeText(appContext,
                                    "No data retrieved. Please check internet, restart app or try again after some time",
                                    Toast.LENGTH_LONG).show();
                        }
                        try {
                            if (swipeRefresh != null) {
                                swipeRefresh.setRefreshing(false);
                            }
                        } catch (Exception e) {
                        }
                    }
                }
            }
        }

        class FeedFailureRunnable implements Runnable {
            @Override
            public void run() {
                new Handler().postDelayed(new FeedFailureRetryRunnable(), 1000L);
            }

            class FeedFailureRetryRunnable implements Runnable {
                @Override
                public void run() {
                    // Same limit for network failures: three retries, then give up on the fourth.
                    feedFailRetries = feedFailRetries + 1;
                    if (feedFailRetries < 4) {
                        loadUserFeed();
                    } else if (topProgressBar != null && emptyView != null) {
                        topProgressBar.setVisibility(View.GONE);
                        isLoading = false;
                        loadingMore = false;
                        emptyView.setText("No data retrieved. Please check internet, restart app or try again after some time");
                        if (appContext != null) {
                            Toast.makeText(appContext,
                                    "No data retrieved. Please check internet, restart app or try again after some time",
                                    Toast.LENGTH_LONG).show();
                        }
                        try {
                            if (swipeRefresh != null) {
                                swipeRefresh.setRefreshing(false);
                            }
                        } catch (Exception e) {
                        }
                    }
                }
            }
        }
    }

    /**
     * Opens the follower list for userId, which is passed as null when the header has not loaded
     * yet.
     */
    class FollowersClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            Intent intent = new Intent(appContext, ViewLikesActivity.class);
            intent.putExtra("fromFollowers", true);
            intent.putExtra("userId", userId);
            startActivity(intent);
        }
    }

    class FollowingClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            Intent intent = new Intent(appContext, ViewLikesActivity.class);
            intent.putExtra("fromFollowing", true);
            // Falls back to the session id and stores it in the field. From then on the stories
            // and tagged actions also use it, until showProfile sets the pk.
            if (userId == null) {
                userId = new SessionPreferences(appContext).getId();
            }
            intent.putExtra("userId", userId);
            startActivity(intent);
        }
    }

    /**
     * Reports the outcome of the progress-dialog download of the profile picture. A finished
     * download needs no further action here.
     */
    class DownloadCallback implements RepostDownloader.DownloadListener {
        @Override
        public void onSucceeded() {
            // Skipped when the grid view is gone, because the snackbar needs a view to attach to.
            if (recyclerView != null) {
                final Snackbar snackbar = Snackbar.make(recyclerView,
                        "Profile photo has been saved to Gallery", Snackbar.LENGTH_LONG);
                snackbar.setAction("VIEW SAVED", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        snackbar.dismiss();
                        startActivity(new Intent(appContext, SavedProgram.class));
                    }
                });
                snackbar.show();
            }
        }

        @Override
        public void onFinished(boolean cancelled) {
        }

        /**
         * recyclerView is used without a null check here, unlike in onSucceeded.
         */
        @Override
        public void onMovedToBackground() {
            Snackbar.make(recyclerView,
                    ForegroundService.isRunning ? "Added to download queue" : "Downloading in background",
                    Snackbar.LENGTH_SHORT).show();
        }
    }

    class BackKeyListener implements View.OnKeyListener {
        final ProfileFragment fragment;

        BackKeyListener(ProfileFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Back leaves selection mode instead of leaving the screen.
            if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK
                    && fragment.adapter != null && fragment.adapter.checkBoxVisibility != View.GONE) {
                // Hides the checkboxes and drops the selection, and returning true keeps the
                // activity from handling this back press.
                fragment.adapter.setCheckBoxVisibility(View.GONE);
                fragment.adapter.clearSelection();
                return true;
            }
            // Any other key, or back outside selection mode, is left to the activity.
            return false;
        }
    }
}
