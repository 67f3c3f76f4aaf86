/*
 * Takes a pasted post link, picks one background task by testing the link for site names in a
 * fixed order, and saves the media it finds into the shared picture or video folder. The
 * constructor shows a blocking spinner, prepares a single OK dialog builder and starts the chosen
 * task on the thread pool. Each task fetches a page or JSON endpoint off the main thread, pulls a
 * media URL out of embedded script JSON, Open Graph meta tags or raw URLs in the HTML, and calls
 * downloadMedia. downloadMedia streams the file and writes the outcome into the builder's title
 * and message. The task's onPostExecute then clears the input, closes the spinner and shows the
 * dialog once; tasks and downloadMedia share outputFile, mediaType, mimeType and the downloaded
 * flag on this instance.
 */
package com.branovel.copy;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.util.Patterns;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.branovel.AccountSession;
import com.branovel.activity.InitialProgram;
import com.branovel.data.AppUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Each instance handles one link and starts work from its constructor, so creating it is enough to
 * begin a download; it shows dialogs and starts an AsyncTask at once, both of which belong on the
 * main thread.
 */
public class DownloadfromUrl {

    /**
     * Hosting activity, used for dialogs and toasts and as the context for preferences, the
     * session and media scanning.
     */
    private Activity context;
    /**
     * Base64 text; once decoded by fromBase64, the last path segment of the link is appended to
     * form the page that DownloadfromVimeo scrapes.
     */
    String vimeoBaseUrl = "aHR0cHM6Ly9wbGF5ZXIudmltZW8uY29tL3ZpZGVvLw==";
    /**
     * Base64 text; once decoded, the last path segment of the link is appended to form the page
     * that DownloadfromDM scrapes.
     */
    String dailymotionBaseUrl = "aHR0cHM6Ly93d3cuZGFpbHltb3Rpb24uY29tL2VtYmVkL3ZpZGVvLw==";
    /**
     * Base64 text for the endpoint DownloadfromTwitter posts to; the status id from the link is
     * appended after decoding.
     */
    String twitterApiUrl = "aHR0cHM6Ly90d2l0dGVydmlkZW9kb3dubG9hZGVycHJvLmNvbS90d2l0dGVydmlkZW9kb3dubG9hZC9pbmRleC5waHA/aWQ9";
    /**
     * Base64 text for the endpoint DownloadfromTikTok calls; the item id read from the page JSON
     * is appended after decoding.
     */
    String tiktokApiUrl = "aHR0cHM6Ly9hcGkyLm11c2ljYWwubHkvYXdlbWUvdjEvYXdlbWUvZGV0YWlsLz9hd2VtZV9pZD0=";
    /**
     * Base64 text that is decoded and sent as the Host header of the TikTok API request.
     */
    String tiktokApiHost = "YXBpMi5tdXNpY2FsLmx5";
    /**
     * Target of the current download; downloadMedia reassigns it on every call, so it only ever
     * names the latest file.
     */
    File outputFile;
    /**
     * Cleared by every task's onPostExecute once work ends.
     */
    EditText urlInput;
    /**
     * Spinner shown from the constructor; dismissed by a task's onPostExecute or by the
     * invalid-link branch.
     */
    ProgressDialog progressDialog;
    /**
     * Background code writes the outcome title and message here, and onPostExecute builds the
     * dialog from whatever was set last, so a later message replaces an earlier one.
     */
    AlertDialog.Builder dialogBuilder;
    /**
     * Non-null means a result dialog is up, which stops onPostExecute from showing a second one;
     * the OK button sets it back to null.
     */
    AlertDialog resultDialog;
    /**
     * Either Video or Image, set by downloadMedia and used as the prefix of its messages.
     */
    String mediaType;
    /**
     * Mime pattern passed to the media scanner together with the saved file.
     */
    String mimeType = "";
    /**
     * Login session whose user and session ids DownloadfromInsta reads.
     */
    AccountSession session;
    /**
     * Preference store holding the saved cookie values that DownloadfromFB sends when a page has
     * no public media meta tags.
     */
    PrefsManager prefs;
    /**
     * Set after the first matching .mp4 link in DownloadfromLike and DownloadfromPintrest so later
     * matches on the same page are skipped; nothing resets it.
     */
    boolean downloaded;
    String hexData = "308202d7308201bfa00302010202043a86cd55300d06092a864886f70d01010b0500301b3119301706035504031310566964656f20446f776e6c6f616465723020170d3139303532353034333534365a180f32313138303530313034333534365a301b3119301706035504031310566964656f20446f776e6c6f6164657230820122300d06092a864886f70d01010105000382010f003082010a0282010100ab707bcced4ae855f20e359755a2ca1c4d2a7cd3d39773e52b39559462" +
            "67a0906ebf68a10d68bc9cef40d5e4862c6d7d7387e14ae37592df75ef2f4908fe7c03c4e68d8d12a9adcfc332770219d390d85877296e738b1eb8a925a900363c841c689d4e8308b69f92d86218" +
            "0afd2398ce384aa6482b5512feb73ffa5a6d664ce119a0c2d59bbb82b2edf071f26cf25ada7885895f836afbb9cf4da803b7c0db5b106929918243a4232f5042d20ac588dae1f689c412f79603ab46ec69d1afc535108187bcc7c7055" +
            "2d60c36ca5b77cfabd959d5ba507d0c1f55cd6b61923039fd3d907ab2252608896e343c95be674a7e58ca867b36daf62c688c53d7d8706a090203010001a321301f301d0603551d0e041604143b1546c9850b7091e3e8745205689760d20eb380300d06092a864886f70d0101" +
            "0b0500038201010" +
            "00ef8ed5e67925c5aa1963dbe26035220412c15a33e287089138a2638617f70b460a9195ba1d542a159fd5874c88e18eae9ea36f1e4c813b08c79c843ce82ea66be3cfa82c56f338bcf270dada59f1c0bc66572fd5f57c3e1b41c821e97e46a259f9af8e39ed5b3d9ef08ab4eb45e93427adddec99306b2d80b1a01ca160d5a6000af1a4d" +
            "15366101cdafff17a6001e4a859e35d2455205ee6e6f91937fcf5a85f829b5577dace492739a63f97d6eb66f03c27291f1b558c79b6d77f39a690ca3eca1304f6c0ab1586cce5024aec20b7ec047a82ba5f4f0950b9a9ffd0125c6e3ccbbdaea4fb3f7aeb26a1546eaa8ee591577efd47e678" +
            "75be115738ae4dffb60";
    /**
     * The raw link as given; DownloadfromFB fetches it again with cookies, while the tasks
     * themselves take the first URL found in their argument.
     */
    private String postUrl;
    /**
     * The site tests run in order and the first matching substring wins; for example, a text that
     * contains both facebook.com and vimeo.com goes to DownloadfromFB.
     */
    public DownloadfromUrl(Activity context, String postUrl, EditText urlInput) {
        this.urlInput = urlInput;
        this.context = context;
        this.postUrl = postUrl;
        prefs = new PrefsManager(context);
        // The spinner is indeterminate and cannot be cancelled, so the user waits until a task's
        // onPostExecute, or the invalid-link branch, dismisses it.
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage("Please Wait, Untill Download is Completed.");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.show();

        // Title and message start unset and are filled in by downloadMedia or by a task before
        // onPostExecute builds the dialog; the builder cannot be dismissed by back or outside
        // taps.
        dialogBuilder = new AlertDialog.Builder(context);
        dialogBuilder.setCancelable(false);
        // Dismissing and nulling resultDialog lets a later onPostExecute create and show a fresh
        // dialog.
        dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                if (resultDialog != null && resultDialog.isShowing()){
                    resultDialog.dismiss();
                    resultDialog = null;
                }


            }
        });
        // Assigned before any task starts, since DownloadfromInsta reads it in the background.
        session=new AccountSession(context);
        // These are plain substring tests, not host parsing: any text containing tiktok.com
        // anywhere matches.
        if (postUrl.contains("tiktok.com")) {
            // THREAD_POOL_EXECUTOR runs the task in parallel instead of on AsyncTask's default
            // serial executor.
            new DownloadfromTikTok().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, postUrl);
        } else if (postUrl.contains("like-video.com")) {
            new DownloadfromLike().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, postUrl);
        } else if (postUrl.contains("instagram.com") || postUrl.startsWith("https://ig.me/")) {
            new DownloadfromInsta().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, postUrl);
        } else if (postUrl.contains("facebook.com") || postUrl.contains("fb.com")) {
           new DownloadfromFB().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, postUrl);
        } else if (postUrl.contains("vimeo.com")) {
            String videoId = postUrl.substring(postUrl.lastIndexOf("/") + 1);
            new DownloadfromVimeo().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,fromBase64(vimeoBaseUrl)+ videoId);
        } else if (postUrl.contains("dailymotion.com") || postUrl.contains("dai.ly")) {
            // The same last-segment rule applies, so a dai.ly/x7abc link gives x7abc.
            String videoId = postUrl.substring(postUrl.lastIndexOf("/") + 1);
            new DownloadfromDM().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,fromBase64(dailymotionBaseUrl)+ videoId);
        } else if (postUrl.contains("pinterest.com") || postUrl.contains("pin.it")) {
           new DownloadfromPintrest().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, postUrl);
        } else if (postUrl.contains("twitter.com")) {
            new DownloadfromTwitter().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, postUrl);
        } else if (postUrl.contains("myspace.com")) {
            new DownloadfromMyspace().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, postUrl);
        } else {
            // With no known site, no task starts, so the spinner is closed here and only a toast
            // shows; no result dialog appears.
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            Toast.makeText(context, "Invalid link", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Blocks on the calling pool thread until the copy ends and reports the result only through
     * dialogBuilder, never by return value. Inside doInBackground, the task finishes only after
     * this returns, so onPostExecute sees the final message. isVideo chooses the folder and mime
     * type.
     */
    private void downloadMedia(String mediaUrl, String fileName, boolean isVideo) {
        // Slashes in titles or user names would otherwise add folders to the path, so both kinds
        // become underscores; for example, a/b.mp4 becomes a_b.mp4.
        fileName = toFileName(fileName);
        if (isVideo) {
            this.outputFile = new File(InitialProgram.strVideo + "/" + fileName);
            this.mediaType = "Video";
            this.mimeType = "video/*";
        } else {
            this.outputFile = new File(InitialProgram.strPic + "/" + fileName);
            this.mediaType = "Image";
            this.mimeType = "image/*";
        }
        // Both folders are created on every call, whichever type is being saved, and mkdirs also
        // creates missing parents.
        File picDir = new File(InitialProgram.strPic);
        if (!picDir.exists()) {
            picDir.mkdirs();
        }
        File videoDir = new File(InitialProgram.strVideo);
        if (!videoDir.exists()) {
            videoDir.mkdirs();
        }
        try {
            // An existing file of the same name is left untouched and nothing is fetched; the
            // dialog reports it instead.
            if (!this.outputFile.exists()) {
                URL url = new URL(mediaUrl);
                URLConnection connection = url.openConnection();
                connection.setUseCaches(true);
                connection.connect();
                connection.getContentLength();
                // The bytes come from url.openStream wrapped in an 8192-byte buffer and are copied
                // in 1024-byte chunks until read returns -1.
                InputStream input = new BufferedInputStream(url.openStream(), 8192);
                OutputStream output = new FileOutputStream(this.outputFile);
                byte[] buffer = new byte[1024];
                while (true) {
                    int read = input.read(buffer);
                    if (read != -1) {
                        output.write(buffer, 0, read);
                    } else {
                        // At end of stream the file is handed to AppUtils.scanMediaFile with the
                        // chosen mime type, and the success message is set before the output is
                        // flushed and closed.
                        AppUtils.scanMediaFile(this.context, this.outputFile, this.mimeType);
                        this.dialogBuilder.setMessage(this.mediaType + " Download Completed.");
                        output.flush();
                        output.close();
                        return;
                    }
                }
            } else {
                this.dialogBuilder.setTitle(this.mediaType + "Oops!");
                this.dialogBuilder.setMessage(this.mediaType + " Already Exist.");
            }
        } catch (MalformedURLException e) {
            this.dialogBuilder.setTitle("Error");
            this.dialogBuilder.setMessage("Something went Wrong.");
            e.printStackTrace();
        } catch (IOException e) {
            this.dialogBuilder.setTitle("Error");
            this.dialogBuilder.setMessage("Something went Wrong.");
            e.printStackTrace();
        }
    }

    /**
     * Replaces both path separators so a name cannot add folders; a null name is returned
     * unchanged.
     */
    private static String toFileName(String name) {
        if (name == null) {
            return null;
        }
        return name.replace('/', '_').replace('\\', '_');
    }

    /**
     * Decodes Base64 text with Android's DEFAULT flags into a UTF-8 string. The catch only covers
     * an unsupported charset name, and UTF-8 is always supported in Java. Malformed Base64 input
     * throws IllegalArgumentException out of this method instead.
     */
    public static String fromBase64(String encoded) {
        try {
            return new String(Base64.decode(encoded, Base64.DEFAULT), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns a two-item list holding the video URL and the author nickname, or null on any
     * failure; onPostExecute adds a toast for null.
     */
    public class DownloadfromTikTok extends AsyncTask<String, Void, List<String>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected List<String> doInBackground(String... urls) {
            String nickName;
            try {
                List<String> result = new ArrayList<>();
                // Only the first URL in the text is used, and it is cut to start at http; if no
                // URL is found, get(0) throws and the outer catch returns null.
                String firstUrl = getURLS(urls[0]).get(0);
                String link = firstUrl.substring(firstUrl.indexOf("http"));
                Document document = null;
                try {
                    // On a fetch error the document stays null and a toast is posted to the main
                    // looper, because Toast needs a looper thread.
                    document = Jsoup.connect(link).get();
                } catch (IOException e) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context, "Something Went Wrong!", Toast.LENGTH_SHORT).show();
                        }
                    });
                    Log.e("123456", "jsoip connect error: ", e);
                }
                Elements scripts = document != null ? document.select("script") : null;
                if (scripts != null) {
                    Iterator<Element> it = scripts.iterator();
                    while (it.hasNext()) {
                        String data = it.next().data();
                        // Every script containing videoData is parsed and adds a pair to the
                        // result, but only the first pair is downloaded later.
                        if (data.contains("videoData")) {
                            // Keeps one character before the last videoData; for
                            // x={"videoData":{"a":1}}; this gives "videoData":{"a":1}};, and the
                            // replace changes nothing because of the quote.
                            String videoDataPart = data.substring(data.lastIndexOf("videoData") - 1).replace("videoData:", "");
                            try {
                                // Prefixing { and dropping the final semicolon turns the example
                                // into {"videoData":{"a":1}}, a complete object.
                                JSONObject root = new JSONObject("{" + videoDataPart.substring(0, videoDataPart.length() - 1));
                                // A missing nickName or any parse error falls to the catch below,
                                // which sets both values to null.
                                nickName = root.getJSONObject("videoData").getJSONObject("authorInfos").getString("nickName");
                                try {
                                    // Failures from here on null only the video URL, so the
                                    // nickname survives.
                                    String videoId = root.getJSONObject("videoData").getJSONObject("itemInfos").getString("id");
                                    // A blocking OkHttp call is allowed here because this runs in
                                    // doInBackground; the decoded host is sent in the Host header.
                                    Response response = new OkHttpClient().newCall(new Request.Builder()
                                            .url(fromBase64(tiktokApiUrl) + videoId)

                                            .get().addHeader("Cookie", "1").addHeader("User-Agent", "1").addHeader("Accept", "application/json").addHeader("Host", fromBase64(tiktokApiHost)).addHeader("Connection", "keep-alive").build()).execute();
                                    if (response.body() != null) {
                                        // The first entry of url_list becomes the download URL,
                                        // replacing the script text held in data.
                                        data = new JSONObject(response.body().string()).getJSONObject("aweme_detail").getJSONObject("video").getJSONObject("download_addr").getJSONArray("url_list").getString(0);
                                    } else {
                                        data = null;
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    data = null;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                nickName = null;
                                data = null;
                            }
                            // The URL is added first and the nickname second; the download call
                            // below depends on this order.
                            result.add(data);
                            result.add(nickName);
                        }
                    }
                } else {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context, "Something Went Wrong!", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
                // The name is nickname, underscore, epoch millis and .mp4, for example ann_123.mp4
                // when the clock reads 123; a null nickname puts the text null in its place. If
                // the list is empty, get(0) throws and the outer catch returns null.
                downloadMedia(result.get(0), result.get(1) + "_" + System.currentTimeMillis() + ".mp4", true);
                return result;
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(List<String> list) {
            super.onPostExecute(list);
            urlInput.setText("");
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            if (resultDialog == null) {
                resultDialog = dialogBuilder.create();
                resultDialog.show();
            }
            if (list == null) {
                Toast.makeText(context, "Something Went Wrong!", Toast.LENGTH_SHORT).show();
            }
        }
    }

        private ArrayList<String> getURLS(String text) {
        ArrayList<String> urls = new ArrayList<>();
        Matcher matcher = Pattern.compile("\\(?\\b(https?://|www[.]|ftp://)[-A-Za-z0-9+&@#/%?=~_()|!:,.;]*[-A-Za-z0-9+&@#/%=~_()|]").matcher(text);
        while (matcher.find()) {
            String match = matcher.group();
            if (match.startsWith("(") && match.endsWith(")")) {
                match = match.substring(1, match.length() - 1);
            }
            urls.add(match);
        }
        return urls;
    }

    /**
     * Scans the whole page HTML for web URLs and saves the first one that contains .mp4, after
     * deleting every _4 in it. The downloaded flag stops later matches, but the scan still runs to
     * the end.
     */
    public class DownloadfromLike extends AsyncTask<String, Void, Void> {

        @Override
        protected Void doInBackground(String... urls) {
            Document document;
            try {
                String link = getURLS(urls[0]).get(0);
                document = Jsoup.connect(link).get();
            } catch (Exception e) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, "Something Went Wrong!", Toast.LENGTH_SHORT).show();
                    }
                });
                Log.e("123456", "jsoip connect error: ", e);
                document = null;
            }
            if (document != null) {
                // Patterns.WEB_URL runs over the serialized document, so URLs inside scripts and
                // attributes are found as well as links.
                Matcher matcher = Patterns.WEB_URL.matcher(document.toString());
                while (true) {
                    if (!matcher.find()) {
                        break;
                    }
                    String match = matcher.group();
                    if (match.contains(".mp4") && !downloaded) {
                        // Every occurrence of _4 is removed, so .../clip_4.mp4 becomes
                        // .../clip.mp4.
                        String videoUrl = match.replace("_4", "");
                        downloadMedia(videoUrl, "Like_" + System.currentTimeMillis() + ".mp4", true);
                        downloaded = true;
                    }
                }
            } else {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, "Something Went Wrong!", Toast.LENGTH_SHORT).show();
                    }
                });
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            urlInput.setText("");
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            if (resultDialog == null) {
                resultDialog = dialogBuilder.create();
                resultDialog.show();
            }
        }
    }

    /**
     * Reads the JSON assigned to window._sharedData in the page and saves every item of a
     * multi-item post, or the single photo or video. When the page has no usable post data, it
     * falls back to the profile's HD picture if the link names that user.
     */
    public class DownloadfromInsta extends AsyncTask<String, Void, Void> {


        @Override
        @SuppressLint("WrongThread")
        protected Void doInBackground(String... urls) {
            // The session cookie string is built but not used further.
            new StringBuilder().append("ds_user_id=").append(session.getUserId()).append("; sessionid=").append(session.getSessionId()).append(";");
            String link = null;
            Document document;
            try {
                // link is declared outside the try because the profile fallback checks it against
                // the username.
                link = getURLS(urls[0]).get(0);
                document = Jsoup.connect(link).get();
            } catch (Exception e) {
                document = null;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, "Something Went Wrong!", Toast.LENGTH_SHORT).show();
                    }
                });
            }
            if (document != null) {
                Iterator<Element> it = document.select("script").iterator();
                while (it.hasNext()) {
                    String data = it.next().data();
                    // The text after the last marker is kept; the replaces strip the marker and a
                    // closing script tag, and the final character, the statement's semicolon, is
                    // cut before parsing.
                    if (data.contains("window._sharedData =")) {
                        String sharedData = data.substring(data.lastIndexOf("window._sharedData =")).replace("window._sharedData =", "");
                        String cleanedData = sharedData.replace("<script type=\"text/javascript\">window._sharedData = ", "").replace(";</script>", "");
                        try {

                            // For window._sharedData = {"a":1}; the text left is  {"a":1}, and the
                            // JSON parser skips the leading space.
                            JSONObject root = new JSONObject(cleanedData.substring(0, cleanedData.length() - 1));
                            JSONObject entryData = new JSONObject(root.getString("entry_data"));
                            String userName = null;
                            try {
                                JSONArray postPages = new JSONArray(entryData.getString("PostPage"));
                                JSONObject postPage = postPages.getJSONObject(0);
                                JSONObject graphql = new JSONObject(postPage.getString("graphql"));
                                JSONObject media = new JSONObject(graphql.getString("shortcode_media"));
                                JSONObject owner = new JSONObject(media.getString("owner"));
                                userName = owner.getString("username");
                                // GraphSidecar marks a multi-item post: each child is saved in
                                // turn, a video as .mp4 and otherwise its display image as .jpg,
                                // and each name gets its own timestamp.
                                if (media.getString("__typename").equals("GraphSidecar")) {
                                    try {
                                        JSONArray edges = new JSONArray(new JSONObject(media.getString("edge_sidecar_to_children")).getString("edges"));
                                        for (int i = 0; i < edges.length(); i++) {
                                            JSONObject edge = edges.getJSONObject(i);
                                            JSONObject node = new JSONObject(edge.getString("node"));
                                            if (node.getBoolean("is_video")) {
                                                downloadMedia(node.getString("video_url"), userName + "_" + System.currentTimeMillis() + ".mp4", true);
                                            } else {
                                                downloadMedia(node.getString("display_url"), userName + "_" + System.currentTimeMillis() + ".jpg", false);
                                            }
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    // A single-item post saves its video_url when is_video is true
                                    // and its display_url as a .jpg otherwise.
                                    if (media.getBoolean("is_video")) {
                                        downloadMedia(media.getString("video_url"), userName + "_" + System.currentTimeMillis() + ".mp4", true);
                                    } else {
                                        downloadMedia(media.getString("display_url"), userName + "_" + System.currentTimeMillis() + ".jpg", false);
                                    }
                                }
                            } catch (JSONException e) {
                                JSONObject profilePage = new JSONArray(entryData.getString("ProfilePage")).getJSONObject(0);
                                JSONObject profileGraphql = new JSONObject(profilePage.getString("graphql"));
                                JSONObject user = new JSONObject(profileGraphql.getString("user"));
                                Boolean.valueOf(user.getBoolean("is_private"));
                                // The HD picture is saved only when the link text contains the
                                // profile's username; for example, a link ending in /ann/ with
                                // username ann saves ann_ plus the millis plus .jpg. Otherwise the
                                // private-account message is set.
                                if (link.contains(user.getString("username"))) {
                                    downloadMedia(user.getString("profile_pic_url_hd"), user.getString("username") + "_" + System.currentTimeMillis() + ".jpg", false);
                                } else {
                                    dialogBuilder.setTitle("Oops!");
                                    dialogBuilder.setMessage("Private account Link \n We can't Download.");
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            dialogBuilder.setTitle("Error!");
                            dialogBuilder.setMessage("Something Went Wrong!");
                        }
                    }
                }
            } else {
                // A failed page fetch posts a toast and also leaves this error in the dialog.
                dialogBuilder.setTitle("Error!");
                dialogBuilder.setMessage("Something Went Wrong!");
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            urlInput.setText("");
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            if (resultDialog == null) {
                resultDialog = dialogBuilder.create();
                resultDialog.show();
            }
        }
    }

    /**
     * Reads Open Graph meta tags: og:video wins over og:image, and the og:title text forms the
     * file name. If no media URL is found and a c_user value is saved, it refetches the original
     * link with stored cookies, finds a videoID in the markup and reads the meta tags of the
     * matching watch page.
     */
    public class DownloadfromFB extends AsyncTask<String, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(String... urls) {
            boolean isVideo = false;
            Document document;
            try {
                String link = getURLS(urls[0]).get(0);
                document = Jsoup.connect(link).get();
            } catch (Exception e) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, "Something Went Wrong!", Toast.LENGTH_SHORT).show();
                    }
                });
                Log.e("123456", "jsoip connect error: ", e);
                document = null;
            }
            // The meta tag scan runs only when the page was fetched.
            Elements metaTags = document != null ? document.select("meta") : null;
            if (metaTags != null) {
                String mediaUrl = null;
                String fileName = null;
                // Tags are visited in page order, so the name takes its suffix from whichever
                // media tag follows og:title, for example Title_123.mp4; a title appearing later
                // replaces the name without a suffix.
                for (int i = 0; i < metaTags.size(); i++) {
                    // String.valueOf renders the whole tag, so the test matches the property
                    // attribute as written in the HTML.
                    if (String.valueOf(metaTags.get(i)).contains("property=\"og:title\"")) {
                        fileName = metaTags.get(i).attr("content");
                    }
                    if (String.valueOf(metaTags.get(i)).contains("property=\"og:video\"")) {
                        mediaUrl = metaTags.get(i).attr("content");
                        fileName = fileName + "_" + System.currentTimeMillis() + ".mp4";
                        isVideo = true;
                    }
                    // Once a video is found, later og:image tags are ignored.
                    if (!isVideo && String.valueOf(metaTags.get(i)).contains("property=\"og:image\"")) {
                        mediaUrl = metaTags.get(i).attr("content");
                        fileName = fileName + "_" + System.currentTimeMillis() + ".jpg";
                        isVideo = false;
                    }
                }
                // TextUtils.isEmpty treats both null and empty content as no media found.
                if (TextUtils.isEmpty(mediaUrl)) {
                    // Without public meta tags, retry with the stored login cookies.
                    if (!prefs.getStringPreference(context, "c_user").equals("")) {
                        // Seven saved values are joined into one Cookie header as name=value pairs
                        // ending in semicolons.
                        String cookies = "datr=" + prefs.getStringPreference(context, "datr") + ";sb=" + prefs.getStringPreference(context, "sb") + ";m_pixel_ratio=" + prefs.getStringPreference(context, "m_pixel_ratio") + ";fr=" + prefs.getStringPreference(context, "fr") + ";c_user=" + prefs.getStringPreference(context, "c_user") + ";xs=" + prefs.getStringPreference(context, "xs") + ";wd=" + prefs.getStringPreference(context, "wd") + ";";
                        String page;
                        try {
                            // The original postUrl is fetched here, not the URL extracted from the
                            // text.
                            page = String.valueOf(Jsoup.connect(postUrl).header("Cookie", cookies).get());
                        } catch (IOException e) {
                            e.printStackTrace();
                            page = null;
                        }
                        int index;
                        String videoId;
                        // videoID is searched only when the page contains jsmods:, and a position
                        // of 25 or less counts as not found. For videoID:123,foo, splitting at the
                        // first comma gives videoID:123, and splitting at the colon gives 123.
                        if (page != null && page.contains("jsmods:") && (index = page.indexOf("videoID:")) > 25) {
                            videoId = page.substring(index).split(",")[0].split(":")[1];
                        } else {
                            videoId = null;
                        }
                        // This second form is HTML-escaped JSON. In
                        // &quot;videoID&quot;:&quot;123&quot;,x, the first comma and then the
                        // colon leave &quot;123&quot;, and splitting at &quot; leaves 123 at index
                        // 1.
                        if (videoId == null && page != null && page.contains("data-store=")) {
                            int quotedIndex = page.indexOf("&quot;videoID&quot;:");
                            if (quotedIndex > 25) {
                                videoId = page.substring(quotedIndex).split(",")[0].split(":")[1].split("&quot;")[1];
                            }
                        }
                        // The id found is appended to the watch page address.
                        String watchUrl = "https://www.facebook.com/watch/?v=" + videoId;
                        Document watchDocument;
                        try {
                            // timeout(0) removes Jsoup's time limit, so this read waits as long as
                            // the server takes.
                            watchDocument = Jsoup.connect(watchUrl).timeout(0).get();
                        } catch (IOException e) {
                            e.printStackTrace();
                            watchDocument = null;
                        }
                        Elements watchMetaTags = watchDocument != null ? watchDocument.select("meta") : null;
                        String watchFileName = null;
                        if (watchMetaTags != null) {
                            // On the watch page the .mp4 suffix is added together with the title,
                            // and watchFileName is the name passed to downloadMedia.
                            for (int i = 0; i < watchMetaTags.size(); i++) {
                                if (watchMetaTags.get(i).toString().contains("property=\"og:title\"")) {
                                    watchFileName = watchMetaTags.get(i).attr("content") + "_" + System.currentTimeMillis() + ".mp4";
                                }
                                if (watchMetaTags.get(i).toString().contains("property=\"og:video\"")) {
                                    mediaUrl = watchMetaTags.get(i).attr("content");
                                    isVideo = true;
                                }
                                if (!isVideo && String.valueOf(watchMetaTags.get(i)).contains("property=\"og:image\"")) {
                                    mediaUrl = watchMetaTags.get(i).attr("content");
                                    fileName = fileName + "_" + System.currentTimeMillis() + ".jpg";
                                    isVideo = false;
                                }
                            }
                        }
                        downloadMedia(mediaUrl, watchFileName, isVideo);
                    }
                } else {
                    // Public meta tags were enough here, so no cookies are used.
                    downloadMedia(mediaUrl, fileName, isVideo);
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            urlInput.setText("");
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            if (resultDialog == null) {
                resultDialog = dialogBuilder.create();
                resultDialog.show();
            }
        }
    }

    /**
     * Fetches the player page, takes the JSON assigned to var config up to the next semicolon and
     * saves one progressive rendition, named with its quality label.
     */
    public class DownloadfromVimeo extends AsyncTask<String, Void, Void> {

        @Override
        protected Void doInBackground(String... urls) {
            String link = getURLS(urls[0]).get(0);
            Document document;
            String config;
            String data;
            try {
                document = Jsoup.connect(link).get();
            } catch (IOException e) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, "Something Went Wrong!", Toast.LENGTH_SHORT).show();
                    }
                });
                Log.e("123456", "jsoip connect error: ", e);
                document = null;
            }
            Elements scripts = document != null ? document.select("script") : null;
            if (scripts != null) {
                Iterator<Element> it = scripts.iterator();
                while (it.hasNext()) {
                    data = it.next().data();
                    if (data.contains("var config =")) {
                        // For var config = {"a":1}; rest, the replace leaves  {"a":1}; rest, and
                        // the cut at the first semicolon leaves  {"a":1}.
                        config = data.substring(data.lastIndexOf("var config =")).replace("var config =", "");
                        data = config.substring(0, config.indexOf(";"));
                        try {
                            // The path request.files.progressive must exist; otherwise the
                            // JSONException branch posts a toast.
                            JSONArray progressive = new JSONObject(data).getJSONObject("request").getJSONObject("files").getJSONArray("progressive");
                            String videoUrl;
                            String fileName;
                            try {
                                videoUrl = progressive.getJSONObject(0).getString("url");
                                fileName = "Vimeo_" + progressive.getJSONObject(0).getString("quality") + "_" + System.currentTimeMillis() + ".mp4";
                            } catch (Exception noFirst) {
                                try {
                                    videoUrl = progressive.getJSONObject(2).getString("url");
                                    fileName = "Vimeo_" + progressive.getJSONObject(2).getString("quality") + "_" + System.currentTimeMillis() + ".mp4";
                                } catch (Exception noThird) {
                                    videoUrl = progressive.getJSONObject(1).getString("url");
                                    fileName = "Vimeo_" + progressive.getJSONObject(1).getString("quality") + "_" + System.currentTimeMillis() + ".mp4";
                                }
                            }
                            downloadMedia(videoUrl, fileName, true);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(context, "Something Went Wrong!", Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    }
                }
            } else {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, "Something Went Wrong!", Toast.LENGTH_SHORT).show();
                    }
                });
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            urlInput.setText("");
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            if (resultDialog == null) {
                resultDialog = dialogBuilder.create();
                resultDialog.show();
            }
        }
    }

    /**
     * Uses the same config extraction as DownloadfromVimeo, then reads element 1, not element 0,
     * of the first quality list found.
     */
    public class DownloadfromDM extends AsyncTask<String, Void, Void> {

        @Override
        protected Void doInBackground(String... urls) {
            String link = getURLS(urls[0]).get(0);
            Document document;
            String data;
            try {
                document = Jsoup.connect(link).get();
            } catch (IOException e) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, "Something Went Wrong!", Toast.LENGTH_SHORT).show();
                    }
                });
                Log.e("123456", "jsoip connect error: ", e);
                document = null;
            }
            Elements scripts = document != null ? document.select("script") : null;
            if (scripts != null) {
                Iterator<Element> it = scripts.iterator();
                while (it.hasNext()) {
                    data = it.next().data();
                    if (data.contains("var config =")) {
                        data = data.substring(data.lastIndexOf("var config =")).replace("var config =", "");
                        data = data.substring(0, data.indexOf(";"));
                        try {
                            JSONObject config = new JSONObject(data);
                            String videoUrl;
                            String fileName;
                            // Takes the best available quality, from 1080 down to 144.
                            try {
                                videoUrl = config.getJSONObject("metadata").getJSONObject("qualities").getJSONArray("1080").getJSONObject(1).getString("url");
                                // The file name records the quality that succeeded, for example
                                // Dailymotion_720_123.mp4 when 1080 is missing and the clock reads
                                // 123.
                                fileName = "Dailymotion_1080_" + System.currentTimeMillis() + ".mp4";
                            } catch (Exception no1080) {
                                try {
                                    videoUrl = config.getJSONObject("metadata").getJSONObject("qualities").getJSONArray("720").getJSONObject(1).getString("url");
                                    fileName = "Dailymotion_720_" + System.currentTimeMillis() + ".mp4";
                                } catch (Exception no720) {
                                    try {
                                        videoUrl = config.getJSONObject("metadata").getJSONObject("qualities").getJSONArray("480").getJSONObject(1).getString("url");
                                        fileName = "Dailymotion_480_" + System.currentTimeMillis() + ".mp4";
                                    } catch (Exception no480) {
                                        try {
                                            videoUrl = config.getJSONObject("metadata").getJSONObject("qualities").getJSONArray("380").getJSONObject(1).getString("url");
                                            fileName = "Dailymotion_380_" + System.currentTimeMillis() + ".mp4";
                                        } catch (Exception no380) {
                                            try {
                                                videoUrl = config.getJSONObject("metadata").getJSONObject("qualities").getJSONArray("240").getJSONObject(1).getString("url");
                                                fileName = "Dailymotion_240_" + System.currentTimeMillis() + ".mp4";
                                            } catch (Exception no240) {
                                                // If 144 also fails, its JSONException reaches the
                                                // catch below and a toast is posted.
                                                videoUrl = config.getJSONObject("metadata").getJSONObject("qualities").getJSONArray("144").getJSONObject(1).getString("url");
                                                fileName = "Dailymotion_144_" + System.currentTimeMillis() + ".mp4";
                                            }
                                        }
                                    }
                                }
                            }
                            downloadMedia(videoUrl, fileName, true);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(context, "Something Went Wrong!", Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    }
                }
            } else {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, "Something Went Wrong!", Toast.LENGTH_SHORT).show();
                    }
                });
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            urlInput.setText("");
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            if (resultDialog == null) {
                resultDialog = dialogBuilder.create();
                resultDialog.show();
            }
        }
    }

    /**
     * Scans the page HTML for web URLs and saves the first one that ends with .mp4, unchanged;
     * unlike DownloadfromLike, the match must end with .mp4 rather than merely contain it.
     */
    public class DownloadfromPintrest extends AsyncTask<String, Void, Void> {

        @Override
        protected Void doInBackground(String... urls) {
            Document document;
            try {
                String link = getURLS(urls[0]).get(0);
                document = Jsoup.connect(link).get();
            } catch (Exception e) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, "Something Went Wrong!", Toast.LENGTH_SHORT).show();
                    }
                });
                Log.e("123456", "jsoip connect error: ", e);
                document = null;
            }
            if (document != null) {
                Matcher matcher = Patterns.WEB_URL.matcher(document.toString());
                while (true) {
                    if (!matcher.find()) {
                        break;
                    }
                    String match = matcher.group();
                    if (match.endsWith(".mp4") && !downloaded) {
                        downloadMedia(match, "Pintrest_" + System.currentTimeMillis() + ".mp4", true);
                        downloaded = true;
                        // break ends the scan at the first saved video.
                        break;
                    }
                }
            } else {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, "Something Went Wrong!", Toast.LENGTH_SHORT).show();
                    }
                });
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            urlInput.setText("");
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            if (resultDialog == null) {
                resultDialog = dialogBuilder.create();
                resultDialog.show();
            }
        }
    }

    /**
     * Sends the last path segment of the first URL, minus any query, to the decoded endpoint and
     * saves the first entry of its videos array. AndroidNetworking delivers the answer to the
     * listener, and the file is then fetched on a pool thread.
     */
    public class DownloadfromTwitter extends AsyncTask<String, Void, Void> {

        @Override
        protected Void doInBackground(String... urls) {
            List<String> links = getURLS(urls[0]);
            // Unlike the other tasks, an empty URL list is checked here and ends with the error
            // message in the dialog.
            if (links.isEmpty()) {
                dialogBuilder.setTitle("Error!");
                dialogBuilder.setMessage("Something Went Wrong!");
                return null;
            }
            String link = links.get(0);
            String lastSegment = link.substring(link.lastIndexOf("/") + 1);
            AndroidNetworking.post(fromBase64(twitterApiUrl) + lastSegment.split("\\?")[0]).setPriority(Priority.MEDIUM).build().getAsJSONObject(new JSONObjectRequestListener() {
                @Override
                public void onError(ANError error) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context, "Something Went Wrong!", Toast.LENGTH_SHORT).show();
                        }
                    });
                }

                @Override
                public void onResponse(JSONObject response) {
                    String videoUrl = null;
                    try {
                        // If the videos array or its first entry is missing, the URL stays null
                        // and is still passed on.
                        videoUrl = response.getJSONArray("videos").getJSONObject(0).getString("url");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // The answer comes on the main thread: the file is fetched off it.
                    final String url = videoUrl;
                    AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
                        @Override
                        public void run() {
                            downloadMedia(url, "Twitter_" + System.currentTimeMillis() + ".mp4", true);
                        }
                    });
                }
            });
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            urlInput.setText("");
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            if (resultDialog == null) {
                resultDialog = dialogBuilder.create();
                resultDialog.show();
            }
        }
    }

    /**
     * Finds a script containing templates =, takes the text between context = and config =, cuts
     * it at its last semicolon and reads video.mp4StreamUrl from the resulting JSON.
     */
    public class DownloadfromMyspace extends AsyncTask<String, Void, Void> {


        @Override
        protected Void doInBackground(String... urls) {
            Document document;
            try {
                String link = getURLS(urls[0]).get(0);
                document = Jsoup.connect(link).get();
            } catch (Exception e) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, "Something Went Wrong!", Toast.LENGTH_SHORT).show();
                    }
                });
                Log.e("123456", "jsoip connect error: ", e);
                document = null;
            }
            Elements scripts = document != null ? document.select("script") : null;
            if (scripts != null) {
                Iterator<Element> it = scripts.iterator();
                while (it.hasNext()) {
                    String data = it.next().data();
                    if (data.contains("templates =")) {
                        // For context = {"video":{"mp4StreamUrl":"u"}}; config = {}, this leaves
                        // {"video":{"mp4StreamUrl":"u"}}; , and the cut at the last semicolon
                        // leaves the object alone.
                        String contextPart = data.substring(data.indexOf("context =")).replace("context =", "");
                        String contextJson = contextPart.substring(0, contextPart.indexOf("config ="));
                        try {
                            // The file is named Myspace_ plus the millis, for example
                            // Myspace_123.mp4; a missing video or mp4StreamUrl key posts a toast
                            // instead.
                            downloadMedia(new JSONObject(contextJson.substring(0, contextJson.lastIndexOf(";"))).getJSONObject("video").getString("mp4StreamUrl"), "Myspace_" + System.currentTimeMillis() + ".mp4", true);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(context, "Something Went Wrong!", Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    }
                }
            } else {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, "Something Went Wrong!", Toast.LENGTH_SHORT).show();
                    }
                });
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            urlInput.setText("");
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            if (resultDialog == null) {
                resultDialog = dialogBuilder.create();
                resultDialog.show();
            }
        }
    }

}
