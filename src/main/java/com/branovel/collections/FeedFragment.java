/*
 * Loads the signed-in user's home timeline and story tray, maps each post to a DownloadItem and
 * shows them through MediaStoryAdapter, fetching more pages as the user scrolls near the end. Row
 * 0 of items is a header placeholder, and bindStories attaches StoryTrayAdapter to that row's
 * nested list; "Ad" placeholders go in between posts when ads are on. Network callbacks arrive off
 * the main thread and pass their work to runOnUi, so list and view changes happen on the UI
 * thread. The first page, later pages and the tray each keep their own counter, which allows three
 * delayed retries. After an account switch, signIn runs first and loadFeed follows only a
 * successful login.
 */
package com.branovel.collections;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.branovel.R;
import com.branovel.activity.CarouselDetailsProgram;
import com.branovel.activity.ImageDetailsProgram;
import com.branovel.activity.InitialProgram;
import com.branovel.activity.MyApplication;
import com.branovel.activity.RepostDialogs;
import com.branovel.activity.StoryPlayerActivity;
import com.branovel.activity.VideoDetailsProgram;
import com.branovel.adapters.AdapterListeners;
import com.branovel.adapters.MediaStoryAdapter;
import com.branovel.adapters.NpaGridLayoutManager;
import com.branovel.adapters.SpacingItemDecoration;
import com.branovel.data.AccountStore;
import com.branovel.data.AppUtils;
import com.branovel.data.CarouselItem;
import com.branovel.data.DownloadItem;
import com.branovel.data.FeedResponse2;
import com.branovel.data.ImageVersions;
import com.branovel.data.InstagramApi;
import com.branovel.data.InstagramSession;
import com.branovel.data.LinkResponse;
import com.branovel.data.LoggedInUser;
import com.branovel.data.LoginResponse;
import com.branovel.data.MediaItem2;
import com.branovel.data.MediaVersions;
import com.branovel.data.SessionPreferences;
import com.branovel.data.SourceType;
import com.branovel.data.StoriesResponse;
import com.branovel.data.TextResponse;
import com.branovel.data.VideoVersion;
import com.branovel.follow.ToggleListener;
import com.branovel.transform.CircleTransform;
import com.franmontiel.persistentcookiejar.PersistentCookieJar;
import com.franmontiel.persistentcookiejar.cache.SetCookieCache;
import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.squareup.picasso.Picasso;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;
import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONStringer;

/**
 * Home tab: the signed-in user's timeline in a three-column grid, with the story tray in the grid's
 * header row and an "Ad" row after every nine posts while ads are shown. Started after an account
 * switch, it first signs in again as that account with the password kept by AccountStore.
 */
public class FeedFragment extends Fragment implements AdapterListeners.OnItemClickListener {

    /**
     * Each onCreate overwrites this with the newest instance, and this class never clears it.
     */
    public static FeedFragment instance;

    /**
     * The application context taken in onCreate. It is used for views, preferences, toasts and the
     * Picasso loads.
     */
    private Context context;
    private TextView loadingText;
    RecyclerView recyclerView;
    View rootView;
    CircularProgressBar loadingSpinner;
    SmoothProgressBar progressBar;
    MediaStoryAdapter adapter;
    StoryTrayAdapter storiesAdapter;
    SwipeRefreshLayout swipeRefresh;
    SharedPreferences prefs;
    /**
     * The paging cursor from the last page response. While it is null, the scroll listener asks
     * for no more pages.
     */
    String nextMaxId;
    /**
     * True while a next-page request or its retries are pending. It keeps the scroll listener from
     * sending a second request. showPage clears it, and so does giving up.
     */
    boolean isLoadingMore;
    /**
     * The last state reported by FeedToggleListener, applied again to the action bar in onResume.
     */
    private boolean selectAllVisible;
    /**
     * The account to sign in as before the feed loads; null once signed in or when no switch was
     * asked for.
     */
    String switchUser;

    /**
     * Row 0 is the placeholder for the story header; "Ad" placeholders sit at 10, 20, ... while ads
     * are shown. Neither has a file name.
     */
    ArrayList<DownloadItem> items = new ArrayList<>();

