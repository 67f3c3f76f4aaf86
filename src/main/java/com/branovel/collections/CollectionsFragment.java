/*
 * Shows the user's saved collections as a two-column grid of cover images, loaded page by page
 * from the collections list endpoint through the shared cookie HTTP client. loadCollections
 * fetches the first page, and showCollections puts it in place of whatever the static collections
 * list held; scrolling fetches further pages with the stored nextMaxId, and appendCollections adds
 * them to the same list. Network callbacks run off the UI thread and hand every view change to
 * runOnUiThread. Failed or unreadable responses are retried after a one second delay, with
 * separate counters for first-page and later-page loads, and the fragment gives up with a message
 * once a counter reaches four.
 */
package com.branovel.collections;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.branovel.R;
import com.branovel.activity.HashTagImagesProgram;
import com.branovel.activity.MyApplication;
import com.branovel.adapters.AdapterListeners;
import com.branovel.adapters.CollectionAdapter;
import com.branovel.adapters.NpaGridLayoutManager;
import com.branovel.data.AppUtils;
import com.branovel.data.CollectionsPage;
import com.branovel.data.DownloadItem;
import com.branovel.data.ImageVersions;
import com.branovel.data.InstagramApi;
import com.branovel.data.StoryCollection;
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

public class CollectionsFragment extends Fragment  implements AdapterListeners.OnItemClickListener {

	/**
	 * True from the moment a next-page request is sent until a page is shown or the retries give
	 * up; while it is set, the scroll listener starts no second page request.
	 */
	boolean isLoadingMore;
	/**
	 * Cursor for the next page, taken from the last page received; null means no further page is
	 * known, and the scroll listener then requests nothing.
	 */
	String nextMaxId;
	/**
	 * Static, so the list outlives the fragment and is shared by every instance; the adapter is
	 * built on it and onItemClick indexes into it by adapter position.
	 */
	public static ArrayList<DownloadItem> collections =  new ArrayList<>();

	CircularProgressBar loadingSpinner;
	/**
	 * The parse counters are reset only when a response parses, and the failure counters whenever
	 * any response arrives; each retry raises its counter and a value of four ends the retries.
	 */
	private int initialParseRetries;
	private int loadMoreParseRetries;
	private int initialFailureRetries;
	private int loadMoreFailureRetries;

	RecyclerView recyclerView;
	CollectionAdapter adapter;
	View rootView;
	Context context;
	SmoothProgressBar refreshProgress;
	boolean isLoading;
	private TextView statusText;
	SwipeRefreshLayout swipeRefresh;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The application context is used for the adapter, layout manager, toasts and click
		// Intent; it is read before super.onCreate, so the fragment must already have an activity.
		context = getActivity().getApplicationContext();
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
		// The inflated view is kept in rootView, so a later view creation returns the same view
		// and starts no new load; only the first creation wires the views and calls
		// loadCollections.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.frag_allsaved, container, false);

			swipeRefresh = rootView.findViewById(R.id.swiperefresh);
			swipeRefresh.setOnRefreshListener(new RefreshListener(this));
			refreshProgress  = rootView.findViewById(R.id.google_now);
			loadingSpinner  = rootView.findViewById(R.id.pbLoading);
			recyclerView =  rootView.findViewById(R.id.recycler_view);
			// The adapter shares the static collections list, so changes to that list appear once
			// the adapter is notified.
			adapter = new CollectionAdapter(context, collections);
			adapter.setItemClickListener(CollectionsFragment.this);
			final NpaGridLayoutManager layoutManager =
					new NpaGridLayoutManager(context,2);
			recyclerView.setLayoutManager(layoutManager);
			recyclerView.setHasFixedSize(true);
			recyclerView.setAdapter(adapter);


