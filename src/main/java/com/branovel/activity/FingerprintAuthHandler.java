package com.branovel.activity;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;

import androidx.annotation.RequiresApi;
import androidx.core.content.ContextCompat;

import com.branovel.follow.LifecycleListener;

/**
 * Maps fingerprint results onto LifecycleListener: success calls onAuthenticated and a rejected
 * finger calls onRejected. Errors and help messages are ignored.
 */
@RequiresApi(api = Build.VERSION_CODES.M)
public class FingerprintAuthHandler extends  FingerprintManager.AuthenticationCallback {
    public CancellationSignal cancellationSignal;
    private Context context;
    private LifecycleListener listener;

    public FingerprintAuthHandler(Context context) {
        this.context = context;
    }

    public void startListening(FingerprintManager fingerprintManager,
                               FingerprintManager.CryptoObject cryptoObject, LifecycleListener listener) {
        // A fresh signal is made on every call, because a cancelled CancellationSignal stays
        // cancelled. The public field lets callers cancel the current scan.
        cancellationSignal = new CancellationSignal();
        this.listener = listener;
        // Only start authentication when the fingerprint permission is granted.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.USE_FINGERPRINT)
                == PackageManager.PERMISSION_GRANTED) {
            // Without the permission, nothing starts and the listener is never called.
            fingerprintManager.authenticate(cryptoObject, cancellationSignal, 0, this, null);
        }
    }

    @Override
    public void onAuthenticationError(int errMsgId, CharSequence errString) {
    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        listener.onAuthenticated();
    }

    @Override
    public void onAuthenticationFailed() {
        // This fires for each unrecognized finger while the scan keeps running, so onRejected may
        // be called several times.
        listener.onRejected();
    }

    @Override
    public void onAuthenticationHelp(int help, CharSequence helpString) {
    }
}
