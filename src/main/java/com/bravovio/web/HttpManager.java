package com.bravovio.web;

import a.aa;
import a.ab;
import a.o;
import a.r;
import a.u;
import a.v;
import a.w;
import a.z;

import android.text.TextUtils;
import android.util.SparseArray;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * HttpRequester that caches clients by timeout and turns HttpRequest objects into requests built
 * with the a.* classes.
 */
public class HttpManager implements HttpRequester {
    private static final u octetStreamType = u.a("application/octet-stream");
    private static final u textPlainType = u.a("text/plain");
    private static final u formType = u.a("application/x-www-form-urlencoded");

    /**
     * Created lazily by getInstance.
     */
    private static HttpManager instance;

    /**
     * Clients for requests with canAutoRetry false, keyed by the normalized timeout.
     */
    private SparseArray<w> clients = new SparseArray<>();

    /**
     * Clients for requests with canAutoRetry true, keyed the same way.
     */
    private SparseArray<w> downloadClients = new SparseArray<>();

    private o dns = new o() {
        @Override
        public List<InetAddress> a(String hostname) {
            // DnsResolver is consulted first; o.b handles hosts it returns null or an empty list
            // for.
            List<InetAddress> result = DnsResolver.lookup(hostname);
            if (result == null || result.isEmpty()) {
                result = o.b.a(hostname);
            }
            return result;
        }
    };

    private HttpManager() {
    }

    /**
     * A positive timeout is applied to all three builder timeouts; zero uses 3, 5 and 5 seconds.
     */
    private w createClient(int timeoutInSecond, boolean canAutoRetry) {
        w.a_2 builder = new w.a_2();
        if (timeoutInSecond > 0) {
            builder.a(timeoutInSecond, TimeUnit.SECONDS);
            builder.c(timeoutInSecond, TimeUnit.SECONDS);
            builder.b(timeoutInSecond, TimeUnit.SECONDS);
        } else {
            builder.a(3, TimeUnit.SECONDS);
            builder.c(5, TimeUnit.SECONDS);
            builder.b(5, TimeUnit.SECONDS);
        }
        // The two flags are only switched off for requests that do not allow automatic retry.
        if (!canAutoRetry) {
            builder.b(false);
            builder.a(false);
        }
        builder.a(dns);

        return builder.a();
    }

    private z buildRequest(HttpRequest request, long fileStart) {
        z.a_2 builder = new z.a_2().a(request.getUriStr()).a(a.d.a_5);

        if (request.headers != null) {
            // The first header goes through a different builder call than the rest; keep that
            // order.
            NameValuePair node = request.headers;
            builder.a(node.name, node.value);

            node = node.next;
            while (node != null) {
                builder.b(node.name, node.value);
                node = node.next;
            }
        }
        // Resumes a partial download, e.g. fileStart 1024 sends "Range: bytes=1024-".
        if (fileStart > 0) {
            builder.b("Range", "bytes=" + fileStart + "-");
        }
        String query = request.getQuery();
        // Body precedence: form parts, then raw data, then formBody, then a POST with only a
        // query.
        if (request.formParts != null) {
            v.a_2 multipartBuilder = new v.a_2().a(v.e);
            for (HttpRequest.FormPart part : request.formParts) {
                if (part == null) continue;
                if (part.file == null) {
                    u mediaType = null;
                    if (!TextUtils.isEmpty(part.contentType)) {
                        mediaType = u.a(part.contentType);
                    }
                    if (mediaType == null) {
                        mediaType = textPlainType;
                    }
                    if (TextUtils.isEmpty(part.name)) {
                        multipartBuilder.a(aa.a(mediaType, part.value));
                    } else {
                        multipartBuilder.a(part.name, null, aa.a(mediaType, part.value));
                    }
                } else {
                    u mediaType = null;
                    if (!TextUtils.isEmpty(part.contentType)) {
                        mediaType = u.a(part.contentType);
                    }
                    if (mediaType == null) {
                        mediaType = octetStreamType;
                    }
                    if (TextUtils.isEmpty(part.name)) {
                        multipartBuilder.a(aa.a(textPlainType, part.file));
                    } else {
                        multipartBuilder.a(part.name, part.file.getName(),
                                aa.a(mediaType, part.file));
                    }
                }
            }
            // Query pairs become extra multipart fields, e.g. "a=1&b=2" adds a=1 and b=2.
            if (!TextUtils.isEmpty(query)) {
                String[] nodes = query.split("&");
                for (String node : nodes) {
                    String[] ss = node.split("=");
                    multipartBuilder.a(ss[0], ss[1]);
                }
            }
            builder.a(multipartBuilder.a());
        } else if (request.data != null) {
            aa body = null;
            // A positive dataLength sends only data[dataOffset, dataOffset + dataLength);
            // otherwise the whole array.
            if (request.dataLength > 0) {
                body = aa.a(octetStreamType, request.data, request.dataOffset, request.dataLength);
            } else {
                body = aa.a(octetStreamType, request.data);
            }
            if (!TextUtils.isEmpty(query)) {
                v.a_2 multipartBuilder = new v.a_2();
                multipartBuilder.a(body);
                String[] nodes = query.split("&");
                for (String node : nodes) {
                    String[] ss = node.split("=");
                    multipartBuilder.a(ss[0], ss[1]);
                }
                builder.a(multipartBuilder.a());
            } else {
                builder.a(body);
            }
        } else if (!TextUtils.isEmpty(request.formBody)) {
            aa body = aa.a(formType, request.formBody);
            if (!TextUtils.isEmpty(query)) {
                v.a_2 multipartBuilder = new v.a_2();
                multipartBuilder.a(body);
                String[] nodes = query.split("&");
                for (String node : nodes) {
                    String[] ss = node.split("=");
                    multipartBuilder.a(ss[0], ss[1]);
                }
                builder.a(multipartBuilder.a());
            } else {
                builder.a(body);
            }
        } else if ("POST".equalsIgnoreCase(request.method)) {
            // A POST with no other body sends the query as a form body, or an empty one.
            aa body = aa.a(formType, !TextUtils.isEmpty(query) ? query : "");
            builder.a(body);
        }

        return builder.a();
    }

