/*
 * Runs the app's main screen. onCreate either takes an account switch from the intent or checks
 * the stored session, requests location and storage permissions, and builds the view in
 * setupMainView; onPostCreate then adds five fragment tabs. Menu actions and the download button
 * go through AdCall, which counts clicks in the BatchSave preferences and puts a full-screen ad in
 * front of GoNext once the count reaches two. startDownload hands the selection either to a
 * progress dialog that also holds a native banner ad or to a foreground service. Billing results
 * are kept in default preferences as price and hideAd, and the static instance field lets other
 * code reach the activity.
 */
package com.branovel.activity;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTabHost;

import com.facebook.ads.Ad;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.AdError;
import com.facebook.ads.AdIconView;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.facebook.ads.NativeAdListener;
import com.facebook.ads.NativeBannerAd;
import com.branovel.R;
import com.branovel.billing.BillingHelper;
import com.branovel.billing.ProductDetails;
import com.branovel.billing.PurchaseInfo;
import com.branovel.follow.ItemsListener;
import com.branovel.collections.FeedFragment;
import com.branovel.collections.LikedFragment;
import com.branovel.collections.ProfileFragment;
import com.branovel.collections.SearchFragment;
import com.branovel.data.Credentials;
import com.branovel.data.InstagramApi;
import com.branovel.data.RepostDownloader;
import com.branovel.data.DownloadItem;
import com.branovel.data.InstagramSession;
import com.branovel.data.ForegroundService;
import com.branovel.data.DownloadSource;
import com.branovel.data.AppUtils;
import com.google.android.material.snackbar.Snackbar;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * Implements the billing listener (price, purchase check, errors) and ItemsListener, whose
 * onItemsLoaded and onComplete update MyApplication.accounts and the purchasing flag.
 */
public class InitialProgram extends AppCompatActivity implements BillingHelper.BillingListener, ItemsListener {
	public InstagramSession accountSession;
	String userId;
	SharedPreferences prefs;
	SharedPreferences.Editor prefsEditor;
	public MenuItem selectAllItem;
	public ImageButton downloadButton;
	private View downloadingView;
	private View finishedView;
	View mainLayout;
	Dialog progressDialog;
	public Menu optionsMenu;
	SmoothProgressBar progressBar;
	/**
	 * Set in setupMainView and again in onStart, so it refers to the most recently started
	 * instance; onActivityResult uses it to show the rating dialog.
	 */
	public static InitialProgram instance;
	/**
	 * Absolute paths of the picture and video save folders, built in onCreate from the public
	 * Pictures and Movies directories plus the folder_name string.
	 */
	public static String strPic;
	public static String strVideo;
	/**
	 * True when ads should be hidden; read from hideAd with a default of true, changed by
	 * PurchaseCheckTask and resetSelection, passed to RepostDownloader and used to pick the
	 * select-all icon.
	 */
	private boolean adHidden;
	boolean purchasing;
	boolean fromSwitch;
	boolean permissionGranted;
	String username;

	private BillingHelper billingProcessor;
	private static String licenseKey;
	private static String productId="";
	private static String billingId;

	public NativeBannerAd nativeBannerAd;
	RelativeLayout adContainer;

	SharedPreferences batchPrefs;
	SharedPreferences.Editor batchEditor;
	InterstitialAd fullScreenAd;

	int adCount;
	/**
	 * Set by the first back press and cleared 2000 ms later by ExitResetTask; a second press while
	 * it is true exits.
	 */
	boolean backPressedOnce = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// An account switch arrives with switchAcc true and a username extra; that path skips both
		// the login check and the follow request below.
		fromSwitch = getIntent().getBooleanExtra("switchAcc", false);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// The condition is SDK_INT >= JELLY_BEAN written as a negation; the layout-fullscreen flag
		// lets content be laid out under the status bar.
		if (!(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)) {
			getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
		}

