/*
 * Builds and shows the app's dialogs through static helpers, most of which take the host Activity
 * and inflate their own layout into a Dialog styled CustomDialogTheme or into an AlertDialog.
 * Callers learn of a choice through the small ConfirmListener and RepostListener callbacks. Rating
 * and caption choices are stored in SharedPreferences under fixed keys such as yesCount, noCount,
 * neverRate, isRated and ShowCaptionDialog. Store links try the market URI first and fall back to
 * a web URL when no app handles it. The helpers that show dialogs need a live Activity and the UI
 * thread, since they inflate views and open windows.
 */
package com.branovel.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.branovel.R;
import com.branovel.collections.LoginExpiredDialog;
import com.branovel.data.AppUtils;
import com.branovel.data.InstagramApi;
import com.branovel.data.SourceType;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class RepostDialogs {


    public static void showProFeatureDialog(final Activity activity) {
        final Dialog dialog = new Dialog(activity, R.style.CustomDialogTheme);
        final View view= activity.getLayoutInflater().inflate(R.layout.pro_feature_dialog,null);
        dialog.setContentView(view);
        // Only the settings screen swaps in its own note text; any other host keeps the text from
        // the layout.
        if(activity instanceof SettingsProgram){
            ((TextView)view.findViewById(R.id.tvNote)).setText(activity.getResources().getString(R.string.pro_text_setting));
        }

        view.findViewById(R.id.tvDone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();

    }

    /**
     * Picks the HTML parser by API level: from Android N the mode flag is required, and earlier
     * versions only have the one-argument form.
     */
    public static Spanned toSpanned(String text){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY);
        } else {
            return Html.fromHtml(text);
        }
    }

    /**
     * Shows a three-button rate prompt where yesCount and noCount each let their button be pressed
     * once before the prompt is switched off. The first press of a button resets rateCount to 0
     * and sets that counter to 1; a second press of the same button sets neverRate. For example,
     * Yes, then No, then No leaves yesCount 1, noCount 1 and neverRate true. This method never
     * reads neverRate or rateCount itself.
     */
    public static void showRateDialog(final Activity activity, final SharedPreferences prefs) {
        // Any exception while building or showing the dialog is caught and dropped, so the caller
        // gets no error.
        try {
            // One editor is shared by both button handlers, and each handler commits its own
            // changes.
            final SharedPreferences.Editor editor = prefs.edit();

            AlertDialog.Builder builder;
            // The stacked style is applied only from Lollipop, the same check that guards the
            // vertical re-layout after show().
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                builder = new AlertDialog.Builder(activity, R.style.StackedAlertDialogStyle);
            } else {
                builder = new AlertDialog.Builder(activity);
            }

            builder.setTitle(activity.getResources().getString(R.string.rate_dialog_title));
            builder.setMessage(activity.getResources().getString(R.string.rate_dialog_message));
            builder.setPositiveButton(activity.getString(R.string.rate_dialog_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    int numberTimesRatePositiveButtonClicked = prefs.getInt("yesCount", 0);

                    if (numberTimesRatePositiveButtonClicked > 0) {
                        editor.putBoolean("neverRate", true);
                    } else {
                        editor.putInt("rateCount", 0);
                        editor.putInt("yesCount", 1);
                    }

                    // commit() writes synchronously, so the flags are saved before the store
                    // Activity takes over.
                    editor.commit();
                    try {
                        // Falls back to the web store URL when no app handles the market link.
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(InstagramApi.instance.marketUrl())));
                    } catch (ActivityNotFoundException ex) {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(InstagramApi.instance.playStoreUrl())));
                    }
                }
            });
            builder.setNegativeButton(activity.getString(R.string.rate_dialog_no), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {


                    dialog.dismiss();
                    int numberTimesRateNegativeButtonClicked = prefs.getInt("noCount", 0);
                    if (numberTimesRateNegativeButtonClicked > 0) {
                        editor.putBoolean("neverRate", true);
                    } else {
                        editor.putInt("rateCount", 0);
                        editor.putInt("noCount", 1);
                    }

                    editor.commit();


                }
            });
            // The neutral button only dismisses and leaves every counter unchanged.
            builder.setNeutralButton(activity.getString(R.string.rate_dialog_cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            AlertDialog dialog = builder.create();
            dialog.show();

            // The buttons exist only once the dialog is shown, so the positive button's parent row
            // is fetched here and set vertical to stack the buttons.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                LinearLayout layout = (LinearLayout) dialog.getButton(DialogInterface.BUTTON_POSITIVE).getParent();
                layout.setOrientation(LinearLayout.VERTICAL);
            }

        } catch (Exception e) {
        }
    }

    /**
     * Callback for a positive confirmation only; cancelling is not reported.
     */
    public interface ConfirmListener{
        void onConfirm();
    }

    /**
     * The delete row calls the listener and then dismisses; the cancel row only dismisses.
     */
    public static void showDeleteDialog(final Activity activity, final ConfirmListener listener){
        final Dialog dialog = new Dialog(activity, R.style.CustomDialogTheme);
        final View view = activity.getLayoutInflater().inflate(R.layout.dialog_delete,null);
        ((TextView) view.findViewById(R.id.tv_dialogText)).setTypeface(AppUtils.typeface);
        dialog.setContentView(view);

        view.findViewById(R.id.rlDelete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onConfirm();
                dialog.dismiss();
            }
        });

        view.findViewById(R.id.rlCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();

    }

    /**
     * Called when the user presses OK in the repost notice.
     */
    public interface RepostListener{
        void onAccepted();
    }

    /**
     * Non-cancelable, so back presses and outside taps are ignored and OK is the only exit. When
     * the box is ticked, ShowCaptionDialog is committed as false before the listener runs, so the
     * listener already sees the saved value.
     */
    public static void showRepostDialog(final Activity activity, final RepostListener listener) {
        final Dialog dialog = new Dialog(activity, R.style.CustomDialogTheme);
        View view = activity.getLayoutInflater().inflate(R.layout.dialog_layout_repost,null);
        dialog.setContentView(view);
        dialog.setCancelable(false);
        TextView okView = view.findViewById(R.id.TVOk);
        final CheckBox neverAgain= view.findViewById(R.id.CBNagain);

        okView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (neverAgain.isChecked()) {
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
                    editor.putBoolean("ShowCaptionDialog",false);
                    editor.commit();
                }
                listener.onAccepted();
            }
        });

        dialog.show();
    }


    /**
     * The button labels are fixed here, overriding the layout. Confirm calls
     * the listener first and dismisses second.
     */
    public static  void showLogoutDialog(final Activity activity, final String title, final ConfirmListener listener){
        // Cancelable by default, so back or an outside tap closes it without calling the listener.
        final Dialog dialog = new Dialog(activity, R.style.CustomDialogTheme);
        final View view= activity.getLayoutInflater().inflate(R.layout.layout_logout,null);
        ((TextView)view.findViewById(R.id.tvLogout)).setText("Yes");
        ((TextView)view.findViewById(R.id.tvCancel)).setText("Oops, No!");
        dialog.setContentView(view);
        ((TextView)view.findViewById(R.id.tvTitle)).setText(title);

        ((RippleView)view.findViewById(R.id.flLogout)).setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
            @Override
            public void onRippleComplete(RippleView rippleView) {
                listener.onConfirm();
                dialog.dismiss();
            }
        });
        ((RippleView)view.findViewById(R.id.flCancel)).setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
            @Override
            public void onRippleComplete(RippleView rippleView) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Non-cancelable, so Done is the only way out.
     */
    public static void showQuickTipDialog(final Activity activity, final SourceType sourceType) {
        final Dialog dialog = new Dialog(activity, R.style.CustomDialogTheme);
        final View view = activity.getLayoutInflater().inflate(R.layout.quick_tip_dialog, null);
        dialog.setContentView(view);

        dialog.setCancelable(false);

        // Feed sources change only the note text and keep the layout's picture. Other types pick a
        // matching text and picture: TYPE_DP uses the dp hint, TYPE_USERNAME the username hint,
        // and any other non-feed type the download hint.
        if (sourceType != SourceType.TYPE_FEED) {
            ((TextView) view.findViewById(R.id.tvNote)).setText(toSpanned(activity.getString(sourceType == SourceType.TYPE_DP ? R.string.hint_dp : (sourceType == SourceType.TYPE_USERNAME) ? R.string.hint_username : R.string.hint_download)));
            ((ImageView) view.findViewById(R.id.ivPic)).setImageResource(sourceType == SourceType.TYPE_DP ? R.drawable.hint_dp : (sourceType == SourceType.TYPE_USERNAME) ? R.drawable.hint_username : R.drawable.hint_download);
        } else {
            ((TextView) view.findViewById(R.id.tvNote)).setText(toSpanned(activity.getString(R.string.hint_feed)));
        }
        view.findViewById(R.id.tvDone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }


    /**
     * Reuses the logout layout as an update prompt. The defaults are the UPDATE label, the API's
     * update message and this app's package. The input strings replace them only when at least
     * three are given, in the order button text, title, package id; with one or two strings every
     * default stays.
     */
    public static void showUpdateDialog(final Activity activity, String...input) {
        final Dialog dialog = new Dialog(activity, R.style.CustomDialogTheme);
        final View view=activity.getLayoutInflater().inflate(R.layout.layout_logout, null);

        String buttonText,title,packageId;
        // Records which choice ended the dialog; the bundle lives only inside this call.
        final Bundle bundle= new Bundle();
        buttonText="UPDATE";
        title= InstagramApi.instance.updateAppMessage();
        packageId="com.branovel";

        if(input!=null && input.length>2) {
            buttonText=input[0];
            title=input[1];
            packageId=input[2];
        }

        ((TextView)view.findViewById(R.id.tvLogout)).setText(buttonText);
        ((TextView)view.findViewById(R.id.tvTitle)).setText(title);

        dialog.setContentView(view);
        // Copied into a final local so the anonymous listener can capture it.
        final String targetPackage = packageId;

        ((RippleView)view.findViewById(R.id.flLogout)).setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
            @Override
            public void onRippleComplete(RippleView rippleView) {
                bundle.putString("buttonClicked","true");
                try {
                    // Tries the store app's market URI for the package first, then the web details
                    // page if no app handles it.
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+targetPackage)));
                } catch (ActivityNotFoundException anfe) {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id="+targetPackage)));
                }
                dialog.dismiss();
            }
        });

        ((RippleView)view.findViewById(R.id.flCancel)).setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
            @Override
            public void onRippleComplete(RippleView rippleView) {
                bundle.putString("buttonClicked","false");
                dialog.dismiss();
            }
        });

        // Back or an outside tap fires only this listener, not the cancel button's.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                bundle.putString("buttonClicked","cancelled");
            }
        });
        dialog.show();
    }




    /**
     * Shows a fragment-based dialog with a fixed message. The first extra string is passed as the
     * user name when the button label is exactly Login, and as the fallback URL otherwise; any
     * later strings are ignored. An IllegalStateException from showing the fragment is caught and
     * dropped.
     */
    public static void showInfoDialog(AppCompatActivity activity, String title, String button, String... input){

        try {
            LoginExpiredDialog dlgLoginExpired = new LoginExpiredDialog();
            dlgLoginExpired.setButtonText(button);
            dlgLoginExpired.setMessage("Something wrong");
            dlgLoginExpired.setTitle(title);
            if(input.length>0) {
                if(button.equals("Login"))
                    dlgLoginExpired.setUserName(input[0]);
                else
                    dlgLoginExpired.setFallbackUrl(input[0]);

            }
            dlgLoginExpired.show(activity.getSupportFragmentManager(), "dialog");
        }catch (IllegalStateException e){
        }
    }

    /**
     * Asks the package manager for the package's info: a NameNotFoundException means absent, and a
     * normal return means present.
     */
    public static boolean isPackageInstalled(String packagename, PackageManager packageManager) {

        try {
            packageManager.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Shows the prompt on every call until Rate is pressed, because only that button sets isRated;
     * Cancel or back leaves it false.
     */
    public static void showRateDialogIfNotRated(final Activity activity, final SharedPreferences prefs) {

        Boolean isRated=prefs.getBoolean("isRated",false);
        if(!isRated) {
            final Bundle bundle = new Bundle();
            final Dialog dialog = new Dialog(activity, R.style.CustomDialogTheme);
            View view = activity.getLayoutInflater().inflate(R.layout.rate_dialog, null);
            dialog.setContentView(view);
            view.findViewById(R.id.rlRate).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    bundle.putString("buttonClicked", "RateNow");
                    try {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(InstagramApi.instance.marketUrl())));
                    } catch (ActivityNotFoundException ex) {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(InstagramApi.instance.playStoreUrl())));
                    }
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("isRated", true);
                    editor.commit();
                    dialog.dismiss();
                }
            });
            view.findViewById(R.id.rlCancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    bundle.putString("buttonClicked", "Cancel");
                    dialog.dismiss();
                }
            });

            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    bundle.putString("buttonClicked", "Cancelled");

                }
            });
            dialog.show();
        }
    }

    /**
     * Returns the dialog unshown and non-cancelable, so the caller must show it and also dismiss
     * it once the work ends.
     */
    public static Dialog createProgressDialog(Activity context) {
        View view = context.getLayoutInflater().inflate(R.layout.download_progress_dialog, null);
        Dialog dialog = new Dialog(context, R.style.CustomDialogTheme);
        dialog.setContentView(view);
        dialog.setCancelable(false);
        return dialog;
    }
}
