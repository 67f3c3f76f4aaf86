/*
 * Application class that keeps a static reference to itself and builds shared state when the
 * process starts: ads, the InstagramApi client, two typefaces in AppUtils, and two OkHttp clients.
 * The cookie client saves cookies to shared preferences through a persistent jar. The plain client
 * comes from InstagramApi. restoreSession reads the saved cookies and moves the user id and
 * session id into an AccountSession. Static helpers cancel notifications and check whether a
 * package is installed.
 */
package com.branovel.activity;

import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.util.Log;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import com.facebook.ads.AudienceNetworkAds;
import com.branovel.AccountSession;
import com.branovel.data.AppUtils;
import com.branovel.data.Credentials;
import com.branovel.data.InstagramApi;
import com.franmontiel.persistentcookiejar.ClearableCookieJar;
import com.franmontiel.persistentcookiejar.PersistentCookieJar;
import com.franmontiel.persistentcookiejar.cache.SetCookieCache;
import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor;

import java.util.ArrayList;

import okhttp3.OkHttpClient;

public class MyApplication extends MultiDexApplication {

    /**
     * Starts as null, and nothing in this class assigns it, so getAccounts returns whatever other
     * code stores here.
     */
    public static ArrayList<Credentials> accounts;
    OkHttpClient httpClient, cookieHttpClient;
    ClearableCookieJar cookieJar;

    private static MyApplication instance;

    /**
     * Cancels the given id and then every notification this app has posted, so all of them end up
     * cleared whatever id is passed.
     */
    public static void cancelNotification(Context ctx, int notifyId) {
        NotificationManager nMgr = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        nMgr.cancel(notifyId);
        nMgr.cancelAll();

    }

    /**
     * getApplicationInfo throws NameNotFoundException for a package that is not installed, and
     * that becomes false; flags 0 asks for no extra data.
     */
    public static boolean isAppInstalled(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        boolean app_installed;
        try {
            pm.getApplicationInfo(packageName, 0);
            app_installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        return app_installed;
    }

    /**
     * Returns the object set in onCreate, or null before that; both getters read the same field.
     */
    public static synchronized MyApplication getInstance() {
        synchronized (MyApplication.class) {
            return instance;
        }
    }

    public static synchronized MyApplication getSharedInstance() {
        synchronized (MyApplication.class) {
            return instance;
        }
    }

    @Override
    public void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(base);
    }

    /**
     * Builds a new jar, an in-memory cache plus a shared-preferences persistor, and a client that
     * uses it, replacing the pair made in onCreate.
     */
    public void initCookieJar() {
        cookieJar = new PersistentCookieJar(new SetCookieCache(), new SharedPrefsCookiePersistor(this));
        cookieHttpClient = new OkHttpClient.Builder()
                .cookieJar(cookieJar)
                .build();
    }

    public OkHttpClient getCookieHttpClient() {
        return cookieHttpClient;
    }

    /**
     * Returns the cookie client, the same one as getCookieHttpClient, not httpClient.
     */
    public OkHttpClient getOkHttpClient() { return cookieHttpClient; }
    public OkHttpClient getHttpClient() { return httpClient; }
    public ArrayList<Credentials> getAccounts() { return accounts; }

    public void initHttpClient() {
        httpClient = new OkHttpClient.Builder()
                .build();
    }

    /**
     * Fast path first: cut from "sessionid=" up to the next ";" and strip the name, then do the
     * same for "ds_user_id=". With "sessionid=abc; ds_user_id=42; path=/", this saves user "42"
     * and session "abc". A missing name, or a value with no ";" after it, makes substring throw
     * and leads to the fallback.
     */
    public boolean saveSessionCookies(String cookies) {
        AccountSession session = new AccountSession(this);

        StringBuilder cookieformat = new StringBuilder();

        try {
            String sessionId = cookies.substring(cookies.indexOf("sessionid="));
            sessionId = sessionId.substring(0, sessionId.indexOf(";"));
            sessionId = sessionId.replace("sessionid=", "");
            String userId = cookies.substring(cookies.indexOf("ds_user_id="));
            userId = userId.substring(0, userId.indexOf(";"));
            userId = userId.replace("ds_user_id=", "");
            session.saveSession(userId, sessionId);
            return true;
        } catch (Exception err) {
            // The fallback looks for tokens starting "httponly, ", which is how a cookie name
            // reads when it is joined with ", " after an httponly attribute. "httponly,
            // sessionid=abc" splits into two parts on "=" and stores "abc".
            String[] header_cookie = cookies.split("\\;");
            boolean hasId = false;
            boolean hasSession = false;
            for (String c : header_cookie) {
                String[] header_cookie_array = c.split("\\;");

                for (String c2 : header_cookie_array) {
                    String cookie = c2.trim();
                    if (cookie.startsWith("httponly, sessionid") || cookie.startsWith("httponly, ds_user_id")) {
                        cookieformat.append(cookie).append("; ");
                        //Check if it contains sessionid
                        if (cookie.startsWith("httponly, sessionid")) {
                            String[] sessid = cookie.split("\\=");
                            if (sessid.length == 2) {
                                session.setSessionId(sessid[1]);
                                hasSession = true;
                            }
                        }

                        //Check if it contains userid
                        if (cookie.startsWith("httponly, ds_user_id")) {
                            String[] userIdParts = cookie.split("\\=");
                            if (userIdParts.length == 2) {
                                session.setUserId(userIdParts[1]);
                                hasId = true;
                            }
                        }
                    }
                }

            }

            // True only when both ids were found, although a lone id is still written to the
            // session.
            return hasId && hasSession;
        }
    }

    public void restoreSession() {
        SharedPrefsCookiePersistor persistor = new SharedPrefsCookiePersistor(this);
        String cookie = persistor.loadAll().toString();
        // Only the size is logged; the cookies hold session secrets
        Log.i("obj==>", "" + cookie.length());
        // An empty stored list prints as "[]", so this length check skips parsing when no cookies
        // are saved.
        if (cookie.length() > 2) {
            boolean status = saveSessionCookies(cookie);
            if (status) {
                // Cleared only after a successful parse, so a failed parse leaves the cookies for
                // the next call.
                persistor.clear();
            }
        }
        httpClient = InstagramApi.instance.createClient(getApplicationContext());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first so that getInstance works for anything the setup below calls.
        instance = this;
        AudienceNetworkAds.initialize(instance);

        new InstagramApi();
        AppUtils.typeface = Typeface.createFromAsset(getAssets(), "tf.ttf");
        AppUtils.boldTypeface = Typeface.createFromAsset(getAssets(), "stf.ttf");

        httpClient = InstagramApi.instance.createClient(getApplicationContext());

        // Same setup as initCookieJar.
        cookieJar = new PersistentCookieJar(new SetCookieCache(), new SharedPrefsCookiePersistor(this));
        cookieHttpClient = new OkHttpClient.Builder()
                .cookieJar(cookieJar)
                .build();
    }
}
