/*
 * Builds request URLs for the Instagram API from one base URL and sends signed POST actions
 * (comment, follow, unfollow, like, save) through the application's shared OkHttp client. Each
 * action serializes a small JSON object, signs it with HMAC-SHA256, and posts a form holding the
 * key version and a signed_body of "hexMac.json". It then replaces the request headers through
 * withHeaders and enqueues the call with the caller's Callback. The action methods build their
 * URLs through the static instance field, which only the constructor sets, so an InstagramApi must
 * be constructed before any action is sent. applyHeaders rewrites a request inside an interceptor
 * chain with fixed headers and a session cookie, and createClient builds a client around an
 * AuthInterceptor.
 */
package com.branovel.data;

import android.content.Context;

import com.branovel.AccountSession;
import com.branovel.activity.AuthInterceptor;
import com.branovel.activity.MyApplication;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.commons.codec.binary.Hex;
import org.json.JSONException;
import org.json.JSONStringer;

public class InstagramApi {
    /**
     * Read once per object from the system property "branovel.api.base", falling back to the
     * built-in default. Every builder appends its path directly, so the base must end with "/";
     * with the default, timelineUrl yields the base followed by feed/timeline/.
     */
    private String baseUrl = System.getProperty("branovel.api.base", "https://i.instagram.com/api/v1/");
    /**
     * Holds the most recently constructed object; it is null until the first constructor call, and
     * each new object replaces it.
     */
    public static InstagramApi instance;

    public InstagramApi(){
        instance = this;
    }

    /**
     * Ids are inserted into paths as given; only the search queries, collectionUrl and
     * userReelMediaUrl pass their argument through urlEncode.
     */
    public String mediaLikersUrl(String mediaId) {
        return String.format("%smedia/%s/likers/", baseUrl, mediaId);
    }

    public String mediaLikeUrl(String mediaId) {
        // The like URL carries a fixed query of d=0&src=profile.
        return String.format("%smedia/%s/like/" +
                "?d=0&src=profile", baseUrl, mediaId);
    }

    /**
     * The query is form-encoded, so "new york" becomes "new+york" in the URL.
     */
    public String placesSearchUrl(String query) {
        return String.format("%sfbsearch/places/?query=%s",
                baseUrl,
                urlEncode(query));
    }

    public String locationFeedUrl(String locationId) {
        return String.format("%sfeed/location/%s", baseUrl, locationId);
    }

    public String tagSearchUrl(String query) {
        return String.format("%stags/search/?q=%s",
                baseUrl,
                urlEncode(query));
    }

    public String userSearchUrl(String query) {
        return String.format("%susers/search/?query=%s",
                baseUrl,
                urlEncode(query));
    }

    /**
     * The tag goes into the path without encoding, unlike the query in tagSearchUrl.
     */
    public String tagFeedUrl(String tag) {
        return String.format("%sfeed/tag/%s/", baseUrl, tag);
    }

    public String friendshipShowUrl(String userId) {
        return String.format("%sfriendships/show/%s/", baseUrl, userId);
    }

    public String followersUrl(String userId) {
        return String.format("%sfriendships/%s/followers/",baseUrl, userId);
    }

    public String followingUrl(String userId) {
        return String.format("%sfriendships/%s/following/",baseUrl, userId);
    }

    public String followUrl(String userId) {
        return String.format("%sfriendships/create/%s/", baseUrl, userId);
    }

    public String commentUrl(String mediaId){
        return String.format("%smedia/%s/comment/", baseUrl, mediaId);
    }

    public String unfollowUrl(String userId) {
        return String.format("%sfriendships/destroy/%s/", baseUrl, userId);
    }

    /**
     * The comment id fills the slot under media/ and is followed by comment_like plus the same
     * fixed query that the media like URL uses.
     */
    public String commentLikeUrl(String commentId){
        return String.format("%smedia/%s/comment_like/" +
                "?d=0&src=profile", baseUrl, commentId);
    }

    public String commentUnlikeUrl(String commentId){
        return String.format("%smedia/%s/comment_unlike/", baseUrl, commentId);
    }

    public String userFeedUrl(String userId) {
        return String.format("%sfeed/user/%s/", baseUrl, userId);
    }

    public String mediaUnlikeUrl(String mediaId) {
        return String.format("%smedia/%s/unlike/", baseUrl, mediaId);
    }

    public String popularFeedUrl() {
        return baseUrl + "feed/popular/?people_teaser_supported=1";
    }

    public String savedFeedUrl() {
        return baseUrl + "feed/saved/";
    }

    public String saveUrl(String mediaId) {
        return String.format("%smedia/%s/save/", baseUrl, mediaId);
    }

    public String unsaveUrl(String mediaId) {
        return String.format("%smedia/%s/unsave/", baseUrl, mediaId);
    }

