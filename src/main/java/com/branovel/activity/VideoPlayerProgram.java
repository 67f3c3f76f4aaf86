/*
 * Plays one local video file named by the launching intent. A thumbnail made in the background
 * stays on screen until the first tap; after that, taps on the container or the play button toggle
 * play and pause. A Handler-posted runnable polls the VideoView every 500 ms to move the seek bar
 * and the elapsed-time label, and MediaPlayer callbacks set the duration, reset the view on
 * completion and offer an outside player on error. Back navigation and the delete item pass
 * through a click counter in shared preferences, which shows a loaded interstitial ad on the
 * second counted action before going on. The activity also shows a native banner ad and can share,
 * repost or open the file through a FileProvider content URI.
 */
package com.branovel.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.net.ParseException;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.core.content.FileProvider;

import com.facebook.ads.Ad;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.AdError;
import com.facebook.ads.AdIconView;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.facebook.ads.NativeAdListener;
import com.facebook.ads.NativeBannerAd;
import com.branovel.R;
import com.branovel.collections.SavedVideosFragment;
import com.branovel.swipebacklayout.SwipeBackActivity;
import com.branovel.swipebacklayout.SwipeBackLayout;
import com.branovel.data.AppUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Implements the seek bar listener so that initViews can register the activity itself for seek bar
 * events; only the release of a drag acts on them.
 */
public class VideoPlayerProgram extends SwipeBackActivity implements SeekBar.OnSeekBarChangeListener {

    ImageView thumbnailView;
    ImageButton playButton;
    SeekBar seekBar;
    TextView startTimeText;
    TextView endTimeText;
    VideoView videoView;
    RelativeLayout videoContainer;
    /**
     * Tracks the play state the user asked for. PlayPauseClickListener flips it,
     * CompletionListener clears it, and onStopTrackingTouch resumes playback only when it is true.
     */
    boolean isPlaying = false;
    /**
     * Length in milliseconds, set in PreparedListener; it stays 0 until the player is prepared. It
     * serves as the seek bar maximum, and progressUpdater compares the position against it.
     */
    int duration = 0;
    String videoPath = "";
    /**
     * Created while the activity is constructed, so the runnables it posts run on that thread and
     * may touch views.
     */
    Handler handler = new Handler();
    RelativeLayout nativeAdContainer;
    public NativeBannerAd nativeBannerAd;
    /**
     * Read from the "index" extra with a default of 0; onActivityResult refreshes the saved list
     * only when this is not negative.
     */
    int index;
    /**
     * Text after the last dot of videoPath, so "/x/clip.mkv" gives "mkv". With no dot, lastIndexOf
     * returns -1 and the whole path is kept.
     */
    String fileExtension;
    InterstitialAd interstitialAd;
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    /**
     * True while the still image is shown in place of the VideoView; the first tap swaps the two,
     * and completion swaps them back.
     */
    boolean showingThumbnail = true;
    View.OnClickListener playPauseListener = new PlayPauseClickListener();
    /**
     * Set in onCreate; showDeleteDialog uses it as the Context for the media scan.
     */
    public static VideoPlayerProgram instance;
    /**
     * Holds which hide option was picked, so that onActivityResult closes the player only after a
     * move.
     */
    private boolean doCut;

    /**
     * Counts counted actions in the "AdClick" preference, stopping at 2. For example, the first
     * action goes 0 to 1 and goes on at once, while the second goes 1 to 2 and tries the
     * interstitial. Only a dismissed interstitial resets the count, so while no ad is loaded,
     * every later action tries again. Type 1 means delete and type 2 means leave.
     */
    private void AdCall(int type) {
        int clickValue = prefs.getInt("AdClick", 0);

        if (clickValue < 2)
            prefsEditor.putInt("AdClick", ++clickValue).apply();

        // apply() updates the in-memory preferences at once, so this read already sees the
        // increment.
        if (prefs.getInt("AdClick", 0) == 2)
            loadFullScreen(type);
        else
            GoNext(type);
    }

