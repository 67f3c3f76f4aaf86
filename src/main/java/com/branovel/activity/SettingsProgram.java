/*
 * Settings screen that wires layout rows to actions: toggles saved in the package's default
 * preferences file, a PIN lock driven through AppLockActivity results, account switching and
 * logout through AccountStore and InstagramSession, and share, rate, feedback and follow actions,
 * plus a PRO purchase through BillingHelper. onCreate must run first, because it opens both
 * SharedPreferences files, starts loading the interstitial and creates the billing helper that the
 * click handlers and onActivityResult rely on. Row clicks reach onClick, which dispatches by view
 * id. The PIN switch instead fires PinToggleListener, whose result returns to onActivityResult,
 * which keeps or reverts the switch. A click counter in the BatchSave preferences decides when an
 * interstitial comes before the tips screen opens.
 */
package com.branovel.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.branovel.R;
import com.branovel.billing.BillingHelper;
import com.branovel.billing.PurchaseInfo;
import com.branovel.swipebacklayout.SwipeBackActivity;
import com.branovel.swipebacklayout.SwipeBackLayout;
import com.branovel.data.AccountStore;
import com.branovel.data.InstagramApi;
import com.branovel.data.InstagramSession;
import com.branovel.data.AppUtils;
import com.franmontiel.persistentcookiejar.PersistentCookieJar;
import com.franmontiel.persistentcookiejar.cache.SetCookieCache;
import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class SettingsProgram extends SwipeBackActivity implements View.OnClickListener,
        BillingHelper.BillingListener {

    /**
     * Assigned in onCreate to the most recently created instance of this activity; the shown code
     * never clears it.
     */
    public static SettingsProgram instance;
    /**
     * Billing values filled in onCreate; publicKey and purchaseId are passed to the BillingHelper
     * constructor.
     */
    private static String publicKey, purchaseId, proProductId = "";
    /**
     * Mirrors the hideAd preference. It decides whether the background-progress switch is enabled
     * and whether its row toggles it or shows the PRO dialog.
     */
    private boolean adsHidden;
    private TextView dialogActionView;
    private TextView copyCaptionView;
    private BillingHelper billingHelper;
    SwitchCompat backgroundSwitch, copyCaptionSwitch, pinSwitch;
    /**
     * appPreferences is the package's default preferences file opened by name and holds the
     * toggles, PIN state, password and follow flag; batchPreferences is the BatchSave file with
     * the ad click counter and interstitial placement id.
     */
    SharedPreferences appPreferences, batchPreferences;
    RelativeLayout changePinLayout;
    String userId;
    SharedPreferences.Editor batchEditor;
    InterstitialAd interstitialAd;

    /**
     * Kept in a field so onActivityResult can detach it while reverting the switch and then
     * reattach the same instance.
     */
    private CompoundButton.OnCheckedChangeListener pinCheckListener = new PinToggleListener();
    /**
     * Row index of the current user in the account chooser; stays -1 until showAccountChooser
     * finds the current username among the stored accounts.
     */
    int selectedAccountIndex = -1;

    /**
     * counts clicks and shows an interstitial on every second one, otherwise opens the target directly
     */
    private void AdCall(int position) {
        // The counter stops at 2: it only grows while below 2, so the first click leaves it at 1
        // and the second at 2, and it stays at 2 until a dismissed interstitial resets it to 0.
        if (batchPreferences.getInt("AdClick", 0) < 2) {
            batchEditor.putInt("AdClick", batchPreferences.getInt("AdClick", 0) + 1).apply();
        }
        // At 2 an interstitial is tried; at 0 or 1 the target opens at once. If no ad is loaded,
        // loadFullScreen opens the target and the counter stays at 2, so the next click tries the
        // ad again.
        if (batchPreferences.getInt("AdClick", 0) == 2) {
            loadFullScreen(position);
        } else {
            GoNext(position);
        }
    }

    /**
     * opens the screen belonging to the given position
     */
    private void GoNext(int position) {
        // Only position 1 is mapped, to TipsProgram; any other value does nothing.
        switch (position) {
            case 1:
                startActivity(new Intent(getApplicationContext(), TipsProgram.class));
                break;
        }
    }

    /**
     * show logout dialog
     */
    private void showLogoutDialog(final String username) {
        // username arrives already phrased as the rest of the title, such as "User name?" or "All
        // Accounts?"; only the exact string "All Accounts?" later clears every stored account.
        final Dialog dialog = new Dialog(this, R.style.CustomDialogTheme);
        View view = getLayoutInflater().inflate(R.layout.layout_logout, null);
        ((TextView) view.findViewById(R.id.tvTitle)).setText("Log Out of " + username);
        ((RippleView) view.findViewById(R.id.flLogout)).setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
            @Override
            public void onRippleComplete(RippleView rippleView) {
                dialog.dismiss();
                // Order matters: the current username is read from the session and removed from
                // AccountStore before the session is logged out.
                InstagramSession session = new InstagramSession(SettingsProgram.this);
                AccountStore accountStore = new AccountStore(getApplicationContext());
                accountStore.removeAccount(session.getUsername());
                session.logout();
                // clear cookies
                new PersistentCookieJar(new SetCookieCache(), new SharedPrefsCookiePersistor(SettingsProgram.this)).clear();
                // finish only schedules destruction, so the steps below still run and start the
                // next screen after this one is closed.
                finish();

                // Other open screens are closed through their static instances; any exception is
                // swallowed so the account cleanup and the start of LP still happen.
                try {
                    if (InitialProgram.instance != null) InitialProgram.instance.logoutAndFinish();
                    if (ProfileInfoProgram.instance != null) ProfileInfoProgram.instance.finish();
                } catch (Exception ignore) {
                }

                // Only the "All Accounts?" choice from showLogoutChoices empties the store; a
                // single-account logout has already removed just the current account above.
                if (username.equals("All Accounts?")) {
                    accountStore.clearAll();
                }

                startActivity(new Intent(getApplicationContext(), LP.class));
            }
        });

        ((RippleView) view.findViewById(R.id.flCancel)).setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
            @Override
            public void onRippleComplete(RippleView rippleView) {
                dialog.dismiss();
            }
        });

        dialog.setContentView(view);
        dialog.show();
    }

    /**
     * check if given package is installed on this device
     *
     * @param packageId package to check
     * @return true if package is installed, else false
     */
    private boolean isAppInstalled(String packageId) {
        // getApplicationInfo throws when the package is not installed; the catch maps that to
        // false, so true comes only from a non-null result.
        boolean installed;
        try {
            ApplicationInfo info = getPackageManager().getApplicationInfo(packageId, 0);
            installed = info != null;
        } catch (Exception ignored) {
            installed = false;
        }
        return installed;
    }

    /**
     * show account chooser dialog
     */
    private void showAccountChooser() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Choose an account");
        // The current username decides which row starts checked.
        String currentUser = new InstagramSession(this).getUsername();
        final ArrayList<String> accounts = new AccountStore(getApplicationContext()).getAccountNames();
        // With no stored accounts and PRO active, an explanatory notice is posted half a second
        // later, over this chooser.
        if (accounts.isEmpty() && adsHidden) showMultiAccountNotice();
        // One extra slot holds the "Add new account" entry: for accounts [a, b] the items are [a,
        // b, Add new account], and index 2 means add.
        String[] items = new String[accounts.size() + 1];
        // A one-element array lets the anonymous listeners change the checked index, since
        // captured locals must be effectively final.
        final int[] selected = {0};
        for (int i = 0; i < accounts.size(); i++) {
            String account = accounts.get(i);
            // If the current user is not in the list, the first row stays checked and
            // selectedAccountIndex keeps its earlier value.
            if (account.equals(currentUser)) {
                selected[0] = i;
                selectedAccountIndex = i;
            }
            items[i] = account;
        }
        items[accounts.size()] = "Add new account";

        builder.setSingleChoiceItems(items, selected[0], new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                selected[0] = which;
            }
        });

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                // Three outcomes from the checked row. Example with accounts [a, b] and b current:
                // selectedAccountIndex is 1, so row 1 shows the toast, row 2 starts LP with
                // newAcc, and row 0 restarts InitialProgram with switchAcc and username a.
                if (selected[0] == selectedAccountIndex) {
                    Toast.makeText(SettingsProgram.this, "Already logged in with " + currentUser, Toast.LENGTH_SHORT).show();
                } else if (selected[0] == accounts.size()) {
                    // wants to add a new account
                    Intent loginIntent = new Intent(getApplicationContext(), LP.class);
                    loginIntent.putExtra("newAcc", true);
                    startActivity(loginIntent);
                } else {
                    // The running InitialProgram is finished before a new one starts with the
                    // switch extras, and then this screen closes too.
                    InitialProgram.instance.finish(); // finish old instance
                    Intent intent = new Intent(getApplicationContext(), InitialProgram.class);
                    intent.putExtra("switchAcc", true);
                    intent.putExtra("username", accounts.get(selected[0]));
                    startActivity(intent);
                    finish();
                }

            }
        });

        builder.setNegativeButton("Cancel", null);

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void showMultiAccountNotice() {
        // new Handler() binds to the calling thread's looper, so the notice is built 500 ms later
        // on the UI thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(SettingsProgram.this);
                builder.setTitle("Information");
                String msg = "Multiple Accounts is a new feature recently added to this app. So that you also have to add your existing account as a new account into Multiple Accounts.\n\nNote: All your account information is safe and stored in your phone only.\nThanks!";
                builder.setMessage(msg);
                builder.setPositiveButton("Ok, I Understand", new UnderstoodDialogListener());
                builder.create().show();
            }

            class UnderstoodDialogListener implements DialogInterface.OnClickListener {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }

        }, 500);
    }

    /**
     * shows logout choices, if there are multiple accounts
     */
    private void showLogoutChoices() {
        AccountStore accountStore = new AccountStore(getApplicationContext());
        // The this-account or all-accounts choice appears only when more than one account is
        // stored; otherwise the confirmation dialog opens directly for the current user.
        if (accountStore.getAccountNames().size() > 1) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Select an account");
            final String currentUser = new InstagramSession(this).getUsername();
            String logoutCurrent = "Log Out of " + currentUser;
            final int[] selected = {0};

            // Row 0 starts checked, which matches the initial value of selected[0].
            builder.setSingleChoiceItems(new String[]{logoutCurrent, "Log Out of All Accounts"}, 0, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    selected[0] = which;
                }
            });

            // Log Out is the neutral button; the default branch closes without a confirmation for
            // any index other than 0 or 1.
            builder.setNeutralButton("Log Out", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();

                    String username;
                    switch (selected[0]) {
                        case 0:
                            // The trailing question mark completes the title "Log Out of name?",
                            // while case 1 yields the exact string showLogoutDialog compares
                            // against to clear all accounts.
                            username = currentUser + "?";
                            break;
                        case 1:
                            username = "All Accounts?";
                            break;
                        default:
                            return;
                    }
                    showLogoutDialog(username);
                }
            });

            // Cancel only dismisses the chooser.
            builder.setNegativeButton("Cancel", new CancelDialogListener(SettingsProgram.this));
            AlertDialog dialog = builder.create();
            dialog.show();

        } else {
            InstagramSession session = new InstagramSession(this);
            // The "User name?" form always carries the "User " prefix, so it never equals "All
            // Accounts?" and the store is not cleared.
            showLogoutDialog("User " + session.getUsername() + "?");
        }
    }

    /**
     * send feedback email
     */
    protected void sendFeedbackEmail() {
        // The recipient address comes from a string resource.
        String custom_address = getResources().getString(R.string.developer_mail);
        String[] TO = {custom_address};
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setData(Uri.parse("mailto:"));
        emailIntent.setType("text/plain");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, TO);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Fast Repost for Instagram");
        // The intent is limited to one mail package; if that app is absent, startActivity throws
        // ActivityNotFoundException and the catch below opens a chooser.
        emailIntent.setPackage("com.google.android.gm");

        // Falls back to "vNA" when the package lookup fails; otherwise it uses the numeric
        // versionCode, so versionCode 42 gives "v42".
        String VERSION = "vNA";
        try {
            VERSION = "v" + getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        // The body starts with the app version, device maker, model and Android release, then a
        // separator line and blank lines for the user's text.
        String message = "BranoVel " + VERSION + " "
                + Build.MANUFACTURER + " " + Build.MODEL + " running Android " + Build.VERSION.RELEASE
                + "\n----------------------------------------------------------------\n\n\n";
        emailIntent.putExtra(Intent.EXTRA_TEXT, message);

        try {
            startActivity(emailIntent);
        } catch (ActivityNotFoundException e) {
            startActivity(Intent.createChooser(emailIntent, "Choose e-mail application"));
            Toast.makeText(getApplicationContext(), "Choose e-mail application", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Empty BillingListener callback; this screen does nothing here.
     */
    @Override
    public void checkPurchaseStatus() {
    }

    /**
     * Shows the interstitial only when it has finished loading, otherwise opens the target at
     * once. The listener is attached after show(), and only onError and onInterstitialDismissed
     * act: both open the target.
     */
    public void loadFullScreen(final int position) {
        if (interstitialAd.isAdLoaded()) {
            interstitialAd.show();
            interstitialAd.setAdListener(new InterstitialAdListener() {
                @Override
                public void onAdClicked(Ad ad) {

                }

                @Override
                public void onAdLoaded(Ad ad) {

                }

                @Override
                public void onError(Ad ad, AdError adError) {
                    GoNext(position);
                }

                @Override
                public void onInterstitialDismissed(Ad ad) {
                    // Resetting to 0 restarts the two-click cycle in AdCall, and loadAd starts
                    // fetching the next interstitial for it.
                    batchEditor.putInt("AdClick", 0).apply();
                    interstitialAd.loadAd();
                    GoNext(position);
                }

                @Override
                public void onInterstitialDisplayed(Ad ad) {

                }

                @Override
                public void onLoggingImpression(Ad ad) {

                }
            });
        } else {
            GoNext(position);
        }
    }

    @Override
    public void onBillingError(int errorCode, Throwable error) {
    }

    @Override
    public void onPurchaseResult(String sku, PurchaseInfo p) {

        // A purchase token shorter than 25 characters is reported and PRO is not unlocked; only
        // longer tokens set the PRO state.
        if (p.details.purchaseData.purchaseToken.length() < 25) {
            Toast.makeText(getApplicationContext(), "token failed " + p.details.purchaseData.purchaseToken, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(getApplicationContext(), "Thank you for purchasing PRO version", Toast.LENGTH_LONG).show();
            boolean adsHidden = true;
            // commit writes synchronously to the default preferences file, the same file onCreate
            // opens as the package name plus "_preferences", so the next onCreate sees hideAd as
            // true.
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
            editor.putBoolean("hideAd", adsHidden);
            editor.commit();
            this.adsHidden = adsHidden;
            // Enabling the switch right away lets the background row toggle without reopening the
            // screen.
            backgroundSwitch.setEnabled(adsHidden);

            if (InitialProgram.instance != null) {
                InitialProgram.instance.resetSelection();
            }
        }
    }

    @Override
    public void loadPrice() {
    }

    /**
     * handles the results of the PIN screens, everything else goes to the billing helper
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 111 is the set-PIN request and 112 the disable request, both started by
        // PinToggleListener. On success for 111 the change-PIN row is shown and made clickable; on
        // failure the switch is unchecked with its listener detached, so the revert starts no new
        // lock screen.
        if (requestCode == 111) {
            if (resultCode == Activity.RESULT_OK) {
                changePinLayout.setVisibility(View.VISIBLE);
                changePinLayout.setEnabled(true);
                changePinLayout.setClickable(true);
                return;
            } else {
                pinSwitch.setOnCheckedChangeListener(null);
                pinSwitch.setChecked(false);
            }
        } else if (requestCode == 112) {
            if (resultCode == Activity.RESULT_OK) {
                changePinLayout.setVisibility(View.GONE);
                return;
            } else {
                pinSwitch.setOnCheckedChangeListener(null);
                pinSwitch.setChecked(true);
            }
        } else {
            // Any other request code goes to the billing helper, and it reaches the superclass
            // only when m6181a returns false.
            if (!billingHelper.m6181a(requestCode, resultCode, data)) super.onActivityResult(requestCode, resultCode, data);
            return;
        }

        // Only the two failure branches get here, to reattach the listener after the silent
        // revert; the success branches return early because the switch was not changed.
        pinSwitch.setOnCheckedChangeListener(pinCheckListener);
    }

    @Override
    public void onClick(View v) {
        // Dispatches by view id; rows that own a switch just flip it, so the switch's own listener
        // does the saving or starts the PIN flow.
        switch (v.getId()) {
            case R.id.rlAccounts:
                showAccountChooser();
                break;
            case R.id.rlChangePin:
                // Opens the lock screen with fromReset and waits for no result.
                Intent changeIntent = new Intent(getApplicationContext(), AppLockActivity.class);
                changeIntent.putExtra("fromReset", true);
                startActivity(changeIntent);
                break;
            case R.id.rl_Contact:
                sendFeedbackEmail();
                break;
            case R.id.rlWatch:
                // The YouTube app scheme is tried first; if no app handles it, the web URL opens
                // instead.
                Intent youtubeAppIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + "IMgYq-ermJw"));
                Intent youtubeWebIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://youtu.be/IMgYq-ermJw"));
                try {
                    startActivity(youtubeAppIntent);
                } catch (ActivityNotFoundException ex) {
                    startActivity(youtubeWebIntent);
                }
                break;
            case R.id.rlDownloadDialog:
                boolean isChecked = !backgroundSwitch.isChecked();
                // Without PRO the row shows the PRO dialog instead of toggling; with PRO, flipping
                // the switch fires the listener from onCreate that saves hideDialog.
                if (adsHidden) backgroundSwitch.setChecked(isChecked); else RepostDialogs.showProFeatureDialog(this);
                break;
            case R.id.rlCopyCaption:
                boolean isCopyChecked = !copyCaptionSwitch.isChecked();
                copyCaptionSwitch.setChecked(isCopyChecked);
                break;
            case R.id.rlTips:
                // Goes through the ad counter; position 1 resolves to TipsProgram in GoNext.
                AdCall(1);
                break;
            case R.id.rlPin:
                // Flipping the switch runs PinToggleListener, which opens the lock screen for the
                // new state.
                pinSwitch.setChecked(!pinSwitch.isChecked());
                break;
            case R.id.rl_rateApp:
                AppUtils.rateApp(SettingsProgram.this, getPackageName());
                break;
            case R.id.rl_shareApp:
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.shareString));
                startActivity(Intent.createChooser(intent, "Share via"));
                break;
            case R.id.rlLogout:
                showLogoutChoices();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // instance is set before anything else in setup runs.
        instance = this;
        setContentView(R.layout.prog_setting);
        getSwipeBackLayout().setEdgeTrackingEnabled(SwipeBackLayout.EDGE_LEFT);
        batchPreferences = getSharedPreferences("BatchSave", Context.MODE_PRIVATE);
        batchEditor = batchPreferences.edit();
        // The placement id is read from BatchSave under fb_int3; loading starts now so an ad may
        // be ready by the second counted click.
        interstitialAd = new InterstitialAd(this, batchPreferences.getString("fb_int3", "YOUR_PLACEMENT_ID"));
        interstitialAd.loadAd();

        publicKey = "YOUR_LICENSE_KEY";
        purchaseId = "YOUR_MERCHANT_ID";
        proProductId = "swifty_pro";
        changePinLayout = findViewById(R.id.rlChangePin);
        dialogActionView = findViewById(R.id.tvDialogAction);
        copyCaptionView = findViewById(R.id.tvCopyCaption);
        backgroundSwitch = findViewById(R.id.btnBackground);
        copyCaptionSwitch = findViewById(R.id.btnCopyCaption);
        pinSwitch = findViewById(R.id.btnPin);

        // Billing availability is stored in the AppUtils flag; when it is false billingHelper
        // stays null.
        AppUtils.billingAvailable = BillingHelper.isBillingAvailable(this);
        if (AppUtils.billingAvailable) billingHelper = new BillingHelper(this, publicKey, purchaseId, this);
        // Opening the file by this name gives the same file that PreferenceManager's default
        // preferences use, so the write in onPurchaseResult is read here.
        final String SHARED_PREFERENCE_FILE = getPackageName() + "_preferences";
        appPreferences = getSharedPreferences(SHARED_PREFERENCE_FILE, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = appPreferences.edit();
        // hideAd defaults to true when absent, so the background switch is enabled unless false is
        // stored.
        boolean adsHidden = appPreferences.getBoolean("hideAd", true);
        this.adsHidden = adsHidden;
        backgroundSwitch.setEnabled(adsHidden);
        // Both switches get their saved values before their listeners are attached below, so
        // restoring state writes nothing back.
        backgroundSwitch.setChecked(appPreferences.getBoolean("hideDialog", false));
        dialogActionView.setText(appPreferences.getBoolean("hideDialog", false) ? "Progress will show in notification" : "Progress will show in Dialog");
        copyCaptionView.setText(appPreferences.getBoolean("copyCaption", true) ? "Copy caption text to clipboard while repost image/video." : "Don't copy caption text to clipboard white repost image/video.");
        copyCaptionSwitch.setChecked(appPreferences.getBoolean("copyCaption", true));

        boolean isPin = appPreferences.getBoolean("isPin", false);
        // Checked before the listener is attached, so restoring a saved PIN state does not launch
        // the lock screen.
        pinSwitch.setChecked(isPin);
        pinSwitch.setOnCheckedChangeListener(pinCheckListener);
        // The change-PIN row becomes visible only when PIN is on and the stored password is longer
        // than three characters; the "000" fallback has length 3 and never qualifies.
        String password = appPreferences.getString("password", "000");
        if (isPin && password.length() > 3)
            changePinLayout.setVisibility(View.VISIBLE);
        // Apart from visibility, the row is enabled and clickable only while PIN is on.
        if (isPin) {
            changePinLayout.setClickable(true);
            changePinLayout.setEnabled(true);
        } else
            changePinLayout.setEnabled(false);
        changePinLayout.setOnClickListener(this);

        // editor is shared by every listener created in onCreate, and each commit writes
        // synchronously before the label text changes.
        backgroundSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean state) {
                editor.putBoolean("hideDialog", state);
                editor.commit();
                dialogActionView.setText(state ? "Progress will show in notification" : "Progress will show in Dialog");
            }
        });

        copyCaptionSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean state) {
                editor.putBoolean("copyCaption", state);
                editor.commit();
                copyCaptionView.setText(state ? "Copy caption text to clipboard while repost image/video." : "Don't copy caption text to clipboard white repost image/video.");
            }
        });

        // userId is the id passed to InstagramApi.instance.follow by the Follow button, read with
        // a fixed numeric fallback.
        userId = appPreferences.getString("userId", "10000000001");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        findViewById(R.id.rl_shareApp).setOnClickListener(this);
        findViewById(R.id.rl_Contact).setOnClickListener(this);
        findViewById(R.id.rlWatch).setOnClickListener(this);
        findViewById(R.id.rlTips).setOnClickListener(this);
        findViewById(R.id.rlDownloadDialog).setOnClickListener(this);
        findViewById(R.id.rlCopyCaption).setOnClickListener(this);
        findViewById(R.id.rlLogout).setOnClickListener(this);
        findViewById(R.id.rl_rateApp).setOnClickListener(this);
        findViewById(R.id.rlPin).setOnClickListener(this);
        View followUsLayout = findViewById(R.id.rl_Followus);
        // The follow row is hidden once isFollowing has been saved as true.
        followUsLayout.setVisibility(appPreferences.getBoolean("isFollowing", false) ? View.GONE : View.VISIBLE);
        final TextView followButton = findViewById(R.id.tvBtnFollow);
        followButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                TextView btn = (TextView) view;
                // The label doubles as state: "Following" stops a repeat request, "Requesting" is
                // shown while a call is running, and a failure restores "+ Follow".
                if (btn.getText().equals("Following")) {
                    Toast.makeText(getApplicationContext(), "Already Following", Toast.LENGTH_SHORT).show();
                    return;
                }
                followButton.setText("Requesting");
                // OkHttp calls back on a background thread, so both outcomes switch to the UI
                // thread before they touch views or preferences.
                InstagramApi.instance.follow(userId, new FollowCallback());
            }

            class FollowCallback implements Callback {
                @Override
                public void onFailure(Call call, IOException e) {
                    runOnUiThread(new RetryRunnable());
                }

                @Override
                public void onResponse(Call call, Response response) {
                    // A response that is not successful changes nothing, leaving the label at
                    // "Requesting"; only onFailure shows Retry.
                    if (response.isSuccessful()) {
                        runOnUiThread(new FollowSuccessRunnable());
                    }
                }

                class FollowSuccessRunnable implements Runnable {
                    @Override
                    public void run() {
                        editor.putBoolean("isFollowing", true);
                        editor.commit();
                        followButton.setText("Following");
                    }
                }

                class RetryRunnable implements Runnable {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), "Retry", Toast.LENGTH_SHORT).show();
                        followButton.setText("+ Follow");
                    }
                }
            }
        });

        findViewById(R.id.rlAccounts).setOnClickListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home finishes the screen, and the item is still passed on to the superclass.
        if (item.getItemId() == android.R.id.home) finish();
        return super.onOptionsItemSelected(item);
    }

    /**
     * listener for pin check
     */
    class PinToggleListener implements CompoundButton.OnCheckedChangeListener {
        /**
         * Each toggle starts AppLockActivity for a result: fromSet with code 111 when switched on,
         * fromDisable with 112 when off. onActivityResult then completes or reverts the change.
         */
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean state) {
            Intent action;
            int requestCode;
            if (state) {
                action = new Intent(getApplicationContext(), AppLockActivity.class);
                action.putExtra("fromSet", true);
                requestCode = 111;
            } else {
                action = new Intent(getApplicationContext(), AppLockActivity.class);
                action.putExtra("fromDisable", true);
                requestCode = 112;
            }

            startActivityForResult(action, requestCode);
        }
    }

    /**
     * Negative-button listener for the logout chooser that only dismisses the dialog.
     */
    class CancelDialogListener implements DialogInterface.OnClickListener {
        final SettingsProgram program;

        CancelDialogListener(SettingsProgram program) {
            this.program = program;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
        }
    }
}
