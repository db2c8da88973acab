package com.valravik.android.service;

/**
 * The back end's answer to one request. A request that got no answer has status code -1.
 */
public class PyzeResponse {
    private final int statusCode;
    private final String body;

    public PyzeResponse(int statusCode, String body) {
        this.statusCode = statusCode;
        this.body = body;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getBody() {
        return body;
    }

    /**
     * Anything outside 200–299 counts as an error, including -1 and any 3xx status.
     */
    public boolean isError() {
        return statusCode < 200 || statusCode >= 300;
    }
}
