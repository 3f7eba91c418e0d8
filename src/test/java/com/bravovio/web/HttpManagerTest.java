/*
 * Exercises HttpManager against a MockWebServer, showing how the fields of an HttpRequest choose
 * the method and body. Multipart form parts come first, then the raw data slice, then the form
 * body, then the query, which becomes a POST body when the method is POST. The tests also cover
 * how the reply is unpacked into code, text, bytes and a flat header array, and how failures come
 * back as null or false. Downloads resume through a Range header and start again after a 416, and
 * the stream calls hand back the open body. Responses are queued in request order, and the
 * HttpManager singleton is shared by every test.
 */
package com.bravovio.web;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

@RunWith(RobolectricTestRunner.class)
public class HttpManagerTest {
    /**
     * The rule starts the server before each test and shuts it down after; takeRequest yields
     * requests in the order they arrived.
     */
    @Rule
    public final MockWebServer server = new MockWebServer();

    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    private final HttpManager http = HttpManager.getInstance();

    private HttpRequest request(String query) {
        return new HttpRequest(server.url("/path").toString(), query);
    }

    /**
     * A text part carries a value; a file part carries a file and no value.
     */
    private static HttpRequest.FormPart part(String name, String value, File file) {
        HttpRequest.FormPart part = new HttpRequest.FormPart();
        part.name = name;
        part.value = value;
        part.file = file;
        return part;
    }

    private String bodyOf(RecordedRequest recorded) {
        // Reading drains the recorded body, so each request's body can be read only once.
        return recorded.getBody().readUtf8();
    }

    @Test
    public void getSendsHeadersInOrderAndTheQueryAndReturnsWhatTheServerSent() throws Exception {
        server.enqueue(new MockResponse().setBody("hello").addHeader("X-Reply", "yes"));
        HttpRequest request = request("a=1&b=2");
        // Headers form a linked chain of NameValuePair(name, value, next). Both X-Tag entries are
        // sent, in chain order.
        request.headers = new NameValuePair("X-Tag", "1", new NameValuePair("X-Tag", "2",
                new NameValuePair("Accept", "text/plain", null)));

        // With no method, body, data or parts, the request is a GET with the query appended to the
        // path.
        HttpResponse response = http.send(request);

        RecordedRequest recorded = server.takeRequest();
        assertEquals("GET", recorded.getMethod());
        assertEquals("/path?a=1&b=2", recorded.getPath());
        assertEquals(Arrays.asList("1", "2"), recorded.getHeaders().values("X-Tag"));
        assertEquals("text/plain", recorded.getHeader("Accept"));
        assertEquals(200, response.code);
        assertEquals("hello", response.body);
        // Response headers are a flat array of alternating names and values, so a value sits just
        // after its name.
        int at = Arrays.asList(response.headers).indexOf("X-Reply");
        assertEquals("yes", response.headers[at + 1]);
    }

    @Test
    public void postSendsItsFormBodyOrItsQueryAsTheFormBody() throws Exception {
        server.enqueue(new MockResponse());
        server.enqueue(new MockResponse());
        // A form body alone makes a urlencoded POST without setting the method. An explicit POST
        // with only a query sends the query as the body, so the path stays "/path".
        HttpRequest form = request(null);
        form.formBody = "x=1";
        HttpRequest post = request("a=1");
        post.method = "POST";

        http.send(form);
        http.send(post);

        RecordedRequest recorded = server.takeRequest();
        assertEquals("POST", recorded.getMethod());
        assertTrue(recorded.getHeader("Content-Type").startsWith("application/x-www-form-urlencoded"));
        assertEquals("x=1", bodyOf(recorded));
        recorded = server.takeRequest();
        assertEquals("/path", recorded.getPath());
        assertEquals("a=1", bodyOf(recorded));
    }

    @Test
    public void formPartsGoAsMultipartWithTheQueryAndWinOverOtherBodies() throws Exception {
        server.enqueue(new MockResponse());
        File file = folder.newFile("note.txt");
        Files.write(file.toPath(), "file content".getBytes(StandardCharsets.UTF_8));
        HttpRequest request = request("q=9");
        // Form parts win: data and formBody are dropped, and the query's pairs become multipart
        // fields instead of staying in the URL.
        request.formParts = Arrays.asList(part("text", "some text", null), part("upload", null, file));
        request.data = new byte[] {1, 2, 3};
        request.formBody = "x=1";

        http.send(request);

        RecordedRequest recorded = server.takeRequest();
        assertEquals("/path", recorded.getPath());
        assertTrue(recorded.getHeader("Content-Type").startsWith("multipart/form-data"));
        String body = bodyOf(recorded);
        assertTrue(body.contains("name=\"text\"") && body.contains("some text"));
        assertTrue(body.contains("name=\"upload\"; filename=\"note.txt\"") && body.contains("file content"));
        assertTrue(body.contains("name=\"q\"") && body.contains("9"));
        assertFalse(body.contains("x=1"));
    }

