/*
 * Holds a native address and, after a delay on the main thread, passes it with a chain id to a
 * native call, unless the address was zeroed meanwhile.
 */
package com.king.amp;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.Keep;

@Keep
public class ThreadContainer {
    private long mContainerAddr;

    public ThreadContainer(long addr) {
        synchronized(this) {
            mContainerAddr = addr;
        }
    }

    public void resetContainer() {
        synchronized(this) {
            mContainerAddr = 0;
        }
    }

    public void invokeOnMainThread(long delayMillis, final String id) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                synchronized(ThreadContainer.this) {
                    // Checked when the runnable runs, so calling resetContainer after posting
                    // still cancels the call.
                    if (mContainerAddr != 0) {
                        execute(mContainerAddr, id);
                    }
                }
            }
        }, delayMillis);
    }

    public static native void execute(long containerAddr, String chainId);
}