    /**
     * Type 1 opens the delete confirmation, type 2 pauses playback and closes the activity, and
     * any other value does nothing.
     */
    private void GoNext(int type) {
        if (type == 1) {
            showDeleteDialog();
        } else if (type == 2) {
            if (videoView != null && videoView.isPlaying())
                videoView.pause();
            finish();
        }
    }

    private void inflateNbAd(NativeBannerAd nativeBannerAd) {

        // Drops any earlier view binding before new views are registered for this ad.
        nativeBannerAd.unregisterView();

        // Add the Ad view into the ad container.
        LayoutInflater inflater = LayoutInflater.from(this);
        // Inflate the Ad view.
        LinearLayout adView = (LinearLayout) inflater.inflate(R.layout.native_banner, nativeAdContainer, false);
        // Inflated with attachToRoot false to get the container's layout params, then added by
        // hand.
        nativeAdContainer.addView(adView);

        // Create native UI using the ad metadata.
        RelativeLayout adChoicesContainer = adView.findViewById(R.id.ad_choices_container);
        // Index 0 puts the AdChoices view before any other child of its container.
        adChoicesContainer.addView(new AdChoicesView(this, nativeBannerAd, true), 0);

        TextView nativeAdTitle = adView.findViewById(R.id.native_ad_title);
        TextView nativeAdSocialContext = adView.findViewById(R.id.native_ad_social_context);
        TextView sponsoredLabel = adView.findViewById(R.id.native_ad_sponsored_label);
        AdIconView nativeAdIconView = adView.findViewById(R.id.native_icon_view);
        Button nativeAdCallToAction = adView.findViewById(R.id.native_ad_call_to_action);

        // Set the Text.
        nativeAdCallToAction.setText(nativeBannerAd.getAdCallToAction());
        // INVISIBLE rather than GONE keeps the button's space, so the layout does not shift.
        nativeAdCallToAction.setVisibility(
                nativeBannerAd.hasCallToAction() ? View.VISIBLE : View.INVISIBLE);
        nativeAdTitle.setText(nativeBannerAd.getAdvertiserName());
        nativeAdSocialContext.setText(nativeBannerAd.getAdSocialContext());
        sponsoredLabel.setText(nativeBannerAd.getSponsoredTranslation());

        // Register the Title and CTA button to listen for clicks.
        List<View> clickableViews = new ArrayList<>();
        clickableViews.add(nativeAdTitle);
        clickableViews.add(nativeAdCallToAction);
        // Only the title and the call-to-action button take clicks; the icon view is passed as the
        // ad's icon.
        nativeBannerAd.registerViewForInteraction(adView, nativeAdIconView, clickableViews);
    }

    private void loadNativeBannerAd() {

        // The placement id comes from the "fb_nb6" preference, with a fixed default string when it
        // is missing.
        nativeBannerAd = new NativeBannerAd(this, prefs.getString("fb_nb6", "YOUR_PLACEMENT_ID"));
        nativeBannerAd.setAdListener(new NativeAdListener() {
            @Override
            public void onError(Ad ad, AdError error) {
                nativeAdContainer.setVisibility(View.GONE);
            }

            @Override
            public void onAdLoaded(Ad ad) {
                // Ignores a load callback for any ad other than the one held in the field, and
                // hides the container instead.
                if (nativeBannerAd == null || nativeBannerAd != ad) {
                    nativeAdContainer.setVisibility(View.GONE);
                } else {
                    nativeAdContainer.setVisibility(View.VISIBLE);
                    // Inflate Native Banner Ad into Container
                    inflateNbAd(nativeBannerAd);
                }
            }

            @Override
            public void onAdClicked(Ad ad) {

            }

            @Override
            public void onLoggingImpression(Ad ad) {

            }

            @Override
            public void onMediaDownloaded(com.facebook.ads.Ad ad) {

            }
        });
        // Loads asynchronously; the container stays as laid out until onAdLoaded or onError runs.
        nativeBannerAd.loadAd();
    }

    /**
     * The params are ignored, and the path is read from the videoPath field. doInBackground runs
     * off the main thread and onPostExecute runs back on it. When no frame can be decoded,
     * createVideoThumbnail returns null and the image is cleared.
     */
    public class ThumbnailTask extends AsyncTask<String, Void, Bitmap> {