		   // Each scroll event may start a next-page request when the grid has children, no page
		   // request is pending and a cursor is known; the request sends nextMaxId URL-encoded as
		   // max_id.
		   recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
		        @Override
				public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
		            super.onScrollStateChanged(recyclerView, newState);

		        }
		        @Override
				public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
		            super.onScrolled(recyclerView, dx, dy);

					int totalItemCount = layoutManager.getChildCount();
					int lastVisibleItem = layoutManager.findLastVisibleItemPosition();

		            if(totalItemCount > 0) { // check is there are items in grid
		                // request the next page while a max_id is known and no page is loading
		                if (!isLoadingMore && nextMaxId != null &&
							lastVisibleItem <= adapter.getItemCount()) {

							// The flag is set before enqueueing, so further scroll events in the
							// same gesture do not send duplicate requests.
							isLoadingMore = true;
							loadingSpinner.setVisibility(View.VISIBLE);

							MyApplication.getSharedInstance().getCookieHttpClient()
									.newCall(InstagramApi.instance.withHeaders(
											new Request.Builder()
													.url(InstagramApi.instance.collectionsListUrl() + "?max_id=" +
															InstagramApi.instance.urlEncode(nextMaxId))
													.get()
													.build()
									)).enqueue(new LoadMoreCallback());

		                }
		            }
		        }
		    });

			statusText = rootView.findViewById(R.id.tvLoading);
			statusText.setText("Loading collections list...");
			statusText.setTypeface(AppUtils.typeface);

			// Starts the first page fetch; the loading text stays until showCollections hides it
			// or a retry gives up and replaces it.
			loadCollections();


		}
		return rootView;

	}

	/**
	 * Pull-to-refresh and the first-page retries also call this; the response reaches
	 * InitialLoadCallback on a background thread.
	 */
	private void loadCollections() {
		refreshProgress.setVisibility(View.VISIBLE);

		MyApplication.getSharedInstance().getCookieHttpClient().newCall(InstagramApi.instance.withHeaders(
				new Request.Builder()
						.url(InstagramApi.instance.collectionsListUrl())
						.get()
						.build()
		)).enqueue(new InitialLoadCallback());
	}

	/**
	 * Runs on the UI thread with the first page and returns early if any view is missing. It
	 * builds one DownloadItem per collection from the regular items first, then the ranked items,
	 * and skips any without cover media or image versions.
	 */
	private void showCollections(CollectionsPage page) {
		if(adapter == null || statusText == null || refreshProgress == null || loadingSpinner == null)return;
		ArrayList<DownloadItem> newItemsPage = new ArrayList<>();

		List<StoryCollection> allItems = new ArrayList<>();

		allItems.addAll(page.getItems());
		allItems.addAll(page.getRankedItems());

		for (StoryCollection item : allItems) {
			if(item.getCoverMedia() == null) continue;

			ImageVersions imageVersions =  item.getCoverMedia().getImageVersions() ;

			if (imageVersions == null) continue;
			// The thumbnail URL is the middle candidate when there are several, else the only one;
			// the second URL is always the last candidate. With 5 candidates the first is index 2
			// (5/2) and the second index 4; with 1 candidate both are index 0.
			DownloadItem downloadItem = new DownloadItem(
					(imageVersions.getCandidates().size()>1 ?
							imageVersions.getCandidates().get(imageVersions.getCandidates().size()/2).getUrl() :
							imageVersions.getCandidates().get(0).getUrl()),
					imageVersions.getCandidates().get(imageVersions.getCandidates().size()-1).getUrl(),
					0);

			// id carries the collection id and fileName the collection name. onItemClick
			// reads both back for the Intent.
			downloadItem.id = item.getCollectionId();
			downloadItem.fileName = item.getCollectionName();

			newItemsPage.add(downloadItem);
		}
		// the first page replaces what an earlier load or refresh left in the list
		collections.clear();
		collections.addAll(newItemsPage);

		statusText.setVisibility(View.GONE);

		isLoadingMore = false;

		adapter.setItems(collections);
		// A null cursor here leaves the scroll listener idle, so a result of a single page never
		// triggers a load-more.
		nextMaxId = page.getNextMaxId();
		refreshProgress.setVisibility(View.GONE);
		loadingSpinner.setVisibility(View.GONE);


		// Shows the empty-list text when no collection had a usable cover.
		updateEmptyState();

		// Ends the pull-to-refresh spinner after both a refresh and the first load.
		swipeRefresh.setRefreshing(false);
	}

	private void updateEmptyState() {
		if (collections.size() > 0) {
			statusText.setVisibility(View.GONE);
			return;
		}
		statusText.setText("You don't have any collections.");
		statusText.setVisibility(View.VISIBLE);
	}

	/**
	 * Holds the fragment and forwards a pull-to-refresh to loadCollections, which reloads from the
	 * first page.
	 */
	private static class RefreshListener implements SwipeRefreshLayout.OnRefreshListener  {
		final CollectionsFragment fragment;
		RefreshListener(CollectionsFragment fragment) {
			this.fragment = fragment;
		}

		@Override
		public void onRefresh() {
			fragment.loadCollections();
		}
	}

	/**
	 * Handles first-page responses on the HTTP client's worker thread; every UI step is posted to
	 * the activity's UI thread and is dropped if the fragment has no activity.
	 */
	private class InitialLoadCallback implements Callback {
		@Override
		public void onFailure(@NonNull Call call, @NonNull IOException e) {
			if (getActivity() != null) {
				getActivity().runOnUiThread(new InitialFailureRunnable());
			}
		}

		@Override
		public void onResponse(@NonNull Call call, @NonNull Response response) {
			// Any response, even an error status, shows that the connection works, so the failure
			// counter restarts; an error status then takes the parse-error path.
			initialFailureRetries = 0;
			try {
				// An error status carries no collections: it takes the retry, not the empty-list text.
				if (!response.isSuccessful()) throw new IOException("HTTP " + response.code());
				String myResponse = response.body().string();
				CollectionsPage myResponseAsCollections =
						new Gson().fromJson(myResponse, CollectionsPage.class);

				// Reached only when reading and parsing did not throw.
				initialParseRetries = 0;
				if (myResponseAsCollections != null && getActivity() != null) {
					getActivity().runOnUiThread(new ApplyInitialPageRunnable(myResponseAsCollections));
				}
			} catch (IOException | JsonSyntaxException e) {
				e.printStackTrace();
				if (getActivity() != null) {
					getActivity().runOnUiThread(new InitialParseErrorRunnable());
				}
			}
		}

		private class ApplyInitialPageRunnable implements Runnable {
			final CollectionsPage page;

			ApplyInitialPageRunnable(CollectionsPage page) {
				this.page = page;
			}

			@Override
			public void run() {
				showCollections(page);
			}
		}

		private class InitialParseErrorRunnable implements Runnable {
			@Override
			public void run() {
				// The Handler is created on the UI thread, so the delayed retry also runs there,
				// one second later.
				new Handler().postDelayed(new InitialParseErrorRetry(), 1000);
			}

			private class InitialParseErrorRetry implements Runnable {
				@Override
				public void run() {
					initialParseRetries++;
					// The counter becomes 1, 2 and 3 on the first three failures, and each of
					// these runs loadCollections again; the fourth failure raises it to 4 and
					// shows the error instead.
					if (initialParseRetries < 4) {
						loadCollections();
					} else {
						refreshProgress.setVisibility(View.GONE);
						isLoading = false;
						isLoadingMore = false;
						String errorMessage = "No collections retrieved. Please check internet, restart app or try again after some time";
						statusText.setText(errorMessage);
						if (context != null) {
							Toast.makeText(context, errorMessage, Toast.LENGTH_LONG).show();
						}
						try {
							if (swipeRefresh != null) {
								swipeRefresh.setRefreshing(false);
							}
						} catch (Exception ignored) {
						}
					}
				}
			}
		}

		/**
		 * Uses the same delay and limit as the parse-error path, with its own counter; this path
		 * runs when the request itself fails with an IOException.
		 */
		private class InitialFailureRunnable implements Runnable {
			@Override
			public void run() {
				new Handler().postDelayed(new InitialFailureRetry(), 1000);
			}

			private class InitialFailureRetry implements Runnable {
				@Override
				public void run() {
					initialFailureRetries++;
					if (initialFailureRetries < 4) {
						loadCollections();
					} else {
						refreshProgress.setVisibility(View.GONE);
						isLoading = false;
						isLoadingMore = false;
						String errorMessage = "No collections retrieved. Please check internet, restart app or try again after some time";
						statusText.setText(errorMessage);
						if (context != null) {
							Toast.makeText(context, errorMessage, Toast.LENGTH_LONG).show();
						}
						try {
							if (swipeRefresh != null) {
								swipeRefresh.setRefreshing(false);
							}
						} catch (Exception ignored) {
						}
					}
				}
			}
		}
	}

	/**
	 * Runs on the UI thread with a later page. It updates the cursor first, builds items the same
	 * way as showCollections and adds them after the existing ones.
	 */
	private void appendCollections(CollectionsPage page) {
		if (adapter == null || collections == null || loadingSpinner == null) return;

		nextMaxId = page.getNextMaxId();

		ArrayList<DownloadItem> newItemsPage = new ArrayList<>();

		List<StoryCollection> allItems = new ArrayList<>();

		allItems.addAll(page.getItems());
		allItems.addAll(page.getRankedItems());

		for (StoryCollection item : allItems) {
			if (item.getCoverMedia() == null) continue;

			ImageVersions imageVersions = item.getCoverMedia().getImageVersions();

			if (imageVersions == null) continue;
			DownloadItem downloadItem = new DownloadItem(
					(imageVersions.getCandidates().size() > 1 ?
							imageVersions.getCandidates().get(imageVersions.getCandidates().size() / 2).getUrl() :
							imageVersions.getCandidates().get(0).getUrl()),
					imageVersions.getCandidates().get(imageVersions.getCandidates().size() - 1).getUrl(),
					0);

			downloadItem.id = item.getCollectionId();
			downloadItem.fileName = item.getCollectionName();

			newItemsPage.add(downloadItem);
		}
		collections.addAll(newItemsPage);

		isLoadingMore = false;

		// The adapter already holds the shared list, so a full data-set refresh is enough to show
		// the added items.
		adapter.notifyDataSetChanged();

		loadingSpinner.setVisibility(View.GONE);
	}

	/**
	 * position indexes the static list, which the adapter shares. The item is also stored in
	 * AppUtils.currentItem, and the Intent carries the collection id and name kept in id and
	 * fileName, with isBookmarks set.
	 */
	@Override
	public void onItemClick(View view, int position) {
		DownloadItem currentItem = collections.get(position);

		AppUtils.currentItem = currentItem;

		Intent intent = new Intent(context, HashTagImagesProgram.class);
		intent.putExtra("isBookmarks", true);
		intent.putExtra("collectionId", currentItem.id);
		intent.putExtra("collectionName", currentItem.fileName);
		startActivity(intent);

	}

	/**
	 * Stops any pull-to-refresh spinner when the fragment stops; any exception from that is
	 * ignored.
	 */
	@Override
	public void onStop() {
		try {
			if (swipeRefresh != null) {
				swipeRefresh.setRefreshing(false);
			}
		} catch (Exception ignored) {
		}
		super.onStop();
	}

	/**
	 * Handles next-page responses; its failure and parse-error paths retry the same max_id
	 * request, each with its own counter.
	 */
	private class LoadMoreCallback implements Callback {
	@Override
	public void onFailure(@NonNull Call call, @NonNull IOException e) {
		if (getActivity() != null) {
			getActivity().runOnUiThread(new LoadMoreFailureRunnable());
		}
	}

	private class LoadMoreFailureRunnable implements Runnable {
		@Override
		public void run() {
			new Handler().postDelayed(new LoadMoreFailureRetry(), 1000);
		}

        /**
         * Allows up to three retries, each a new request with the current nextMaxId that is sent
         * only if the application and its client exist. On the fourth failure it hides the
         * spinner, clears the loading flags and shows a toast, and the list is left as it is.
         */
        class LoadMoreFailureRetry implements Runnable {
            @Override
            public void run() {
                loadMoreFailureRetries++;
                if (loadMoreFailureRetries < 4) {
                    if (MyApplication.getSharedInstance() != null &&
                            MyApplication.getSharedInstance().getCookieHttpClient() != null) {
                        MyApplication.getSharedInstance().getCookieHttpClient()
								.newCall(InstagramApi.instance.withHeaders(
                                        new Request.Builder()
                                                .url(InstagramApi.instance.collectionsListUrl() +
                                                        "?max_id=" + InstagramApi.instance.urlEncode(nextMaxId))
                                                .get()
                                                .build()
								)).enqueue(new LoadMoreCallback());
                    }
                    return;
                }

                if (loadingSpinner == null) return;
                loadingSpinner.setVisibility(View.GONE);
                isLoading = false;
                isLoadingMore = false;
                if (context != null) {
                    Toast.makeText(context,
                            "No more collections received. Please check internet, restart app or try again after some time",
                            Toast.LENGTH_LONG).show();
                }
            }
        }
	}

	@Override
	public void onResponse(@NonNull Call call, @NonNull Response response) {
		// As with the first page, any response resets the failure counter, and an error status is
		// treated like a parse error.
		loadMoreFailureRetries = 0;
		try {
			if (!response.isSuccessful()) throw new IOException("HTTP " + response.code());
			String myResponse = response.body().string();

			CollectionsPage myResponseAsCollections = new Gson().fromJson(myResponse, CollectionsPage.class);

			loadMoreParseRetries = 0;
			if (myResponseAsCollections != null) {
				if (getActivity() != null) {
					getActivity().runOnUiThread(new AppendPageRunnable(myResponseAsCollections));
				}
			}
		} catch (IOException | JsonSyntaxException e) {
			e.printStackTrace();
			if (getActivity() != null) {
				getActivity().runOnUiThread(new LoadMoreParseErrorRunnable());
			}
		}
	}

	private class AppendPageRunnable implements Runnable {
		final CollectionsPage page;

		AppendPageRunnable(CollectionsPage page) {
			this.page = page;
		}

		@Override
		public void run() {
			appendCollections(page);
		}
	}

	/**
	 * Follows the same one second delay and four-count limit as LoadMoreFailureRunnable, counted
	 * by loadMoreParseRetries.
	 */
	private class LoadMoreParseErrorRunnable implements Runnable {
		@Override
		public void run() {
			new Handler().postDelayed(new LoadMoreParseErrorRetry(), 1000);
		}

        class LoadMoreParseErrorRetry implements Runnable {
            @Override
            public void run() {
                loadMoreParseRetries++;
                if (loadMoreParseRetries < 4) {
                    if (MyApplication.getSharedInstance() != null &&
                            MyApplication.getSharedInstance().getCookieHttpClient() != null) {
                        MyApplication.getSharedInstance().getCookieHttpClient()
								.newCall(InstagramApi.instance.withHeaders(
                                        new Request.Builder()
                                                .url(InstagramApi.instance.collectionsListUrl() + "?max_id=" + InstagramApi.instance.urlEncode(nextMaxId))
                                                .get()
                                                .build()
								)).enqueue(new LoadMoreCallback());
                    }
                    return;
                }

                if (loadingSpinner == null) return;
                loadingSpinner.setVisibility(View.GONE);
                isLoading = false;
                isLoadingMore = false;
                if (context != null) {
                    Toast.makeText(context,
                            "No more collections received. Please check internet, restart app or try again after some time",
                            Toast.LENGTH_LONG).show();
                }
            }
        }
	}
}
}
