/*
 * Carries a finished response; whichever constructor is used sets one of body and data and leaves
 * the other null.
 */
package com.bravovio.web;

/**
 * Status, body (a string, or bytes for raw requests) and headers flattened as name, value pairs.
 */
public class HttpResponse {
    public final int code;

    public final String body;

    public final byte[] data;

    /**
     * Even indices hold names and odd ones their values, e.g. {"Content-Type", "text/html"}.
     */
    public final String[] headers;

    public HttpResponse(int code, String body, String[] headers) {
        this.code = code;
        this.body = body;
        this.data = null;
        this.headers = headers;
    }

    public HttpResponse(int code, byte[] data, String[] headers) {
        this.code = code;
        this.body = null;
        this.data = data;
        this.headers = headers;
    }
}