        protected Bitmap loadThumbnail(String... params) {
            return createThumbnail(params);
        }

        protected void applyThumbnail(Bitmap thumbnail) {
            setThumbnail(thumbnail);
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            return loadThumbnail(params);
        }

        protected void onPostExecute(Bitmap params) {
            applyThumbnail(params);
        }

        protected Bitmap createThumbnail(String... params) {
            return ThumbnailUtils.createVideoThumbnail(videoPath, MediaStore.Images.Thumbnails.FULL_SCREEN_KIND);
        }

        protected void setThumbnail(Bitmap thumbnail) {
            thumbnailView.setImageBitmap(thumbnail);
        }
    }

    /**
     * Pausing removes the pending progress tick. Starting first seeks to the seek bar position,
     * which is in milliseconds because its max is the duration, so progress 12000 resumes at 12 s;
     * the first tick is then scheduled 500 ms later.
     */
    class PlayPauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (showingThumbnail) {
                thumbnailView.setVisibility(View.GONE);
                videoView.setVisibility(View.VISIBLE);
                showingThumbnail = false;
            }

            if (isPlaying) {
                videoView.pause();
                handler.removeCallbacks(progressUpdater);
                playButton.setVisibility(View.VISIBLE);
            } else {
                videoView.seekTo(seekBar.getProgress());
                videoView.start();
                handler.postDelayed(progressUpdater, 500);
                playButton.setVisibility(View.GONE);
            }
            isPlaying = !isPlaying;
        }
    }

    Runnable stopUpdater = new Runnable() {
        @Override
        public void run() {
            handler.removeCallbacks(stopUpdater);
        }
    };

    /**
     * Puts the screen back in its first state. Because progress is 0, the next tap seeks to the
     * start.
     */
    class CompletionListener implements MediaPlayer.OnCompletionListener {
        @Override
        public void onCompletion(MediaPlayer mp) {
            playButton.setVisibility(View.VISIBLE);
            seekBar.setProgress(0);
            startTimeText.setText("00:00");
            handler.removeCallbacks(progressUpdater);
            isPlaying = false;
            thumbnailView.setVisibility(View.VISIBLE);
            videoView.setVisibility(View.GONE);
            showingThumbnail = true;
        }
    }

    /**
     * The seek bar max becomes the duration in milliseconds, and the end label shows it, so 95000
     * ms shows "01:35".
     */
    class PreparedListener implements MediaPlayer.OnPreparedListener {
        @Override
        public void onPrepared(MediaPlayer mp) {
            duration = videoView.getDuration();
            seekBar.setMax(duration);
            startTimeText.setText("00:00");
            try {
                endTimeText.setText("" + formatTime(duration));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The data set from the raw path is replaced by the FileProvider content URI, whose authority
     * has to match the provider the app declares. The MIME type is always video/mp4, whatever the
     * extension.
     */
    class OpenWithClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(videoPath));
            File videoFile = new File(videoPath);

            Uri videoURI = FileProvider.getUriForFile(VideoPlayerProgram.this, "com.branovel.fileprovider", videoFile);

            intent.setDataAndType(videoURI, "video/mp4");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException n) {
                Toast.makeText(VideoPlayerProgram.this, "No app found to play video", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Has to run after setContentView. It wires both tap targets to the same play/pause listener,
     * and it sets the action bar title only when the file exists.
     */
    private void initViews() {
        videoView = findViewById(R.id.vvScreen);

        thumbnailView = findViewById(R.id.ivScreen);

        seekBar = findViewById(R.id.sbVideo);
        seekBar.setOnSeekBarChangeListener(this);

        startTimeText = findViewById(R.id.tvStartVideo);
        endTimeText = findViewById(R.id.tvEndVideo);

        startTimeText.setTypeface(AppUtils.typeface);
        endTimeText.setTypeface(AppUtils.typeface);

        videoContainer = findViewById(R.id.flVideoView);
        videoContainer.setOnClickListener(playPauseListener);

        playButton = findViewById(R.id.btnPlayVideo);
        playButton.setOnClickListener(playPauseListener);

        // Reads the same extra that onCreate already stored.
        videoPath = getIntent().getStringExtra("videoPath");

        File video = new File(videoPath);

        if (video.exists()) {
            getSupportActionBar().setTitle("" + video.getName());
        }
    }

    /**
     * Gives whole minutes and the seconds left over, with no hours and no cap at 59 minutes. For
     * example, 3725000 ms is 62 minutes, and 3725 - 3720 leaves 5 seconds, giving "62:05".
     */
    @SuppressLint({"NewApi", "DefaultLocale"})
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public static String formatTime(long millis) {
        return String.format("%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(millis),
                TimeUnit.MILLISECONDS.toSeconds(millis)
                        - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis)));
    }

    /**
     * Reuses the delete layout with relabelled buttons. Both buttons store doCut before launching
     * the activity named by the action string with request code 216, so onActivityResult can tell
     * a move from a copy. A failed launch is ignored, and the dialog closes either way.
     */
    private void showHideOptionsDialog(final ArrayList<String> videoPaths) {
        final Dialog dialog = new Dialog(this, R.style.CustomDialogTheme);

        View view = getLayoutInflater().inflate(R.layout.dialog_delete, null);

        TextView tvTitle = view.findViewById(R.id.textView1);
        tvTitle.setTypeface(AppUtils.typeface);
        tvTitle.setText("HIDE OPTIONS");

        TextView tvDialogText = view.findViewById(R.id.tv_dialogText);
        tvDialogText.setTypeface(AppUtils.typeface);
        tvDialogText.setText("choose option for your video");

        dialog.setContentView(view);

        ((TextView) view.findViewById(R.id.tvDelete)).setText("MOVE");
        ((TextView) view.findViewById(R.id.tvCancel)).setText("KEEP A COPY");

        view.findViewById(R.id.rlDelete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doCut = true;
                Intent intent = new Intent("ACTION_INSTA_SHARE_ACTIVITY");
                intent.putExtra("doCut", true);
                intent.putExtra("type", "insta_vids");
                intent.putStringArrayListExtra(Intent.EXTRA_STREAM, videoPaths);
                try {
                    startActivityForResult(intent, 216);
                } catch (Exception e) {
                    // ignored
                }
                dialog.dismiss();
            }
        });

        view.findViewById(R.id.rlCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doCut = false;
                Intent intent = new Intent("ACTION_INSTA_SHARE_ACTIVITY");
                intent.putExtra("doCut", false);
                intent.putExtra("type", "insta_vids");
                intent.putStringArrayListExtra(Intent.EXTRA_STREAM, videoPaths);
                try {
                    startActivityForResult(intent, 216);
                } catch (Exception e) {
                    // ignored
                }
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Shows a toast and then a dialog offering an outside player. Returning true marks the error
     * as handled, so the completion listener is not called for it.
     */
    class ErrorListener implements MediaPlayer.OnErrorListener {
        @Override
        public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
            Toast.makeText(getApplicationContext(), "Video Player Not Supproting", Toast.LENGTH_SHORT).show();
            final View dialogView = getLayoutInflater().inflate(R.layout.player_dialog, null);

            TextView tvDialogText = dialogView.findViewById(R.id.tv_dialogText);

            TextView tvCancel = dialogView.findViewById(R.id.tvCancel);
            TextView tvDelete = dialogView.findViewById(R.id.tvDelete);

            tvCancel.setTypeface(AppUtils.typeface);
            tvDelete.setTypeface(AppUtils.typeface);

            // The layout's own text is kept, and the extension is put before it, so "mkv" gives
            // ".mkv " followed by that text.
            String txt = (String) tvDialogText.getText();

            tvDialogText.setTypeface(AppUtils.typeface);
            tvDialogText.setText("." + fileExtension + " " + txt);
            final Dialog dialog = new Dialog(VideoPlayerProgram.this, android.R.style.Theme_Translucent_NoTitleBar);
            dialog.setContentView(dialogView);

            RippleView rvIntent = dialogView.findViewById(R.id.rlIntent);
            rvIntent.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
                @Override
                public void onRippleComplete(RippleView rippleView) {
                    dialog.dismiss();
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(videoPath));
                    // The file is handed over as a content URI with a read grant, as in Open with,
                    // and a MIME type built from the extension.
                    intent.setDataAndType(FileProvider.getUriForFile(VideoPlayerProgram.this, "com.branovel.fileprovider", new File(videoPath)), "video/" + fileExtension);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException n) {
                        Toast.makeText(VideoPlayerProgram.this, "No app found to play video", Toast.LENGTH_SHORT).show();
                    }
                }
            });


            RippleView rvCancel = dialogView.findViewById(R.id.rlCancel);
            rvCancel.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
                @Override
                public void onRippleComplete(RippleView rippleView) {
                    dialog.dismiss();
                }
            });

            dialog.show();

            return true;
        }
    }

    /**
     * Each tick copies the playing position to the bar and label; for example, 3000 ms shows
     * "00:03". A position exactly equal to the duration resets the bar and ends the loop, and
     * otherwise the runnable posts itself again in 500 ms. A tick that finds the view not playing
     * fills the bar to the full duration and stops.
     */
    Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (videoView.isPlaying()) {
                int currentPosition = videoView.getCurrentPosition();
                seekBar.setProgress(currentPosition);
                try {
                    startTimeText.setText("" + formatTime(currentPosition));
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                if (currentPosition == duration) {
                    seekBar.setProgress(0);
                    startTimeText.setText("00:00");
                    handler.removeCallbacks(progressUpdater);
                } else {
                    handler.postDelayed(progressUpdater, 500);
                }
            } else {
                seekBar.setProgress(duration);
                try {
                    startTimeText.setText("" + formatTime(duration));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                handler.removeCallbacks(progressUpdater);
            }
        }
    };

    /**
     * Home goes through onBackPressed and so through the ad counter, as does delete through
     * AdCall(1). The superclass result is returned for every item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle presses on the action bar items
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        } else if (item.getItemId() == R.id.action_share) {
            shareVideo();
        } else if (item.getItemId() == R.id.action_repost) {
            AppUtils.repostMedia(VideoPlayerProgram.this, "video/*", videoPath);
        } else if (item.getItemId() == R.id.action_delete) {

            AdCall(1);
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Confirming deletes the file, then scans it so the media store drops the entry. It refreshes
     * the saved-videos list if that fragment exists and closes the player.
     */
    private void showDeleteDialog() {
        final Dialog dialog = new Dialog(this, R.style.CustomDialogTheme);

        View view = getLayoutInflater().inflate(R.layout.delete_dialog, null);

        TextView tvDialogText = view.findViewById(R.id.tv_dialogText);
        tvDialogText.setTypeface(AppUtils.typeface);
        tvDialogText.setText("Delete this video permanently?");

        dialog.setContentView(view);

        RippleView rvDelete = view.findViewById(R.id.rlDelete);
        rvDelete.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
            @Override
            public void onRippleComplete(RippleView rippleView) {
                dialog.dismiss();
                File video = new File(videoPath);
                video.delete();
                AppUtils.scanMediaFile(VideoPlayerProgram.instance, video, "video/*");
                if (SavedVideosFragment.instance != null) {
                    SavedVideosFragment.instance.refreshSelectedItem();
                }
                finish();
                onVideoRemoved();
            }
        });

        RippleView rvCancel = view.findViewById(R.id.rlCancel);
        rvCancel.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
            @Override
            public void onRippleComplete(RippleView rippleView) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }


    /**
     * Does not call super: the activity closes only when GoNext(2) runs, either at once or after
     * the interstitial.
     */
    @Override
    public void onBackPressed() {

        AdCall(2);
    }

    private void onVideoRemoved() {

    }

    /**
     * Any exception from starting the chooser is reported with a toast.
     */
    private void shareVideo() {

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        // A content URI of the app's FileProvider, with a read grant, so the receiving app can open the file.
        Uri uri = FileProvider.getUriForFile(this, "com.branovel.fileprovider", new File(videoPath));
        shareIntent.setType("video/mp4");
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        try {
            startActivity(Intent.createChooser(shareIntent, "Share Video using"));
        } catch (Exception e) {
            Toast.makeText(this, "No app found to share video", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * With an ad loaded, shows it. On dismissal it resets the counter, loads the next ad and goes
     * on; on an ad error it goes on without resetting. With no ad loaded, it goes on at once.
     */
    public void loadFullScreen(final int type) {
        if (interstitialAd.isAdLoaded()) {
            interstitialAd.show();
            interstitialAd.setAdListener(new InterstitialAdListener() {
                @Override
                public void onInterstitialDisplayed(Ad ad) {

                }

                @Override
                public void onInterstitialDismissed(Ad ad) {
                    prefsEditor.putInt("AdClick", 0).apply();
                    interstitialAd.loadAd();
                    GoNext(type);
                }

                @Override
                public void onError(Ad ad, AdError adError) {
                    GoNext(type);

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
            GoNext(type);
        }
    }

    /**
     * The order matters here. Preferences are needed before the ads and AdCall, and the launching
     * intent has to carry a non-null videoPath extra, because substring, File and setVideoPath all
     * use it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps the screen awake while the player is open; onDestroy clears the flag.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.act_video_player);

        prefs = getSharedPreferences("BatchSave", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
        interstitialAd = new InterstitialAd(this, prefs.getString("fb_int7", "YOUR_PLACEMENT_ID"));
        interstitialAd.loadAd();
        nativeAdContainer = findViewById(R.id.native_banner_ad_container);
        loadNativeBannerAd();
        // Lets a swipe from the left edge close the activity.
        getSwipeBackLayout().setEdgeTrackingEnabled(SwipeBackLayout.EDGE_LEFT);
        instance = this;

        Intent intent = getIntent();
        videoPath = intent.getStringExtra("videoPath");
        index = intent.getIntExtra("index", 0);
        initViews();
        fileExtension = videoPath.substring(videoPath.lastIndexOf(".") + 1);
        showingThumbnail = true;

        // generates the thumbnail
        new ThumbnailTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        // Preparation is asynchronous, and PreparedListener later supplies the duration the seek
        // bar needs.
        videoView.setVideoPath(videoPath);
        seekBar.setProgress(0);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        videoView.setOnErrorListener(new ErrorListener());
        videoView.setOnPreparedListener(new PreparedListener());
        videoView.setOnCompletionListener(new CompletionListener());

        findViewById(R.id.btnOpenWith).setOnClickListener(new OpenWithClickListener());
    }

    /**
     * Inflates the menu whose share, repost and delete items onOptionsItemSelected handles.
     */
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.video_view, menu);
        return true;
    }

    /**
     * Suspends the video only when the view reports the activated state. The interstitial is
     * destroyed after super.onDestroy.
     */
    public void onDestroy() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (videoView.isActivated()) {
            videoView.suspend();
            videoView.destroyDrawingCache();
        }
        super.onDestroy();
        if (interstitialAd != null) {
            interstitialAd.destroy();
        }
    }

    /**
     * Left empty, so the updater's programmatic progress changes cause no seeks; seeking happens
     * only when a drag ends.
     */
    public void onProgressChanged(SeekBar seekBar, int progress,
                                  boolean fromUser) {

    }


    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    /**
     * When a drag ends, seeks to the new position and updates the label; for example, releasing at
     * 30000 shows "00:30". Playback restarts only if it was playing.
     */
    public void onStopTrackingTouch(SeekBar seekBar) {

        int currentPosition = seekBar.getProgress();
        videoView.seekTo(currentPosition);

        try {
            startTimeText.setText("" + formatTime(currentPosition));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        if (isPlaying) {
            videoView.start();
        }
    }

    /**
     * Only request 216 with RESULT_OK acts, and only after "MOVE" was chosen, which set doCut.
     * Keeping a copy leaves the player open.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 216 && resultCode == RESULT_OK) {
            if (doCut) {
                if (index >= 0) {
                    SavedVideosFragment.instance.refreshSelectedItem();
                }
                finish();
                onVideoRemoved();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


}