    @Test
    public void rawDataSendsItsSliceBeforeAFormBodyAndGetsBytesBack() throws Exception {
        server.enqueue(new MockResponse().setBody(new Buffer().write(new byte[] {7, 8})));
        HttpRequest request = request(null);
        request.data = new byte[] {1, 2, 3, 4, 5};
        // Offset 1, length 3 of {1,2,3,4,5} sends {2,3,4} as octet-stream, and formBody is
        // ignored.
        request.dataOffset = 1;
        request.dataLength = 3;
        request.formBody = "x=1";

        HttpResponse response = http.send(request);

        RecordedRequest recorded = server.takeRequest();
        assertEquals("application/octet-stream", recorded.getHeader("Content-Type"));
        assertArrayEquals(new byte[] {2, 3, 4}, recorded.getBody().readByteArray());
        // This binary reply comes back as bytes in data, with body left null.
        assertArrayEquals(new byte[] {7, 8}, response.data);
        assertNull(response.body);
    }

    @Test
    public void aNullOrFailingRequestGivesNullOrFalse() throws Exception {
        // A null request gives null at once.
        assertNull(http.send(null));
        HttpRequest request = request(null);
        // With the server down, every call fails to connect, and each one reports null or false
        // instead of throwing.
        server.shutdown();
        assertNull(http.send(request));
        assertNull(http.openStream(request));
        assertNull(http.sendForStream(request));
        assertFalse(http.download(request, folder.newFile("dst"), null));
    }

    @Test
    public void downloadResumesAPartialFileWithRangeAndRenamesIt() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(206).setBody("456789"));
        File partial = folder.newFile("partial");
        Files.write(partial.toPath(), "0123".getBytes(StandardCharsets.UTF_8));
        File dst = new File(folder.getRoot(), "dst");

        assertTrue(http.download(request(null), dst, partial));

        // The partial file holds 4 bytes, so the range asks from byte 4. A 206 reply is appended,
        // giving the full ten bytes, and the partial file is moved to dst.
        assertEquals("bytes=4-", server.takeRequest().getHeader("Range"));
        assertEquals("0123456789", new String(Files.readAllBytes(dst.toPath()), StandardCharsets.UTF_8));
        assertFalse(partial.exists());

        // A server that ignores the range sends the whole file, which replaces the partial one.
        server.enqueue(new MockResponse().setBody("0123456789"));
        Files.write(partial.toPath(), "0123".getBytes(StandardCharsets.UTF_8));
        assertTrue(http.download(request(null), dst, partial));
        assertEquals("0123456789", new String(Files.readAllBytes(dst.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void aMultipartDownloadSendsQueryPairsWithoutAValueAsEmptyFields() throws Exception {
        server.enqueue(new MockResponse().setBody("ok"));
        // "empty=" and the bare "flag" are both sent as fields with empty values.
        HttpRequest request = request("q=9&empty=&flag");
        request.formParts = Collections.singletonList(part("text", "some text", null));

        assertTrue(http.download(request, new File(folder.getRoot(), "dst"), null));

        String body = bodyOf(server.takeRequest());
        assertTrue(body.contains("name=\"q\"") && body.contains("name=\"empty\"") && body.contains("name=\"flag\""));
    }

    @Test
    public void download416DeletesThePartialFileAndStartsAgain() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(416));
        server.enqueue(new MockResponse().setBody("whole"));
        File partial = folder.newFile("partial");
        // The partial file is 18 bytes long, hence "bytes=18-". The 416 makes the download drop it
        // and ask again with no Range header.
        Files.write(partial.toPath(), "stale and too long".getBytes(StandardCharsets.UTF_8));
        File dst = new File(folder.getRoot(), "dst");

        assertTrue(http.download(request(null), dst, partial));

        assertEquals("bytes=18-", server.takeRequest().getHeader("Range"));
        assertNull(server.takeRequest().getHeader("Range"));
        assertEquals("whole", new String(Files.readAllBytes(dst.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void openStreamAndSendForStreamHandOnTheOpenBody() throws Exception {
        server.enqueue(new MockResponse().setBody("streamed"));
        server.enqueue(new MockResponse().setResponseCode(202).setBody("counted"));

        // openStream gives back the body stream, which the caller must close.
        try (InputStream in = http.openStream(request(null))) {
            assertEquals("streamed", new Buffer().readFrom(in).readUtf8());
        }
        HttpStreamResponse response = http.sendForStream(request(null));
        assertEquals(202, response.code);
        // contentLength is the 7 bytes of "counted", and the caller closes the stream.
        assertEquals(7, response.contentLength);
        assertEquals("counted", new Buffer().readFrom(response.stream).readUtf8());
        response.stream.close();
    }

    @Test
    public void aHostTheDnsResolverKnowsGoesToItsAddresses() throws Exception {
        server.enqueue(new MockResponse().setBody("resolved"));
        // A ".invalid" name never resolves through ordinary DNS, so the reply can only arrive
        // through the mapping to the server's address.
        DnsResolver.setAddresses("comments.invalid",
                Collections.singletonList(InetAddress.getByName(server.getHostName())));

        HttpResponse response = http.send(new HttpRequest("http://comments.invalid:" + server.getPort() + "/", null));

        assertEquals("resolved", response.body);
        // The Host header keeps the original name and port; only the address lookup changed.
        assertEquals("comments.invalid:" + server.getPort(), server.takeRequest().getHeader("Host"));
    }
}
