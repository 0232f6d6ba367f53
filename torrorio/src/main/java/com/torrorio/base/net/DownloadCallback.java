/*
 * Base class for a download's outcome: override onResponse when it is needed, and always implement
 * onFailure.
 */
package com.torrorio.base.net;

import okhttp3.Response;

/** Called on the downloader's thread; the receiver closes the response. */
public abstract class DownloadCallback {

    public void onResponse(Response response) {
    }

    public abstract void onFailure(Throwable throwable);
}
