/*
 * Hosts a two-tab pager of saved posts and collections, with a download button, a native banner ad
 * and an interstitial that gates three actions. Downloading the selection, opening the saved
 * screen and leaving the screen each go through AdCall, which counts uses in the BatchSave
 * preferences and sends every second use through loadFullScreen before GoNext performs the action.
 * startDownload receives the chosen items and either runs them in a modal progress dialog through
 * RepostDownloader or hands them to ForegroundService, depending on the hideDialog preference. The
 * static instance field and SavedPostsFragment.instance let this activity and the fragment call
 * each other directly.
 */
package com.branovel.activity;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;
import androidx.viewpager.widget.ViewPager.OnPageChangeListener;

import com.facebook.ads.Ad;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.AdError;
import com.facebook.ads.AdIconView;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.facebook.ads.NativeAdListener;
import com.facebook.ads.NativeBannerAd;
import com.branovel.R;
import com.branovel.adapters.CollectionsPagerAdapter;
import com.branovel.collections.SavedPostsFragment;
import com.branovel.sliding.SlidingTabLayout;
import com.branovel.sliding.SlidingTabLayout.TabColorizer;
import com.branovel.swipebacklayout.SwipeBackActivity;
import com.branovel.swipebacklayout.SwipeBackLayout;
import com.branovel.data.RepostDownloader;
import com.branovel.data.DownloadItem;
import com.branovel.data.ForegroundService;
import com.branovel.data.DownloadSource;
import com.branovel.data.AppUtils;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.List;

public class CollectionsProgram extends SwipeBackActivity implements OnClickListener {
	public ImageButton downloadButton;
	/**
	 * Read from the hideAd preference with true as the default; when false the select-all icon
	 * switches to its pro variant, and the value is passed on to RepostDownloader.
	 */
	private boolean adHidden;
	public SharedPreferences.Editor prefsEditor;
	public SharedPreferences defaultPrefs;
	CharSequence tabTitles[] = {"All", "Collections"};
	ViewPager pager;
	CollectionsPagerAdapter pagerAdapter;
	Toolbar toolbar;
	SlidingTabLayout tabLayout;
	/**
	 * Set in onCreate and cleared in onDestroy only while it still refers to this activity; it is
	 * null before creation and after destruction.
	 */
	public static CollectionsProgram instance;
	public MenuItem selectAllItem;
	private View downloadingView, finishedView;
	int adCount;
	Dialog progressDialog;
	SharedPreferences batchPrefs;
	SharedPreferences.Editor batchEditor;
	InterstitialAd interstitialAd;
	public NativeBannerAd nativeBannerAd;
	RelativeLayout nativeAdContainer;

	/**
	 * Counts gated actions in the AdClick preference, incrementing only while the count is below
	 * 2, and goes to the interstitial once it is exactly 2. Example from 0: the first call stores
	 * 1 and runs the action at once; the second stores 2 and goes through loadFullScreen. The
	 * count returns to 0 only when an interstitial is dismissed, so while none is shown it stays
	 * at 2 and every later call tries the interstitial again.
	 */
	private void AdCall(int action) {

		int clicks = batchPrefs.getInt("AdClick", 0);
		if (clicks < 2) {
			int newClicks = batchPrefs.getInt("AdClick", 0);
			newClicks = newClicks + 1;
			batchEditor.putInt("AdClick", newClicks).apply();
		}

		int storedClicks = batchPrefs.getInt("AdClick", 0);

		if (storedClicks == 2) {
			loadFullScreen(action);
		} else {
			GoNext(action);
		}
	}

	/**
	 * Action codes: 1 downloads the fragment's selection, 2 opens SavedProgram, 3 finishes this
	 * activity; any other value does nothing. Code 1 needs SavedPostsFragment.instance to be set.
	 */
	private void GoNext(int action) {
		if (action == 1) {
			SavedPostsFragment.instance.downloadSelected();
		} else if (action == 2) {
			startActivity(new Intent(this, SavedProgram.class));
		} else if (action == 3) {
			finish();
		}
	}

