/*
 * Sends an HttpRequest four ways: for a whole response, into files, as a bare stream, or as a
 * stream with its status.
 */
package com.bravovio.web;

import java.io.File;
import java.io.InputStream;

public interface HttpRequester {
    HttpResponse send(HttpRequest httpRequest);

    boolean download(HttpRequest httpRequest, File dst, File download);

    InputStream openStream(HttpRequest httpRequest);

    HttpStreamResponse sendForStream(HttpRequest httpRequest);
}
