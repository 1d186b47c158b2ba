/*
 * Builds an HTTP request from a URL, an optional session token, a request type and a JSON body,
 * and sends it asynchronously on one shared OkHttpClient. doOkHttp3Connection assembles the
 * request and hands it to enqueue, which MyAmazonS3 also calls with its own PUT. Each reported
 * outcome goes through deliver, which runs the callback on the main thread.
 */
package com.soltaren.driver.utility;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Sends the app's API requests with OkHttp and reports the answer on the main thread.
 */
public class OkHttp3Connection {

    /**
     * POST and PATCH send the JSON body; GET sends none; URl is a plain GET of the URL, without
     * the session token.
     */
    public enum Request_type {
        /**
         * GET and URl add no body, so the builder keeps its default GET method; the two differ
         * only in the authorization header.
         */
        GET, POST, PATCH, URl
    }

    public interface OkHttp3RequestCallback {
        void onSuccess(String result);

        void onError(String error);
    }

    /**
     * Package-visible so MyImageHandler can make blocking downloads on the same client and share
     * its connection pool.
     */
    static final OkHttpClient client = new OkHttpClient();
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    /**
     * Returns at once. onSuccess gets the body of a 2xx answer; an unreachable server or any
     * other status gives onError.
     */
    public static void doOkHttp3Connection(String url, String sessionToken, Request_type requestType,
                                           JSONObject jsonBody, OkHttp3RequestCallback callback) {
        Request.Builder builder = new Request.Builder();
        try {
            // A malformed URL or a non-HTTP scheme throws here; it is reported through the
            // callback instead of reaching the caller.
            builder.url(url);
        } catch (IllegalArgumentException e) {
            deliver(callback, false, e.getMessage());
            return;
        }
        // URl never carries the header, even with a token, and an empty token sends none.
        if (requestType != Request_type.URl && sessionToken != null && !sessionToken.isEmpty()) {
            builder.header("authorization", sessionToken);
        }
        // A null jsonBody is sent as "{}" for POST and PATCH; GET and URl ignore it.
        String body = jsonBody == null ? "{}" : jsonBody.toString();
        if (requestType == Request_type.POST) {
            builder.post(RequestBody.create(JSON, body));
        } else if (requestType == Request_type.PATCH) {
            builder.patch(RequestBody.create(JSON, body));
        }
        enqueue(builder.build(), callback);
    }

    static void enqueue(Request request, final OkHttp3RequestCallback callback) {
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // String.valueOf turns a null message into the text "null", so onError never
                // receives null.
                deliver(callback, false, String.valueOf(e.getMessage()));
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    // The body is read on OkHttp's background thread before the status is checked;
                    // for a non-2xx answer it is discarded.
                    String body = response.body().string();
                    if (response.isSuccessful()) {
                        deliver(callback, true, body);
                    } else {
                        deliver(callback, false, response.code() + " " + response.message());
                    }
                } catch (IOException e) {
                    deliver(callback, false, String.valueOf(e.getMessage()));
                } finally {
                    // Closing in finally also releases the connection when reading the body fails.
                    response.close();
                }
            }
        });
    }

    private static void deliver(final OkHttp3RequestCallback callback, final boolean success, final String text) {
        // Posting defers the callback even when called on the main thread, so an invalid-URL error
        // arrives only after doOkHttp3Connection has returned.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (success) {
                    callback.onSuccess(text);
                } else {
                    callback.onError(text);
                }
            }
        });
    }
}
