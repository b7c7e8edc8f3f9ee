/*
 * Starts the JDK's built-in HttpServer on a free local port with three handlers: one echoes the
 * request body as UTF-8, one answers 500 and one answers 204 with no body. The test checks how
 * HttpUtils handles each reply. The server is stopped in finally, so a failed assertion does not
 * leave the port bound.
 */
package com.rallenex.Moonlight;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rallenex.Moonlight.Core.MoonlightException;
import com.rallenex.Moonlight.helpers.HttpUtils;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/**
 * The HTTP client that MCBL's JSON API goes through, against a local server.
 */
class HttpUtilsTest {

    @Test
    void postsUtf8AndReportsHttpErrorsAndEmptyReplies() throws Exception {
        // Port 0 lets the system pick a free port, which is read back through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/echo", x -> {
            byte[] body = x.getRequestBody().readAllBytes();
            x.getResponseHeaders().add("Content-Type", "text/plain; charset=UTF-8");
            x.sendResponseHeaders(200, body.length);
            x.getResponseBody().write(body);
            x.close();
        });
        server.createContext("/fail", x -> {
            x.sendResponseHeaders(500, 4);
            x.getResponseBody().write("down".getBytes(StandardCharsets.UTF_8));
            x.close();
        });
        server.createContext("/empty", x -> {
            // A length of -1 sends the 204 with no body at all.
            x.sendResponseHeaders(204, -1);
            x.close();
        });
        server.start();
        String base = "http://localhost:" + server.getAddress().getPort();
        try {
            // Non-ASCII text must come back unchanged, so HttpUtils has to send and read UTF-8.
            assertEquals("Łódź", new HttpUtils(TestDb.context()).url(base + "/echo").post("Łódź"));
            MoonlightException failed = assertThrows(MoonlightException.class,
                    () -> new HttpUtils(TestDb.context()).url(base + "/fail").failOnHttpError(true).get());
            assertEquals(500, failed.getCode());
            // An empty reply is an error even without failOnHttpError.
            MoonlightException empty = assertThrows(MoonlightException.class,
                    () -> new HttpUtils(TestDb.context()).url(base + "/empty").get());
            assertTrue(empty.getMessage().contains("Null response"), empty.getMessage());
        } finally {
            server.stop(0);
        }
    }
}
