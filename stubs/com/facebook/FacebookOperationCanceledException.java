/* Stand-in for the Facebook SDK 3 exception that tells a login was cancelled by the user. */
package com.facebook;

public class FacebookOperationCanceledException extends RuntimeException {
    public FacebookOperationCanceledException(String message) {
        super(message);
    }
}
