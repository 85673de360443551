/*
 * Stand-in for the JSON server that app.core.JsonHttpClient talks to, which can't be had here.
 * It listens on a free loopback port and answers from what it receives:
 * - GET: a JSON object of the query's parameters and, under "headers", the request's headers
 *   (names in lower case). A parameter "status" sets the answer's status code. The answer is
 *   gzipped or deflated when Accept-Encoding asks for it.
 * - POST: the JSON posted, from a form field or a deflated "name=json" body; a deflated request
 *   gets a deflated answer.
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.InflaterInputStream;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonServer {
    private final HttpServer server;

    public JsonServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url(String pathAndQuery) {
        InetSocketAddress address = server.getAddress();
        return "http://" + address.getAddress().getHostAddress() + ":" + address.getPort() + pathAndQuery;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            if ("POST".equals(exchange.getRequestMethod())) {
                answerPost(exchange);
            } else {
                answerGet(exchange);
            }
        } catch (JSONException | RuntimeException e) {
            exchange.sendResponseHeaders(400, -1);
        } finally {
            exchange.close();
        }
    }

    private void answerGet(HttpExchange exchange) throws IOException, JSONException {
        JSONObject answer = new JSONObject();
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                answer.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
            }
        }
        JSONObject headers = new JSONObject();
        for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) {
            headers.put(header.getKey().toLowerCase(), String.join(",", header.getValue()));
        }
        answer.put("headers", headers);
        int status = answer.has("status") ? answer.getInt("status") : 200;
        String accepted = headers.optString("accept-encoding");
        String encoding = accepted.contains("gzip") ? "gzip" : accepted.contains("deflate") ? "deflate" : null;
        send(exchange, status, answer.toString(), encoding);
    }

    private void answerPost(HttpExchange exchange) throws IOException, JSONException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        boolean deflated = "deflate".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"));
        String text;
        if (deflated) {
            text = new String(new InflaterInputStream(new ByteArrayInputStream(body)).readAllBytes(), StandardCharsets.UTF_8);
        } else {
            text = new String(body, StandardCharsets.UTF_8);
        }
        // One field, name=json: a form encodes its value, the deflated body carries it as is.
        String value = text.substring(text.indexOf('=') + 1);
        JSONObject posted = new JSONObject(deflated ? value : decode(value));
        send(exchange, 200, posted.toString(), deflated ? "deflate" : null);
    }

    private static void send(HttpExchange exchange, int status, String json, String encoding) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        OutputStream out = bytes;
        if ("gzip".equals(encoding)) {
            out = new GZIPOutputStream(bytes);
        } else if ("deflate".equals(encoding)) {
            out = new DeflaterOutputStream(bytes);
        }
        out.write(json.getBytes(StandardCharsets.UTF_8));
        out.close();
        if (encoding != null) {
            exchange.getResponseHeaders().set("Content-Encoding", encoding);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.size());
        exchange.getResponseBody().write(bytes.toByteArray());
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }
}
