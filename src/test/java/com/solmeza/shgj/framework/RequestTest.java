/*
 * Sends HttpHelper requests to a JDK HttpServer on a loopback port picked by the system. The
 * handler records each request's method, URI, Content-Type and body in received, and answers 500
 * for paths starting with /fail and a 200 JSON body otherwise. Answers records each callback's
 * arguments and the thread it ran on, so the tests can check the body, the flag, the tags and
 * delivery on the main looper thread. startServer runs before each test and stopServer after it;
 * failedRequestsReachOnError also stops and restarts the server itself.
 */
package com.solmeza.shgj.framework;

import static com.solmeza.shgj.AppTestBase.idleUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.android.volley.VolleyError;
import com.bellebex.ultimatefram.net.BitmapMap;
import com.bellebex.ultimatefram.net.HttpHelper;
import com.bellebex.ultimatefram.net.ParamMap;
import com.bellebex.ultimatefram.net.TextRequest;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Requests through HttpHelper, TextRequest and MultipartHttpStack to a local server. */
@RunWith(RobolectricTestRunner.class)
public class RequestTest {
    private HttpServer server;
    private String base;
    /**
     * Filled on the server's handler threads and read by the tests, hence the lock around the add.
     */
    private final List<String> received = new ArrayList<>();

    /** What the listener was handed, and on which thread. */
    private static class Answers implements TextRequest.Listener {
        final List<Object[]> responses = new ArrayList<>();
        final List<Object[]> errors = new ArrayList<>();

        @Override
        public void onResponse(String response, int flag, Object... tags) {
            responses.add(new Object[]{response, flag, tags, Thread.currentThread()});
        }

        @Override
        public void onError(VolleyError error, int flag, Object... tags) {
            errors.add(new Object[]{error, flag, tags, Thread.currentThread()});
        }

        int count() {
            return responses.size() + errors.size();
        }
    }

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, and a backlog of 0 leaves the queue length at
        // the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", ex -> {
            ByteArrayOutputStream in = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            // Reads until read returns −1 at the end of the body; a 0 return would also stop the
            // loop.
            for (int n; (n = ex.getRequestBody().read(buf)) > 0; ) in.write(buf, 0, n);
            synchronized (received) {
                received.add(ex.getRequestMethod() + " " + ex.getRequestURI() + "\n"
                        + ex.getRequestHeaders().getFirst("Content-Type") + "\n" + new String(in.toByteArray(), StandardCharsets.UTF_8));
            }
            boolean fail = ex.getRequestURI().getPath().startsWith("/fail");
            byte[] body = (fail ? "{\"code\":\"500\"}" : "{\"code\":\"200\",\"msg\":\"已保存\"}").getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
            // The length passed is the body's byte count, so the response is sent with a fixed
            // Content-Length.
            ex.sendResponseHeaders(fail ? 500 : 200, body.length);
            // Closing the body stream completes the exchange.
            try (OutputStream os = ex.getResponseBody()) {
                os.write(body);
            }
        });
        server.start();
        // base follows the port actually bound, so it changes whenever the server restarts.
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private static File file(String name, String text) throws Exception {
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    @Test
    public void postSendsFieldsAndFilePartsAndHandsTheAnswerToTheListener() throws Exception {
        File notes = file("notes.txt", "第一行说明");
        File photo = file("photo.jpg", "JPEGDATA");
        Answers answers = new Answers();
        // The second argument 1 makes this a POST, 7 is the flag handed back to the listener, and
        // the tags given to setTags come back as its varargs array.
        HttpHelper.create(this, answers).setTags(true, "save")
                .request(base + "/user/myinfo/editData", 1,
                        new ParamMap(new String[]{"sess_id", "nickname"}, new String[]{"s1", "张三"}),
                        new BitmapMap(new String[]{"doc", "file"}, new BitmapMap.BitmapEntry[]{
                                new BitmapMap.BitmapEntry(notes.getPath(), 200),
                                new BitmapMap.BitmapEntry(photo.getPath(), -1)}), 7);
        idleUntil(() -> answers.count() > 0);

        assertEquals(0, answers.errors.size());
        Object[] r = answers.responses.get(0);
        assertEquals("{\"code\":\"200\",\"msg\":\"已保存\"}", r[0]);
        assertEquals(7, r[1]);
        assertArrayEquals(new Object[]{true, "save"}, (Object[]) r[2]);
        // The listener must run on the main looper thread, not on the network thread.
        assertEquals(Looper.getMainLooper().getThread(), r[3]);

        String sent = received.get(0);
        assertTrue(sent, sent.startsWith("POST /user/myinfo/editData\nmultipart/form-data; boundary="));
        // Each field part holds its name header, a blank line, the value and CRLF; the file parts
        // carry their file names and contents.
        assertTrue(sent, sent.contains("name=\"sess_id\"\r\n\r\ns1\r\n"));
        assertTrue(sent, sent.contains("name=\"nickname\"\r\n\r\n张三\r\n"));
        assertTrue(sent, sent.contains("name=\"doc\"; filename=\"notes.txt\""));
        assertTrue(sent, sent.contains("第一行说明"));
        assertTrue(sent, sent.contains("name=\"file\"; filename=\"photo.jpg\""));
        assertTrue(sent, sent.contains("JPEGDATA"));
    }

    @Test
    public void getPutsTheEncodedFieldsInTheAddress() throws Exception {
        Answers answers = new Answers();
        // The second argument 0 makes this a GET, with the fields put in the query string.
        HttpHelper.create(this, answers).request(base + "/shop/search", 0,
                new ParamMap(new String[]{"q"}, new String[]{"a b&c"}), 2);
        idleUntil(() -> answers.count() > 0);
        assertEquals(1, answers.responses.size());
        // Form encoding turns the space into "+" and "&" into "%26", so the value cannot split
        // into a second field.
        assertTrue(received.get(0), received.get(0).startsWith("GET /shop/search?q=a+b%26c\n"));
    }

    @Test
    public void failedRequestsReachOnError() throws Exception {
        Answers answers = new Answers();
        HttpHelper.create(this, answers).setTags("t").post(base + "/fail/save", new ParamMap(new String[]{"a"}, new String[]{"1"}), 3);
        idleUntil(() -> answers.count() > 0);
        assertEquals(0, answers.responses.size());
        Object[] e = answers.errors.get(0);
        // A 500 reaches onError with the server's status code, the flag 3 and the tags from
        // setTags.
        assertEquals(500, ((VolleyError) e[0]).networkResponse.statusCode);
        assertEquals(3, e[1]);
        assertArrayEquals(new Object[]{"t"}, (Object[]) e[2]);

        // nobody listening on the port
        int port = server.getAddress().getPort();
        // With the server stopped the connection is refused; the request, sent with null params,
        // must still call onError exactly once with its flag.
        server.stop(0);
        Answers refused = new Answers();
        HttpHelper.create(this, refused).post("http://127.0.0.1:" + port + "/user/x", null, 4);
        idleUntil(() -> refused.count() > 0);
        assertEquals(1, refused.errors.size());
        assertEquals(4, refused.errors.get(0)[1]);

        // the direct post of the start screen: a server error is no answer text
        startServer();
        Answers direct = new Answers();
        HttpHelper.post(base + "/fail/startScreen", new ParamMap(new String[]{"type"}, new String[]{"1"}), null, 5, direct);
        idleUntil(() -> direct.count() > 0);
        assertEquals(1, direct.errors.size());
        // For a server error the static post passes null as the error object, with the flag still
        // set.
        assertNull(direct.errors.get(0)[0]);
        assertEquals(5, direct.errors.get(0)[1]);
    }
}
