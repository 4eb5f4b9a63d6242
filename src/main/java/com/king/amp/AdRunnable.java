/*
 * Work for the ad providers that must run on the main thread: postOnMainThread runs it at once
 * when called there and otherwise queues it on the main looper. Anything that wrappedCode throws is logged under the provider's tag instead of
 * reaching the looper.
 */
package com.king.amp;

import android.os.Handler;
import android.os.Looper;

public abstract class AdRunnable implements Runnable {
    private final String mTag;

    public AdRunnable(String tag) {
        mTag = tag;
    }

    public abstract void wrappedCode();

    @Override
    public void run() {
        try {
            wrappedCode();
        } catch (Throwable t) {
            Logging.logException(mTag + " exception in main-thread work ", t);
        }
    }

    public void postOnMainThread() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            run();
        } else {
            new Handler(Looper.getMainLooper()).post(this);
        }
    }
}