    public static HttpManager getInstance() {
        if (instance == null) {
            instance = new HttpManager();
        }
        return instance;
    }

    /**
     * Negative timeouts share the key 0, so they get the default timeouts and the same cached
     * client.
     */
    private w getClient(HttpRequest request) {
        SparseArray<w> sa = request.canAutoRetry ? downloadClients : clients;
        int timeout = request.timeout;
        if (timeout < 0) timeout = 0;
        w client = sa.get(timeout);
        if (client == null) {
            client = createClient(timeout, request.canAutoRetry);
            sa.put(timeout, client);
        }
        return client;
    }

    private z buildDefaultRequest(HttpRequest httpRequest) {
        return buildRequest(httpRequest, 0);
    }

    /**
     * Returns null for a null request or on any exception; otherwise status, body and headers.
     */
    @Override
    public HttpResponse send(HttpRequest httpRequest) {
        HttpResponse response = null;
        if (httpRequest != null) {
            try {
                z okhttpRequest = buildDefaultRequest(httpRequest);
                a.e call = getClient(httpRequest).a(okhttpRequest);
                if (call != null) {
                    ab okhttpResponse = call.a();
                    // Headers are flattened as name, value pairs, e.g. two headers give four
                    // entries; null when there are none.
                    String[] headers = null;
                    r headersObj = okhttpResponse.e();
                    if (headersObj != null && headersObj.a() > 0) {
                        ArrayList<String> ss = new ArrayList<>();
                        for (int i = 0; i < headersObj.a(); i++) {
                            ss.add(headersObj.a(i));
                            ss.add(headersObj.b(i));
                        }
                        if (ss.size() > 0) {
                            headers = new String[ss.size()];
                            ss.toArray(headers);
                        }
                    }
                    // Raw requests get the body as bytes, others as a string.
                    if (httpRequest.isRawData()) {
                        byte[] data = okhttpResponse.f() != null ? okhttpResponse.f().e() : null;
                        response = new HttpResponse(okhttpResponse.b(), data, headers);
                    } else {
                        String dataStr = okhttpResponse.f() != null ? okhttpResponse.f().f() : null;
                        response = new HttpResponse(okhttpResponse.b(), dataStr, headers);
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
     */
    @Override
    public boolean download(HttpRequest httpRequest, File dst, File download) {
        boolean ret = false;
        if (httpRequest != null && dst != null) {
            boolean resume = false;
            do {
                resume = false;
                try {
                    // An existing partial download file sets the Range start, so the transfer
                    // continues from its current length.
                    z okhttpRequest = buildRequest(httpRequest,
                            download != null ? download.length() : 0);
                    ab okhttpResponse = getClient(httpRequest)
                            .a(okhttpRequest).a();
                    if (okhttpResponse.c()) {
                        InputStream input = okhttpResponse.f().c();
                        byte[] data = new byte[64 * 1024];
                        int len = 0;
                        FileOutputStream output = null;
                        if (download != null) {
                            output = new FileOutputStream(download, true);
                        } else {
                            output = new FileOutputStream(dst, true);
                        }
                        do {
                            len = input.read(data);
                            if (len > 0) {
                                output.write(data, 0, len);
                            }
                        } while (len != -1);
                        output.close();
                        input.close();
                        if (download != null) {
                            ret = download.renameTo(dst);
                        } else {
                            ret = true;
                        }
                    } else {
                        // 获取到服务端的文件比本地长度还要短，删本地文件重新下载
                        if (okhttpResponse.b() == 416 && download != null) {
                            // On 416 the partial file is deleted and the loop repeats with no
                            // Range header.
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

    /**
     * The returned stream is left open and the caller must close it; null on failure or with no
     * body.
     */
    @Override
    public InputStream openStream(HttpRequest httpRequest) {
        InputStream in = null;
        if (httpRequest != null) {
            try {
                z okhttpRequest = buildDefaultRequest(httpRequest);
                ab okhttpResponse = getClient(httpRequest)
                        .a(okhttpRequest).a();
                if (okhttpResponse.f() != null) {
                    in = okhttpResponse.f().c();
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
                z okhttpRequest = buildDefaultRequest(httpRequest);
                ab okhttpResponse = getClient(httpRequest)
                        .a(okhttpRequest).a();
                // The response body stream is handed on open inside the returned object.
                response = new HttpStreamResponse(okhttpResponse.b(), okhttpResponse
                        .f()
                        .b(), okhttpResponse.f().c());
            } catch (IllegalArgumentException e) {
            } catch (IOException e) {
            }
        }
        return response;
    }

}
