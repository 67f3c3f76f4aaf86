/*
 * Shows the liked media feed as a three-column selectable grid, fetched page by page through the
 * app's cookie-bearing OkHttp client and parsed by Gson into FeedResponse2. requestFirstPage sends
 * the first request, and its callback parses the reply on the network thread. It then hands the
 * page to showFirstPage on the UI thread, which rebuilds the static items list the adapter
 * displays. Scrolling fetches later pages with the stored nextMaxId cursor, and appendPage adds
 * them to the same list. Failed or unparsable requests are retried after one second, with separate
 * counters for the first page and later pages, until a fourth consecutive error shows a message.
 */
package com.branovel.collections;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.branovel.R;
import com.branovel.activity.CarouselDetailsProgram;
import com.branovel.activity.ImageDetailsProgram;
import com.branovel.activity.InitialProgram;
import com.branovel.activity.MyApplication;
import com.branovel.activity.VideoDetailsProgram;
import com.branovel.adapters.AdapterListeners;
import com.branovel.adapters.MediaGridAdapter;
import com.branovel.adapters.SpacingItemDecoration;
import com.branovel.adapters.NpaGridLayoutManager;
import com.branovel.follow.ToggleListener;
import com.branovel.data.LinkResponse;
import com.branovel.data.TextResponse;
import com.branovel.data.MediaVersions;
import com.branovel.data.InstagramApi;
import com.branovel.data.FeedResponse2;
import com.branovel.data.DownloadItem;
import com.branovel.data.ImageVersions;
import com.branovel.data.MediaItem2;
import com.branovel.data.CarouselItem;
import com.branovel.data.AppUtils;
import com.branovel.data.VideoVersion;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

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
 * Acts as the grid's click listener; selection changes come back through LikeToggleListener, and
 * the activity calls downloadSelected and toggleSelectAll to act on the selection.
 */
public class LikedFragment extends Fragment implements AdapterListeners.OnItemClickListener {

    /**
     * Set in onCreate so other code can reach the current fragment without holding a reference to
     * it.
     */
    public static LikedFragment instance;

    private Context context;
    private TextView loadingText;
    RecyclerView recyclerView;
    View rootView;
    CircularProgressBar loadingSpinner;
    SmoothProgressBar progressBar;
    MediaGridAdapter adapter;
    SwipeRefreshLayout swipeRefresh;
    /**
     * Paging cursor taken from the last parsed page; while it is null, onScrolled sends no
     * load-more request.
     */
    String nextMaxId;
    boolean isLoading;
    /**
     * True from the moment a load-more request is sent until appendPage runs or the retries give
     * up; it stops onScrolled from sending a second request while one is in flight.
     */
    boolean isLoadingMore;
    /**
     * Remembered from LikeToggleListener so onResume can restore the select-all action after the
     * fragment returns to the screen.
     */
    private boolean selectAllVisible;

    /**
     * Static, so the loaded media outlives any one fragment instance; the adapter is built on this
     * same list, and appendPage and showFirstPage change it in place.
     */
    public static ArrayList<DownloadItem> items = new ArrayList<>();

    /**
     * Consecutive-error counters, one pair for later pages and one for the first page; each pair
     * counts transport failures and unreadable replies separately.
     */
    private int moreFailures, moreResponseErrors, firstFailures, firstResponseErrors;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Published before anything else runs so callers using the static field always reach the
        // newest instance.
        instance = this;
        // Keeps the application context, which stays valid after the activity is gone, for the
        // adapter, layout manager and toasts.
        context = getActivity().getApplicationContext();
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept in a field and reused, so recreating the view keeps the grid,
        // adapter and scroll listener rather than building them again.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_liked, container, false);

            swipeRefresh = rootView.findViewById(R.id.swiperefresh);
            swipeRefresh.setOnRefreshListener(new RefreshListener());
            progressBar = rootView.findViewById(R.id.google_now);
            loadingSpinner = rootView.findViewById(R.id.pbLoading);
            recyclerView = rootView.findViewById(R.id.recycler_view);
            // The adapter shares the static items list, so adding to it and then notifying the
            // adapter is enough to show new media.
            adapter = new MediaGridAdapter(context, items);
            adapter.setItemClickListener(this);
            // The adapter reports whether its selection checkboxes are shown, and that flag drives
            // the activity's select-all action.
            adapter.setSelectionListener(new LikeToggleListener());
            recyclerView.addItemDecoration(new SpacingItemDecoration(5));
            final NpaGridLayoutManager layoutManager = new NpaGridLayoutManager(context, 3);
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setHasFixedSize(true);
            recyclerView.setAdapter(adapter);

            recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);

                }

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);

                    // A new page is requested only when the grid has children, no load-more is
                    // pending and a cursor exists; setting isLoadingMore first keeps further
                    // scroll events from firing duplicates.
                    if (layoutManager.getChildCount() > 0 && !isLoadingMore && nextMaxId != null
                            && layoutManager.findLastVisibleItemPosition() <= adapter.getItemCount()) {
                        isLoadingMore = true;
                        loadingSpinner.setVisibility(View.VISIBLE);
                        // The cursor is URL-encoded and sent as the max_id query parameter on the
                        // same liked-feed URL as the first page.
                        Request request = new Request.Builder()
                                .url(InstagramApi.instance.likedFeedUrl() + "?max_id=" +
                                        InstagramApi.instance.urlEncode(nextMaxId))
                                .get()
                                .build();
                        // The reply arrives in LoadMoreCallback on an OkHttp background thread.
                        MyApplication.getSharedInstance().getCookieHttpClient().newCall(InstagramApi.instance.withHeaders(request)).enqueue(new LoadMoreCallback());
                    }
                }
            });

            loadingText = rootView.findViewById(R.id.tvLoading);
            loadingText.setTypeface(AppUtils.typeface);

            // The first page is fetched only when the fragment was given arguments; without them
            // the grid starts empty until a pull-to-refresh.
            if (getArguments() != null) {
                requestFirstPage();
            }
        }
        return rootView;
    }

    @Override
    public void onResume() {
        // Restores the activity's title, a 4 dp action bar elevation and the select-all action
        // each time the fragment comes back.
        InitialProgram.instance.setActionBarTitle("Liked");
        InitialProgram.instance.getSupportActionBar().setElevation(AppUtils.dpToPx(4.0F, InitialProgram.instance));
        InitialProgram.instance.setSelectAllVisible(selectAllVisible);
        // The root view must be focusable and focused to receive key events, which BackKeyListener
        // needs to see the back key.
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener(new BackKeyListener());

        super.onResume();
    }

    @Override
    public void onStop() {
        try {
            // Clears a refresh spinner that may still be showing when the fragment stops; any
            // exception here is ignored.
            if (swipeRefresh != null)
                swipeRefresh.setRefreshing(false);
        } catch (Exception e) {}

        super.onStop();
    }

    /**
     * Hands the adapter's current selection to the activity's download routine, then empties the
     * selection; the snackbar shows only when no adapter exists yet.
     */
    public void downloadSelected() {
        if (adapter != null) {
            InitialProgram.instance.startDownload(adapter.getSelectedItems());
            adapter.clearSelection();
        } else {
            Snackbar.make(recyclerView, "Select some items first", Snackbar.LENGTH_SHORT).show();

        }
    }

    /**
     * Relies on onCreateView having created the adapter.
     */
    public void toggleSelectAll() {
        adapter.toggleSelectAll();
    }

    /**
     * Lets the back key leave selection mode first: it hides the checkboxes and drops the
     * selection instead of letting the activity go back.
     */
    class BackKeyListener implements View.OnKeyListener {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Only the key release is checked, so the press event is not consumed here.
            if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                // Consumes the event only while checkboxes are visible; otherwise it returns false
                // so normal back handling continues.
                if (adapter != null && adapter.checkBoxVisibility != View.GONE) {
                    adapter.setCheckBoxVisibility(View.GONE);
                    adapter.clearSelection();
                    return true;
                }
            }
            // Returning false leaves the event to the activity.
            return false;
        }
    }

    @Override
    public void onItemClick(View view, int position) {
        // The position indexes the static items list, which is the adapter's own list, so both
        // agree on which item was tapped.
        DownloadItem clickedItem = items.get(position);
        // The chosen item travels to the detail screen through this static field, not through
        // intent extras.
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
     * Also used by pull-to-refresh and by both first-page retry paths; it does nothing until the
     * view exists and the shared HTTP client is available.
     */
    private void requestFirstPage() {
        if (progressBar != null && MyApplication.getSharedInstance() != null
                && MyApplication.getSharedInstance().getCookieHttpClient() != null) {
            progressBar.setVisibility(View.VISIBLE);
            Request request = new Request.Builder()
                    .url(InstagramApi.instance.likedFeedUrl())
                    .get()
                    .build();
            // The reply arrives in FirstPageCallback on an OkHttp background thread.
            MyApplication.getSharedInstance().getCookieHttpClient().newCall(InstagramApi.instance.withHeaders(request)).enqueue(new FirstPageCallback());
        }
    }

    /**
     * Parses on the network thread and does all view work on the UI thread; each error is routed
     * to a runnable that waits one second before retrying.
     */
    class FirstPageCallback implements Callback {
        @Override
        public void onFailure(Call call, final IOException e) {
            // A detached fragment has no activity, so the failure is dropped and no retry is
            // scheduled.
            if (getActivity() != null) {
                getActivity().runOnUiThread(new FirstPageFailureRunnable());
            }
        }

        @Override
        public void onResponse(Call call, Response response) {
            // Any reply resets the transport-failure count, so only consecutive failures count
            // toward giving up.
            firstFailures = 0;
            try {
                // Reading the body may throw IOException and Gson may throw JsonParseException;
                // both go to the response-error retry below.
                String json = response.body().string();
                final FeedResponse2 page = new Gson().fromJson(json, FeedResponse2.class);
                // The unreadable-reply count resets only after a parse succeeds.
                firstResponseErrors = 0;
                // A null page, which Gson can return for an empty body, schedules nothing.
                if (getActivity() != null && page != null) {
                    getActivity().runOnUiThread(new ShowFirstPageRunnable(page));
                }
            } catch (IOException | JsonParseException e) {
                e.printStackTrace();
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new FirstPageResponseErrorRunnable());
                }
            }
        }

        class ShowFirstPageRunnable implements Runnable {
            final FeedResponse2 page;

            ShowFirstPageRunnable(FeedResponse2 page) {
                this.page = page;
            }

            @Override
            public void run() {
                showFirstPage(page);
            }
        }

        class FirstPageResponseErrorRunnable implements Runnable {
            @Override
            public void run() {
                // Posted from the UI thread, so the Handler binds to the main looper and the retry
                // also runs there.
                new Handler().postDelayed(new DelayedFirstPageResponseRetry(), 1000);
            }

            class DelayedFirstPageResponseRetry implements Runnable {
                @Override
                public void run() {
                    // Counts this error before deciding: errors 1 to 3 send the request again, and
                    // the fourth gives up, so the first page is tried at most four times in a row.
                    ++firstResponseErrors;
                    if (firstResponseErrors < 4) {
                        requestFirstPage();
                    } else {
                        // Giving up hides the progress bar, clears the loading flags, shows the
                        // message in the grid's text view and a toast, and stops any refresh
                        // spinner.
                        if (progressBar != null && loadingText != null) {
                            progressBar.setVisibility(View.GONE);
                            isLoading = isLoadingMore = false;
                            loadingText.setText("No data retrieved. Please check internet, restart app or try again after some time");
                            if (context != null) {
                                Toast.makeText(context, "No data retrieved. Please check internet, restart app or try again after some time", Toast.LENGTH_LONG).show();
                            }
                            try {
                                if (swipeRefresh != null)
                                    swipeRefresh.setRefreshing(false);
                            } catch (Exception e) {
                            }
                        }
                    }
                }
            }
        }

        class FirstPageFailureRunnable implements Runnable {
            @Override
            public void run() {
                // Same one-second delay on the main looper as the unreadable-reply path.
                new Handler().postDelayed(new DelayedFirstPageFailureRetry(), 1000);
            }

            class DelayedFirstPageFailureRetry implements Runnable {
                @Override
                public void run() {
                    // Same count of four as the unreadable-reply path, but for transport failures:
                    // the third failure still retries, and the fourth shows the message.
                    ++firstFailures;
                    if (firstFailures < 4) {
                        requestFirstPage();
                    } else {
                        if (progressBar != null && loadingText != null) {
                            progressBar.setVisibility(View.GONE);
                            isLoading = isLoadingMore = false;
                            loadingText.setText("No data retrieved. Please check internet, restart app or try again after some time");
                            if (context != null) {
                                Toast.makeText(context, "No data retrieved. Please check internet, restart app or try again after some time", Toast.LENGTH_LONG).show();
                            }
                            try {
                                if (swipeRefresh != null)
                                    swipeRefresh.setRefreshing(false);
                            } catch (Exception e) {
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles replies to load-more requests; it mirrors the first-page callback but appends
     * instead of replacing and keeps its own error counters.
     */
    class LoadMoreCallback implements Callback {
        @Override
        public void onFailure(Call call, final IOException e) {
            if (getActivity() != null) {
                getActivity().runOnUiThread(new FailureRetryRunnable());
            }
        }

        @Override
        public void onResponse(Call call, Response response) {
            // A reply of any kind resets the load-more transport-failure count.
            moreFailures = 0;
            try {
                String json = response.body().string();
                final FeedResponse2 page = new Gson().fromJson(json, FeedResponse2.class);
                moreResponseErrors = 0;
                if (getActivity() != null && page != null) {
                    getActivity().runOnUiThread(new AppendPageRunnable(page));
                }
            } catch (IOException | JsonParseException e) {
                e.printStackTrace();
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new ResponseErrorRunnable());
                }
            }
        }

        class AppendPageRunnable implements Runnable {
            final FeedResponse2 page;

            AppendPageRunnable(FeedResponse2 page) {
                this.page = page;
            }

            @Override
            public void run() {
                appendPage(page);
            }
        }

        class ResponseErrorRunnable implements Runnable {
            @Override
            public void run() {
                // The retry runs one second later on the main looper.
                new Handler().postDelayed(new DelayedResponseRetry(), 1000);
            }

            class DelayedResponseRetry implements Runnable {
                @Override
                public void run() {
                    // Errors 1 to 3 rebuild the request from the current cursor; the fourth hides
                    // the spinner, clears the loading flags and shows a toast.
                    moreResponseErrors++;
                    if (moreResponseErrors < 4) {
                        // If the client is gone, no request is sent, and isLoadingMore stays set
                        // as it was.
                        if (MyApplication.getSharedInstance() != null
                                && MyApplication.getSharedInstance().getCookieHttpClient() != null) {
                            Request request = new Request.Builder()
                                    .url(InstagramApi.instance.likedFeedUrl() + "?max_id=" +
                                            InstagramApi.instance.urlEncode(nextMaxId))
                                    .get()
                                    .build();
                            MyApplication.getSharedInstance().getCookieHttpClient().newCall(InstagramApi.instance.withHeaders(request)).enqueue(new LoadMoreCallback());
                        }
                    } else {
                        // Giving up clears isLoadingMore, so a later scroll can try this page
                        // again.
                        if (loadingSpinner != null) {
                            loadingSpinner.setVisibility(View.GONE);
                            isLoading = isLoadingMore = false;
                            if (context != null) {
                                Toast.makeText(context, "No more data retrieved. Please check internet, restart app or try again after some time", Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
            }
        }

        class FailureRetryRunnable implements Runnable {
            @Override
            public void run() {
                // The retry runs one second later on the main looper.
                new Handler().postDelayed(new DelayedFailureRetry(), 1000);
            }

            class DelayedFailureRetry implements Runnable {
                @Override
                public void run() {
                    // Transport failures use the same limit: retry while fewer than four, give up
                    // on the fourth in a row.
                    ++moreFailures;
                    if (moreFailures < 4) {
                        if (MyApplication.getSharedInstance() != null
                                && MyApplication.getSharedInstance().getCookieHttpClient() != null) {
                            Request request = new Request.Builder()
                                    .url(InstagramApi.instance.likedFeedUrl() + "?max_id=" +
                                            InstagramApi.instance.urlEncode(nextMaxId))
                                    .get()
                                    .build();
                            MyApplication.getSharedInstance().getCookieHttpClient().newCall(InstagramApi.instance.withHeaders(request)).enqueue(new LoadMoreCallback());
                        }
                    } else {
                        if (loadingSpinner != null) {
                            loadingSpinner.setVisibility(View.GONE);
                            isLoading = isLoadingMore = false;
                            if (context != null) {
                                Toast.makeText(context, "No more data retrieved. Please check internet, restart app or try again after some time", Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Turns a later page into DownloadItem entries in the same way as showFirstPage, adds them to
     * the end of the shared list, and re-enables scroll-triggered loading.
     */
    private void appendPage(FeedResponse2 page) {
        if (adapter == null || items == null || loadingSpinner == null) {
            return;
        }
        // Replaces the cursor; a null cursor from the last page ends paging because onScrolled
        // requires one.
        nextMaxId = page.getNextMaxId();
        ArrayList<DownloadItem> newItems = new ArrayList<>();
        ArrayList<MediaItem2> pageItems = new ArrayList<>();
        // Plain items come first, then ranked items, so a page with 2 of each adds 4 tiles in that
        // order.
        pageItems.addAll(page.getItems());
        pageItems.addAll(page.getRankedItems());
        for (MediaItem2 mediaItem : pageItems) {
            ImageVersions versions = mediaItem.getImageVersions();
            List<MediaVersions> carouselMedia = mediaItem.getCarouselMedia();
            boolean isCarousel = false;
            // For a carousel, the grid thumbnail comes from the first child's image versions
            // rather than the post's own.
            if (carouselMedia != null) {
                isCarousel = true;
                versions = carouselMedia.get(0).getImageVersions();
            }
            // Posts with no image versions are skipped and add no tile.
            if (versions != null) {
                LinkResponse big = versions.getCandidates().get(0);
                // Index 0 of the candidates is passed as the first image URL and the last index as
                // the second; with 3 candidates these are indexes 0 and 2, and with one candidate
                // both are the same.
                LinkResponse small = versions.getCandidates().get(versions.getCandidates().size() - 1);
                List<VideoVersion> videoVersions = mediaItem.getVideoVersions();
                DownloadItem feedItem;
                // A non-empty video list makes this a video tile with type 1, a .mp4 file name and
                // the first video version's size.
                if (videoVersions.size() > 0) {
                    feedItem = new DownloadItem(big.getUrl(), small.getUrl(), videoVersions.get(0).getUrl());
                    feedItem.mediaType = 1;
                    feedItem.fileName = mediaItem.getUser().getUsername() + "_" + mediaItem.getCode() + ".mp4";
                    feedItem.width = videoVersions.get(0).getWidth();
                    feedItem.height = videoVersions.get(0).getHeight();
                } else {
                    // An image tile has no video URL, and its file name is the username, an
                    // underscore, the code and .jpg.
                    feedItem = new DownloadItem(big.getUrl(), small.getUrl(), null);
                    feedItem.fileName = mediaItem.getUser().getUsername() + "_" + mediaItem.getCode() + ".jpg";
                }
                TextResponse caption = mediaItem.getCaption();
                // A missing caption becomes an empty string; counts are stored as text.
                feedItem.caption = caption != null ? caption.getText() : "";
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
                // The carousel branch runs after the video branch, so type 8 replaces type 1 when
                // a carousel post also has video versions.
                if (isCarousel) {
                    // media type 8 marks a carousel
                    feedItem.mediaType = 8;
                    feedItem.slides = new ArrayList<>();
                    // Slide numbers start at 1, so the second slide of a carousel whose second
                    // child is a video is saved as username_code_2.mp4.
                    int count = 0;
                    for (MediaVersions carouselItem : carouselMedia) {
                        boolean isCVideo = false;
                        count++;
                        // A child counts as a video when it has any video versions list; its
                        // videoUrl is then the first video version's URL.
                        if (carouselItem.getVideoVersions() != null) {
                            isCVideo = true;
                        }
                        List<LinkResponse> cVersions = carouselItem.getImageVersions().getCandidates();
                        // Each slide takes its first and last image candidates the same way the
                        // tile does.
                        CarouselItem item = new CarouselItem(cVersions.get(0).getUrl(), cVersions.get(cVersions.size() - 1).getUrl(), isCVideo,
                                mediaItem.getUser().getUsername() + "_" +
                                mediaItem.getCode() + "_" + count + (isCVideo ? ".mp4" : ".jpg"));
                        if (isCVideo) {
                            item.videoUrl = carouselItem.getVideoVersions().get(0).getUrl();
                        }
                        feedItem.slides.add(item);
                    }
                }
                newItems.add(feedItem);
            }
        }
        // Appending to the shared list before notifying lets the adapter see the new tiles.
        items.addAll(newItems);
        isLoadingMore = false;
        // Resets the adapter's select-all flag, since the new items are not part of any earlier
        // select-all.
        adapter.resetSelectAllFlag();
        adapter.notifyDataSetChanged();
        loadingSpinner.setVisibility(View.GONE);
    }

    private void showFirstPage(FeedResponse2 page) {
        // Builds items just as appendPage does, but replaces the whole list, so a refresh starts
        // the grid over from the newest page.
        if (adapter == null || loadingText == null || progressBar == null) {
            return;
        }
        nextMaxId = page.getNextMaxId();
        ArrayList<DownloadItem> newItems = new ArrayList<>();
        ArrayList<MediaItem2> pageItems = new ArrayList<>();
        pageItems.addAll(page.getItems());
        pageItems.addAll(page.getRankedItems());
        for (MediaItem2 mediaItem : pageItems) {
            ImageVersions versions = mediaItem.getImageVersions();
            List<MediaVersions> carouselMedia = mediaItem.getCarouselMedia();
            boolean isCarousel = false;
            if (carouselMedia != null) {
                isCarousel = true;
                versions = carouselMedia.get(0).getImageVersions();
            }
            if (versions != null) {
                LinkResponse big = versions.getCandidates().get(0);
                LinkResponse small = versions.getCandidates().get(versions.getCandidates().size() - 1);
                List<VideoVersion> videoVersions = mediaItem.getVideoVersions();
                DownloadItem feedItem;
                if (videoVersions.size() > 0) {
                    feedItem = new DownloadItem(big.getUrl(), small.getUrl(), videoVersions.get(0).getUrl());
                    feedItem.mediaType = 1;
                    feedItem.fileName = mediaItem.getUser().getUsername() + "_" + mediaItem.getCode() + ".mp4";
                    feedItem.width = videoVersions.get(0).getWidth();
                    feedItem.height = videoVersions.get(0).getHeight();
                } else {
                    feedItem = new DownloadItem(big.getUrl(), small.getUrl(), null);
                    feedItem.fileName = mediaItem.getUser().getUsername() + "_" + mediaItem.getCode() + ".jpg";
                }
                TextResponse caption = mediaItem.getCaption();
                feedItem.caption = caption != null ? caption.getText() : "";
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
                    // media type 8 marks a carousel
                    feedItem.mediaType = 8;
                    feedItem.slides = new ArrayList<>();
                    int count = 0;
                    for (MediaVersions carouselItem : carouselMedia) {
                        boolean isCVideo = false;
                        count++;
                        if (carouselItem.getVideoVersions() != null) {
                            isCVideo = true;
                        }
                        List<LinkResponse> cVersions = carouselItem.getImageVersions().getCandidates();
                        CarouselItem item = new CarouselItem(cVersions.get(0).getUrl(), cVersions.get(cVersions.size() - 1).getUrl(), isCVideo,
                                mediaItem.getUser().getUsername() + "_" +
                                mediaItem.getCode() + "_" + count + (isCVideo ? ".mp4" : ".jpg"));
                        if (isCVideo) {
                            item.videoUrl = carouselItem.getVideoVersions().get(0).getUrl();
                        }
                        feedItem.slides.add(item);
                    }
                }
                newItems.add(feedItem);
            }
        }
        // Clears and refills the static list in place, keeping it the same object the adapter
        // already holds.
        items.clear();
        items.addAll(newItems);
        loadingText.setVisibility(View.GONE);
        // Hands the list to the adapter again after it has been refilled.
        adapter.setItems(items);
        isLoadingMore = false;
        progressBar.setVisibility(View.GONE);
        // Shows "No Items" when the parsed page produced no tiles.
        updateEmptyState();
        // Stops the pull-to-refresh spinner when the refresh came from a swipe.
        swipeRefresh.setRefreshing(false);
    }

    /**
     * Hides the status text when the list has items and shows "No Items" when it is empty; it does
     * nothing before the views exist.
     */
    private void updateEmptyState() {
        if (items == null || loadingText == null) {
            return;
        }
        if (items.size() > 0) {
            loadingText.setVisibility(View.GONE);
        } else {
            loadingText.setText("No Items");
            loadingText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Pull-to-refresh requests the first page again; the cursor and list are replaced only when
     * that page arrives.
     */
    class RefreshListener implements SwipeRefreshLayout.OnRefreshListener {
        @Override
        public void onRefresh() {
            requestFirstPage();
        }
    }

    /**
     * Records whether the adapter's selection checkboxes are shown and passes the flag to the
     * activity, which shows or hides its select-all action.
     */
    class LikeToggleListener implements ToggleListener {
        @Override
        public void onStateChanged(boolean visible) {
            selectAllVisible = visible;
            InitialProgram.instance.setSelectAllVisible(selectAllVisible);
        }
    }
}
