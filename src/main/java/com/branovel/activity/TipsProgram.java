/*
 * Shows a help screen of six tip notes with a rate button and a native banner ad, and lets the
 * user leave by swiping from the left edge or with the up arrow. onCreate sets up the layout and
 * preferences, then starts the ad load. The ad listener later either hides the ad container or
 * fills it through inflateNbAd. Tapping the rate button stores a flag and opens the app's store
 * listing.
 */
package com.branovel.activity;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.ads.Ad;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.AdError;
import com.facebook.ads.AdIconView;
import com.facebook.ads.NativeAdListener;
import com.facebook.ads.NativeBannerAd;
import com.branovel.R;
import com.branovel.swipebacklayout.SwipeBackActivity;
import com.branovel.swipebacklayout.SwipeBackLayout;
import com.branovel.data.InstagramApi;
import com.branovel.data.AppUtils;

import java.util.ArrayList;
import java.util.List;

public class TipsProgram extends SwipeBackActivity implements View.OnClickListener {
    /**
     * Set by loadNativeBannerAd; the listener compares each loaded ad against it, so only the
     * current request is shown.
     */
    public NativeBannerAd nativeBannerAd;
    RelativeLayout nativeBannerAdContainer;

    SharedPreferences.Editor preferencesEditor;
    SharedPreferences preferences;

    /**
     * Builds the ad view from the native_banner layout, fills it with the ad's texts and binds it
     * so the ad library tracks impressions and clicks on it.
     */
    private void inflateNbAd(NativeBannerAd bannerAd) {
        // Detaches the ad from any view it was bound to earlier, so it can be registered again
        // with the new layout.
        bannerAd.unregisterView();
        // Inflated with attachToRoot false so the root comes back as the LinearLayout, which is
        // then added to the container on the next line.
        LinearLayout adViews = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.native_banner, this.nativeBannerAdContainer, false);
        this.nativeBannerAdContainer.addView(adViews);
        RelativeLayout adChoicesContainer = adViews.findViewById(R.id.ad_choices_container);
        AdChoicesView adChoicesView = new AdChoicesView(this, bannerAd, true);
        adChoicesContainer.addView(adChoicesView, 0);
        TextView nativeAdTitle = adViews.findViewById(R.id.native_ad_title);
        TextView nativeAdSocialContext = adViews.findViewById(R.id.native_ad_social_context);
        TextView sponsoredLabel = adViews.findViewById(R.id.native_ad_sponsored_label);
        AdIconView nativeAdIconView = adViews.findViewById(R.id.native_icon_view);
        Button nativeAdCallToAction = adViews.findViewById(R.id.native_ad_call_to_action);
        nativeAdCallToAction.setText(bannerAd.getAdCallToAction());
        // INVISIBLE rather than GONE keeps the button's space in the layout when the ad has no
        // call to action.
        nativeAdCallToAction.setVisibility(bannerAd.hasCallToAction() ? View.VISIBLE : View.INVISIBLE);
        nativeAdTitle.setText(bannerAd.getAdvertiserName());
        nativeAdSocialContext.setText(bannerAd.getAdSocialContext());
        sponsoredLabel.setText(bannerAd.getSponsoredTranslation());
        // Only the title and the call-to-action button respond to taps; the icon view is passed
        // separately as the ad's icon.
        List<View> clickableViews = new ArrayList<>();
        clickableViews.add(nativeAdTitle);
        clickableViews.add(nativeAdCallToAction);
        bannerAd.registerViewForInteraction(adViews, nativeAdIconView, clickableViews);
    }

    private void loadNativeBannerAd() {
        // The placement id is read from the "BatchSave" preferences under key "fb_nb12", so
        // preferences must already be assigned; when the key is absent the given default string is
        // used.
        this.nativeBannerAd = new NativeBannerAd(this, preferences.getString("fb_nb12", "YOUR_PLACEMENT_ID"));
        this.nativeBannerAd.setAdListener(new NativeAdListener() {

            @Override
            public void onError(Ad ad, AdError adError) {
                // On a load failure the container is collapsed so it leaves no empty space.
                TipsProgram.this.nativeBannerAdContainer.setVisibility(View.GONE);
            }

            @Override
            public void onAdLoaded(Ad ad) {
                // Hides the container if the field was cleared or points to another ad since this
                // request, so a stale ad is never rendered.
                if (TipsProgram.this.nativeBannerAd == null || TipsProgram.this.nativeBannerAd != ad) {
                    TipsProgram.this.nativeBannerAdContainer.setVisibility(View.GONE);
                    return;
                }
                TipsProgram.this.nativeBannerAdContainer.setVisibility(View.VISIBLE);
                TipsProgram.this.inflateNbAd(TipsProgram.this.nativeBannerAd);
            }

            @Override
            public void onAdClicked(Ad ad) {
            }

            @Override
            public void onLoggingImpression(Ad ad) {
            }

            @Override
            public void onMediaDownloaded(Ad ad) {
            }
        });
        // Loading is asynchronous; the result arrives through the listener above.
        this.nativeBannerAd.loadAd();
    }


    @Override
    public void onClick(View view) {
        // Only the rate button is handled; any other view sent to this listener is ignored.
        if (view.getId() != R.id.btnRate) {
            return;
        }
        // Writes "neverRate" to the default preferences, a different file from "BatchSave";
        // commit() saves it synchronously before the store opens.
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean("neverRate", true).commit();
        try {
            // Tries the market URL first; if no installed app handles it,
            // ActivityNotFoundException leads to the store web URL instead.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(InstagramApi.instance.marketUrl())));
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(InstagramApi.instance.playStoreUrl())));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_tips_program);
        // Only the left edge starts the swipe gesture that closes the screen.
        getSwipeBackLayout().setEdgeTrackingEnabled(SwipeBackLayout.EDGE_LEFT);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The preferences must be set before loadNativeBannerAd() reads the placement id from them.
        preferences = getSharedPreferences("BatchSave", Context.MODE_PRIVATE);
        preferencesEditor = preferences.edit();
        nativeBannerAdContainer = findViewById(R.id.native_banner_ad_container);
        loadNativeBannerAd();
        findViewById(R.id.btnRate).setOnClickListener(this);
        ((TextView) findViewById(R.id.tvRate)).setTypeface(AppUtils.typeface);
        ((TextView) findViewById(R.id.tvNote1)).setText(RepostDialogs.toSpanned(getString(R.string.hint_feed)));
        ((TextView) findViewById(R.id.tvNote2)).setText(RepostDialogs.toSpanned(getString(R.string.hint_username)));
        ((TextView) findViewById(R.id.tvNote3)).setText(RepostDialogs.toSpanned(getString(R.string.hint_dp)));
        ((TextView) findViewById(R.id.tvNote4)).setText(RepostDialogs.toSpanned(getString(R.string.hint_story)));
        ((TextView) findViewById(R.id.tvNote5)).setText(RepostDialogs.toSpanned(getString(R.string.hint_download)));
        ((TextView) findViewById(R.id.tvNote6)).setText(RepostDialogs.toSpanned(getString(R.string.hint_swipe)));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(item);
        }
        // The up arrow closes the screen, and the item is still passed on to the superclass.
        finish();
        return super.onOptionsItemSelected(item);
    }
}
