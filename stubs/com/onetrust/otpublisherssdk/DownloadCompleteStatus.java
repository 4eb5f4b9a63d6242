/* Stand-in for the OneTrust SDK's download result: 1 for success, 0 for failure, and a message. */
package com.onetrust.otpublisherssdk;

public class DownloadCompleteStatus {
    private final int status;
    private final String message;

    public DownloadCompleteStatus(int status, String message) {
        this.status = status;
        this.message = message;
    }

    public int getDownloadCompleteStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }
}