	/**
	 * Called from onAdLoaded with the banner that just loaded; unregistering first drops any
	 * earlier view binding before the layout is inflated into nativeAdContainer.
	 */
	private void inflateNbAd(NativeBannerAd nativeBannerAd) {
		nativeBannerAd.unregisterView();

		// Create native UI using the ad metadata.
		LinearLayout adView = (LinearLayout) LayoutInflater.from(CollectionsProgram.this).inflate(R.layout.native_banner, nativeAdContainer, false);

		// Add the ad options view
		nativeAdContainer.addView(adView);
		RelativeLayout adChoicesContainer = adView.findViewById(R.id.ad_choices_container);
		AdChoicesView adChoicesView = new AdChoicesView(CollectionsProgram.this, nativeBannerAd, true);
		// Index 0 places the AdChoices view first in its container.
		adChoicesContainer.addView(adChoicesView, 0);

		TextView nativeAdTitle = adView.findViewById(R.id.native_ad_title);
		TextView nativeAdSocialContext = adView.findViewById(R.id.native_ad_social_context);
		TextView sponsoredLabel = adView.findViewById(R.id.native_ad_sponsored_label);
		AdIconView nativeAdIconView = adView.findViewById(R.id.native_icon_view);
		Button nativeAdCallToAction = adView.findViewById(R.id.native_ad_call_to_action);

		// Set the Text.
		nativeAdCallToAction.setText(nativeBannerAd.getAdCallToAction());
		// INVISIBLE rather than GONE keeps the button's space in the layout when the ad has no
		// call to action.
		nativeAdCallToAction.setVisibility(nativeBannerAd.hasCallToAction() ? View.VISIBLE : View.INVISIBLE);
		nativeAdTitle.setText(nativeBannerAd.getAdvertiserName());
		nativeAdSocialContext.setText(nativeBannerAd.getAdSocialContext());

		sponsoredLabel.setText(nativeBannerAd.getSponsoredTranslation());

		// Register the Title and CTA button to listen for clicks.
		List<View> clickableViews = new ArrayList<>();
		clickableViews.add(nativeAdTitle);
		clickableViews.add(nativeAdCallToAction);
		// Only the title and the call-to-action button take clicks; the icon view is passed
		// separately to show the ad's icon.
		nativeBannerAd.registerViewForInteraction(adView, nativeAdIconView, clickableViews);
	}

