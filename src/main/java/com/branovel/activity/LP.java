package com.branovel.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.branovel.ExpandableRecycleview.NeedHelpProgram;
import com.branovel.R;
import com.branovel.data.AccountStore;
import com.branovel.data.InstagramApi;
import com.branovel.data.InstagramSession;
import com.branovel.data.SessionPreferences;
import com.branovel.data.LoggedInUser;
import com.branovel.data.LoginResponse;
import com.branovel.data.AppUtils;
import com.franmontiel.persistentcookiejar.PersistentCookieJar;
import com.franmontiel.persistentcookiejar.cache.SetCookieCache;
import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor;
import com.google.gson.Gson;
import com.stephentuso.welcome.WelcomeHelper;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import java.io.IOException;
import java.util.ArrayList;
import java.util.UUID;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class LP extends AppCompatActivity {
    private AnimationDrawable backgroundAnimation;
    private TextView otpHintText;
    private View backToLoginView;

    CircularProgressBar progressBar;
    Button loginButton;
    EditText passwordInput;
    EditText otpInput;
    /**
     * Read from the "newAcc" extra; when true the screen adds an account next to an existing
     * session, so it shows a close button, clears the old session on success and closes the
     * running SettingsProgram and InitialProgram.
     */
    boolean newAccount;
    /**
     * Random UUID made once per onCreate; every request from this screen sends it as guid and,
     * with an "android-" prefix, as device_id, so the password and two-factor requests share it.
     */
    String guid;
    /**
     * Filled from two_factor_info when a reply demands two-factor login and sent back by
     * submitTwoFactor; null until such a reply arrives.
     */
    String twoFactorIdentifier;
    String obfuscatedPhone;
    WelcomeHelper welcomeHelper;
    private View otpLayout;
    private View loginLayout;
    /**
     * Set by login so handleLoginResponse can store it with the username; submitTwoFactor leaves
     * it alone, so a two-factor login saves the password typed in the first step.
     */
    private String password;
    /**
     * True only while the latest request is a code submission; ResponseErrorRunnable acts on
     * invalid_parameters only when it is set.
     */
    boolean otpSubmitted;

    // Compares the app's signing certificate against the expected one
    public void checkAppSignature() {
        try {
            // Takes the first signing certificate and compares its char string with the value from
            // InstagramApi; a mismatch, or the package not being found, both lead to
            // handleTamperedApp.
            Signature signature = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES).signatures[0];
            if (!signature.toCharsString().equals(InstagramApi.instance.certificateHex())) {
                handleTamperedApp();
            }
        } catch (PackageManager.NameNotFoundException e) {
            handleTamperedApp();
        }
    }

    private void handleTamperedApp() {
        new TamperHandler().handle();
    }

    /**
     * isDestroyed exists only from API 17 (JELLY_BEAN_MR1), so older devices fall back to
     * isFinishing; callers use this to skip dialogs and view updates for a dead screen.
     */
    private boolean isActivityGone() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            if (isDestroyed()) return true;
        } else {
            if (isFinishing()) return true;
        }
        return false;
    }

    private void login(String username, String password) {
        // Reset first so an error reply is read as a password login unless the code branch below
        // sets the flag again.
        otpSubmitted = false;
        MyApplication.getInstance().getAccounts();
        // A visible OTP panel means a code challenge is pending, so the press submits the code
        // instead of starting over; an empty or all-whitespace code is refused with a toast before
        // any request.
        if (otpLayout.getVisibility() == View.VISIBLE) {
            String otp = otpInput.getText().toString().trim();
            if (otp.length() < 1) {
                Toast.makeText(getApplicationContext(), "Enter security code", Toast.LENGTH_SHORT).show();
                return;
            }
            submitTwoFactor(username, password, otp, twoFactorIdentifier);
            return;
        }
        // Clears the stored session and the cookie jar so the fresh login request carries nothing
        // from an earlier account.
        new InstagramSession(this).logout();
        new PersistentCookieJar(new SetCookieCache(), new SharedPrefsCookiePersistor(this)).clear();
        this.password = password;
        JSONStringer stringer;
        try {
            stringer = new JSONStringer()
                    .object()
                    .key("username").value(username)
                    .key("password").value(password)
                    .key("guid").value(guid)
                    .key("device_id").value("android-" + guid)
                    .endObject();
        } catch (JSONException e) {
            e.printStackTrace();
            stringer = null;
        }
        String body = stringer.toString();
        // The button stays disabled and the spinner shown until a callback path restores them; on
        // success the activity finishes instead.
        loginButton.setEnabled(false);
        progressBar.setVisibility(View.VISIBLE);
        // signed_body is the hex HMAC-SHA256 of the JSON text, then a dot, then the JSON text
        // itself, e.g. "<hex>.{\"username\":\"a\",...}", sent next to the key version.
        Request req = InstagramApi.instance.withHeaders(new Request.Builder()
                .url(InstagramApi.instance.loginUrl())
                .post(new FormBody.Builder()
                        .add("ig_sig_key_version", InstagramApi.instance.signatureKeyVersion())
                        .add("signed_body", InstagramApi.hmacSha256Hex(body, "IG_SIGNATURE_KEY_PLACEHOLDER") + "." + body)
                        .build())
                .build(), true);
        // enqueue returns at once and OkHttp calls LoginCallback on a worker thread, which is why
        // the callback hops to the UI thread.
        MyApplication.getInstance().getOkHttpClient().newCall(req).enqueue(new LoginCallback(this));
    }

    private void submitTwoFactor(String username, String password, String otp, String identifier) {
        // Marks this as a code submission so an invalid_parameters reply sends the user back to
        // the login panel.
        otpSubmitted = true;
        JSONStringer stringer;
        try {
            // Reuses the screen's guid and adds the code plus the identifier and phone value that
            // ResponseErrorRunnable stored from the challenge reply.
            stringer = new JSONStringer()
                    .object()
                    .key("username").value(username)
                    .key("verification_code").value(otp)
                    .key("two_factor_identifier").value(identifier)
                    .key("password").value(password)
                    .key("obfuscated_phone_number").value(obfuscatedPhone)
                    .key("guid").value(guid)
                    .key("device_id").value("android-" + guid)
                    .endObject();
        } catch (JSONException e) {
            e.printStackTrace();
            stringer = null;
        }
        String body = stringer.toString();
        loginButton.setEnabled(false);
        progressBar.setVisibility(View.VISIBLE);
        // Signed the same way as login but posted to twoFactorLoginUrl; the same LoginCallback
        // handles the reply, so success and errors follow one path.
        Request req = InstagramApi.instance.withHeaders(new Request.Builder()
                .url(InstagramApi.instance.twoFactorLoginUrl())
                .post(new FormBody.Builder()
                        .add("ig_sig_key_version", InstagramApi.instance.signatureKeyVersion())
                        .add("signed_body", InstagramApi.hmacSha256Hex(body, "IG_SIGNATURE_KEY_PLACEHOLDER") + "." + body)
                        .build())
                .build(), true);
        MyApplication.getInstance().getOkHttpClient().newCall(req).enqueue(new LoginCallback(this));
    }

    /**
     * Runs on the UI thread with a reply whose HTTP status was a success; only status "ok" counts
     * as signed in, anything else shows a toast and frees the button.
     */
    private void handleLoginResponse(LoginResponse result) {
        if (isActivityGone()) return;
        if (result.getStatus().equals("ok")) {
            // In add-account mode the old session is cleared before the new user is written, so
            // the new values replace it.
            if (newAccount) {
                new InstagramSession(this).logout();
            }
            LoggedInUser user = result.getUser();
            SessionPreferences sp = new SessionPreferences(getApplicationContext());
            sp.save("loggedin", String.valueOf(user.getPk()), user.getUsername(), user.getFullName(), user.getProfilePicUrl());
            AccountStore as = new AccountStore(getApplicationContext());
            as.saveAccount(user.getUsername(), password);
            // Called after both saves so the restored session sees the new user.
            MyApplication.getInstance().restoreSession();
            // finish only schedules the close, so the lines below still run; in add-account mode
            // the older SettingsProgram and InitialProgram are closed before a new InitialProgram
            // is started.
            finish();
            if (newAccount) {
                SettingsProgram.instance.finish();
                InitialProgram.instance.finish();
            }
            Intent i = new Intent(getApplicationContext(), InitialProgram.class);
            CheckBox cbFollow = findViewById(R.id.cbFollow);
            // The follow checkbox state rides along to InitialProgram as the followUs extra.
            i.putExtra("followUs", cbFollow.isChecked());
            startActivity(i);
        } else {
            progressBar.setVisibility(View.GONE);
            loginButton.setEnabled(true);
            Toast.makeText(getApplicationContext(), "Login Failed", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Try again clears the password and puts the cursor there; Reset Password opens the reset page
     * in a browser.
     */
    private void showBadPasswordDialog() {
        if (isActivityGone()) return;
        AlertDialog.Builder b = new AlertDialog.Builder(LP.this, R.style.CustomAlertDialogTheme);
        b.setTitle("Something wrong");
        b.setMessage("Wrong username or password. Make sure your username is correct and also Double-check your password.");
        b.setPositiveButton("Try again", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int i) {
                passwordInput.setText("");
                passwordInput.requestFocus();
                di.dismiss();
            }
        });
        b.setNegativeButton("Reset Password", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int i) {
                di.dismiss();
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.instagram.com/accounts/password/reset/")));
            }
        });
        AlertDialog d = b.create();
        d.show();
    }

    @Override
    public void onBackPressed() {
        // Back from the OTP panel returns to the login panel instead of leaving; the saved
        // challenge fields stay, but with the panel hidden the next press does a fresh login.
        if (otpLayout.getVisibility() == View.VISIBLE) {
            backToLoginView.setVisibility(View.GONE);
            otpLayout.setVisibility(View.GONE);
            loginLayout.setVisibility(View.VISIBLE);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Explains the second-factor code; the dialog is cancelable, so back or Ok both close it.
     */
    public void onClickedAuthHelp(View view) {
        AlertDialog.Builder b = new AlertDialog.Builder(this, R.style.CustomAlertDialogTheme);
        b.setCancelable(true);
        b.setTitle("Why this code?");
        b.setMessage("You have enabled Two-Factor authentication code security for your Instagram account. So when you login, you need to enter this code sent to your mobile number by Instagram or you can use your Backup Codes for login.\n\nEither you enter this code to login with Instagram or Disable it from Instagram app and later you can re-enable it.");
        b.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int i) {
                di.dismiss();
            }
        });
        AlertDialog d = b.create();
        d.show();
    }

    public void onClickedPrivacyPolicy(View view) {
        startActivity(new Intent(getApplicationContext(), PrivacyPolicyProgram.class));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // WelcomeHelper is given the saved state so it can decide whether to show the welcome
        // screens.
        welcomeHelper = new WelcomeHelper(this, MyWelcomeActivity.class);
        welcomeHelper.show(savedInstanceState);
        overridePendingTransition(R.anim.fade_in, 0);
        guid = UUID.randomUUID().toString();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_login);

        otpLayout = findViewById(R.id.llOtp);
        loginLayout = findViewById(R.id.llLogin);

        findViewById(R.id.tvContactus).setOnClickListener(new HelpClickListener(this));
        loginButton = findViewById(R.id.btnLogin);
        View mainLayout = findViewById(R.id.llMain);
        final EditText usernameInput = findViewById(R.id.etUsername);
        passwordInput = findViewById(R.id.etputPassword);
        progressBar = findViewById(R.id.progress);
        otpInput = findViewById(R.id.etputOtp);
        // Three starts: add-account mode, a credential-expired return with the username prefilled,
        // or a normal start that skips the form when an account is already stored.
        newAccount = getIntent().getBooleanExtra("newAcc", false);
        if (newAccount) {
            View view = findViewById(R.id.btnClose);
            view.setVisibility(View.VISIBLE);
            view.setOnClickListener(new CloseListener(this));
        } else {
            if (getIntent().getBooleanExtra("fromCredentialExpired", false)) {
                if (getIntent().hasExtra("userName")) {
                    usernameInput.setText("" + getIntent().getStringExtra("userName"));
                    passwordInput.requestFocus();
                }
            } else {
                // Any stored account bypasses this screen: the last name in the list goes to
                // InitialProgram with switchAcc, and the return skips all setup below.
                AccountStore as = new AccountStore(getApplicationContext());
                ArrayList<String> accs = as.getAccountNames();
                if (!accs.isEmpty()) {
                    Intent i = new Intent(getApplicationContext(), InitialProgram.class);
                    i.putExtra("switchAcc", true);
                    i.putExtra("username", accs.get(accs.size() - 1));
                    startActivity(i);
                    finish();
                    return;
                }
            }
        }

        // Must run before AppUtils.typeface is applied to the inputs further down.
        AppUtils.init(getApplicationContext());

        // The layout background must be an AnimationDrawable; each frame fades in over 5000 ms and
        // out over 2000 ms, and onResume starts it.
        backgroundAnimation = (AnimationDrawable) mainLayout.getBackground();
        backgroundAnimation.setEnterFadeDuration(5000);
        backgroundAnimation.setExitFadeDuration(2000);


            loginButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The "" + prefix turns the Editable into a String; only emptiness is checked,
                    // and unlike the OTP the username is not trimmed.
                    String username = "" + usernameInput.getText();
                    String password = "" + passwordInput.getText();
                    if (username.length() < 1) {
                        Toast.makeText(getApplicationContext(), "Please enter username", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (password.length() < 1) {
                        Toast.makeText(getApplicationContext(), "Please enter password", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    login(username, password);
                }
            });
            usernameInput.setTypeface(AppUtils.typeface);
            loginButton.setTypeface(AppUtils.typeface);

        // Looked up after the early return; ResponseErrorRunnable, onBackPressed and
        // BackToLoginListener all rely on these views.
        otpHintText = findViewById(R.id.tvNumberText);
        backToLoginView = findViewById(R.id.tvBackToLogin);
        backToLoginView.setOnClickListener(new BackToLoginListener(this));

        // The signature check runs last, after the screen is fully wired.
        checkAppSignature();
    }

    @Override
    public void onResume() {
        // Restarts the background fade each time the screen returns; when onCreate finishes early
        // Android never calls onResume, so the unset drawable is not reached.
        backgroundAnimation.start();
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Lets WelcomeHelper keep its state across recreation for the show call in onCreate.
        welcomeHelper.onSaveInstanceState(outState);
    }

    /**
     * Inner class so it can reach the activity's views and fields; the activity field is the owner
     * passed to RepostDialogs.
     */
    class LoginCallback implements Callback {
        final LP activity;

        LoginCallback(LP activity) {
            this.activity = activity;
        }

        @Override
        public void onFailure(final Call call, IOException e) {
            // A transport failure only hides the spinner, shows a toast and frees the button; the
            // panels stay as they were.
            runOnUiThread(new NetworkFailureRunnable());
        }

        @Override
        public void onResponse(final Call call, final Response response) {
            final String body;
            try {
                // A body can be read once, so a success body is read here on the worker thread;
                // for an error status the ResponseErrorRunnable constructor reads it, also on this
                // thread, before posting.
                body = response.isSuccessful() ? response.body().string() : null;
            } catch (IOException e) {
                e.printStackTrace();
                runOnUiThread(new NetworkFailureRunnable());
                return;
            }
            // Gson maps the success body onto LoginResponse on the UI thread before
            // handleLoginResponse checks its status.
            runOnUiThread(response.isSuccessful() ? new Runnable() {
                public void run() {
                    handleLoginResponse(new Gson().fromJson(body, LoginResponse.class));
                }
            } : new ResponseErrorRunnable(response));
        }

        /**
         * The isGlobe preference switches to a broadcast message from globeMsg; a stored message
         * shorter than 10 characters, such as an empty string, is replaced with the default text.
         */
        private void showLoginError() {
            SharedPreferences preferences = LP.this.getSharedPreferences(LP.this.getPackageName() + "_preferences", MODE_PRIVATE);
            boolean isGlobe = preferences.getBoolean("isGlobe", false);
            if (isGlobe) {
                String globeMsg = LP.this.getSharedPreferences(LP.this.getPackageName() + "_preferences", MODE_PRIVATE).getString("globeMsg", "Our app is facing issue in Login with Instagram, We will fix this issue as soon as possible. Thank you for your patience and support!");
                if (globeMsg.length() < 10)
                    globeMsg = "Our app is facing issue in Login with Instagram, We will fix this issue as soon as possible. Thank you for your patience and support!";
                RepostDialogs.showInfoDialog(activity, globeMsg, "Ok");
            } else {
                RepostDialogs.showInfoDialog(activity, "Error Signing In to Instagram", "Ok");
            }
        }

        /**
         * Restores the controls after a failed request so the user can try again.
         */
        class NetworkFailureRunnable implements Runnable {
            public void run() {
                progressBar.setVisibility(View.GONE);
                Toast.makeText(getApplicationContext(), "Request failed, Please check internet connection and try again", Toast.LENGTH_SHORT).show();
                loginButton.setEnabled(true);
            }
        }

        class ResponseErrorRunnable implements Runnable {
            String responseBody;

            /**
             * Reads the error body at construction, on the worker thread; if reading fails,
             * responseBody stays null.
             */
            ResponseErrorRunnable(Response response) {
                try {
                    responseBody = response.body().string();
                } catch (IOException e) {
                    // responseBody stays null: run() shows the error and frees the button on the UI thread
                    e.printStackTrace();
                }
            }

            /**
             * Dispatches on the error body, e.g. {"error_type":"bad_password"} opens the
             * bad-password dialog, while an unknown type, a body with neither key or unparsable
             * JSON falls back to showLoginError.
             */
            public void run() {
                if (responseBody == null) {
                    showLoginError();
                } else {
                    // A dead screen gets no dialogs; this return also skips the button and spinner
                    // reset at the end.
                    if (isActivityGone()) return;
                    try {
                        JSONObject resp = new JSONObject(responseBody);
                        String err_type;
                        if (resp.has("error_type")) {
                            err_type = resp.getString("error_type");
                            // invalid_user is compared ignoring case, the other types exactly.
                            if (err_type.equalsIgnoreCase("invalid_user")) {
                                RepostDialogs.showInfoDialog(activity, "The username you entered doesn't belong to an account. Please check your username and try again.", "Ok");
                            } else if (err_type.equals("bad_password")) {
                                showBadPasswordDialog();
                            } else if (err_type.equals("checkpoint_challenge_required")) {
                                // When the reply carries checkpoint_url it is handed to the dialog
                                // along with the Open Instagram button.
                                if (resp.has("checkpoint_url")) {
                                    String url = resp.getString("checkpoint_url");
                                    RepostDialogs.showInfoDialog(activity, "Please open Instagram and verify your account", "Open Instagram", url);
                                } else {
                                    RepostDialogs.showInfoDialog(activity, "Please open Instagram and verify your account", "Open Instagram");
                                }
                            } else if (err_type.equals("sms_code_validation_code_invalid")) {
                                RepostDialogs.showInfoDialog(activity, "Security code mismatched. Please check the code sent by sms and try again.", "Ok");
                            } else if (err_type.equals("invalid_parameters")) {
                                // invalid_parameters is only acted on after a code submission;
                                // after a password login it shows nothing and just frees the
                                // button.
                                if (otpSubmitted) {
                                    backToLoginView.setVisibility(View.GONE);
                                    otpLayout.setVisibility(View.GONE);
                                    loginLayout.setVisibility(View.VISIBLE);
                                    RepostDialogs.showInfoDialog(activity, "Invalid Parameters!\n\nSolution #1: Try Login with username instead of Email Id.\n#2: Disable Two-Factor authentication and try again. You can re-enable after login.", "Ok");
                                }
                            } else {
                                showLoginError();
                            }
                        } else if (resp.has("two_factor_required")) {
                            if (resp.getBoolean("two_factor_required")) {
                                SharedPreferences preferences = LP.this.getSharedPreferences(LP.this.getPackageName() + "_preferences", MODE_PRIVATE);
                                boolean twoFactorLogin = preferences.getBoolean("twoFactorLogin", true);
                                if (twoFactorLogin) {
                                    JSONObject tfa = resp.getJSONObject("two_factor_info");
                                    // Stored for submitTwoFactor; a missing key throws
                                    // JSONException and lands in showLoginError.
                                    twoFactorIdentifier = tfa.getString("two_factor_identifier");
                                    obfuscatedPhone = tfa.getString("obfuscated_phone_number");
                                    otpHintText.setText("Enter the code sent to your number ending in " + obfuscatedPhone + " or use your Backup Codes.\n\nIt may take few moments to receive SMS.");
                                    otpLayout.setVisibility(View.VISIBLE);
                                    backToLoginView.setVisibility(View.VISIBLE);
                                    // Fades the OTP panel in while the login panel is hidden, so
                                    // the next button press in login takes the code branch.
                                    Animation myFadeInAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in);
                                    otpLayout.startAnimation(myFadeInAnimation);
                                    loginLayout.setVisibility(View.GONE);
                                } else {
                                    RepostDialogs.showInfoDialog(activity, "Can not login. Two-Factor Authentication is enabled for your Account", "Ok");
                                }
                            }
                        } else {
                            showLoginError();
                        }
                    } catch (JSONException e) {
                        showLoginError();
                    }
                }
                // Reached after every branch except the early return, so both the password and the
                // code retry start with an enabled button.
                loginButton.setEnabled(true);
                progressBar.setVisibility(View.GONE);
            }
        }
    }


    /**
     * Opens NeedHelpProgram from the contact link.
     */
    class HelpClickListener implements View.OnClickListener {
        final LP activity;

        HelpClickListener(LP a) {
            activity = a;
        }

        public void onClick(View v) {
            startActivity(new Intent(activity.getApplicationContext(), NeedHelpProgram.class));
        }
    }

    /**
     * Wired to the close button, which is only shown in add-account mode.
     */
    class CloseListener implements View.OnClickListener {
        final LP activity;

        CloseListener(LP a) {
            activity = a;
        }

        public void onClick(View v) {
            activity.finish();
        }
    }

    /**
     * Does the same panel swap as onBackPressed on the OTP panel, leaving the saved challenge
     * fields in place.
     */
    class BackToLoginListener implements View.OnClickListener {
        final LP activity;

        BackToLoginListener(LP a) {
            activity = a;
        }

        public void onClick(View v) {
            activity.backToLoginView.setVisibility(View.GONE);
            activity.otpLayout.setVisibility(View.GONE);
            activity.loginLayout.setVisibility(View.VISIBLE);
        }
    }
}
