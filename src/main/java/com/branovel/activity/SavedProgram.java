/*
 * Shows saved pictures and videos as two tabs of a ViewPager, with a Facebook Audience Network
 * native banner above them and a full-screen house-ad dialog. onCreate reads the "BatchSave"
 * preferences, starts the banner load, records the screen size, shows a one-time tip and wires the
 * pager to the sliding tabs. The banner listener either renders the ad through inflateNbAd or
 * hides its container. A result with request code 123 makes onActivityResult build the next ad
 * from MyApplication.accounts with showNextNativeAd, or show the pending dialog again. adShowing,
 * adDialog, adUrl and adIndex carry that ad's state between the dialog's listeners, onClick and
 * onActivityResult.
 */
package com.branovel.activity;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.facebook.ads.AdChoicesView;
import com.facebook.ads.AdError;
import com.facebook.ads.AdIconView;
import com.facebook.ads.NativeAdListener;
import com.facebook.ads.NativeBannerAd;
import com.branovel.R;
import com.branovel.adapters.SectionsPagerAdapter;
import com.branovel.sliding.ShiningButton;
import com.branovel.sliding.SlidingTabLayout;
import com.branovel.swipebacklayout.SwipeBackActivity;
import com.branovel.swipebacklayout.SwipeBackLayout;
import com.branovel.data.AppUtils;
import com.branovel.data.Credentials;
import com.branovel.data.SourceType;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class SavedProgram extends SwipeBackActivity implements
		View.OnClickListener {

	/**
	 * Assigned in onCreate, so it refers to the most recently created instance of this screen.
	 */
	public static SavedProgram instance;

	Typeface boldTypeface;

	/**
	 * The array's length is also passed as the page count, so each title here adds one page.
	 */
	CharSequence[] tabTitles = { "PICTURES", "VIDEOS" };

	public SharedPreferences defaultPrefs;
	public SharedPreferences.Editor defaultEditor;

	public NativeBannerAd nativeBannerAd;
	SharedPreferences batchPrefs;
	SharedPreferences.Editor batchEditor;
	RelativeLayout nativeAdContainer;

	/**
	 * True from the moment showNextNativeAd builds a dialog until the skip button resets it;
	 * onActivityResult reads it to choose between a new ad and the pending one.
	 */
	boolean adShowing;
	String adUrl;
	Dialog adDialog;
	/**
	 * Starts at 0 and is advanced before each use, so with three accounts successive ads come from
	 * index 1, 2, 0, 1 and so on.
	 */
	int adIndex;

	Toolbar toolbar;
	SectionsPagerAdapter pagerAdapter;
	SlidingTabLayout tabLayout;
	ViewPager viewPager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.prog_saved);

		// batchPrefs must be ready before loadNativeBannerAd(), which reads the placement id from it.
		batchPrefs = getSharedPreferences("BatchSave", MODE_PRIVATE);
		batchEditor = batchPrefs.edit();
		nativeAdContainer = findViewById(R.id.native_banner_ad_container);

		loadNativeBannerAd();

		instance = this;

		boldTypeface = Typeface.createFromAsset(getAssets(), "RoboBold.ttf");

		getSwipeBackLayout().setEdgeTrackingEnabled(SwipeBackLayout.EDGE_LEFT);

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// Published as static fields on AppUtils for other code to read.
		AppUtils.screenWidth = metrics.widthPixels;
		AppUtils.screenHeight = metrics.heightPixels;

		defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);

		toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		viewPager = findViewById(R.id.pager);

		defaultEditor = defaultPrefs.edit();
		// The key defaults to true, so the tip appears on first launch only; committing false
		// stops it from appearing again.
		if (defaultPrefs.getBoolean("hintDownload", true)) {
			RepostDialogs
			.showQuickTipDialog(SavedProgram.this, SourceType.TYPE_DOWNLOADS);
			defaultEditor.putBoolean("hintDownload", false);
			defaultEditor.commit();
		}

		pagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager(), tabTitles,
				tabTitles.length);

		viewPager.setAdapter(pagerAdapter);
		tabLayout = findViewById(R.id.tabLayout);
		tabLayout.setDistributeEvenly(true);

		tabLayout.setCustomTabColorizer(new IndicatorColorizer(this));
		tabLayout.setViewPager(viewPager);
		try {
			// The "position" extra picks the starting tab, 0 by default; any exception is ignored,
			// leaving the pager where it is.
			viewPager.setCurrentItem(getIntent().getIntExtra("position", 0));
		} catch (Exception e) {
		}
	}

	/**
	 * unregisterView releases any view this ad registered earlier before a new layout is added and
	 * registered; every call adds one more child to nativeAdContainer.
	 */
	private void inflateNbAd(NativeBannerAd nativeBannerAd) {
		// Unregister last ad
		nativeBannerAd.unregisterView();

		// Add the Ad view into the ad container.
		LayoutInflater inflater = LayoutInflater.from(SavedProgram.this);
		LinearLayout adView = (LinearLayout) inflater.inflate(R.layout.native_banner, nativeAdContainer, false);
		nativeAdContainer.addView(adView);

		// Add the AdChoices icon
		RelativeLayout adChoicesContainer = adView.findViewById(R.id.ad_choices_container);
		AdChoicesView adChoicesView = new AdChoicesView(SavedProgram.this, nativeBannerAd, true);
		adChoicesContainer.addView(adChoicesView, 0);

		// Create native UI using the ad metadata.
		TextView nativeAdTitle = adView.findViewById(R.id.native_ad_title);
		TextView nativeAdSocialContext = adView.findViewById(R.id.native_ad_social_context);
		TextView sponsoredLabel = adView.findViewById(R.id.native_ad_sponsored_label);
		AdIconView nativeAdIconView = adView.findViewById(R.id.native_icon_view);
		Button nativeAdCallToAction = adView.findViewById(R.id.native_ad_call_to_action);

		nativeAdCallToAction.setText(nativeBannerAd.getAdCallToAction());
		nativeAdCallToAction.setVisibility(
				nativeBannerAd.hasCallToAction() ? View.VISIBLE : View.INVISIBLE);
		nativeAdTitle.setText(nativeBannerAd.getAdvertiserName());
		nativeAdSocialContext.setText(nativeBannerAd.getAdSocialContext());
		sponsoredLabel.setText(nativeBannerAd.getSponsoredTranslation());

		// Register the Title and CTA button to listen for clicks.
		List<View> clickableViews = new ArrayList<>();
		clickableViews.add(nativeAdTitle);
		clickableViews.add(nativeAdCallToAction);
		// Only the title and the call-to-action button respond to clicks; the icon view is passed
		// so the SDK can fill it.
		nativeBannerAd.registerViewForInteraction(
				adView, nativeAdIconView, clickableViews);
	}

	private void loadNativeBannerAd() {
		// The placement id comes from the "fb_nb8" key in BatchSave, which is why batchPrefs is
		// read first in onCreate.
		nativeBannerAd = new NativeBannerAd(this, batchPrefs.getString("fb_nb8", "YOUR_PLACEMENT_ID"));
		nativeBannerAd.setAdListener(new NativeAdListener() {
			@Override
			public void onMediaDownloaded(com.facebook.ads.Ad ad) {

			}

			@Override
			public void onError(com.facebook.ads.Ad ad, AdError adError) {
				// A failed load collapses the container, so no empty ad row stays on screen.
				nativeAdContainer.setVisibility(View.GONE);
			}

			@Override
			public void onAdLoaded(com.facebook.ads.Ad ad) {
				// Renders only when the loaded ad is the instance held in the field; any other ad
				// hides the container.
				if (nativeBannerAd == null || nativeBannerAd != ad) {
					nativeAdContainer.setVisibility(View.GONE);
				} else {
					// Render the Native Banner
					nativeAdContainer.setVisibility(View.VISIBLE);
					inflateNbAd(nativeBannerAd);
				}

			}

			@Override
			public void onAdClicked(com.facebook.ads.Ad ad) {

			}

			@Override
			public void onLoggingImpression(com.facebook.ads.Ad ad) {

			}
		});

		nativeBannerAd.loadAd();
	}

	@Override
	public void onBackPressed() {
		try {
			// If the superclass throws IllegalStateException, finish() still closes the screen.
			super.onBackPressed();
		} catch (IllegalStateException e) {
			finish();
		}
	}
	/**
	 * Clearing adShowing before dismissing makes the next request-123 result build a fresh ad
	 * instead of reopening this one.
	 */
	class SkipAdListener implements View.OnClickListener {

		final SavedProgram activity;

		SkipAdListener(SavedProgram activity) {
			this.activity = activity;
		}

		public void onClick(View view) {
			activity.adShowing = false;
			activity.adDialog.dismiss();
		}
	}


	/**
	 * Returns false and changes nothing when the account list is null or empty. Otherwise it
	 * builds the dialog without showing it and returns true, leaving the caller to show it.
	 */
	private boolean showNextNativeAd() {

		if (MyApplication.accounts == null
				|| (MyApplication.accounts != null && MyApplication.accounts.size() <= 0))
			return false;

		adIndex++;
		// On wrap-around the index resets to 0 without writing "adCount"; only the values 1 and up
		// are committed.
		if (adIndex >= MyApplication.accounts.size()) {
			adIndex = 0;

		} else {
			defaultEditor.putInt("adCount", adIndex);
			defaultEditor.commit();
		}
		Credentials c = MyApplication.accounts.get(adIndex);

		adUrl = c.adUrl;

		LayoutInflater inflater = LayoutInflater.from(this);
		View view = inflater.inflate(R.layout.raw_my_native_ads_full, null);
		adDialog = new Dialog(this, R.style.CustomDialogTheme);
		adDialog.setContentView(view);

		final ImageView ivAd = view.findViewById(R.id.ivAd);
		final ImageView ivIcon = view.findViewById(R.id.ivAdIcon);
		final TextView tvTitle = view.findViewById(R.id.tvAppName);
		TextView tvDesc = view.findViewById(R.id.tvDesc);

		tvTitle.setText(c.appName);
		tvDesc.setText(c.description);

		ShiningButton btnInstall = view
				.findViewById(R.id.btnInstall);
		btnInstall.setOnClickListener(this);

		tvTitle.setTypeface(boldTypeface);
		tvDesc.setTypeface(AppUtils.typeface);

		String buttonLabel = c.buttonLabel;
		btnInstall.setText(buttonLabel);
		btnInstall.setTypeface(AppUtils.typeface);
		// For the three link labels only the button is clickable; for any other label the whole ad
		// view also sends its clicks to onClick.
		if (!buttonLabel.equalsIgnoreCase("Read more")
				&& !buttonLabel.equalsIgnoreCase("Visit")
				&& !buttonLabel.equalsIgnoreCase("Sign up"))
			view.setOnClickListener(this);

		view.findViewById(R.id.skip_ad).setOnClickListener(new SkipAdListener(this));

		// Picasso loads both images asynchronously; the large image shows a light grey fill until
		// it arrives.
		Picasso.with(getApplicationContext())
				.load(c.iconUrl)
				.into(ivIcon);

		Picasso.with(getApplicationContext())
				.load(c.imageUrl)
				.placeholder(new ColorDrawable(0xffeaeaea))
				.into(ivAd);
		adShowing = true;
		return true;

	}

	public void onClick(View view) {
		// Only clicks from the install button are acted on here; other ids fall through and do
		// nothing.
		if (view.getId() == R.id.btnInstall) {

			if (view instanceof ShiningButton) {
				ShiningButton shining = (ShiningButton) view;
				String buttonLabel = shining.getText().toString();
				// The link labels open adUrl with ACTION_VIEW. Every other label goes through
				// AppUtils.openUrl.
				if (buttonLabel.equalsIgnoreCase("Read more")
						|| buttonLabel.equalsIgnoreCase("Visit")
						|| buttonLabel.equalsIgnoreCase("Sign up")) {
					Intent openURL = new Intent(Intent.ACTION_VIEW, Uri.parse(adUrl));
					startActivity(openURL);
					return;
				}
			}

			AppUtils.openUrl(this, adUrl);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 123) {
			// A new ad is chosen when none is pending or the dialog is already open. Example:
			// adShowing true and a hidden dialog shows the same ad again; adShowing false calls
			// showNextNativeAd and shows the dialog only if an account existed.
			if (!adShowing || adDialog == null || adDialog.isShowing()) {
				adShowing = false;
				showNextNativeAd();
				if (adShowing)
					adDialog.show();
			} else {
				adDialog.show();
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}


	@Override
	public void onDestroy() {
		super.onDestroy();
		// Releases the banner ad's resources when the screen is destroyed.
		if (nativeBannerAd != null) {
			nativeBannerAd.destroy();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// The toolbar's up arrow takes the same path as the back key, including its
		// IllegalStateException handling.
		if (id == android.R.id.home) {
			onBackPressed();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	class IndicatorColorizer implements SlidingTabLayout.TabColorizer {

		final SavedProgram activity;

		IndicatorColorizer(SavedProgram activity) {
			this.activity = activity;
		}

		@Override
		public int getIndicatorColor(int position) {
			// Every tab position gets the same indicator colour.
			return activity.getResources().getColor(R.color.text_black);
		}
	}
}
