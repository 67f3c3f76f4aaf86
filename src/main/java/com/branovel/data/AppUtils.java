package com.branovel.data;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.List;

/**
 * State shared between screens and small helpers. The fonts are loaded by MyApplication; the
 * screen size is set by init and refreshed by the screens that measure their window.
 */
public class AppUtils {

    /** Regular text font, assets/tf.ttf. */
    public static Typeface typeface;
    /** Emphasised text font, assets/stf.ttf. */
    public static Typeface boldTypeface;
    public static int screenWidth;
    public static int screenHeight;
    /** The post handed to the image, video and carousel detail screens. */
    public static DownloadItem currentItem;
    /** Story reels for the story player when it is not started from a profile. */
    public static List<StoriesResponse> savedStories;
    public static boolean billingAvailable;

    private static final String[] UNITS = {"", "k", "m", "b", "t"};

    public static void init(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
    }

    /**
     * Short count text with at most one decimal, cut not rounded: 999 gives "999", 1250 gives
     * "1.2k", 3000000 gives "3m". unit is the index into UNITS that value is already in (0 for a
     * plain count).
     */
    public static String formatCount(double value, int unit) {
        if (value >= 1000 && unit < UNITS.length - 1) return formatCount(value / 1000, unit + 1);
        long tenths = (long) (value * 10);
        return (tenths % 10 == 0 ? String.valueOf(tenths / 10) : String.valueOf(tenths / 10.0)) + UNITS[unit];
    }

    public static float dpToPx(float dp, Context context) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /**
     * Has the media store index (or, for a deleted file, drop) the file so the gallery shows the
     * current state.
     */
    public static void scanMediaFile(Context context, File file, String mimeType) {
        MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, new String[]{mimeType}, null);
    }

    /**
     * Hands a saved file to Instagram to post again.
     */
    public static void repostMedia(Activity activity, String mimeType, String path) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(mimeType);
        intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(activity, "com.branovel.fileprovider", new File(path)));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setPackage("com.instagram.android");
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, "Instagram is not installed", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Opens the app's store page in the Play Store app, or in the browser without it.
     */
    public static void rateApp(Activity activity, String packageName) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            openUrl(activity, buildPlayStoreUrl(packageName));
        }
    }

    public static String buildPlayStoreUrl(String packageName) {
        return "http://play.google.com/store/apps/details?id=" + packageName;
    }

    public static void openUrl(Activity activity, String url) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, "No app can open this link", Toast.LENGTH_SHORT).show();
        }
    }
}
