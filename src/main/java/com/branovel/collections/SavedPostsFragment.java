/*
 * Shows the saved-posts feed as a three-column grid, loads it page by page and opens a detail
 * screen for a tapped post. onCreateView builds the grid once and asks for the first page.
 * requestPage sends the request through the shared cookie client, and PageCallback parses the
 * reply on the network thread. A parsed page goes to showPage on the UI thread; a failure goes to
 * RetryRunnable. Scrolling near the end asks for the page after nextMaxId, and isLoadingMore lets
 * only one such request run at a time. Selection changes are passed to CollectionsProgram, which
 * calls back into downloadSelected and toggleSelectAll.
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
import com.branovel.activity.CollectionsProgram;
import com.branovel.activity.ImageDetailsProgram;
import com.branovel.activity.MyApplication;
import com.branovel.activity.VideoDetailsProgram;
import com.branovel.adapters.AdapterListeners;
import com.branovel.adapters.MediaGridAdapter;
import com.branovel.adapters.NpaGridLayoutManager;
import com.branovel.adapters.SpacingItemDecoration;
import com.branovel.data.AppUtils;
import com.branovel.data.DownloadItem;
import com.branovel.data.FeedResponse;
import com.branovel.data.InstagramApi;
import com.branovel.data.MediaItem2;
import com.branovel.follow.ToggleListener;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;
import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

/**
 * "All" tab of the bookmarks screen: the user's saved posts in a three-column grid, paged by the
 * server's next_max_id, with selection for download.
 */
public class SavedPostsFragment extends Fragment implements AdapterListeners.OnItemClickListener {

    /**
     * Set in onCreate so other screens can reach the current fragment.
     */
    public static SavedPostsFragment instance;

    private Context context;
    private TextView loadingText;
    RecyclerView recyclerView;
    View rootView;
    CircularProgressBar loadingSpinner;
    SmoothProgressBar progressBar;
    MediaGridAdapter adapter;
    SwipeRefreshLayout swipeRefresh;
    /**
     * Cursor for the next page as returned by the server; null means no further page, which stops
     * the scroll listener from asking for more.
     */
    String nextMaxId;
    /**
     * Set when a later-page request starts, cleared by showPage or when retries run out, so
     * scrolling does not send duplicate requests.
     */
    boolean isLoadingMore;
    /**
     * Kept here so onResume can reapply it to the activity after switching tabs.
     */
    private boolean selectAllVisible;

    /**
     * The one list the adapter shows; onItemClick indexes it by adapter position, so the two must
     * stay the same list.
     */
    ArrayList<DownloadItem> items = new ArrayList<>();

    /**
     * Counted separately so failures of later pages do not use up the first page's retries; each
     * is reset to 0 on success or after giving up.
     */
    private int firstRetries, moreRetries;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        instance = this;
        context = getActivity().getApplicationContext();
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is kept across onCreateView calls, so the grid is built and the first page
        // requested only the first time.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_saved_posts, container, false);

