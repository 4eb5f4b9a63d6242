/* Stand-in for the Facebook SDK 3 request response: the error text when the request failed. */
package com.facebook;

public class Response {
    private final String error;

    Response(String error) {
        this.error = error;
    }

    public String getError() {
        return error;
    }
}
