/*
 * Wraps an OkHttpClient so that a URL string goes straight to an asynchronous call, and the call's
 * outcome lands on a DownloadCallback.
 */
package com.torrorio.base.net;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public final class Downloader {
    private final OkHttpClient client;

    public Downloader(OkHttpClient client) {
        this.client = client;
    }

    /** Fetches the URL in the background; a URL that is no http(s) URL fails at once. */
    public void download(String url, DownloadCallback callback) {
        Request request;
        try {
            request = new Request.Builder().url(url).build();
        } catch (IllegalArgumentException e) {
            callback.onFailure(e);
            return;
        }
        // enqueue returns at once. OkHttp calls back on its own dispatcher threads, and it calls
        // onResponse for any HTTP status, not only success.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onFailure(e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                callback.onResponse(response);
            }
        });
    }
}
