/*
 * Shows a four-digit PIN keypad that unlocks the app, sets a new PIN, changes the PIN once the old
 * one is entered, or turns the lock off, depending on the fromSet, fromReset and fromDisable
 * intent extras. Each digit tap appends to pinInput and adds a dot, and the fourth dot runs
 * checkPin. checkPin compares the entry with the password held in default shared preferences and
 * writes the password and isPin keys there. Outside set mode, a fingerprint listener is also
 * started on a keystore-backed cipher, and its callback takes the same success paths as a matching
 * PIN. A forgot-PIN dialog can log the user out and clear the stored PIN.
 */
package com.branovel.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.branovel.R;
import com.branovel.follow.LifecycleListener;
import com.branovel.data.AccountStore;
import com.branovel.data.InstagramSession;
import com.branovel.data.AppUtils;
import com.franmontiel.persistentcookiejar.PersistentCookieJar;
import com.franmontiel.persistentcookiejar.cache.SetCookieCache;
import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

public class AppLockActivity extends AppCompatActivity {
    /**
     * Default shared preferences and one editor created from them in onCreate. checkPin, the
     * fingerprint callback and the logout listener all write through this editor and commit
     * synchronously.
     */
    public SharedPreferences prefs;
    public SharedPreferences.Editor prefsEditor;
    public TextView forgetText;
    public TextView fingerText;
    Vibrator vibrator;
    TextView statusText;
    Animation shakeAnimation;
    /**
     * True while the second, confirming entry of a new PIN is expected; firstPin then holds the
     * first entry to compare against.
     */
    boolean confirmMode;
    String firstPin;
    /**
     * Read once in onCreate from the "password" preference with "000" as fallback. The unlock,
     * reset and disable checks all compare against this copy, not a fresh read.
     */
    String savedPassword;
    LinearLayout dotsLayout;
    LinearLayout mainLayout;
    /**
     * Pixel size of each dot and its left and right margin, set in onCreate from 12 and 5 scaled
     * through DensityUtils.
     */
    int dotSize;
    int dotMargin;
    /**
     * Mode flags from the intent extras. A correct old PIN in reset mode clears fromResetFlag and
     * sets fromSetFlag, so the same screen then collects the new PIN.
     */
    boolean fromSetFlag;
    boolean fromResetFlag;
    boolean fromDisableFlag;
    View.OnClickListener digitListener = new DigitClickListener();
    /**
     * Only assigned when fingerprint listening actually starts in onCreate and null otherwise,
     * which is why its users check it before cancelling.
     */
    FingerprintAuthHandler fingerprintHelper;
    View.OnClickListener deleteListener = new DeleteClickListener();
    /**
     * The home key goes through onBackPressed, so it follows the same per-mode rules as the back
     * key.
     */
    View.OnClickListener homeListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onBackPressed();
        }
    };
    /**
     * Digits typed so far. The digit, delete and clear handlers keep its length in step with the
     * number of dots in dotsLayout.
     */
    String pinInput = "";
    /**
     * Key material and managers used only while starting fingerprint listening in onCreate.
     */
    private KeyStore keyStore;
    private Cipher cipher;
    private KeyguardManager keyguardManager;
    private FingerprintManager fingerprintManager;
    private KeyGenerator keyGenerator;
    private FingerprintManager.CryptoObject cryptoObject;

    /**
     * Informational dialog built from the app_protect_dialog string. ForgotPinClickListener opens
     * it in set and reset modes.
     */
    public void showAppProtectHint(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.CustomAlertDialogTheme);
        builder.setTitle("App Protector Hint");
        builder.setMessage(getResources().getString(R.string.app_protect_dialog));
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Runs once four digits are in. Branches are tried in this order: confirming a new PIN,
     * checking the old PIN in reset mode, taking the first new PIN in set mode, then matching the
     * saved PIN for disable or unlock. Any entry that reaches the end is handled as wrong.
     */
    private void checkPin() {
        if (confirmMode) {
            // Both entries match, so the PIN is stored, the lock is marked on and RESULT_OK goes
            // back to the caller.
            if (pinInput.equals(firstPin)) {
                prefsEditor.putString("password", pinInput);
                prefsEditor.putBoolean("isPin", true);
                prefsEditor.commit();
                setResult(RESULT_OK);
                finish();
                return;
            }
            // A mismatch restarts the whole new-PIN entry, not just the repeat, by clearing
            // firstPin and leaving confirm mode.
            Toast.makeText(this, "Repeat pin didn't matched", Toast.LENGTH_SHORT).show();
            pinInput = "";
            mainLayout.startAnimation(shakeAnimation);
            dotsLayout.removeAllViews();
            vibrator.vibrate(300);
            statusText.setText("Set 4 digit pin");
            firstPin = "";
            confirmMode = false;
            return;
        }
        // A wrong old PIN in reset mode skips the inner block and falls through to the wrong-entry
        // handling at the end.
        if (fromResetFlag) {
            if (pinInput.equals(savedPassword)) {
                fromResetFlag = false;
                fromSetFlag = true;
                pinInput = "";
                statusText.setText("Enter new pin");
                dotsLayout.removeAllViews();
                // Fingerprint listening may still be running from reset mode. It is stopped and
                // its prompt hidden, because the screen now only collects a new PIN.
                if (fingerprintHelper != null && fingerprintHelper.cancellationSignal != null) {
                    fingerprintHelper.cancellationSignal.cancel();
                    fingerText.clearAnimation();
                    fingerText.setVisibility(View.GONE);
                    return;
                }
                return;
            }
        } else if (fromSetFlag) {
            // The first entry of a new PIN is accepted as is; the repeat in confirm mode must
            // equal it.
            firstPin = pinInput;
            pinInput = "";
            statusText.setText("Repeat pin");
            confirmMode = true;
            dotsLayout.removeAllViews();
            return;
        } else if (pinInput.equals(savedPassword)) {
            if (fromDisableFlag) {
                // Disabling writes "000", the same value getString falls back to in onCreate, and
                // clears isPin.
                prefsEditor.putString("password", "000");
                prefsEditor.putBoolean("isPin", false);
                prefsEditor.commit();
                setResult(RESULT_OK);
                finish();
                return;
            }
            // Unlock: this screen fades out and InitialProgram is started.
            finish();
            overridePendingTransition(0, R.anim.fade_out);
            startActivity(new Intent(getApplicationContext(), InitialProgram.class));
            return;
        }
        // Wrong entry: the typed digits are cleared, both layouts shake and the phone vibrates for
        // 300 ms. The dots are removed here and again by ShakeAnimationListener when the shake
        // ends.
        pinInput = "";
        mainLayout.startAnimation(shakeAnimation);
        dotsLayout.startAnimation(shakeAnimation);
        dotsLayout.removeAllViews();
        vibrator.vibrate(300);
    }

    /**
     * Adds one dot per typed digit. The count is read before the dot is added, so the check fires
     * on the fourth tap: with three dots present, getChildCount() is 3, the fourth dot is added
     * and checkPin runs.
     */
    void addDot() {
        ImageView dot = new ImageView(getApplicationContext());
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(this.dotSize, this.dotSize);
        layoutParams.setMargins(this.dotMargin, 2, this.dotMargin, 2);
        FrameLayout frameLayout = new FrameLayout(getApplicationContext());
        frameLayout.setLayoutParams(layoutParams);
        dot.setBackgroundResource(R.drawable.lock_screen_dot);
        frameLayout.addView(dot);
        // A 30 ms tick for every digit.
        vibrator.vibrate(30);
        if (this.dotsLayout.getChildCount() < 3) {
            this.dotsLayout.addView(frameLayout);
            dot.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.dot_insert));
            return;
        }
        this.dotsLayout.addView(frameLayout);
        dot.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.dot_insert));
        checkPin();
    }

    /**
     * Removes the newest dot with the dot_remove animation. With no dots, getChildAt(-1) returns
     * null and the exception that follows is caught, so a delete on an empty entry changes nothing
     * here.
     */
    void removeDot() {
        try {
            final FrameLayout dotFrame = (FrameLayout) this.dotsLayout.getChildAt(this.dotsLayout.getChildCount() - 1);
            Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.dot_remove);
            dotFrame.getChildAt(0).startAnimation(anim);
            // leaves the children at once, so a quick next tap takes the dot before it; drawn until its animation ends
            this.dotsLayout.startViewTransition(dotFrame);
            this.dotsLayout.removeView(dotFrame);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The detached dot is no longer drawn once its fade-out ends.
                    AppLockActivity.this.dotsLayout.endViewTransition(dotFrame);
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * Generates an AES key named finger_key in the Android keystore for CBC mode with PKCS7
     * padding, usable only after user authentication. Every failure is rethrown as a
     * RuntimeException, which onCreate catches to skip fingerprint setup.
     */
    @TargetApi(Build.VERSION_CODES.M)
    protected void createFingerKey() {
        try {
            this.keyStore = KeyStore.getInstance("AndroidKeyStore");
            try {
                this.keyGenerator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
                try {
                    // The AndroidKeyStore provider must be loaded with a null parameter before
                    // use.
                    this.keyStore.load(null);
                    this.keyGenerator.init(new KeyGenParameterSpec.Builder("finger_key", KeyProperties.PURPOSE_ENCRYPT |
                            KeyProperties.PURPOSE_DECRYPT).setBlockModes(new String[]{KeyProperties.BLOCK_MODE_CBC}).setUserAuthenticationRequired(true).setEncryptionPaddings(new String[]{KeyProperties.ENCRYPTION_PADDING_PKCS7}).build());
                    this.keyGenerator.generateKey();
                } catch (NoSuchAlgorithmException e) {
                    throw new RuntimeException(e);
                } catch (InvalidAlgorithmParameterException e2) {
                    throw new RuntimeException(e2);
                } catch (CertificateException e3) {
                    throw new RuntimeException(e3);
                } catch (IllegalStateException e4) {
                    throw new RuntimeException(e4);
                } catch (IOException e5) {
                    throw new RuntimeException(e5);
                }
            } catch (NoSuchAlgorithmException e6) {
                throw new RuntimeException("Failed to get KeyGenerator instance", e6);
            } catch (NoSuchProviderException e7) {
                throw new RuntimeException("Failed to get KeyGenerator instance", e7);
            }
        } catch (Throwable e8) {
            throw new RuntimeException("Failed to get KeyStore instance", e8);
        }
    }

    /**
     * Prepares an AES/CBC/PKCS7 cipher in encrypt mode with finger_key, for the fingerprint
     * CryptoObject. Returns false and shows a toast when the key cannot be fetched or init fails.
     * A missing algorithm or padding is thrown instead.
     */
    public boolean initCipher() {
        try {
            this.cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
            try {
                this.keyStore.load(null);
                this.cipher.init(Cipher.ENCRYPT_MODE, (SecretKey) this.keyStore.getKey("finger_key", null));
                return true;
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), "Failed to init cifer", Toast.LENGTH_SHORT).show();
                return false;
            }
        } catch (NoSuchAlgorithmException e2) {
            throw new RuntimeException("Failed to get Cipher", e2);
        } catch (NoSuchPaddingException e3) {
            throw new RuntimeException("Failed to get Cipher", e3);
        }
    }

    /**
     * In set, reset or disable mode, back closes the screen normally, leaving the default
     * cancelled result. In unlock mode the activity is not finished; the home screen is started in
     * a new task instead.
     */
    @Override
    public void onBackPressed() {
        if (this.fromSetFlag || this.fromResetFlag || this.fromDisableFlag) {
            super.onBackPressed();
            return;
        }
        Intent homeIntent = new Intent(Intent.ACTION_MAIN);
        homeIntent.addCategory(Intent.CATEGORY_HOME);
        homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(homeIntent);
    }

    /**
     * Reads the mode flags and builds the keypad and its listeners. Except in set mode, it then
     * tries to start fingerprint listening.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_lock);
        this.prefs = PreferenceManager.getDefaultSharedPreferences(this);
        this.prefsEditor = this.prefs.edit();
        this.fromSetFlag = getIntent().getBooleanExtra("fromSet", false);
        this.fromResetFlag = getIntent().getBooleanExtra("fromReset", false);
        this.fromDisableFlag = getIntent().getBooleanExtra("fromDisable", false);
        this.dotSize = (int) DensityUtils.scaleForDensity(12.0f, getApplicationContext());
        this.dotMargin = (int) DensityUtils.scaleForDensity(5.0f, getApplicationContext());

        ((TextView) findViewById(R.id.textView1)).setTypeface(AppUtils.typeface);
        ((TextView) findViewById(R.id.textView2)).setTypeface(AppUtils.typeface);
        ((TextView) findViewById(R.id.textView3)).setTypeface(AppUtils.typeface);
        ((TextView) findViewById(R.id.textView4)).setTypeface(AppUtils.typeface);
        ((TextView) findViewById(R.id.textView5)).setTypeface(AppUtils.typeface);
        ((TextView) findViewById(R.id.textView6)).setTypeface(AppUtils.typeface);
        ((TextView) findViewById(R.id.textView7)).setTypeface(AppUtils.typeface);
        ((TextView) findViewById(R.id.textView8)).setTypeface(AppUtils.typeface);
        ((TextView) findViewById(R.id.textView9)).setTypeface(AppUtils.typeface);
        ((TextView) findViewById(R.id.textView0)).setTypeface(AppUtils.typeface);

        this.forgetText = findViewById(R.id.tvForget);
        this.fingerText = findViewById(R.id.tvFinger);
        this.dotsLayout = findViewById(R.id.ll_dots);
        this.mainLayout = findViewById(R.id.ll_main);
        this.statusText = findViewById(R.id.tvNumLimit);
        // Reset mode starts by asking for the old PIN.
        if (this.fromResetFlag) {
            this.statusText.setText(getResources().getString(R.string.enter_old_password));
        }
        this.vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        // Falls back to "000" when no PIN is stored, the same value written when the lock is
        // turned off.
        this.savedPassword = this.prefs.getString("password", "000");
        findViewById(R.id.rl0).setOnClickListener(this.digitListener);
        findViewById(R.id.rl1).setOnClickListener(this.digitListener);
        findViewById(R.id.rl2).setOnClickListener(this.digitListener);
        findViewById(R.id.rl3).setOnClickListener(this.digitListener);
        findViewById(R.id.rl4).setOnClickListener(this.digitListener);
        findViewById(R.id.rl5).setOnClickListener(this.digitListener);
        findViewById(R.id.rl6).setOnClickListener(this.digitListener);
        findViewById(R.id.rl7).setOnClickListener(this.digitListener);
        findViewById(R.id.rl8).setOnClickListener(this.digitListener);
        findViewById(R.id.rl9).setOnClickListener(this.digitListener);
        findViewById(R.id.rlHome).setOnClickListener(this.homeListener);
        findViewById(R.id.rlDelete).setOnClickListener(this.deleteListener);
        // A long press on delete clears the whole entry.
        findViewById(R.id.rlDelete).setOnLongClickListener(new ClearPinLongClickListener());
        // Each key also gets a press animation. That touch listener returns false, so the click
        // listeners above still fire.
        findViewById(R.id.rl0).setOnTouchListener(new ScaleTouchListener(getApplicationContext()));
        findViewById(R.id.rl1).setOnTouchListener(new ScaleTouchListener(getApplicationContext()));
        findViewById(R.id.rl2).setOnTouchListener(new ScaleTouchListener(getApplicationContext()));
        findViewById(R.id.rl3).setOnTouchListener(new ScaleTouchListener(getApplicationContext()));
        findViewById(R.id.rl4).setOnTouchListener(new ScaleTouchListener(getApplicationContext()));
        findViewById(R.id.rl5).setOnTouchListener(new ScaleTouchListener(getApplicationContext()));
        findViewById(R.id.rl6).setOnTouchListener(new ScaleTouchListener(getApplicationContext()));
        findViewById(R.id.rl7).setOnTouchListener(new ScaleTouchListener(getApplicationContext()));
        findViewById(R.id.rl8).setOnTouchListener(new ScaleTouchListener(getApplicationContext()));
        findViewById(R.id.rl9).setOnTouchListener(new ScaleTouchListener(getApplicationContext()));
        findViewById(R.id.rlHome).setOnTouchListener(new ScaleTouchListener(getApplicationContext()));
        findViewById(R.id.rlDelete).setOnTouchListener(new ScaleTouchListener(getApplicationContext()));
        this.shakeAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.shake);
        // Clears the dots once a wrong-entry shake finishes.
        this.shakeAnimation.setAnimationListener(new ShakeAnimationListener());
        this.forgetText.setOnClickListener(new ForgotPinClickListener());
        // Set mode shows a hint link and returns here, so fingerprint listening never starts in
        // it.
        if (this.fromSetFlag) {
            this.forgetText.setText("What if forgot Pin?");
            return;
        }
        if (!this.fromResetFlag) this.statusText.setText("Enter Your Pin Code");
        this.keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        // Fingerprint needs API 23 or later, a secure lock screen, sensor hardware, the
        // USE_FINGERPRINT permission and at least one enrolled finger. When any is missing only
        // the PIN keypad is used, and only the missing permission shows a toast.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            this.fingerprintManager = (FingerprintManager) getSystemService(Context.FINGERPRINT_SERVICE);
            if (this.keyguardManager.isKeyguardSecure() && this.fingerprintManager.isHardwareDetected()) {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.USE_FINGERPRINT) == PackageManager.PERMISSION_GRANTED) {
                    try {
                        if (this.fingerprintManager.hasEnrolledFingerprints()) {
                            try {
                                createFingerKey();
                                if (initCipher()) {
                                    this.cryptoObject = new FingerprintManager.CryptoObject(this.cipher);
                                    this.fingerprintHelper = new FingerprintAuthHandler(this);
                                    // Authentication results arrive in FingerprintAuthCallback.
                                    this.fingerprintHelper.startListening(this.fingerprintManager, this.cryptoObject, new FingerprintAuthCallback());
                                    // Swaps the forget text for the fingerprint prompt and blinks
                                    // the prompt between full and 60% opacity, reversing every 400
                                    // ms without end.
                                    Animation blinkAnimation = new AlphaAnimation(1.0f, 0.6f);
                                    blinkAnimation.setDuration(400);
                                    blinkAnimation.setInterpolator(new LinearInterpolator());
                                    blinkAnimation.setRepeatCount(AlphaAnimation.INFINITE);
                                    blinkAnimation.setRepeatMode(Animation.REVERSE);
                                    this.fingerText.setVisibility(View.VISIBLE);
                                    this.forgetText.setVisibility(View.GONE);
                                    this.fingerText.startAnimation(blinkAnimation);
                                    return;
                                }
                                return;
                            } catch (RuntimeException e) {
                                return;
                            }
                        }
                        return;
                    } catch (Exception e2) {
                        return;
                    }
                }
                Toast.makeText(this, "Fingerprint authentication permission not enabled", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Stops any running fingerprint listening before the activity goes away.
     */
    @Override
    public void onDestroy() {
        if (this.fingerprintHelper != null && this.fingerprintHelper.cancellationSignal != null) {
            this.fingerprintHelper.cancellationSignal.cancel();
        }
        super.onDestroy();
    }

    /**
     * Empties the typed PIN and removes every dot at once. Returning false leaves the long press
     * unconsumed.
     */
    class ClearPinLongClickListener implements View.OnLongClickListener {
        ClearPinLongClickListener() {
        }

        @Override
        public boolean onLongClick(View v) {
            AppLockActivity.this.pinInput = "";
            AppLockActivity.this.dotsLayout.removeAllViews();
            return false;
        }
    }

    /**
     * Maps each keypad view id to its digit and appends it. The dot added afterwards decides when
     * checkPin runs.
     */
    class DigitClickListener implements View.OnClickListener {
        DigitClickListener() {
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.rl0:
                    AppLockActivity.this.pinInput += "0";
                    break;
                case R.id.rl1:
                    AppLockActivity.this.pinInput += "1";
                    break;
                case R.id.rl2:
                    AppLockActivity.this.pinInput += "2";
                    break;
                case R.id.rl3:
                    AppLockActivity.this.pinInput += "3";
                    break;
                case R.id.rl4:
                    AppLockActivity.this.pinInput += "4";
                    break;
                case R.id.rl5:
                    AppLockActivity.this.pinInput += "5";
                    break;
                case R.id.rl6:
                    AppLockActivity.this.pinInput += "6";
                    break;
                case R.id.rl7:
                    AppLockActivity.this.pinInput += "7";
                    break;
                case R.id.rl8:
                    AppLockActivity.this.pinInput += "8";
                    break;
                case R.id.rl9:
                    AppLockActivity.this.pinInput += "9";
                    break;
            }
            AppLockActivity.this.addDot();
        }
    }

    /**
     * Offers logging out as the way past a forgotten PIN. ForgotPinClickListener opens it only in
     * unlock and disable modes.
     */
    public void showForgotPinDialog(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.CustomAlertDialogTheme);
        builder.setTitle("Pin Forgotten ?");
        builder.setMessage(getResources().getString(R.string.forgot_protect_dialog));
        builder.setPositiveButton("Log Out", new LogoutDialogListener());
        builder.setNegativeButton("CANCEL", new CancelDialogListener());
        builder.create().show();
    }

    class DeleteClickListener implements View.OnClickListener {
        DeleteClickListener() {
        }

        @Override
        public void onClick(View v) {
            // The regex drops the last character; an empty string has no match and stays empty.
            AppLockActivity.this.pinInput = AppLockActivity.this.pinInput.replaceFirst(".$", "");
            AppLockActivity.this.removeDot();
        }
    }

    /**
     * Receives fingerprint results. On success it mirrors checkPin's matching-PIN branches:
     * disable clears the PIN, reset switches to new-PIN entry and unlock starts InitialProgram. In
     * set mode success does nothing.
     */
    class FingerprintAuthCallback implements LifecycleListener {
        FingerprintAuthCallback() {
        }

        @Override
        public void onRejected() {
            // A rejected finger vibrates for 200 ms and replaces the prompt text.
            AppLockActivity.this.vibrator.vibrate(200);
            AppLockActivity.this.fingerText.setText("Fingerprint Authentication failed.Try again");
        }

        @Override
        public void onAuthenticated() {
            if (AppLockActivity.this.fromDisableFlag) {
                AppLockActivity.this.prefsEditor.putString("password", "000");
                AppLockActivity.this.prefsEditor.putBoolean("isPin", false);
                AppLockActivity.this.prefsEditor.commit();
                AppLockActivity.this.setResult(RESULT_OK);
                AppLockActivity.this.finish();
            } else if (AppLockActivity.this.fromResetFlag) {
                AppLockActivity.this.fromResetFlag = false;
                AppLockActivity.this.fromSetFlag = true;
                AppLockActivity.this.pinInput = "";
                AppLockActivity.this.statusText.setText("Enter new pin");
                AppLockActivity.this.dotsLayout.removeAllViews();
                AppLockActivity.this.fingerprintHelper.cancellationSignal.cancel();
                AppLockActivity.this.fingerText.clearAnimation();
                AppLockActivity.this.fingerText.setVisibility(View.GONE);
            } else if (!AppLockActivity.this.fromSetFlag) {
                AppLockActivity.this.finish();
                AppLockActivity.this.overridePendingTransition(0, R.anim.fade_out);
                AppLockActivity.this.startActivity(new Intent(AppLockActivity.this.getApplicationContext(), InitialProgram.class));
            }
        }
    }

    /**
     * Shows the hint dialog in set or reset mode and the forgot-PIN dialog otherwise.
     */
    class ForgotPinClickListener implements View.OnClickListener {
        ForgotPinClickListener() {
        }

        @Override
        public void onClick(View v) {
            if (AppLockActivity.this.fromSetFlag || AppLockActivity.this.fromResetFlag) {
                AppLockActivity.this.showAppProtectHint(v);
            } else {
                AppLockActivity.this.showForgotPinDialog(v);
            }
        }
    }

    /**
     * Clears stored accounts, the session and persisted cookies, and turns the PIN lock off. It
     * then asks any running InitialProgram to log out and finish, closes this screen and starts
     * LP.
     */
    class LogoutDialogListener implements DialogInterface.OnClickListener {
        LogoutDialogListener() {
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            InstagramSession session = new InstagramSession(AppLockActivity.this);
            new AccountStore(AppLockActivity.this.getApplicationContext()).clearAll();
            session.logout();
            new PersistentCookieJar(new SetCookieCache(), new SharedPrefsCookiePersistor(AppLockActivity.this)).clear();
            AppLockActivity.this.prefsEditor.putBoolean("isPin", false);
            AppLockActivity.this.prefsEditor.putString("password", "000");
            AppLockActivity.this.prefsEditor.commit();
            // Exceptions from the InitialProgram call are ignored, so this screen still closes and
            // LP still starts.
            try {
                if (InitialProgram.instance != null) {
                    InitialProgram.instance.logoutAndFinish();
                }
            } catch (Exception e) {
            }
            AppLockActivity.this.finish();
            AppLockActivity.this.startActivity(new Intent(AppLockActivity.this, LP.class));
        }
    }

    class CancelDialogListener implements DialogInterface.OnClickListener {
        CancelDialogListener() {
        }

        /**
         * No action is needed; AlertDialog dismisses itself after a button press.
         */
        @Override
        public void onClick(DialogInterface dialog, int which) {
        }
    }

    class ShakeAnimationListener implements Animation.AnimationListener {
        ShakeAnimationListener() {
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        /**
         * Runs when the wrong-entry shake ends.
         */
        @Override
        public void onAnimationEnd(Animation animation) {
            AppLockActivity.this.dotsLayout.removeAllViews();
        }
    }
}
