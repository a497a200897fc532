/*
 * Runs NetworkRequestExecutor directly through run() against a loopback HttpServer whose handler
 * echoes the request, then checks what the executor passed to OnResponseReceived. Each test gets a
 * fresh server on a free port, started in setUp and stopped in tearDown. The run helper always
 * sends callback 11, state 22 and the header pair X-Game: 12, so an expected body reads "GET 12 "
 * followed by the payload. Response headers come back as one flat list of names and values, and a
 * failed connection gives code -2 with the exception text.
 */
package com.calranor.privacycore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

/**
 * NetworkRequestExecutor against a local HTTP server that answers from the request it gets.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkRequestExecutorTest {

    private HttpServer server;
    private String baseUrl;

    /** What OnResponseReceived was called with. */
    private static class Response implements NetworkRequestEvents {
        /**
         * Holds only the last call. Each run builds a new Response, so no values carry over
         * between requests.
         */
        long callback;
        long state;
        int code;
        String body;
        List<String> headers;

        @Override
        public void OnResponseReceived(long callback, long state, int code, String body, String[] headers) {
            this.callback = callback;
            this.state = state;
            this.code = code;
            this.body = body;
            // Arrays.asList keeps the flat name, value, name, value order that the header
            // assertions index into.
            this.headers = Arrays.asList(headers);
        }
    }

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the OS choose a free port. The real port is read into baseUrl once the
        // server has started.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Echoes method, the X-Game header and the body (/created with 201); /missing answers 404
        // with an error body.
        server.createContext("/", exchange -> {
            String body = exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("X-Game") + " "
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String path = exchange.getRequestURI().getPath();
            // Picks the status by path: "/missing" gives 404, "/created" gives 201, and any other
            // path gives 200.
            int status = path.equals("/missing") ? 404 : path.equals("/created") ? 201 : 200;
            if (status == 404) {
                body = "no such page";
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("X-Reply", "echo");
            // The length is the exact byte count. It is never zero here, because the body always
            // holds at least the method, so the response is sent with a fixed length and not
            // chunked.
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(bytes);
            }
        });
        server.start();
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private Response run(String url, String method, String payload) {
        Response response = new Response();
        // The test calls run() on its own thread and asserts right after it, so the callback must
        // already have fired when run returns.
        new NetworkRequestExecutor(true, response, 11L, 22L, url, method, new String[] {"X-Game", "12"}, 5, payload).run();
        return response;
    }

    @Test
    public void getWithHeaderPairsReturnsBodyAndHeadersWithTheSameCallbackAndState() {
        Response response = run(baseUrl + "/packs", "get", null);
        assertEquals(11L, response.callback);
        assertEquals(22L, response.state);
        assertEquals(200, response.code);
        // The method was passed as "get" and the server saw "GET". With no payload, the echoed
        // body ends with the space after the header value.
        assertEquals("GET 12 ", response.body);
        // HttpServer's Headers store a name with only its first letter in upper case, so "X-Reply"
        // arrives as "X-reply". An even index shows it sits in a name slot of the flat list, with
        // its value at the next index.
        int reply = response.headers.indexOf("X-reply");
        assertTrue("response headers: " + response.headers, reply >= 0 && reply % 2 == 0);
        assertEquals("echo", response.headers.get(reply + 1));
    }

    @Test
    public void postSendsItsPayloadAndGetsTheBodyOfAnySuccessStatus() {
        Response response = run(baseUrl + "/consent", "POST", "{\"accepted\":true}");
        assertEquals(200, response.code);
        assertEquals("POST 12 {\"accepted\":true}", response.body);

        response = run(baseUrl + "/created", "POST", "{\"id\":5}");
        assertEquals(201, response.code);
        assertEquals("POST 12 {\"id\":5}", response.body);
    }

    @Test
    public void errorStatusGivesTheErrorBody() {
        Response response = run(baseUrl + "/missing", "GET", null);
        // The 404 response still carries the server's body, so the executor reads error responses
        // instead of dropping them.
        assertEquals(404, response.code);
        assertEquals("no such page", response.body);
    }

    @Test
    public void closedPortGivesMinusTwoAndTheExceptionText() throws Exception {
        int port;
        // Binding port 0 and then closing the socket leaves a port that nothing listens on, so the
        // connection is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Response response = run("http://127.0.0.1:" + port + "/", "GET", null);
        assertEquals(-2, response.code);
        assertTrue(response.body, response.body.startsWith("java.net.ConnectException"));
        assertEquals(0, response.headers.size());
    }
}