	private void loadNativeBannerAd() {
		// The placement ID comes from the fb_nb11 key that FloatingSplashActivity writes to the
		// BatchSave preferences; when that key is absent the fallback string is used.
		nativeBannerAd = new NativeBannerAd(this, batchPrefs.getString("fb_nb11", "YOUR_PLACEMENT_ID"));
		nativeBannerAd.setAdListener(new NativeAdListener() {
			@Override
			public void onMediaDownloaded(Ad ad) {
			}

			@Override
			public void onError(Ad ad, AdError adError) {
				nativeAdContainer.setVisibility(View.GONE);
			}

			@Override
			public void onAdLoaded(Ad ad) {

				// A callback for any ad other than the current nativeBannerAd hides the container
				// instead of showing it.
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
	 * When an interstitial is ready, it is shown and the action waits until it is dismissed or
	 * fails; otherwise the action runs at once and the AdClick count stays as it is.
	 */
	public void loadFullScreen(final int action) {

		if (interstitialAd.isAdLoaded()) {
			interstitialAd.show();

			interstitialAd.setAdListener(new InterstitialAdListener() {
				@Override
				public void onInterstitialDisplayed(Ad ad) {

				}

				@Override
				public void onInterstitialDismissed(Ad ad) {
					// Resetting the count restarts the two-use cycle, and reloading prepares the
					// next interstitial before the deferred action runs.
					batchEditor.putInt("AdClick", 0).apply();
					interstitialAd.loadAd();
					GoNext(action);

				}

				@Override
				public void onError(Ad ad, AdError adError) {
					GoNext(action);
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
			GoNext(action);
		}
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_collections);
		instance = this;
		getSwipeBackLayout().setEdgeTrackingEnabled(SwipeBackLayout.EDGE_LEFT);
		// The preferences must exist before the ads are created, because both placement IDs and
		// the AdClick counter are read from this store.
		batchPrefs = getSharedPreferences("BatchSave", MODE_PRIVATE);
		batchEditor = batchPrefs.edit();
		interstitialAd = new InterstitialAd(this, batchPrefs.getString("fb_int9", "YOUR_PLACEMENT_ID"));
		interstitialAd.loadAd();

		// Assigned before loadNativeBannerAd so the listener callbacks have a view to show or
		// hide.
		nativeAdContainer = findViewById(R.id.native_banner_ad_container);

		loadNativeBannerAd();

		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		// The screen size in pixels is published through static AppUtils fields.
		AppUtils.screenWidth = displaymetrics.widthPixels;
		AppUtils.screenHeight = displaymetrics.heightPixels;

		defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		adHidden = defaultPrefs.getBoolean("hideAd", true);
		prefsEditor = defaultPrefs.edit();
		adCount = defaultPrefs.getInt("adCount", 0);
		View dialogView = getLayoutInflater().inflate(R.layout.download_progress_dialog, null);
		progressDialog = new Dialog(this, R.style.CustomDialogTheme);
		progressDialog.setContentView(dialogView);
		// Not cancellable, so the dialog closes only through the Done or View buttons.
		progressDialog.setCancelable(false);
		downloadingView = dialogView.findViewById(R.id.llDownloading);
		finishedView = dialogView.findViewById(R.id.llFinished);
		dialogView.findViewById(R.id.btnDone).setOnClickListener(this);

		dialogView.findViewById(R.id.btnView).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				progressDialog.dismiss();
				startActivity(new Intent(CollectionsProgram.this, SavedProgram.class));
			}
		});
		toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		pager = findViewById(R.id.pager);
		// The adapter gets both tab titles and their count, so it serves the All and Collections
		// pages.
		pagerAdapter = new CollectionsPagerAdapter(getSupportFragmentManager(), tabTitles, tabTitles.length);
		pager.setAdapter(pagerAdapter);

		tabLayout = findViewById(R.id.tabLayout);
		tabLayout.setDistributeEvenly(true);
		tabLayout.setCustomTabColorizer(new TabTextColorizer());
		tabLayout.setViewPager(pager);
		try {
			// An optional position extra picks the starting tab, defaulting to 0; any exception is
			// swallowed and the pager keeps its current page.
			pager.setCurrentItem(getIntent().getIntExtra("position", 0));
		} catch (Exception e) {
		}

		downloadButton = findViewById(R.id.btn_download);
		downloadButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				AdCall(1);
			}
		});

		pager.setOnPageChangeListener(new PageSelectionListener());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_hashtags, menu);
		// Kept so setSelectAllVisible can toggle it; it stays null until the menu has been
		// created, hence the null check there.
		selectAllItem = menu.findItem(R.id.action_selectall);
		if (!adHidden) selectAllItem.setIcon(R.drawable.ic_select_all_pro);
		return true;
	}

	public void startDownload(ArrayList<DownloadItem> listSelected) {

		// An empty selection only shows a prompt and starts nothing.
		if (listSelected.size() <= 0) {
			Snackbar.make(pager, "Select some items first to Download", Snackbar.LENGTH_SHORT).show();
			return;
		}
		// hideDialog false, the default, runs the download inside the modal dialog; true hands it
		// to the background service and leaves the screen usable.
		boolean hideDialog = defaultPrefs.getBoolean("hideDialog", false);
		if (!hideDialog) {

			RepostDownloader downloader = new RepostDownloader(this, new DownloadCallback());
			// The dialog may still show its finished view from an earlier run, so it is reset to
			// the downloading view first.
			finishedView.setVisibility(View.GONE);
			downloadingView.setVisibility(View.VISIBLE);
			downloader.startDownload(listSelected, adHidden, progressDialog);
		} else {
			Intent notificationIntent = new Intent(this, ForegroundService.class);
			notificationIntent.setAction("com.branovel.zx.foregroundservice.action.startforeground");
			ArrayList<DownloadSource> listSources = new ArrayList<DownloadSource>();
			for (DownloadItem downloadItem : listSelected) {
				// media type 1 is downloaded from its video url
				listSources.add(downloadItem.mediaType == 1 ? new DownloadSource(downloadItem.videoUrl, downloadItem.fileName, true) : new DownloadSource(downloadItem.imageUrl, downloadItem.fileName, false));
			}
			notificationIntent.putExtra("listSources", listSources);
			startService(notificationIntent);
			// The message depends on the ForegroundService running flag as read right after
			// startService.
			Snackbar.make(pager, ForegroundService.isRunning ? "Added to download queue" : "Downloading in background", Snackbar.LENGTH_SHORT).show();
		}
	}

	class TabTextColorizer implements TabColorizer {
		@Override
		public int getIndicatorColor(int position) {
			return getResources().getColor(R.color.text_black);
		}
	}

	class PageSelectionListener implements OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int position) {
			// The download button is shown only on the All tab at position 0.
			if (position == 0) downloadButton.setVisibility(View.VISIBLE);
			else downloadButton.setVisibility(View.GONE);

		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// Up navigation goes through onBackPressed, so it is gated by the interstitial
				// just like the back key.
				onBackPressed();
				return true;
			case R.id.action_saved:
				AdCall(2);
				return true;
			case R.id.action_selectall:
				// Needs SavedPostsFragment.instance to be set.
				SavedPostsFragment.instance.toggleSelectAll();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}

	}

	@Override
	public void onBackPressed() {
		// Back does not finish directly; AdCall(3) finishes either at once or after the
		// interstitial is dismissed or fails.
		AdCall(3);
	}

	class DownloadCallback implements RepostDownloader.DownloadListener {

		@Override
		public void onSucceeded() {
			// Switches the still-open dialog from its progress view to the finished view, which
			// holds the Done and View buttons.
			finishedView.setVisibility(View.VISIBLE);
			downloadingView.setVisibility(View.GONE);
		}

		@Override
		public void onFinished(boolean cancelled) {
			// A false cancelled flag is reported as the private-profile message.
			Snackbar.make(pager, cancelled ? "Cancelled" : "This profile is private. Can not access data.", Snackbar.LENGTH_SHORT).show();
		}

		@Override
		public void onMovedToBackground() {
			Snackbar.make(pager, ForegroundService.isRunning ? "Added to download queue" : "Downloading in background", Snackbar.LENGTH_SHORT).show();
		}
	}

	public void setSelectAllVisible(boolean show) {
		if (selectAllItem != null)
			selectAllItem.setVisible(show);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btnDone:
				progressDialog.dismiss();
				// After Done, RepostDialogs decides from the default preferences whether to show a
				// rating prompt.
				RepostDialogs.showRateDialogIfNotRated(this, defaultPrefs);
				break;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if (interstitialAd != null) {
			interstitialAd.destroy();
		}
		if (nativeBannerAd != null) {
			nativeBannerAd.destroy();
		}
		// The comparison keeps the field set when a newer instance has already replaced this one.
		if (instance == this) {
			instance = null;
		}
	}
}
