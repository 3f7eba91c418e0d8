/*
 * Holds a response whose body is read from a stream instead of being held in memory.
 */
package com.bravovio.web;

import java.io.InputStream;

/**
 * Status, content length (-1 when unknown) and the body as an open stream the caller closes.
 */
public class HttpStreamResponse {
    public final int code;

    /**
     * Check for -1 before using this as a size.
     */
    public final long contentLength;

    public final InputStream stream;

    public HttpStreamResponse(int code, long contentLength, InputStream stream) {
        this.code = code;
        this.contentLength = contentLength;
        this.stream = stream;
    }
}
