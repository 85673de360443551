/*
 * Runs JsonHttpClient against a JsonServer started before each test and stopped after it, each on
 * its own free loopback port. EchoRequest sends GET to its url as given and POST with a fixed JSON
 * object. EchoResponse keeps the parsed answer, so each test compares what came back with what was
 * sent. One test plays the server itself over a raw ServerSocket to control the answer.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collections;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import stub.JsonServer;

@RunWith(RobolectricTestRunner.class)
public class JsonHttpClientTest {
    public static class EchoResponse extends ApiResponse {
        final JSONObject json;

        public EchoResponse(JSONObject json) {
            this.json = json;
        }
    }

    /** Has no public JSONObject constructor, so execute cannot build it. */
    public static class NoJsonConstructor extends ApiResponse {
    }

    static class EchoRequest extends ApiRequest {
        private final String method;

        EchoRequest(String method, String url) {
            this.method = method;
            this.url = url;
        }

        @Override
        public String getMethod() {
            return method;
        }

        @Override
        public String getRequestUrl() {
            return url;
        }

        @Override
        public JSONObject toJson() {
            try {
                // Space, +, & and = must survive form encoding and JsonServer's decoding for the
                // echo to match.
                return new JSONObject().put("text", "a b+c&d=e").put("count", 3);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private JsonServer server;

    @Before
    public void startServer() throws Exception {
        server = new JsonServer();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private JSONObject get(String query, String acceptEncoding) {
        EchoResponse response = new JsonHttpClient()
                .setHeaders(Collections.singletonMap("Accept-Encoding", acceptEncoding))
                .execute(new EchoRequest(ApiRequest.METHOD_GET, server.url("/items" + query)), EchoResponse.class);
        return response == null ? null : response.json;
    }

    @Test
    public void getSendsTheHeadersAndReadsPlainGzipAndDeflateAnswers() throws Exception {
        // JsonServer answers identity plainly and gzip or deflate compressed, so the client must
        // read all three; it also echoes the header, proving setHeaders sent it.
        for (String encoding : new String[] {"identity", "gzip", "deflate"}) {
            JSONObject json = get("?id=7", encoding);
            assertEquals(encoding, "7", json.getString("id"));
            assertEquals(encoding, json.getJSONObject("headers").getString("accept-encoding"));
        }
    }

    @Test
    public void postSendsTheJsonAsAFormField() throws Exception {
        EchoRequest request = new EchoRequest(ApiRequest.METHOD_POST, server.url("/items"));
        EchoResponse response = new JsonHttpClient().execute(request, EchoResponse.class);
        // Equal strings show the JSON went out and came back intact through the form field.
        assertEquals(request.toJson().toString(), response.json.toString());
    }

    @Test
    public void postCompressedBySubclassGetsItsDeflatedAnswer() throws Exception {
        // Overriding shouldCompressBody to true sends the body deflated, and JsonServer answers a
        // deflated request with a deflated answer.
        JsonHttpClient compressing = new JsonHttpClient() {
            @Override
            public boolean shouldCompressBody() {
                return true;
            }
        };
        EchoRequest request = new EchoRequest(ApiRequest.METHOD_POST, server.url("/items"));
        EchoResponse response = compressing.execute(request, EchoResponse.class);
        assertEquals(request.toJson().toString(), response.json.toString());
    }

    @Test
    public void nonOkStatusAndResponseWithoutJsonConstructorGiveNull() {
        // status=404 makes JsonServer answer 404; a non-200 answer and a class without the JSON
        // constructor both give null, not an exception.
        assertNull(get("?status=404", "identity"));
        EchoRequest request = new EchoRequest(ApiRequest.METHOD_GET, server.url("/items"));
        assertNull(new JsonHttpClient().execute(request, NoJsonConstructor.class));
    }

    @Test
    public void connectionIsClosedAfterANonOkAnswer() throws Exception {
        try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            String url = "http://" + listener.getInetAddress().getHostAddress() + ":" + listener.getLocalPort() + "/";
            for (String method : new String[] {ApiRequest.METHOD_GET, ApiRequest.METHOD_POST}) {
                // execute blocks until answered, so it runs on its own thread while this one
                // accepts and answers.
                Thread client = new Thread(() -> new JsonHttpClient().execute(new EchoRequest(method, url), EchoResponse.class));
                client.start();
                try (Socket socket = listener.accept()) {
                    socket.getOutputStream().write("HTTP/1.1 500 Error\r\nContent-Length: 2\r\n\r\n{}".getBytes());
                    // The read below ends only when the client closes the connection; if it never
                    // does, this 5 s timeout throws and fails the test.
                    socket.setSoTimeout(5000);
                    socket.getInputStream().readAllBytes();
                }
                client.join();
            }
        }
    }

    @Test
    public void methodOtherThanGetOrPostThrows() {
        try {
            new JsonHttpClient().execute(new EchoRequest("PUT", server.url("/items")), EchoResponse.class);
            // Reaching fail means execute returned for PUT instead of throwing.
            fail();
        } catch (RuntimeException expected) {
        }
    }
}
