/*
 * Implements HttpRequester on OkHttp. buildRequest turns each HttpRequest into an OkHttp Request,
 * which then runs synchronously on a client chosen by getClient. Clients are cached per timeout in
 * two maps, split by the canAutoRetry flag. Every client resolves hosts through DnsResolver first,
 * falling back to the system resolver. send buffers the whole body into an HttpResponse, download
 * writes the body to a file and can resume by range, and openStream and sendForStream pass the
 * open body stream to the caller; failures come back as null or false.
 */
package com.bravovio.web;

import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.Dns;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import android.text.TextUtils;
import android.util.SparseArray;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * HttpRequester that caches clients by timeout and turns HttpRequest objects into requests built
 * with okhttp.
 */
public class HttpManager implements HttpRequester {
    /**
     * Default media types: octet-stream for file parts and raw data, text/plain for string parts,
     * url-encoded for form bodies and plain POSTs.
     */
    private static final MediaType octetStreamType = MediaType.parse("application/octet-stream");
    private static final MediaType textPlainType = MediaType.parse("text/plain");
    private static final MediaType formType = MediaType.parse("application/x-www-form-urlencoded");

    private static HttpManager instance;

    /**
     * Clients for requests with canAutoRetry false, keyed by timeout in seconds after negatives
     * are folded to 0.
     */
    private SparseArray<OkHttpClient> clients = new SparseArray<>();

    /**
     * Clients for requests with canAutoRetry true, keyed the same way.
     */
    private SparseArray<OkHttpClient> downloadClients = new SparseArray<>();

    /**
     * One resolver instance is shared by every client this class builds.
     */
    private Dns dns = new Dns() {
        @Override
        public List<InetAddress> lookup(String hostname) throws UnknownHostException {
            // DnsResolver is consulted first; Dns.SYSTEM handles hosts it returns null or an empty list
            // for.
            List<InetAddress> result = DnsResolver.lookup(hostname);
            if (result == null || result.isEmpty()) {
                result = Dns.SYSTEM.lookup(hostname);
            }
            return result;
        }
    };

    private HttpManager() {
    }

    private OkHttpClient createClient(int timeoutInSecond, boolean canAutoRetry) {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        // A positive timeout applies to connect, write and read alike, so 10 gives 10 s each; zero
        // gives 3 s to connect and 5 s to read and write.
        if (timeoutInSecond > 0) {
            builder.connectTimeout(timeoutInSecond, TimeUnit.SECONDS);
            builder.writeTimeout(timeoutInSecond, TimeUnit.SECONDS);
            builder.readTimeout(timeoutInSecond, TimeUnit.SECONDS);
        } else {
            builder.connectTimeout(3, TimeUnit.SECONDS);
            builder.writeTimeout(5, TimeUnit.SECONDS);
            builder.readTimeout(5, TimeUnit.SECONDS);
        }
        // When retry is not allowed, connection-failure retries and redirect following are both
        // off, so a 3xx response reaches the caller as it is.
        if (!canAutoRetry) {
            builder.retryOnConnectionFailure(false);
            builder.followRedirects(false);
        }
        builder.dns(dns);

        return builder.build();
    }

