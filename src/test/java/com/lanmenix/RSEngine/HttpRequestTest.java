/*
 * Runs NativeInterface's HTTP requests against an in-process HttpServer on a free local port. Each
 * request is called from a separate thread, as the engine would call it, and the test then awaits
 * the handler line the engine receives. Data requests hand the body back as text; file requests
 * hand back the path of a file holding it. Here a 200 answer succeeds, while 404, 204 and an
 * unreachable host report false with the status, or 0 when nothing answers.
 */
package com.lanmenix.RSEngine;

import static org.junit.Assert.assertEquals;

import android.os.Handler;
import android.os.Looper;

import com.lanmenix.ror4.Game;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The engine's HTTP requests, against a server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class HttpRequestTest {
    private HttpServer server;
    /**
     * Set once the server has its port; every URL in the tests starts with it.
     */
    private String base;

    /**
     * sendResponseHeaders needs the byte count, not the character count, so the body is encoded
     * first. Closing the body stream ends the exchange.
     */
    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Before
    public void startTheGameAndServer() throws Exception {
        Game.start();
        // Port 0 lets the system pick a free port, which is read back into base below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/hello", exchange -> reply(exchange, 200, "hello"));
        // Echoes the method, three headers and the body separated by spaces, so one string shows
        // how the request was built.
        server.createContext("/echo", exchange -> reply(exchange, 200, exchange.getRequestMethod()
                + " " + exchange.getRequestHeaders().getFirst("X-Army") + " " + exchange.getRequestHeaders().getFirst("X-Size")
                + " " + exchange.getRequestHeaders().getFirst("X-Camp")
                + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        server.createContext("/missing", exchange -> reply(exchange, 404, "no such page"));
        server.createContext("/gone", exchange -> {
            // A length of -1 means no body is sent, so this answers 204 with nothing to read.
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        // Answers only once the UI thread has been free to run something meanwhile.
        server.createContext("/slow", exchange -> {
            CountDownLatch uiThreadFree = new CountDownLatch(1);
            // The latch counts down only when the main looper runs the posted task. "late" shows
            // the UI thread was free while the request waited, and "too late" after 5 seconds
            // shows it was blocked.
            new Handler(Looper.getMainLooper()).post(uiThreadFree::countDown);
            try {
                reply(exchange, 200, uiThreadFree.await(5, TimeUnit.SECONDS) ? "late" : "too late");
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopTheServer() {
        server.stop(0);
    }

    /** The engine calls from its own thread. */
    private static void fromEngine(Runnable call) {
        // Each call gets its own thread, so several requests can be in flight at once.
        new Thread(call).start();
    }

    /** The body in the file that a file request's line hands over. */
    private static String fileIn(String line, String start) throws IOException {
        // The path lies between the given start and the trailing ", null)". For example, a line
        // ending "200, /tmp/body, null)" yields /tmp/body.
        String path = line.substring(start.length(), line.length() - ", null)".length());
        return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
    }

    @Test
    public void dataRequestsGetAndPostWithBodyAndHeaders() throws Exception {
        fromEngine(() -> NativeInterface.performHttpDataRequest("GET", base + "/hello", null, null, "r1"));
        Game.awaitEngine("nativeHttpRequestHandler(true, r1, 200, null, hello)");

        // Headers arrive as one string of Name:value lines joined by CRLF. Only the first colon
        // splits a line, so X-Camp keeps "Alesia:52" as its value.
        fromEngine(() -> NativeInterface.performHttpDataRequest("POST", base + "/echo", "X-Army:legion\r\nX-Size:5000\r\nX-Camp:Alesia:52",
                "march=north".getBytes(StandardCharsets.UTF_8), "r2"));
        Game.awaitEngine("nativeHttpRequestHandler(true, r2, 200, null, POST legion 5000 Alesia:52 march=north)");

        fromEngine(() -> NativeInterface.performHttpDataRequest("GET", base + "/slow", null, null, "r5"));
        Game.awaitEngine("nativeHttpRequestHandler(true, r5, 200, null, late)");
    }

    @Test
    public void dataRequestsFailWithTheStatusOrZeroWhenNothingAnswers() throws Exception {
        int closedPort;
        // Binding a socket and closing it at once gives a local port nothing listens on, so the
        // request to it is refused.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            closedPort = socket.getLocalPort();
        }

        fromEngine(() -> NativeInterface.performHttpDataRequest("GET", base + "/missing", null, null, "r3"));
        fromEngine(() -> NativeInterface.performHttpDataRequest("GET", "http://127.0.0.1:" + closedPort + "/", null, null, "r4"));
        fromEngine(() -> NativeInterface.performHttpDataRequest("DELETE", base + "/gone", null, null, "r6"));

        // A refused connection reports status 0, and 204 also counts as a failure, with no body.
        Game.awaitEngine("nativeHttpRequestHandler(false, r3, 404, null, null)",
                "nativeHttpRequestHandler(false, r4, 0, null, null)",
                "nativeHttpRequestHandler(false, r6, 204, null, null)");
    }

    @Test
    public void fileRequestHandsOverTheFileThatHoldsTheBody() throws Exception {
        fromEngine(() -> NativeInterface.performHttpFileRequest("GET", base + "/hello", "f1"));
        // awaitEngine returns the matched line, whose tail holds the file path and the trailing
        // null.
        String line = Game.awaitEngine("nativeHttpRequestHandler(true, f1, 200, ");
        assertEquals("hello", fileIn(line, "nativeHttpRequestHandler(true, f1, 200, "));

        fromEngine(() -> NativeInterface.performHttpFileRequest("GET", base + "/slow", "f3"));
        line = Game.awaitEngine("nativeHttpRequestHandler(true, f3, 200, ");
        assertEquals("late", fileIn(line, "nativeHttpRequestHandler(true, f3, 200, "));

        fromEngine(() -> NativeInterface.performHttpFileRequest("GET", base + "/missing", "f2"));
        fromEngine(() -> NativeInterface.performHttpFileRequest("DELETE", base + "/gone", "f4"));
        // Failed file requests hand over no path at all, only the status.
        Game.awaitEngine("nativeHttpRequestHandler(false, f2, 404, null, null)",
                "nativeHttpRequestHandler(false, f4, 204, null, null)");
    }
}
