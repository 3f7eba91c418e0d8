/*
 * Holds one HTTP request's settings as public fields next to a fixed URL and query. It decides
 * whether the query goes in the URL or in the body.
 */
package com.bravovio.web;

import android.text.TextUtils;

import java.io.File;
import java.util.List;

/**
 * What HttpManager sends: a URL and a query, with the fields below set as needed.
 */
public class HttpRequest {
    /**
     * A multipart form part: text when file is null, else the file.
     */
    public static class FormPart {
        public String name;

        public String value;

        public File file;

        public String contentType;
    }

    private final String uri;

    private final String query;

    /**
     * Sent in chain order.
     */
    public NameValuePair headers;

    public List<FormPart> formParts;

    /**
     * Raw bytes to send; a request with them gets its response body as bytes.
     */
    public byte[] data;

    public int dataOffset;

    public int dataLength;

    public String formBody;

    public String method;

    /**
     * Seconds; 0 or less takes the defaults.
     */
    public int timeout;

    public boolean canAutoRetry;

    /**
     * @param query "name=value" pairs joined by "&", or null
     */
    public HttpRequest(String uri, String query) {
        this.uri = uri;
        this.query = query;
    }

    public String getQuery() {
        return query;
    }

    /**
     * The query goes in the body whenever the request has one or is a POST; otherwise it follows
     * the URL after "?".
     */
    public String getUriStr() {
        // Example: method "GET" with query "a=1" and no body fields gives "uri?a=1". The same with
        // method "post" gives the bare URI, because the method check ignores case.
        boolean queryInBody = formParts != null || data != null || !TextUtils.isEmpty(formBody)
                || "POST".equalsIgnoreCase(method);
        // A null or empty query also gives the bare URI, never one with a trailing "?".
        if (queryInBody || TextUtils.isEmpty(query)) {
            return uri;
        }
        return uri + "?" + query;
    }

    public boolean isRawData() {
        return data != null;
    }
}