    public String collectionsListUrl() {
        return String.format("%scollections/list/", baseUrl);
    }

    public String collectionUrl(String collectionId) {
        // The collection id is URL-encoded before it goes into the path.
        return String.format("%sfeed/collection/%s", baseUrl, urlEncode(collectionId));
    }

    public String onlyMeFeedUrl(){
        return String.format("%sfeed/only_me_feed/", baseUrl);
    }

    public String timelineUrl(){
        return baseUrl + "feed/timeline/";
    }

    /**
     * UTF-8 is always available on Java platforms, so the catch only covers the checked exception;
     * if it ever ran, the input would be returned unchanged.
     */
    public final String urlEncode(String url) {
        try {
            url = URLEncoder.encode(url, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            // falls back to the unencoded value
        }
        return url;
    }

    public String userTagsFeedUrl(String userId) {
        return String.format("%susertags/%s/feed/", baseUrl, userId);
    }

    public String mediaInfoUrl(String mediaId) {
        return String.format("%smedia/%s/info/",baseUrl, mediaId);
    }

    public String mediaCommentsUrl(String mediaId) {
        return String.format("%smedia/%s/comments/", baseUrl, mediaId);
    }

    public String reelsTrayUrl() {
        return baseUrl + "feed/reels_tray/";
    }

    public String userReelMediaUrl(String userId) {
        // The user id is encoded here, unlike in userFeedUrl and userInfoUrl.
        return String.format("%sfeed/user/%s/reel_media/", baseUrl, urlEncode(userId));
    }

    public String userInfoUrl(String userId) {
        return String.format("%susers/%s/info/", baseUrl, userId);
    }

    public String loginUrl() {
        return baseUrl + "accounts/login/";
    }

    public String twoFactorLoginUrl(){
        return String.format("%saccounts/two_factor_login/", baseUrl);
    }

    public String likedFeedUrl() {
        return baseUrl + "feed/liked/";
    }

    public String certificateHex(){
        return "308202df308201c7a00302010202040b97777d300d06092a864886f70d01010b0500301f311d301b060355040313145773496e666f7465636820536f667477617265733020170d3138303131313034353633325a180f32303637313233303034353633325a301f311d301b060355040313145773496e666f7465636820536f6674776172657330820122300d06092a864886f70d01010105000382010f003082010a028201010089de018bfae5f50f5ca77a0d7bbf471736395020a84086119bf6fa2ed7970848c62aa4b992d5905befa89d57af77a01ef64d517847bc46f119477f271f57ff378928c0aab547b751608c6f9661b52c7957129324150fe4931cc6bbf131520a2e6a21019e18252d55663bae8719cfa49d4b1647a643d2282be915652993e990ffdcde73d5a790a8bf2e2fe2e0a80f499fb9cebd5b90379bc723a32f7262a7867343fd953dc351fb1294dc34924bcb61de6a046632a2c5121d380bade173211b9cb54e543a82242bf6dbb938cf962c293bb4f2ac3272e9648a545fbb171d7df9f8f9d025d03d43bfa576d7cf761318642643796395e940172b608aee29a984c86d0203010001a321301f301d0603551d0e04160414e178f75aef7ee88700c25202ac923946f22240c8300d06092a864886f70d01010b050003820101003279b3407f002542e8ff5fed6cfa7d5fc0c8f58f081ddff06b5fc8bad535f72b81bbb22e674a1e724574bcbe44d459fdde081d22aba1cf13ab2264cfcb068238bd6d45f297d9e25d1d361b96661c638cb8ea35a11113aedd8eb1d8215e1488b9dc5868388efa4506cfc508d26bc538ed958e4f53134d474a3c938443f6f0bebf9663152979e814b2e092c859bfcb86c9dfdae00b0c0d954d71b3c7d90aac70c14d1fab298546e465f4bcf78f826e8fd9b42dee9d729baaecd64ea3001135ce9dc16fb9047857d4ffcbf2e143f99244a443cd79f9f83c7623ad065d7b46c4bfc3d218359b8591f2ebac6e9f3e67898e2cea6aafc6a9ec3bf612f015a54921938f";
    }

    public String updateAppMessage() {
        return "Update your app to get new features. Update app from play store now?";
    }

    public String unavailableMessage() {
        return "The app you are using is no more available on Play Store. Please Install our new released app to get our support and updates. Thank you!";
    }

    /**
     * Both links point to the same package id; the web form opens in a browser, while the market:
     * scheme is handled by the store app on Android.
     */
    public String playStoreUrl() {
        return "http://play.google.com/store/apps/details?id=com.branovel";
    }

    public String marketUrl(){
        return "market://details?id=com.branovel";
    }

    /**
     * Sent as ig_sig_key_version next to every signed_body built in this class.
     */
    public String signatureKeyVersion(){
        return "4";
    }

    /**
     * Sends {"comment_text": comment} as signed JSON and repeats comment_text as a plain form
     * field. For "hi" the JSON is {"comment_text":"hi"}, and signed_body is 64 hex characters, a
     * ".", then that JSON.
     */
    public void postComment(String mediaId, String comment, Callback callback) {
        JSONStringer commentJson = null;
        try {
            commentJson = new JSONStringer().object()
                    .key("comment_text").value(comment)
                    .endObject();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String postBody = commentJson.toString();
        RequestBody formBody = new FormBody.Builder()
                .add("ig_sig_key_version", signatureKeyVersion())
                .add("signed_body",
                        hmacSha256Hex(postBody, "YOUR_SIGNATURE_KEY") + "." + postBody)
                .add("comment_text", comment)
                .build();
        Request request = new Request.Builder()
                .url(instance.commentUrl(mediaId))
                .post(formBody)
                .build();
        // Uses the application's shared client rather than one from createClient.
        OkHttpClient httpClient = MyApplication.getSharedInstance().getCookieHttpClient();
        // Passing true selects the signed User-Agent in defaultHeaders. enqueue returns at once,
        // and OkHttp delivers the response or the failure to callback on a background thread.
        httpClient.newCall(instance.withHeaders(request,true)).enqueue(callback);
    }

    /**
     * Follow and unfollow sign {"user_id": userId} and send no plain copy of the field.
     */
    public void follow(String userId, Callback callback) {
        JSONStringer followJson = null;
        try {
            followJson = new JSONStringer().object()
                    .key("user_id").value(userId)
                    .endObject();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String postBody = followJson.toString();
        RequestBody formBody = new FormBody.Builder()
                .add("ig_sig_key_version", signatureKeyVersion())
                .add("signed_body",
                        hmacSha256Hex(postBody, "YOUR_SIGNATURE_KEY") + "." + postBody)
                .build();
        Request request = new Request.Builder()
                .url(instance.followUrl(userId))
                .post(formBody)
                .build();
        OkHttpClient httpClient = MyApplication.getSharedInstance().getCookieHttpClient();
        httpClient.newCall(instance.withHeaders(request,true)).enqueue(callback);

    }

    public void unfollow(String userId, Callback callback) {
        JSONStringer unfollowJson = null;
        try {
            unfollowJson = new JSONStringer().object()
                    .key("user_id").value(userId)
                    .endObject();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String postBody = unfollowJson.toString();
        RequestBody formBody = new FormBody.Builder()
                .add("ig_sig_key_version", signatureKeyVersion())
                .add("signed_body",
                        hmacSha256Hex(postBody, "YOUR_SIGNATURE_KEY") + "." + postBody)
                .build();
        Request request = new Request.Builder()
                .url(instance.unfollowUrl(userId))
                .post(formBody)
                .build();
        OkHttpClient httpClient = MyApplication.getSharedInstance().getCookieHttpClient();
        httpClient.newCall(instance.withHeaders(request,true)).enqueue(callback);

    }

    /**
     * isLike picks the like or the unlike endpoint; the media id is what fills the signed user_id
     * key.
     */
    public void setMediaLike(boolean isLike, String mediaId, Callback callback) {
        JSONStringer likeJson = null;
        try {
            likeJson = new JSONStringer().object()
                    .key("user_id").value(mediaId)
                    .endObject();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String postBody = likeJson.toString();
        RequestBody formBody = new FormBody.Builder()
                .add("ig_sig_key_version", signatureKeyVersion())
                .add("signed_body",
                        hmacSha256Hex(postBody, "YOUR_SIGNATURE_KEY") + "." + postBody)
                .build();
        Request request = new Request.Builder()
                .url(isLike ? instance.mediaLikeUrl(mediaId) : instance.mediaUnlikeUrl(mediaId))
                .post(formBody)
                .build();
        OkHttpClient httpClient = MyApplication.getSharedInstance().getCookieHttpClient();
        httpClient.newCall(instance.withHeaders(request,true)).enqueue(callback);
    }
    /**
     * The media id goes only into the signed JSON, while the comment id alone chooses the URL
     * path.
     */
    public void setCommentLike(boolean isLike, String mediaId, String commentId, Callback callback) {
        JSONStringer likeJson = null;
        try {
            likeJson = new JSONStringer().object()
                    .key("user_id").value(mediaId)
                    .endObject();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String postBody = likeJson.toString();
        RequestBody formBody = new FormBody.Builder()
                .add("ig_sig_key_version", signatureKeyVersion())
                .add("signed_body",
                        hmacSha256Hex(postBody, "YOUR_SIGNATURE_KEY") + "." + postBody)
                .build();
        Request request = new Request.Builder()
                .url(isLike ? instance.commentLikeUrl(commentId) : instance.commentUnlikeUrl(commentId))
                .post(formBody)
                .build();
        OkHttpClient httpClient = MyApplication.getSharedInstance().getCookieHttpClient();
        httpClient.newCall(instance.withHeaders(request,true)).enqueue(callback);
    }

    /**
     * isSaved picks the save or the unsave endpoint; the signed JSON has the same shape as in
     * setMediaLike.
     */
    public void setMediaSaved(boolean isSaved, String mediaId, Callback callback) {
        JSONStringer saveJson = null;
        try {
            saveJson = new JSONStringer().object()
                    .key("user_id").value(mediaId)
                    .endObject();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String postBody = saveJson.toString();
        RequestBody formBody = new FormBody.Builder()
                .add("ig_sig_key_version", signatureKeyVersion())
                .add("signed_body",
                        hmacSha256Hex(postBody, "YOUR_SIGNATURE_KEY") + "." + postBody)
                .build();
        Request request = new Request.Builder()
                .url(isSaved ? instance.saveUrl(mediaId) : instance.unsaveUrl(mediaId))
                .post(formBody)
                .build();
        OkHttpClient httpClient = MyApplication.getSharedInstance().getCookieHttpClient();
        httpClient.newCall(instance.withHeaders(request,true)).enqueue(callback);
    }

    /**
     * Takes an optional flag: the first vararg value, or false when none is passed. Headers.of
     * replaces every header already on the request, so withHeaders(req) sends the 86.0.0
     * User-Agent and withHeaders(req, true) sends the 9.6.0 one.
     */
    public Request withHeaders(Request request, Boolean... signedBody){
        return request.newBuilder()
                .headers(Headers.of(defaultHeaders(null,signedBody.length>0?signedBody[0]:false)))
                .build();
    }

    public static Response applyHeaders(AccountSession current, Interceptor.Chain chain) throws IOException {
        Request request = chain.request();
        // The Cookie value is rebuilt from the session's user id and session id each time the
        // chain runs, so a changed session applies to the next request. The method and body are
        // copied unchanged.
        Request.Builder headerBuilder = request.newBuilder()
                .header("accept-encoding","gzip, deflate, br")
                .header("accept-encoding","3w==")
                .header("Accept-Language","en-GB,en-US;q=0.8,en;q=0.6")
                .header("User-Agent", "Instagram 46.0.0 Android " +
                        "(23/6.0.1; 640dpi; 1440x2560; samsung; SM-G935F; hero2lte; samsungexynos8890; en_NZ)")
                .header("Accept","text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8")
                .header("Referer","https://www.instagram.com/")
                .header("Authorization","i.instagram.com/")
                .header("Cookie", "ds_user_id="+current.getUserId()+"; sessionid="+current.getSessionId()+";")
                .method(request.method(), request.body());
        // Passes the rewritten request down the chain and returns its response to the caller of
        // the interceptor.
        return chain.proceed(headerBuilder.build());
    }

    /**
     * Both strings are turned into bytes with the platform default charset. The 32-byte MAC is
     * encoded as 64 lowercase hex characters. Any exception returns null, and the callers then
     * concatenate it as the text "null".
     */
    public static String hmacSha256Hex(String message, String secret) {
        try {
            byte[] hmacData = secret.getBytes();
            SecretKeySpec secretKey = new SecretKeySpec(hmacData, "HmacSHA256");
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(secretKey);
            byte[] bytes = message.getBytes();
            byte[] result = mac.doFinal(bytes);
            Hex encoder = new Hex();
            return new String(encoder.encode(result), "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Defaults are built only when headers is null; a map that is passed in is returned unchanged,
     * without the defaults added. signedBody picks between the two User-Agent strings.
     */
    public static Map<String, String> defaultHeaders(Map<String, String> headers, boolean signedBody) {
        if (headers == null) {
            headers = new HashMap<String, String>();
            headers.put("X-IG-Capabilities", "3Q==");
            headers.put("X-IG-Connection-Type", "WIFI");
            headers.put("User-Agent", signedBody?
                    "Instagram 9.6.0 Android (23/6.0.1; 640dpi; 1440x2560; samsung; SM-G935F; hero2lte; samsungexynos8890; en_NZ)":
                    "Instagram 86.0.0 Android (23/6.0.1; 640dpi; 1440x2560; samsung; SM-G935F; hero2lte; samsungexynos8890; en_NZ)");
        }
        return headers;
    }

    /**
     * Each call creates a new AccountSession from the context and a new client whose only added
     * interceptor is an AuthInterceptor over that session, so clients built here share no state
     * with each other.
     */
    public OkHttpClient createClient(Context context) {
        AccountSession current = new AccountSession(context);
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        AuthInterceptor interceptor = new AuthInterceptor(current);
        builder.addInterceptor(interceptor);
        return builder.build();
    }
}