            swipeRefresh = rootView.findViewById(R.id.swiperefresh);
            swipeRefresh.setOnRefreshListener(new RefreshListener());
            progressBar = rootView.findViewById(R.id.google_now);
            loadingSpinner = rootView.findViewById(R.id.pbLoading);
            recyclerView = rootView.findViewById(R.id.recycler_view);
            adapter = new MediaGridAdapter(context, items);
            adapter.setItemClickListener(this);
            adapter.setSelectionListener(new SavedToggleListener());
            recyclerView.addItemDecoration(new SpacingItemDecoration(5));
            final NpaGridLayoutManager layoutManager = new NpaGridLayoutManager(context, 3);
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setHasFixedSize(true);
            recyclerView.setAdapter(adapter);

            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    // Fires when the last visible cell is within six of the end: with 30 items,
                    // reaching position 24 asks for the next page.
                    if (layoutManager.getChildCount() > 0 && !isLoadingMore && nextMaxId != null
                            && layoutManager.findLastVisibleItemPosition() >= adapter.getItemCount() - 6) {
                        isLoadingMore = true;
                        loadingSpinner.setVisibility(View.VISIBLE);
                        requestPage(true);
                    }
                }
            });

            loadingText = rootView.findViewById(R.id.tvLoading);
            loadingText.setTypeface(AppUtils.typeface);

            // The first page is requested as soon as the grid exists; with no cookie client
            // requestPage returns without showing the progress bar.
            requestPage(false);
        }
        return rootView;
    }

    @Override
    public void onResume() {
        // Reapplies this tab's select-all visibility, since another tab may have changed the
        // shared action.
        CollectionsProgram.instance.setSelectAllVisible(selectAllVisible);
        // The view must be focusable and focused for BackKeyListener to receive the back key.
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener(new BackKeyListener());
        super.onResume();
    }

    @Override
    public void onStop() {
        try {
            // Stops a refresh animation that a pending request would otherwise leave running while
            // the screen is hidden.
            if (swipeRefresh != null)
                swipeRefresh.setRefreshing(false);
        } catch (Exception e) {}
        super.onStop();
    }

    /**
     * Download button of the bookmarks screen: hands the selected posts to the download.
     */
    public void downloadSelected() {
        if (adapter != null) {
            // The selected posts are taken before the selection is cleared, so the download gets
            // them.
            CollectionsProgram.instance.startDownload(adapter.getSelectedItems());
            adapter.clearSelection();
        } else {
            Snackbar.make(recyclerView, "Select some items first", Snackbar.LENGTH_SHORT).show();
        }
    }

    /**
     * Select-all action of the bookmarks screen: toggles every post's selection.
     */
    public void toggleSelectAll() {
        adapter.toggleSelectAll();
    }

    class BackKeyListener implements View.OnKeyListener {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Back leaves selection mode first; otherwise the activity handles it.
            if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                // Only consumes back while checkboxes are shown; returning false lets the activity
                // handle back as usual.
                if (adapter != null && adapter.checkBoxVisibility != View.GONE) {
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
     * Requests the first saved page, or with more the page after nextMaxId.
     */
    private void requestPage(boolean more) {
        if (MyApplication.getSharedInstance() == null || MyApplication.getSharedInstance().getCookieHttpClient() == null) {
            return;
        }
        if (!more) {
            progressBar.setVisibility(View.VISIBLE);
        }
        // Later pages append the URL-encoded nextMaxId as max_id; the first page and a
        // pull-to-refresh use the bare feed URL.
        Request request = new Request.Builder()
                .url(more ? InstagramApi.instance.savedFeedUrl() + "?max_id=" + InstagramApi.instance.urlEncode(nextMaxId)
                        : InstagramApi.instance.savedFeedUrl())
                .get()
                .build();
        // The callback remembers which kind of page was asked for, so the reply is appended or
        // replaces the list accordingly.
        MyApplication.getSharedInstance().getCookieHttpClient().newCall(InstagramApi.instance.withHeaders(request)).enqueue(new PageCallback(more));
    }

    private void runOnUi(Runnable runnable) {
        // Callbacks that arrive after the fragment is detached have no activity and are dropped.
        if (getActivity() != null) {
            getActivity().runOnUiThread(runnable);
        }
    }

    class PageCallback implements Callback {
        final boolean more;

        PageCallback(boolean more) {
            this.more = more;
        }

        @Override
        public void onFailure(Call call, IOException e) {
            runOnUi(new RetryRunnable());
        }

        @Override
        public void onResponse(Call call, Response response) {
            try {
                // Runs on OkHttp's thread; an unreadable body or a null parse falls through to the
                // retry path below.
                final FeedResponse page = new Gson().fromJson(response.body().string(), FeedResponse.class);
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
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The counter is raised before the check, so a failed page is retried
                        // three times: failures 1 to 3 give 1, 2, 3 and resend, and the fourth
                        // gives 4 and stops.
                        if ((more ? ++moreRetries : ++firstRetries) < 4) {
                            requestPage(more);
                        } else if (more) {
                            moreRetries = 0;
                            loadingSpinner.setVisibility(View.GONE);
                            isLoadingMore = false;
                            Toast.makeText(context, "No more data retrieved. Please check internet, restart app or try again after some time", Toast.LENGTH_LONG).show();
                        } else if (progressBar != null && loadingText != null) {
                            firstRetries = 0;
                            progressBar.setVisibility(View.GONE);
                            loadingText.setText("No data retrieved. Please check internet, restart app or try again after some time");
                            loadingText.setVisibility(View.VISIBLE);
                            Toast.makeText(context, "No data retrieved. Please check internet, restart app or try again after some time", Toast.LENGTH_LONG).show();
                            swipeRefresh.setRefreshing(false);
                        }
                    }
                }, 1000);
            }
        }
    }

    /**
     * The first page replaces the list, a later page is appended. Saved entries wrap the post in
     * "media".
     */
    private void showPage(FeedResponse page, boolean more) {
        // Skips a reply that arrives before the views exist.
        if (adapter == null || loadingText == null) {
            return;
        }
        // Taken from every page, so a refresh also restarts paging from the new first page.
        nextMaxId = page.getNextMaxId();
        if (more) {
            moreRetries = 0;
        } else {
            firstRetries = 0;
            // Only the first page clears the list, which makes pull-to-refresh replace rather than
            // duplicate the posts.
            items.clear();
        }
        ArrayList<MediaItem2> pageItems = new ArrayList<>();
        // Entries from both items and ranked_items are shown, in that order.
        pageItems.addAll(page.getItems());
        pageItems.addAll(page.getRankedItems());
        for (MediaItem2 entry : pageItems) {
            DownloadItem savedItem = FeedFragment.toDownloadItem(entry.getMedia());
            if (savedItem != null) {
                items.add(savedItem);
            }
        }
        isLoadingMore = false;
        // The select-all state is reset because the item set changed.
        adapter.resetSelectAllFlag();
        adapter.setItems(items);
        loadingSpinner.setVisibility(View.GONE);
        if (!more) {
            progressBar.setVisibility(View.GONE);
            swipeRefresh.setRefreshing(false);
            // An empty first page shows the no-saved-posts text in place of the grid.
            if (items.size() > 0) {
                loadingText.setVisibility(View.GONE);
            } else {
                loadingText.setText("You don't have any saved posts.");
                loadingText.setVisibility(View.VISIBLE);
            }
        }
    }

    class RefreshListener implements SwipeRefreshLayout.OnRefreshListener {
        @Override
        public void onRefresh() {
            requestPage(false);
        }
    }

    class SavedToggleListener implements ToggleListener {
        @Override
        public void onStateChanged(boolean visible) {
            // Stored as well as forwarded so onResume can restore it.
            selectAllVisible = visible;
            CollectionsProgram.instance.setSelectAllVisible(selectAllVisible);
        }
    }
}