    /**
     * Each counter allows three retries before its request gives up.
     */
    private int firstRetries, moreRetries, trayRetries;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        instance = this;
        // The activity is attached during onCreate, so getActivity() is non-null here.
        context = getActivity().getApplicationContext();
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Built once per fragment instance; the tab host calls this again on every tab switch.
        if (rootView == null) {
            // Inflated once and then kept, so later calls reuse the same view tree and the posts
            // already loaded.
            rootView = inflater.inflate(R.layout.frag_feed, container, false);
            prefs = PreferenceManager.getDefaultSharedPreferences(context);

            swipeRefresh = rootView.findViewById(R.id.swiperefresh);
            swipeRefresh.setOnRefreshListener(new RefreshListener());
            progressBar = rootView.findViewById(R.id.google_now);
            loadingSpinner = rootView.findViewById(R.id.pbLoading);
            recyclerView = rootView.findViewById(R.id.recycler_view);
            // The header placeholder has empty URLs and no file name, and it holds position 0.
            items.add(new DownloadItem("", "", 0));
            adapter = new MediaStoryAdapter(context, items);
            adapter.setItemClickListener(this);
            adapter.setSelectionListener(new FeedToggleListener());
            storiesAdapter = new StoryTrayAdapter();
            // 5 px gaps: each cell gets 2 px on the top and left and 3 px on the bottom and right,
            // so neighbouring cells end up 5 px apart.
            recyclerView.addItemDecoration(new SpacingItemDecoration(5));
            final NpaGridLayoutManager layoutManager = new NpaGridLayoutManager(context, 3);
            // The story header and the ad rows take the whole width, posts one column each.
            layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    // A getItemCategory value of 2 is treated as a post. Anything else gets the
                    // full span of 3.
                    return adapter.getItemCategory(position) == 2 ? 1 : 3;
                }
            });
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setHasFixedSize(true);
            recyclerView.setAdapter(adapter);

            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    // A recreated header row comes without the tray adapter.
                    bindStories();
                    // Example: with 40 rows, paging starts once the last visible position reaches
                    // 34. It also needs laid-out children, no load in flight and a non-null
                    // nextMaxId.
                    if (layoutManager.getChildCount() > 0 && !isLoadingMore && nextMaxId != null
                            && layoutManager.findLastVisibleItemPosition() >= adapter.getItemCount() - 6) {
                        // The flag is set before the request so that more scroll events during the
                        // call do not start another one.
                        isLoadingMore = true;
                        loadingSpinner.setVisibility(View.VISIBLE);
                        requestPage(true);
                    }
                }
            });

            loadingText = rootView.findViewById(R.id.tvLoading);
            loadingText.setTypeface(AppUtils.typeface);

            Bundle args = getArguments();
            // The fromSwitch and username arguments choose the switch sign-in path. Without them
            // the current session loads the feed directly.
            if (args != null && args.getBoolean("fromSwitch", false)) {
                switchUser = args.getString("username");
                signIn();
            } else {
                loadFeed();
            }
        }
        return rootView;
    }

    @Override
    public void onResume() {
        InitialProgram.instance.setActionBarTitle("Feed");
        // A 4 dp elevation, converted to pixels for the action bar.
        InitialProgram.instance.getSupportActionBar().setElevation(AppUtils.dpToPx(4.0F, InitialProgram.instance));
        InitialProgram.instance.setSelectAllVisible(selectAllVisible);
        // The root view must hold focus, or the key listener never receives the back key.
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        // Set again on each resume, which replaces any earlier key listener on the view.
        getView().setOnKeyListener(new BackKeyListener());
        super.onResume();
    }

    @Override
    public void onStop() {
        // Stops the refresh spinner so it is not left running when the fragment comes back. Any
        // exception here is ignored.
        try {
            if (swipeRefresh != null)
                swipeRefresh.setRefreshing(false);
        } catch (Exception e) {}
        super.onStop();
    }

    /**
     * Download button of the main screen: the selected posts go to the download, the story header
     * and ad placeholders are left out.
     */
    public void downloadSelected() {
        // adapter is null only before the view has first been created.
        if (adapter != null) {
            ArrayList<DownloadItem> selected = new ArrayList<>();
            for (DownloadItem item : adapter.getSelectedItems()) {
                if (item.fileName != null) {
                    selected.add(item);
                }
            }
            InitialProgram.instance.startDownload(selected);
            // Selection is cleared after the hand-off. The list handed over is a new ArrayList, so
            // clearing does not empty it.
            adapter.clearSelection();
        } else {
            Snackbar.make(recyclerView, "Select some items first", Snackbar.LENGTH_SHORT).show();
        }
    }

    /**
     * Select-all action of the main screen: toggles every post's selection.
     */
    public void toggleSelectAll() {
        adapter.toggleSelectAll();
    }

    /**
     * Called once ads are removed by a purchase: drops the ad rows from the feed.
     */
    public void removeAdRows() {
        // Removing through the iterator keeps the loop valid while ad rows are deleted from items
        // in place.
        Iterator<DownloadItem> iterator = items.iterator();
        while (iterator.hasNext()) {
            // Ad rows are recognised by an imageUrl of "Ad", in any letter case.
            if (iterator.next().imageUrl.equalsIgnoreCase("Ad")) {
                iterator.remove();
            }
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    class BackKeyListener implements View.OnKeyListener {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Back leaves selection mode first; otherwise the activity handles it.
            if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                // Any checkbox visibility other than GONE counts as selection mode.
                if (adapter != null && adapter.checkBoxVisibility != View.GONE) {
                    // Hides the checkboxes, clears the selection and consumes the key so the
                    // activity does not also act on back.
                    adapter.setCheckBoxVisibility(View.GONE);
                    adapter.clearSelection();
                    return true;
                }
            }
            return false;
        }
    }

    @Override
    public void onItemClick(View view, int position) {
        // position indexes items directly, and the header row counts as 0.
        DownloadItem clickedItem = items.get(position);
        // The detail screens read the item from this static field.
        AppUtils.currentItem = clickedItem;
        Intent intent = new Intent();
        // media type 8 is a carousel, 0 an image, anything else a video
        if (clickedItem.mediaType == 8) {
            intent.setClass(context, CarouselDetailsProgram.class);
        } else if (clickedItem.mediaType == 0) {
            intent.setClass(context, ImageDetailsProgram.class);
        } else {
            intent.setClass(context, VideoDetailsProgram.class);
        }
        startActivity(intent);
    }

    /**
     * Signs in as switchUser with its stored password: the same request and session saving as the
     * login screen.
     */
    private void signIn() {
        progressBar.setVisibility(View.VISIBLE);
        // The stored password is looked up by the account name.
        String password = new AccountStore(context).getUser(switchUser);
        // The previous account's session and its persisted cookies are cleared before the new
        // login is sent.
        new InstagramSession(context).logout();
        new PersistentCookieJar(new SetCookieCache(), new SharedPrefsCookiePersistor(context)).clear();
        // One random UUID is both the guid and, with the prefix android-, the device_id.
        String guid = UUID.randomUUID().toString();
        JSONStringer stringer;
        try {
            stringer = new JSONStringer()
                    .object()
                    .key("username").value(switchUser)
                    .key("password").value(password)
                    .key("guid").value(guid)
                    .key("device_id").value("android-" + guid)
                    .endObject();
        } catch (JSONException e) {
            e.printStackTrace();
            stringer = null;
        }
        String body = stringer.toString();
        // signed_body is the hmacSha256Hex result over the JSON, a dot, and then the JSON itself.
        // The signature key version goes alongside it.
        Request req = InstagramApi.instance.withHeaders(new Request.Builder()
                .url(InstagramApi.instance.loginUrl())
                .post(new FormBody.Builder()
                        .add("ig_sig_key_version", InstagramApi.instance.signatureKeyVersion())
                        .add("signed_body", InstagramApi.hmacSha256Hex(body, "IG_SIGNATURE_KEY_PLACEHOLDER") + "." + body)
                        .build())
                .build(), true);
        // Sign-in uses the client from getInstance, while the feed and tray requests use the
        // cookie client from getSharedInstance.
        MyApplication.getInstance().getOkHttpClient().newCall(req).enqueue(new SignInCallback(password));
    }

    class SignInCallback implements Callback {
        /**
         * Kept so that a successful login can store the password again with the account.
         */
        final String password;

        SignInCallback(String password) {
            this.password = password;
        }

        @Override
        public void onFailure(Call call, IOException e) {
            runOnUi(new Runnable() {
                @Override
                public void run() {
                    showError("Request failed, Please check internet connection and try again");
                }
            });
        }

        @Override
        public void onResponse(Call call, Response response) {
            // result stays null for a non-2xx status or a body that cannot be parsed, and both go
            // to the failure branch.
            LoginResponse result = null;
            try {
                if (response.isSuccessful()) {
                    result = new Gson().fromJson(response.body().string(), LoginResponse.class);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            final LoginResponse login = result;
            runOnUi(new Runnable() {
                @Override
                public void run() {
                    // Only a parsed response with status "ok" counts as success.
                    if (login != null && "ok".equals(login.getStatus())) {
                        LoggedInUser user = login.getUser();
                        new SessionPreferences(context).save("loggedin", user.getPk(),
                                user.getUsername(), user.getFullName(), user.getProfilePicUrl());
                        new AccountStore(context).saveAccount(user.getUsername(), password);
                        // restoreSession runs before loadFeed, because the feed requests return
                        // early while getSharedInstance or its cookie client is null.
                        MyApplication.getInstance().restoreSession();
                        // Clearing switchUser makes a later pull-to-refresh reload the feed
                        // instead of signing in again.
                        switchUser = null;
                        loadFeed();
                    } else {
                        progressBar.setVisibility(View.GONE);
                        swipeRefresh.setRefreshing(false);
                        loadingText.setText("Login Failed");
                        // The dialog's Login button drops this account and opens the login screen.
                        RepostDialogs.showInfoDialog((AppCompatActivity) getActivity(),
                                "Login session expired for " + switchUser + ". Please login again", "Login", switchUser);
                    }
                }
            });
        }
    }

    private void runOnUi(Runnable runnable) {
        // Results that arrive after the fragment has left its activity are dropped, since there is
        // no activity to post to.
        if (getActivity() != null) {
            getActivity().runOnUiThread(runnable);
        }
    }

    private void loadFeed() {
        // A fresh load restarts the first-page and tray retry budgets. moreRetries is left as it
        // is.
        firstRetries = 0;
        trayRetries = 0;
        requestPage(false);
        requestStories();
    }

    /**
     * Requests the first timeline page, or with more the page after nextMaxId.
     */
    private void requestPage(boolean more) {
        // Without the shared application or its cookie client, nothing is requested and no
        // callback ever fires.
        if (MyApplication.getSharedInstance() == null || MyApplication.getSharedInstance().getCookieHttpClient() == null) {
            return;
        }
        // Only the first page shows the top progress bar. Later pages use the spinner that the
        // scroll listener shows.
        if (!more) {
            progressBar.setVisibility(View.VISIBLE);
        }
        // The cursor is URL-encoded and appended as max_id. The first page is requested with no
        // query.
        Request request = new Request.Builder()
                .url(more ? InstagramApi.instance.timelineUrl() + "?max_id=" + InstagramApi.instance.urlEncode(nextMaxId)
                        : InstagramApi.instance.timelineUrl())
                .get()
                .build();
        MyApplication.getSharedInstance().getCookieHttpClient().newCall(InstagramApi.instance.withHeaders(request)).enqueue(new PageCallback(more));
    }

    private void requestStories() {
        if (MyApplication.getSharedInstance() == null || MyApplication.getSharedInstance().getCookieHttpClient() == null) {
            return;
        }
        Request request = new Request.Builder()
                .url(InstagramApi.instance.reelsTrayUrl())
                .get()
                .build();
        MyApplication.getSharedInstance().getCookieHttpClient().newCall(InstagramApi.instance.withHeaders(request)).enqueue(new TrayCallback());
    }

    class PageCallback implements Callback {
        final boolean more;

        PageCallback(boolean more) {
            this.more = more;
        }

        @Override
        public void onFailure(Call call, IOException e) {
            // Network failures take the same retry path as responses that cannot be parsed.
            runOnUi(new RetryRunnable());
        }

        @Override
        public void onResponse(Call call, Response response) {
            try {
                // Bodies with a non-2xx status are still parsed. Only a null result or an
                // exception leads to a retry.
                final FeedResponse2 page = new Gson().fromJson(response.body().string(), FeedResponse2.class);
                if (page != null) {
                    runOnUi(new Runnable() {
                        @Override
                        public void run() {
                            showPage(page, more);
                        }
                    });
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            runOnUi(new RetryRunnable());
        }

        /**
         * Retries one second later, three times at most, then gives up with a message.
         */
        class RetryRunnable implements Runnable {
            @Override
            public void run() {
                // new Handler() binds to the current thread's looper, which here is the UI thread,
                // because runOnUi posted this runnable.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Example: after the first failure ++firstRetries is 1 and the page is
                        // requested again. The fourth failure brings it to 4 and loading stops.
                        if ((more ? ++moreRetries : ++firstRetries) < 4) {
                            requestPage(more);
                        } else if (more) {
                            // Reset together with isLoadingMore so a later scroll can try paging
                            // again with a full budget.
                            moreRetries = 0;
                            loadingSpinner.setVisibility(View.GONE);
                            isLoadingMore = false;
                            Toast.makeText(context, "No more data retrieved. Please check internet, restart app or try again after some time", Toast.LENGTH_LONG).show();
                        } else {
                            // A failed first page shows the message in place of the grid and stops
                            // the refresh spinner.
                            showError("No data retrieved. Please check internet, restart app or try again after some time");
                        }
                    }
                }, 1000);
            }
        }
    }

    private void showError(String message) {
        // Returns early when the views were never built.
        if (progressBar == null || loadingText == null) {
            return;
        }
        progressBar.setVisibility(View.GONE);
        loadingText.setText(message);
        loadingText.setVisibility(View.VISIBLE);
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        swipeRefresh.setRefreshing(false);
    }

    /**
     * The first page replaces the list (keeping the header row), a later page is appended. An "Ad"
     * row goes in after every nine posts while ads are shown.
     */
    private void showPage(FeedResponse2 page, boolean more) {
        // A response that arrives before the views exist is dropped.
        if (adapter == null || loadingText == null) {
            return;
        }
        // A null cursor on the last page stops further scroll paging.
        nextMaxId = page.getNextMaxId();
        if (more) {
            moreRetries = 0;
        } else {
            firstRetries = 0;
            // The same header object is kept at position 0, so the story row survives a reload.
            DownloadItem header = items.get(0);
            items.clear();
            items.add(header);
        }
        // Ads stay off unless hideAd has been set to false.
        boolean showAds = !prefs.getBoolean("hideAd", true);
        ArrayList<MediaItem2> pageItems = new ArrayList<>();
        pageItems.addAll(page.getItems());
        // Ranked items follow the regular ones, each in the order they were received.
        pageItems.addAll(page.getRankedItems());
        for (MediaItem2 mediaItem : pageItems) {
            DownloadItem feedItem = toDownloadItem(mediaItem);
            // Posts without image versions map to null and are skipped, so they take no row.
            if (feedItem != null) {
                // Example: with the header plus nine posts, items.size() is 10, so an Ad goes in
                // at 10 and the next post at 11. The next ad goes in at 20. Counting carries on
                // across appended pages.
                if (showAds && items.size() % 10 == 0) {
                    items.add(new DownloadItem("Ad", "", 0));
                }
                items.add(feedItem);
            }
        }
        isLoadingMore = false;
        adapter.resetSelectAllFlag();
        adapter.setItems(items);
        loadingSpinner.setVisibility(View.GONE);
        if (!more) {
            progressBar.setVisibility(View.GONE);
            swipeRefresh.setRefreshing(false);
            // A size above 1 means at least one post arrived, since ads are only added ahead of a
            // post.
            if (items.size() > 1) {
                loadingText.setVisibility(View.GONE);
                // The feed tip is shown once, on the first feed with posts.
                if (prefs.getBoolean("hintFeed", true) && getActivity() != null) {
                    RepostDialogs.showQuickTipDialog(getActivity(), SourceType.TYPE_FEED);
                    prefs.edit().putBoolean("hintFeed", false).apply();
                }
            } else {
                loadingText.setText("No Items");
                loadingText.setVisibility(View.VISIBLE);
            }
        }
        // The header cell may have been created during this update, so the tray adapter is
        // attached again if needed.
        bindStories();
    }

    /**
     * Same mapping as the other grids: the first image candidate is the full image, the last the
     * thumbnail; a video gets mediaType 1, a carousel 8 with its slides.
     */
    static DownloadItem toDownloadItem(MediaItem2 mediaItem) {
        // A carousel takes its image versions from its first slide instead of from the post.
        ImageVersions versions = mediaItem.getImageVersions();
        List<MediaVersions> carouselMedia = mediaItem.getCarouselMedia();
        boolean isCarousel = carouselMedia != null;
        if (isCarousel) {
            versions = carouselMedia.get(0).getImageVersions();
        }
        if (versions == null) {
            return null;
        }
        // When there is only one candidate, the full image and the thumbnail share the same URL.
        LinkResponse big = versions.getCandidates().get(0);
        LinkResponse small = versions.getCandidates().get(versions.getCandidates().size() - 1);
        List<VideoVersion> videoVersions = mediaItem.getVideoVersions();
        // Example: user u1 and code Ab9 give u1_Ab9 with .mp4 or .jpg, and u1_Ab9_2.jpg for a
        // second carousel slide that is an image.
        String baseName = mediaItem.getUser().getUsername() + "_" + mediaItem.getCode();
        DownloadItem feedItem;
        // A non-empty video list makes the item a video. For a carousel, mediaType is later set to
        // 8 over this value.
        if (videoVersions.size() > 0) {
            feedItem = new DownloadItem(big.getUrl(), small.getUrl(), videoVersions.get(0).getUrl());
            feedItem.mediaType = 1;
            feedItem.fileName = baseName + ".mp4";
            // Width and height come from the first video version. Image posts leave them unset.
            feedItem.width = videoVersions.get(0).getWidth();
            feedItem.height = videoVersions.get(0).getHeight();
        } else {
            feedItem = new DownloadItem(big.getUrl(), small.getUrl(), null);
            feedItem.fileName = baseName + ".jpg";
        }
        TextResponse caption = mediaItem.getCaption();
        // A missing caption becomes an empty string.
        feedItem.caption = caption != null ? caption.getText() : "";
        // Comment and like counts are stored as text.
        feedItem.commentCount = "" + mediaItem.getCommentCount();
        feedItem.id = mediaItem.getId();
        feedItem.likeCount = mediaItem.getLikeCount() + "";
        feedItem.fullName = mediaItem.getUser().fullName;
        feedItem.username = mediaItem.getUser().getUsername();
        feedItem.profilePicUrl = mediaItem.getUser().getProfilePicUrl();
        feedItem.liked = mediaItem.getHasLiked();
        feedItem.bookmarked = mediaItem.getHasViewerSaved();
        feedItem.canSave = mediaItem.getCanViewerSave();
        feedItem.userId = mediaItem.getUser().getPk();
        feedItem.carousel = isCarousel;
        feedItem.friendship = mediaItem.getUser().getFriendshipStatus();
        if (isCarousel) {
            feedItem.mediaType = 8;
            feedItem.slides = new ArrayList<>();
            // count numbers the slides from 1 for their file names.
            int count = 0;
            for (MediaVersions slide : carouselMedia) {
                count++;
                // A slide counts as a video when its video versions are present. The URL of its
                // first version becomes videoUrl.
                boolean isVideo = slide.getVideoVersions() != null;
                List<LinkResponse> slideVersions = slide.getImageVersions().getCandidates();
                CarouselItem item = new CarouselItem(slideVersions.get(0).getUrl(), slideVersions.get(slideVersions.size() - 1).getUrl(),
                        isVideo, baseName + "_" + count + (isVideo ? ".mp4" : ".jpg"));
                if (isVideo) {
                    item.videoUrl = slide.getVideoVersions().get(0).getUrl();
                }
                feedItem.slides.add(item);
            }
        }
        return feedItem;
    }

    /**
     * reels_tray answer: one story reel per followed user.
     */
    static class TrayResponse {
        /**
         * Gson fills this from the JSON key tray and ignores any other keys.
         */
        @SerializedName("tray")
        List<StoriesResponse> tray;
    }

    class TrayCallback implements Callback {
        @Override
        public void onFailure(Call call, IOException e) {
            runOnUi(new RetryRunnable());
        }

        @Override
        public void onResponse(Call call, Response response) {
            try {
                final TrayResponse tray = new Gson().fromJson(response.body().string(), TrayResponse.class);
                // A response without a tray field counts as a failure and is retried.
                if (tray != null && tray.tray != null) {
                    runOnUi(new Runnable() {
                        @Override
                        public void run() {
                            trayRetries = 0;
                            // The story player reads the reels from here by tray position.
                            AppUtils.savedStories = tray.tray;
                            // Redraws the tray from the new AppUtils.savedStories, then attaches
                            // the adapter if the header row has none yet.
                            storiesAdapter.notifyDataSetChanged();
                            bindStories();
                        }
                    });
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            runOnUi(new RetryRunnable());
        }

        class RetryRunnable implements Runnable {
            @Override
            public void run() {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Tray failures retry three times and then stop without a message, leaving
                        // whatever savedStories already held.
                        if (++trayRetries < 4) {
                            requestStories();
                        }
                    }
                }, 1000);
            }
        }
    }

    /**
     * Puts the tray adapter on the header row's list once that row exists.
     */
    private void bindStories() {
        RecyclerView storiesView = adapter.getStoriesView();
        // The check is by identity, so the horizontal layout manager is set only when this header
        // view does not already use the tray adapter.
        if (storiesView != null && storiesView.getAdapter() != storiesAdapter) {
            storiesView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
            storiesView.setAdapter(storiesAdapter);
        }
    }

    /**
     * Opens the story player on the reel at position, growing from the tapped picture.
     */
    private void openStory(View view, int position) {
        if (getActivity() == null) {
            return;
        }
        int[] startingLocation = new int[2];
        // The left and top of the tapped view on screen, plus its width and height, are passed as
        // the ANIM extras.
        view.getLocationOnScreen(startingLocation);
        Intent intent = new Intent(context, StoryPlayerActivity.class);
        intent.putExtra("ANIM.orientation", getResources().getConfiguration().orientation)
                .putExtra("ANIM.left", startingLocation[0])
                .putExtra("ANIM.top", startingLocation[1])
                .putExtra("ANIM.width", view.getWidth())
                .putExtra("ANIM.height", view.getHeight())
                .putExtra("position", position);
        getActivity().startActivity(intent);
        // Passing 0 for both suppresses the default activity transition.
        getActivity().overridePendingTransition(0, 0);
    }

    class StoryTrayAdapter extends RecyclerView.Adapter<StoryTrayAdapter.StoryHolder> {
        @Override
        public int getItemCount() {
            // Counts straight from the shared AppUtils.savedStories. The tray stays empty until a
            // tray response arrives.
            return AppUtils.savedStories == null ? 0 : AppUtils.savedStories.size();
        }

        @NonNull
        @Override
        public StoryHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new StoryHolder(LayoutInflater.from(context).inflate(R.layout.raw_feed_story, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull StoryHolder holder, int position) {
            StoriesResponse reel = AppUtils.savedStories.get(position);
            holder.name.setText(reel.getUser().getUsername());
            holder.name.setTypeface(AppUtils.typeface);
            // The blank user image shows while the picture loads and when loading fails.
            Picasso.with(context).load(reel.getUser().getProfilePicUrl())
                    .error(R.drawable.user_blank)
                    .placeholder(R.drawable.user_blank)
                    .transform(new CircleTransform())
                    .into(holder.picture);
        }

        class StoryHolder extends RecyclerView.ViewHolder {
            final ImageView picture;
            final TextView name;

            StoryHolder(View itemView) {
                super(itemView);
                picture = itemView.findViewById(R.id.ivStoryPic);
                name = itemView.findViewById(R.id.tvStoryName);
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The adapter position at tap time is passed as position and indexes
                        // AppUtils.savedStories.
                        openStory(picture, getAdapterPosition());
                    }
                });
            }
        }
    }

    /**
     * Pull-to-refresh signs in again while a switch sign-in has not succeeded, otherwise reloads
     * the first page and the tray.
     */
    class RefreshListener implements SwipeRefreshLayout.OnRefreshListener {
        @Override
        public void onRefresh() {
            if (switchUser != null) {
                signIn();
            } else {
                loadFeed();
            }
        }
    }

    class FeedToggleListener implements ToggleListener {
        @Override
        public void onStateChanged(boolean visible) {
            // Stored so that onResume can apply the same state again after the fragment comes
            // back.
            selectAllVisible = visible;
            InitialProgram.instance.setSelectAllVisible(selectAllVisible);
        }
    }
}