    private Request buildRequest(HttpRequest request, long fileStart) {
        // FORCE_NETWORK makes OkHttp skip any response cache.
        Request.Builder builder = new Request.Builder().url(request.getUriStr()).cacheControl(CacheControl.FORCE_NETWORK);

        if (request.headers != null) {
            NameValuePair node = request.headers;
            // The first header node uses header(), which replaces any earlier value of that name;
            // later nodes use addHeader(), so repeated names are all sent.
            builder.header(node.name, node.value);

            node = node.next;
            while (node != null) {
                builder.addHeader(node.name, node.value);
                node = node.next;
            }
        }
        if (fileStart > 0) {
            // A positive fileStart asks for the rest of the resource from that byte; for example,
            // 1000 gives "bytes=1000-".
            builder.addHeader("Range", "bytes=" + fileStart + "-");
        }
        String query = request.getQuery();
        // Body choice order: form parts, then raw data, then formBody, then a query-only body when
        // the method is POST; if none applies, no body is set and OkHttp sends a GET.
        if (request.formParts != null) {
            MultipartBody.Builder multipartBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);
            for (HttpRequest.FormPart part : request.formParts) {
                if (part == null) continue;
                // A string part whose contentType is empty or won't parse falls back to
                // text/plain; a part with no name is added as an anonymous part without form-data
                // naming.
                if (part.file == null) {
                    MediaType mediaType = null;
                    if (!TextUtils.isEmpty(part.contentType)) {
                        mediaType = MediaType.parse(part.contentType);
                    }
                    if (mediaType == null) {
                        mediaType = textPlainType;
                    }
                    if (TextUtils.isEmpty(part.name)) {
                        multipartBuilder.addPart(RequestBody.create(mediaType, part.value));
                    } else {
                        multipartBuilder.addFormDataPart(part.name, null, RequestBody.create(mediaType, part.value));
                    }
                } else {
                    // A file part defaults to octet-stream, and a named part carries the file's
                    // own name as its filename.
                    MediaType mediaType = null;
                    if (!TextUtils.isEmpty(part.contentType)) {
                        mediaType = MediaType.parse(part.contentType);
                    }
                    if (mediaType == null) {
                        mediaType = octetStreamType;
                    }
                    if (TextUtils.isEmpty(part.name)) {
                        multipartBuilder.addPart(RequestBody.create(mediaType, part.file));
                    } else {
                        multipartBuilder.addFormDataPart(part.name, part.file.getName(),
                                RequestBody.create(mediaType, part.file));
                    }
                }
            }
            // Query pairs become extra form fields, split at "&" and then "=", with no decoding.
            // So "a=1&b" gives a="1" and b="", and "k=x=y" gives k="x", dropping the text after
            // the second "=".
            if (!TextUtils.isEmpty(query)) {
                String[] nodes = query.split("&");
                for (String node : nodes) {
                    String[] ss = node.split("=");
                    multipartBuilder.addFormDataPart(ss[0], ss.length > 1 ? ss[1] : "");
                }
            }
            builder.post(multipartBuilder.build());
        } else if (request.data != null) {
            RequestBody body = null;
            // A positive dataLength sends only that slice, starting at dataOffset; otherwise the
            // whole array is sent.
            if (request.dataLength > 0) {
                body = RequestBody.create(octetStreamType, request.data, request.dataOffset, request.dataLength);
            } else {
                body = RequestBody.create(octetStreamType, request.data);
            }
            if (!TextUtils.isEmpty(query)) {
                // With a query, the raw body becomes the first part of a multipart body of the
                // builder's default type, and the query pairs follow as fields.
                MultipartBody.Builder multipartBuilder = new MultipartBody.Builder();
                multipartBuilder.addPart(body);
                String[] nodes = query.split("&");
                for (String node : nodes) {
                    String[] ss = node.split("=");
                    multipartBuilder.addFormDataPart(ss[0], ss.length > 1 ? ss[1] : "");
                }
                builder.post(multipartBuilder.build());
            } else {
                builder.post(body);
            }
        } else if (!TextUtils.isEmpty(request.formBody)) {
            // formBody is sent url-encoded; with a query it is wrapped in a multipart body the
            // same way raw data is.
            RequestBody body = RequestBody.create(formType, request.formBody);
            if (!TextUtils.isEmpty(query)) {
                MultipartBody.Builder multipartBuilder = new MultipartBody.Builder();
                multipartBuilder.addPart(body);
                String[] nodes = query.split("&");
                for (String node : nodes) {
                    String[] ss = node.split("=");
                    multipartBuilder.addFormDataPart(ss[0], ss.length > 1 ? ss[1] : "");
                }
                builder.post(multipartBuilder.build());
            } else {
                builder.post(body);
            }
        } else if ("POST".equalsIgnoreCase(request.method)) {
            // A POST with nothing else to send carries the query as its url-encoded body, or an
            // empty body when there is no query.
            RequestBody body = RequestBody.create(formType, !TextUtils.isEmpty(query) ? query : "");
            builder.post(body);
        }