		strPic = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/" + getString(R.string.folder_name);
		strVideo = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES) + "/" + getString(R.string.folder_name);

		accountSession = new InstagramSession(this);
		prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// With no stored value, ads count as hidden until a purchase check writes the real result.
		adHidden = prefs.getBoolean("hideAd", true);
		prefsEditor = prefs.edit();

		userId = prefs.getString("userId", "10000000001");

		AppUtils.init(getApplicationContext());

		// The permission request is issued before the login check, so it runs even when the
		// activity finishes right after.
		checkRunTimePermission();

		if (fromSwitch) {
			username = getIntent().getStringExtra("username");
		} else {
			if (!accountSession.isLoggedIn()) {
				// Request code 147 is matched in onActivityResult: RESULT_OK builds the main view
				// and RESULT_CANCELED finishes the activity.
				startActivityForResult(new Intent(getApplicationContext(), LP.class),147);
				finish();
				return;
			}

			if (getIntent().getBooleanExtra("followUs", false)) {
				// Sent only when the launching intent has followUs true; FollowCallback stores a
				// successful result in isFollowing.
				InstagramApi.instance.follow(userId, new FollowCallback());
			}
		}

		// setupMainView creates batchPrefs and both ads, so it has to run before any click can
		// reach AdCall.
		setupMainView();

		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		// Screen size in pixels is stored in AppUtils for other classes to read.
		AppUtils.screenWidth = displaymetrics.widthPixels;
		AppUtils.screenHeight = displaymetrics.heightPixels;

		// Clearing sHasPermanentMenuKey by reflection makes ViewConfiguration report no hardware
		// menu key, so the toolbar shows its overflow menu; any exception is swallowed and the
		// system value stays.
		try {
			ViewConfiguration config = ViewConfiguration.get(this);
			Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
			if (menuKeyField != null) {
				menuKeyField.setAccessible(true);
				menuKeyField.setBoolean(config, false);
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * The AdClick counter is capped at 2. Example: the first click stores 1 and goes straight to
	 * GoNext; the second stores 2 and goes to loadFullScreen. The counter only returns to 0 when
	 * an interstitial is dismissed, so while no ad is dismissed every later click tries
	 * loadFullScreen again.
	 */
	private void AdCall(int action) {
		int clicks = batchPrefs.getInt("AdClick", 0);
		if (clicks < 2) {
			clicks++;
			batchEditor.putInt("AdClick", clicks).apply();
		}

		if (batchPrefs.getInt("AdClick", 0) == 2) {
			loadFullScreen(action);
		} else {
			GoNext(action);
		}
	}

	/**
	 * Action codes: 1 downloads the visible tab's selection, 2 and 7 open SavedProgram with
	 * request code 999 (which drives the rating prompt), 3 and 4 open HashTagImagesProgram for
	 * popular or archived posts, 5 clears search history, 6 opens settings. Any other code does
	 * nothing.
	 */
	private void GoNext(int action) {
		switch (action){
			case 1:
				downClick();
				break;
			case 2:
				Intent in = new Intent(getApplicationContext(), SavedProgram.class);
				startActivityForResult(in,999);
				break;
			case 3:
				Intent popularIntent = new Intent(getApplicationContext(), HashTagImagesProgram.class);
				popularIntent.putExtra("popular", true);
				startActivity(popularIntent);
				break;
			case 4:
				Intent archivedIntent = new Intent(getApplicationContext(), HashTagImagesProgram.class);
				archivedIntent.putExtra("isArchived", true);
				startActivity(archivedIntent);
				break;
			case 5:
				SearchFragment.instance.showClearHistoryDialog();
				break;
			case 6:
				Intent settingsIntent = new Intent(getApplicationContext(), SettingsProgram.class);
				startActivity(settingsIntent);
				break;
			case 7:
				Intent ins = new Intent(getApplicationContext(), SavedProgram.class);
				startActivityForResult(ins,999);
				break;
		}
	}

	/**
	 * Both permissions are requested together under code 11111, only on API 23 and later; earlier
	 * versions grant them at install.
	 */
	private void checkRunTimePermission() {
		String[] allPermissions = {Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.WRITE_EXTERNAL_STORAGE};

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			requestPermissions(allPermissions, 11111);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == 11111) {
			// permissionGranted is overwritten on each pass, so it only holds the result of the
			// last entry. The rationale dialog can open once for each denied permission.
			for (int index = 0; index < grantResults.length; index++) {
				String permission = permissions[index];
				permissionGranted = grantResults[index] == PackageManager.PERMISSION_GRANTED;
				if (grantResults[index] == PackageManager.PERMISSION_DENIED && shouldShowRequestPermissionRationale(permission)) {
					alertView();
				}
			}

			if (permissionGranted) {
				ContextCompat.checkSelfPermission(InitialProgram.this,
						Manifest.permission.WRITE_EXTERNAL_STORAGE);
			}
		}
	}

	/**
	 * RE-TRY issues the whole permission request again; I'M SURE only closes the dialog.
	 */
	private void alertView() {
		new AlertDialog.Builder(this).setTitle("Permission Denied").setInverseBackgroundForced(true)
				.setMessage(
						"Without those permission the app is unable to save your profile. App needs to save profile image in your external storage and also need to get profile image from camera or external storage.Are you sure you want to deny this permission?")
				.setNegativeButton("I'M SURE", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						dialogInterface.dismiss();
					}
				}).setPositiveButton("RE-TRY", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				dialogInterface.dismiss();
				checkRunTimePermission();
			}
		}).show();
	}


	/**
	 * Fills a fresh native_banner layout with the loaded ad's text and registers it for clicks; it
	 * is called from onAdLoaded only when the loaded ad is the one held in the field.
	 */
	private void inflateNbAd(NativeBannerAd nativeBannerAd) {

		// Unregister last ad
		nativeBannerAd.unregisterView();

		// Add the Ad view into the ad container.
		LayoutInflater inflater = LayoutInflater.from(this);

		// attachToRoot is false and the view is added explicitly on the next line, so each loaded
		// ad appends one more view to adContainer.
		LinearLayout adView = (LinearLayout) inflater.inflate(R.layout.native_banner, adContainer, false);

		adContainer.addView(adView);

		// Add the AdChoices icon
		RelativeLayout adChoicesContainer = adView.findViewById(R.id.ad_choices_container);
		AdChoicesView adChoicesView = new AdChoicesView(this, nativeBannerAd, true);
		adChoicesContainer.addView(adChoicesView, 0);

		// Create native UI using the ad metadata.
		TextView nativeAdTitle = adView.findViewById(R.id.native_ad_title);
		TextView nativeAdSocialContext = adView.findViewById(R.id.native_ad_social_context);
		TextView sponsoredLabel = adView.findViewById(R.id.native_ad_sponsored_label);
		AdIconView nativeAdIconView = adView.findViewById(R.id.native_icon_view);
		Button nativeAdCallToAction = adView.findViewById(R.id.native_ad_call_to_action);

		// Setting the Text.
		nativeAdCallToAction.setText(nativeBannerAd.getAdCallToAction());
		nativeAdCallToAction.setVisibility(nativeBannerAd.hasCallToAction() ? View.VISIBLE : View.INVISIBLE);
		nativeAdTitle.setText(nativeBannerAd.getAdvertiserName());
		nativeAdSocialContext.setText(nativeBannerAd.getAdSocialContext());
		sponsoredLabel.setText(nativeBannerAd.getSponsoredTranslation());

		// Clickable areas of the ad.
		List<View> clickableViews = new ArrayList<>();
		clickableViews.add(nativeAdTitle);
		clickableViews.add(nativeAdCallToAction);
		// Only the title and the call-to-action button react to clicks; the icon view is passed as
		// the ad's icon.
		nativeBannerAd.registerViewForInteraction(adView, nativeAdIconView, clickableViews);
	}

	private void loadNativeBannerAd() {
		// The placement ID comes from the fb_nb4 key in BatchSave preferences, with a fallback
		// string when none is stored.
		nativeBannerAd = new NativeBannerAd(this, batchPrefs.getString("fb_nb4", "YOUR_PLACEMENT_ID"));
		nativeBannerAd.setAdListener(new NativeAdListener() {
			@Override
			public void onMediaDownloaded(Ad ad) {

			}

			@Override
			public void onError(Ad ad, AdError error) {
				adContainer.setVisibility(View.GONE);
			}

			@Override
			public void onAdLoaded(Ad ad) {
				// A callback for any ad other than the one currently in the field hides the
				// container instead of showing it.
				if (nativeBannerAd == null || nativeBannerAd != ad) {
					adContainer.setVisibility(View.GONE);
				} else {
					adContainer.setVisibility(View.VISIBLE);
					inflateNbAd(nativeBannerAd);
				}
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

	private void setupMainView() {
		setContentView(R.layout.prog_main);

		// batchPrefs and batchEditor are first set here. AdCall and loadNativeBannerAd read them, so
		// they only work after setupMainView has run.
		batchPrefs = getSharedPreferences("BatchSave", MODE_PRIVATE);
		batchEditor = batchPrefs.edit();

		// The interstitial starts loading here so it can be ready by the time AdCall reaches
		// loadFullScreen; its ID comes from fb_int4 in the same way as the banner.
		fullScreenAd = new InterstitialAd(this, batchPrefs.getString("fb_int4", "YOUR_PLACEMENT_ID"));
		fullScreenAd.loadAd();

		instance = this;
		mainLayout = findViewById(R.id.rlMain);

		setSupportActionBar(findViewById(R.id.my_toolbar));
		getSupportActionBar().setElevation(0);

		// Keys are read and BillingHelper is created only when billing is available; otherwise
		// billingProcessor stays null and productId keeps its empty default.
		AppUtils.billingAvailable = BillingHelper.isBillingAvailable(this);

		if (AppUtils.billingAvailable) {
			licenseKey = InitialProgram.this.getResources().getString(R.string.lic_key);
			billingId = InitialProgram.this.getResources().getString(R.string.billing_id);
			productId = InitialProgram.this.getResources().getString(R.string.prod_id);
			billingProcessor = new BillingHelper(this, licenseKey, billingId, this);
		}

		adCount = prefs.getInt("adCount", 0);

		LayoutInflater inflater = this.getLayoutInflater();
		View dialogLayout = inflater.inflate(R.layout.download_progress_dialog, null);
		// The dialog is built once and reused by every startDownload call; it cannot be cancelled
		// by back press or an outside touch.
		progressDialog = new Dialog(this, R.style.CustomDialogTheme);
		progressDialog.setContentView(dialogLayout);
		progressDialog.setCancelable(false);

		downloadingView = dialogLayout.findViewById(R.id.llDownloading);
		finishedView = dialogLayout.findViewById(R.id.llFinished);

		// The native banner sits inside the progress dialog, so it shows while downloads run.
		adContainer = dialogLayout.findViewById(R.id.native_banner_ad_container);
		loadNativeBannerAd();

		(dialogLayout.findViewById(R.id.btnDone)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				progressDialog.dismiss();
				// Done closes the dialog and may show the rating prompt; View opens SavedProgram
				// without a request code, so that visit does not count toward rateCount.
				RepostDialogs.showRateDialogIfNotRated(InitialProgram.this, prefs);
			}
		});

		(dialogLayout.findViewById(R.id.btnView)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				progressDialog.dismiss();
				startActivity(new Intent(getApplicationContext(), SavedProgram.class));
			}
		});

		progressBar = findViewById(R.id.google_now);

		downloadButton = findViewById(R.id.btn_download);
		downloadButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Action 1 reaches downClick after the ad step.
				AdCall(1);
			}
		});
	}

	@Override
	public void checkPurchaseStatus() {
		// The purchase lookup runs on the thread pool; PurchaseCheckTask applies the result on the
		// main thread.
		new PurchaseCheckTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
	}

	/**
	 * Walks the fragments from last to first, acts on the first visible one, and stops there; a
	 * visible fragment of any other type ends the loop without action.
	 */
	public void downClick() {
		FragmentManager fragmentManager = getSupportFragmentManager();

		if (fragmentManager != null) {
			List<Fragment> fragments = fragmentManager.getFragments();

			for (int i = fragments.size() - 1; i >= 0; i--) {
				Fragment fragment = fragments.get(i);
				if (fragment != null && fragment.isVisible()) {
					if (fragment instanceof FeedFragment) {
						// The static instance of the matching fragment class is called, not the
						// fragment object found in the list.
						FeedFragment.instance.downloadSelected();
					} else if (fragment instanceof LikedFragment) {
						LikedFragment.instance.downloadSelected();
					} else if (fragment instanceof ProfileFragment) {
						ProfileFragment.instance.downloadSelected();
					} else if (fragment instanceof PasteLinkFragment) {
						PasteLinkFragment.instance.reset();
					}
					break;
				}
			}
		}
	}

	/**
	 * When an interstitial is ready it is shown and the action waits for the ad listener:
	 * dismissal resets AdClick to 0, starts loading the next ad and then runs the action, while an
	 * error runs the action directly. With no ad loaded the action runs at once.
	 */
	public void loadFullScreen(int action) {
		if (fullScreenAd.isAdLoaded()) {
			fullScreenAd.show();
			fullScreenAd.setAdListener(new InterstitialAdListener() {
				@Override
				public void onInterstitialDisplayed(Ad ad) {

				}

				@Override
				public void onInterstitialDismissed(Ad ad) {
					batchEditor.putInt("AdClick", 0).apply();

					// Load the interstitial ad
					fullScreenAd.loadAd();
					GoNext(action);
				}

				@Override
				public void onError(Ad ad, AdError error) {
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

	public void setDownloadButtonVisibility(int visibility) {
		downloadButton.setVisibility(visibility);
	}

	public void setActionBarTitle(String title) {
		getSupportActionBar().setTitle(title);
	}

	/**
	 * An empty list only shows a Snackbar. The hideDialog preference chooses between
	 * RepostDownloader with the progress dialog (reset to its downloading view first) and the
	 * foreground service.
	 */
	public void startDownload(ArrayList<DownloadItem> list) {
		if (list.size() <= 0) {
			Snackbar.make(mainLayout, "Select some items first to Download", Snackbar.LENGTH_SHORT).show();
			return;
		}

		if (!prefs.getBoolean("hideDialog", false)) {
			RepostDownloader downloader = new RepostDownloader(InitialProgram.this, new DownloadCallback());
			finishedView.setVisibility(View.GONE);
			downloadingView.setVisibility(View.VISIBLE);
			downloader.startDownload(list, adHidden, progressDialog);
		} else {
			Intent intent = new Intent(InitialProgram.this, ForegroundService.class);
			intent.setAction("com.branovel.zx.foregroundservice.action.startforeground");

			ArrayList<DownloadSource> sources = new ArrayList<>();

			for (DownloadItem item : list) {
				// Items with mediaType 1 become video sources built from videoUrl with flag true;
				// every other type becomes an image source built from imageUrl with flag false.
				sources.add(item.mediaType == 1 ? new DownloadSource(item.videoUrl, item.fileName, true)
						: new DownloadSource(item.imageUrl, item.fileName, false));
			}

			intent.putExtra("listSources", sources);
			startService(intent);
			// The message depends on ForegroundService.isRunning at the moment it is read: queued
			// if true, background download otherwise.
			Snackbar.make(mainLayout, ForegroundService.isRunning ? "Added to download queue" : "Downloading in background",
					Snackbar.LENGTH_SHORT).show();
		}
	}

	public void setSelectAllVisible(boolean visible) {
		if (selectAllItem != null) {
			selectAllItem.setVisible(visible);
		}
	}

	public void logoutAndFinish() {
		accountSession.logout();
		finish();
	}

	/**
	 * Clears cached accounts and switches to ad-free state: adHidden becomes true, the feed drops
	 * its ad rows, and select-all gets its normal icon.
	 */
	public void resetSelection() {
		MyApplication.accounts = null;

		purchasing = false;
		adHidden = true;
		FeedFragment.instance.removeAdRows();
		selectAllItem.setIcon(R.drawable.downloads_select_all);
	}

	@Override
	public void onBillingError(int errorCode, Throwable error) {

	}

	@Override
	public void onPurchaseResult(String productId, PurchaseInfo info) {

	}

	@Override
	public void loadPrice() {
		new AsyncTask<Void, Void, ProductDetails>() {
			@Override
			protected ProductDetails doInBackground(Void... params) {
				ProductDetails skuDetails = billingProcessor.getProductDetails(productId);
				return skuDetails;
			}

			@Override
			protected void onPostExecute(ProductDetails skuDetails) {
				if (skuDetails != null) {
					boolean purchased = billingProcessor.isPurchased(productId);
					prefsEditor.putString("price", skuDetails.priceText);
					prefsEditor.putBoolean("hideAd", purchased);

					// commit writes synchronously on the main thread, unlike the apply calls used
					// for AdClick.
					prefsEditor.commit();
				}
				super.onPostExecute(skuDetails);
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
	}

	@Override
	public void onItemsLoaded(ArrayList<Credentials> accounts) {
		// A null list leaves the previously stored accounts in place.
		if (accounts != null) {
			MyApplication.accounts = accounts;
		}
	}

	@Override
	public void onComplete() {
		purchasing = false;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// rateCount is read before it is incremented. Example: starting from 0, the first return
		// from SavedProgram stores 1, the second stores 2, and the third finds 2 and shows the
		// dialog, as does the seventh (6), unless neverRate is set.
		if (requestCode == 999) {
			int rateCount = prefs.getInt("rateCount", 0);
			boolean neverRate = prefs.getBoolean("neverRate",false);

			if ((rateCount == 2 || prefs.getInt("rateCount", 0) == 6) && !neverRate) {
				RepostDialogs.showRateDialog(InitialProgram.instance, prefs);
			}

			prefsEditor.putInt("rateCount", rateCount + 1);
			prefsEditor.commit();
		}

		// Request 147 is the login screen started from onCreate.
		if (requestCode == 147 && resultCode == RESULT_OK) {
			setupMainView();
		} else if (requestCode == 147 && resultCode == RESULT_CANCELED) {
			finish();
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		// The first press only shows a toast and schedules ExitResetTask; the default back
		// behavior runs only when a second press arrives within 2000 ms.
		if (backPressedOnce) {
			super.onBackPressed();
			return;
		}
		backPressedOnce = true;
		Toast.makeText(this, "back again to exit", Toast.LENGTH_SHORT).show();
		new Handler().postDelayed(new ExitResetTask(), 2000L);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		optionsMenu = menu;
		selectAllItem = menu.findItem(R.id.action_selectall);
		if (!adHidden) {
			selectAllItem.setIcon(R.drawable.ic_select_all_pro);
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Downloads, popular, archived, clear history and settings all pass through AdCall with
		// their action codes; select-all skips the ad step.
		switch (item.getItemId()) {
			case R.id.action_downloads:
				AdCall(2);
				return true;
			case R.id.action_popular:
				AdCall(3);
				return true;
			case R.id.action_archived:
				AdCall(4);
				return true;
			case R.id.action_clear_history:
				AdCall(5);
				return true;
			case R.id.action_selectall:
				// Fragments are walked from last to first. The method returns false as soon as it
				// meets a null or hidden one; before that, each visible feed, liked or profile
				// fragment toggles its selection through its class's static instance.
				FragmentManager fragmentManager = getSupportFragmentManager();
				if (fragmentManager != null) {
					List<Fragment> fragments = fragmentManager.getFragments();
					for (int i = fragments.size() - 1; i >= 0; i--) {
						Fragment fragment = fragments.get(i);
						if (fragment == null || !fragment.isVisible()) {
							return false;
						}
						if (fragment instanceof FeedFragment) {
							FeedFragment.instance.toggleSelectAll();
						} else if (fragment instanceof LikedFragment) {
							LikedFragment.instance.toggleSelectAll();
						} else if (fragment instanceof ProfileFragment) {
							ProfileFragment.instance.toggleSelectAll();
						}
					}
				}
				return true;
			case R.id.action_settings:
				AdCall(6);
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Five tabs are added in the order home, search, copy, liked, profile; only the feed tab's
		// arguments carry the switch flag and username.
		try {
			FragmentTabHost mTabHost = findViewById(R.id.tabhost);
			mTabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);
			mTabHost.getTabWidget().setShowDividers(LinearLayout.SHOW_DIVIDER_NONE);

			Bundle bundle = new Bundle();
			if (fromSwitch) {
				bundle.putBoolean("fromSwitch", true);
				bundle.putString("username", username);
			}

			mTabHost.addTab(mTabHost.newTabSpec("home").setIndicator("",
					getResources().getDrawable(R.drawable.feed_btn_selector_tab)),
					FeedFragment.class, bundle);
			mTabHost.addTab(mTabHost.newTabSpec("search").setIndicator("",
					getResources().getDrawable(R.drawable.search_btn_selector_tab)),
					SearchFragment.class, new Bundle());
			mTabHost.addTab(mTabHost.newTabSpec("copy").setIndicator("",
					getResources().getDrawable(R.drawable.copy_btn_selector_tab)),
					PasteLinkFragment.class, new Bundle());
			mTabHost.addTab(mTabHost.newTabSpec("liked").setIndicator("",
					getResources().getDrawable(R.drawable.like_btn_selector_tab)),
					LikedFragment.class, new Bundle());
			mTabHost.addTab(mTabHost.newTabSpec("profile").setIndicator("",
					getResources().getDrawable(R.drawable.user_btn_selector_tab)),
					ProfileFragment.class, new Bundle());

			mTabHost.getTabWidget().setStripEnabled(false);

			TabWidget tabWidget = mTabHost.getTabWidget();
			for (int i = 0; i < tabWidget.getChildCount(); i++) {
				View v = tabWidget.getChildAt(i);
				v.setPadding(0, 0, 0, 0);
			}

		} catch (Exception ignored) {
			// Any failure while building the tabs tells the user to restart and closes the
			// activity.
			try {
				Toast.makeText(getApplicationContext(), "Please Restart App", Toast.LENGTH_SHORT).show();
				finish();
			} catch (Exception ignored1) {
			}
		}
	}

	@Override
	public void onStart() {
		// Refreshes the static reference so it points at this activity each time it starts.
		instance = this;
		super.onStart();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// The null checks cover an activity that finished before setupMainView created the ads.
		if (fullScreenAd != null) {
			fullScreenAd.destroy();
		}
		if (nativeBannerAd != null) {
			nativeBannerAd.destroy();
		}
	}

	/**
	 * Receives RepostDownloader results: success switches the dialog to its finished view, and the
	 * other outcomes show a Snackbar on the main layout.
	 */
	class DownloadCallback implements RepostDownloader.DownloadListener {
		DownloadCallback() {
		}

		@Override
		public void onSucceeded() {
			finishedView.setVisibility(View.VISIBLE);
			downloadingView.setVisibility(View.GONE);
		}

		@Override
		public void onFinished(boolean cancelled) {
			// cancelled false is reported as a private profile, and true as a user cancel.
			Snackbar.make(mainLayout, !cancelled ? "This profile is private. Can not access data."
					: "Cancelled", Snackbar.LENGTH_SHORT).show();
		}

		@Override
		public void onMovedToBackground() {
			Snackbar.make(mainLayout, ForegroundService.isRunning ? "Added to download queue"
					: "Downloading in background", Snackbar.LENGTH_SHORT).show();
		}
	}

	class ExitResetTask implements Runnable {
		ExitResetTask() {
		}

		@Override
		public void run() {
			backPressedOnce = false;
		}
	}

	/**
	 * A failure is ignored; only a successful response sets isFollowing.
	 */
	class FollowCallback implements Callback {
		FollowCallback() {
		}

		@Override
		public void onFailure(Call call, IOException e) {
		}

		@Override
		public void onResponse(Call call, Response response) {
			if (response.isSuccessful()) {
				prefsEditor.putBoolean("isFollowing", true);
				prefsEditor.commit();
			}
		}
	}

	/**
	 * Checks ownership of productId off the main thread and stores it as hideAd and adHidden. When
	 * the product is owned, it repeats resetSelection's state changes except removing the feed's
	 * ad rows, and null-checks the menu item because the menu may not be created yet.
	 */
	class PurchaseCheckTask extends AsyncTask<Void, Void, Boolean> {
		PurchaseCheckTask(InitialProgram instagramDownloaderActivity) {
		}

		@Override
		protected Boolean doInBackground(Void... voidArr) {
			return billingProcessor.isPurchased(productId);
		}

		@Override
		protected void onPostExecute(Boolean hasPurchased) {
			prefsEditor.putBoolean("hideAd", hasPurchased);
			prefsEditor.commit();
			adHidden = hasPurchased;

			if (hasPurchased) {
				MyApplication.accounts = null;

				InitialProgram.this.purchasing = false;
				InitialProgram.this.adHidden = true;
				if (selectAllItem != null) InitialProgram.this.selectAllItem.setIcon(R.drawable.downloads_select_all);
			}

			super.onPostExecute(hasPurchased);
		}
	}
}
