// Stand-in for the Fast Android Networking library (not served here): a JSON POST done with OkHttp.
package com.androidnetworking;

import android.os.Handler;
import android.os.Looper;

import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;

import org.json.JSONObject;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class AndroidNetworking {
    private static final OkHttpClient client = new OkHttpClient();

    /** A POST with an empty body to url. */
    public static PostRequestBuilder post(String url) {
        return new PostRequestBuilder(url);
    }

    public static class PostRequestBuilder {
        private final String url;

        PostRequestBuilder(String url) {
            this.url = url;
        }

        /** Requests all run at once here, so the priority changes nothing. */
        public PostRequestBuilder setPriority(Priority priority) {
            return this;
        }

        public Request build() {
            return new Request(url);
        }
    }

    public static class Request {
        private final String url;

        Request(String url) {
            this.url = url;
        }

        /**
         * Sends the request on a background thread and gives the listener, on the main thread, the
         * response body parsed as a JSON object, or an ANError when the call fails, the status is
         * not 2xx or the body is not a JSON object.
         */
        public void getAsJSONObject(final JSONObjectRequestListener listener) {
            HttpUrl httpUrl = HttpUrl.parse(url);
            if (httpUrl == null) {
                deliver(listener, null, new ANError(new IllegalArgumentException("Bad URL: " + url)));
                return;
            }
            okhttp3.Request request = new okhttp3.Request.Builder().url(httpUrl).post(RequestBody.create(null, new byte[0])).build();
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    deliver(listener, null, new ANError(e));
                }

                @Override
                public void onResponse(Call call, Response response) {
                    try (Response r = response) {
                        if (!r.isSuccessful()) throw new IOException("HTTP " + r.code());
                        deliver(listener, new JSONObject(r.body().string()), null);
                    } catch (Exception e) {
                        deliver(listener, null, new ANError(e));
                    }
                }
            });
        }

        private static void deliver(final JSONObjectRequestListener listener, final JSONObject response, final ANError error) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (error == null) listener.onResponse(response);
                    else listener.onError(error);
                }
            });
        }
    }
}