        return builder.build();
    }

    public static HttpManager getInstance() {
        // The shared instance is created on the first call and returned on every later one.
        if (instance == null) {
            instance = new HttpManager();
        }
        return instance;
    }

    private OkHttpClient getClient(HttpRequest request) {
        SparseArray<OkHttpClient> sa = request.canAutoRetry ? downloadClients : clients;
        int timeout = request.timeout;
        // Negative timeouts are folded to 0, so -1 and 0 share the client with the default
        // timeouts.
        if (timeout < 0) timeout = 0;
        OkHttpClient client = sa.get(timeout);
        // A client is built once per key and then reused, so requests with the same timeout and
        // retry flag share its connection pool.
        if (client == null) {
            client = createClient(timeout, request.canAutoRetry);
            sa.put(timeout, client);
        }
        return client;
    }

    private Request buildDefaultRequest(HttpRequest httpRequest) {
        return buildRequest(httpRequest, 0);
    }

    @Override
    public HttpResponse send(HttpRequest httpRequest) {
        HttpResponse response = null;
        if (httpRequest != null) {
            try {
                Request okhttpRequest = buildDefaultRequest(httpRequest);
                Call call = getClient(httpRequest).newCall(okhttpRequest);
                if (call != null) {
                    // Blocks the calling thread until the response headers arrive.
                    Response okhttpResponse = call.execute();
                    String[] headers = null;
                    Headers headersObj = okhttpResponse.headers();
                    // Headers are flattened into alternating name and value entries, so two
                    // headers give [name0, value0, name1, value1]; with no headers the array stays
                    // null.
                    if (headersObj != null && headersObj.size() > 0) {
                        ArrayList<String> ss = new ArrayList<>();
                        for (int i = 0; i < headersObj.size(); i++) {
                            ss.add(headersObj.name(i));
                            ss.add(headersObj.value(i));
                        }
                        if (ss.size() > 0) {
                            headers = new String[ss.size()];
                            ss.toArray(headers);
                        }
                    }
                    // Raw requests keep the body as bytes and others decode it to a string; either
                    // way the whole body is read into memory. A non-2xx status still produces a
                    // response carrying its code, while any thrown failure leaves the result null.
                    if (httpRequest.isRawData()) {
                        byte[] data = okhttpResponse.body() != null ? okhttpResponse.body().bytes() : null;
                        response = new HttpResponse(okhttpResponse.code(), data, headers);
                    } else {
                        String dataStr = okhttpResponse.body() != null ? okhttpResponse.body().string() : null;
                        response = new HttpResponse(okhttpResponse.code(), dataStr, headers);
                    }
                }
            } catch (IOException e) {
            } catch (IllegalStateException e) {
            } catch (IllegalArgumentException e) {
            } catch (Exception e) {
            }
        }
        return response;
    }

    /**
     * Streams into download when given, else straight into dst, appending to whatever is already
     * there; with download, success requires renaming it to dst.
     * A partial download answered with the whole file (not 206) is written over, not appended to.
     */
    @Override
    public boolean download(HttpRequest httpRequest, File dst, File download) {
        // The loop runs again only after a 416 with a temp file; that file is deleted first, so
        // the next attempt starts from byte 0.
        boolean ret = false;
        if (httpRequest != null && dst != null) {
            boolean resume = false;
            do {
                resume = false;
                try {
                    Request okhttpRequest = buildRequest(httpRequest,
                            download != null ? download.length() : 0);
                    Response okhttpResponse = getClient(httpRequest)
                            .newCall(okhttpRequest).execute();
                    if (okhttpResponse.isSuccessful()) {
                        InputStream input = okhttpResponse.body().byteStream();
                        byte[] data = new byte[64 * 1024];
                        int len = 0;
                        FileOutputStream output = null;
                        if (download != null) {
                            // The temp file is appended to only on a 206; dst, used when there is
                            // no temp file, is always opened in append mode.
                            output = new FileOutputStream(download, okhttpResponse.code() == 206);
                        } else {
                            output = new FileOutputStream(dst, true);
                        }
                        try {
                            // Copies in 64 KiB chunks until read returns -1; both streams are
                            // closed in finally, even when a write throws.
                            do {
                                len = input.read(data);
                                if (len > 0) {
                                    output.write(data, 0, len);
                                }
                            } while (len != -1);
                        } finally {
                            output.close();
                            input.close();
                        }
                        if (download != null) {
                            // Success is the rename's result; if the rename fails, the data stays
                            // in the temp file and false is returned.
                            ret = download.renameTo(dst);
                        } else {
                            ret = true;
                        }
                    } else {
                        // The status code can still be read after close, which is what the 416
                        // test below relies on.
                        okhttpResponse.close();
                        // 获取到服务端的文件比本地长度还要短，删本地文件重新下载
                        if (okhttpResponse.code() == 416 && download != null) {
                            download.delete();
                            resume = true;
                        }
                    }
                } catch (IllegalArgumentException e) {
                } catch (IOException e) {
                }
            } while (resume);
        }
        return ret;
    }

    @Override
    public InputStream openStream(HttpRequest httpRequest) {
        InputStream in = null;
        if (httpRequest != null) {
            try {
                Request okhttpRequest = buildDefaultRequest(httpRequest);
                Response okhttpResponse = getClient(httpRequest)
                        .newCall(okhttpRequest).execute();
                // The body stream is returned without checking the status code; the caller owns it
                // and must close it to release the connection.
                if (okhttpResponse.body() != null) {
                    in = okhttpResponse.body().byteStream();
                }
            } catch (IllegalArgumentException e) {
            } catch (IOException e) {
            }
        }
        return in;
    }

    @Override
    public HttpStreamResponse sendForStream(HttpRequest httpRequest) {
        HttpStreamResponse response = null;
        if (httpRequest != null) {
            try {
                Request okhttpRequest = buildDefaultRequest(httpRequest);
                Response okhttpResponse = getClient(httpRequest)
                        .newCall(okhttpRequest).execute();
                // Wraps the status, the content length (-1 when the server gave none) and the open
                // body stream, which the caller must close.
                response = new HttpStreamResponse(okhttpResponse.code(), okhttpResponse
                        .body()
                        .contentLength(), okhttpResponse.body().byteStream());
            } catch (IllegalArgumentException e) {
            } catch (IOException e) {
            }
        }
        return response;
    }

}
