/*
 * Relays results that DownloadService sends through this ResultReceiver to a callback set with
 * setCallback, on the thread of the Handler given at construction. Results that arrive before a
 * callback is set are dropped.
 */
package com.welmetia.pdf.controller;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

public class DownloadResultReceiver extends ResultReceiver {


    public interface ResultCallback {
        void onResult(int resultCode, Bundle resultData);
    }

    private ResultCallback callback;

    public DownloadResultReceiver(Handler handler) {
        super(handler);
    }

    public void setCallback(ResultCallback callback) {
        this.callback = callback;
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        if (callback != null) {
            callback.onResult(resultCode, resultData);
        }
    }
}
