/* Stand-in for the Facebook SDK's error answer of a dialog or request. */
package com.facebook.android;

public class FacebookError extends RuntimeException {
    private final int errorCode;
    private final String errorType;

    public FacebookError(String message, String errorType, int errorCode) {
        super(message);
        this.errorType = errorType;
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorType() {
        return errorType;
    }
}
