/* Stand-in for the Facebook SDK's dialog error (the SDK is not served by any registry). */
package com.facebook.android;

public class DialogError extends Throwable {
    public DialogError(String message) {
        super(message);
    }
}
