/*
 * Starts MoonlightHttpServer on a free port with two API users whose passwords are stored as
 * SHA-256 hashes, and waits until it accepts connections. It checks the response to missing or
 * wrong credentials, to a URL-encoded password, and to a missing or unknown request parameter. It
 * then stops the server and expects the connection to be refused.
 */
package com.rallenex.Moonlight.Services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.rallenex.Moonlight.Core.CoreObject;
import com.rallenex.Moonlight.Core.Utils;
import com.rallenex.Moonlight.TestDb;

import java.io.IOException;
import java.net.ConnectException;
import java.net.ServerSocket;

import org.junit.jupiter.api.Test;

class MoonlightHttpServerTest {

    /**
     * Port the server was told to use. The get helper sends every request there.
     */
    private int port;

    private String get(String query) throws IOException {
        return TestDb.httpGet(port, query);
    }

    @Test
    void answersAuthenticatedRequestsUntilStopped() throws Exception {
        TestDb.clear("apiUsers");
        new CoreObject(TestDb.context()).executeDbUpdateNoResults("INSERT INTO apiUsers (username, password) VALUES ('api', '"
                + Utils.sha256("s3cret") + "'), ('plus', '" + Utils.sha256("p+q&r") + "')");
        // Binds an ephemeral port and closes it, leaving a port that is likely free for the
        // server.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        TestDb.context().getSystemProperties().setProperty("ENABLEHTTPSERVER", "YES");
        TestDb.context().getSystemProperties().setProperty("MOONLIGHTHTTPSERVERPORT", String.valueOf(port));
        MoonlightHttpServer server = new MoonlightHttpServer(TestDb.context(), null);
        server.start();
        // Polls up to 40 times, 250 ms apart (about 10 seconds), retrying only on
        // ConnectException. Any response, even an error, ends the wait.
        for (int i = 0; i < 40; i++) {
            try {
                get("");
                break;
            } catch (ConnectException e) {
                Thread.sleep(250);
            }
        }
        assertEquals("500 Username and password are required", get("request=getsubscription"));
        assertEquals("500 Invalid username or password", get("username=api&password=wrong&request=getsubscription"));
        assertEquals("200 Response to getsubscription", get("username=api&password=s3cret&request=getsubscription"));
        // p%2Bq%26r decodes to p+q&r, the password hashed for user plus, so this passes only if
        // the parameters are URL-decoded before the check.
        assertEquals("200 Response to getsubscription", get("username=plus&password=p%2Bq%26r&request=getsubscription"));
        assertEquals("500 Request parameter is required!", get("username=api&password=s3cret"));
        assertEquals("500 Nothing to do", get("username=api&password=s3cret&request=other"));

        server.stop();
        // After stop, a new request must find nothing listening on the port.
        assertThrows(ConnectException.class, () -> get("username=api&password=s3cret&request=getsubscription"));
    }
}
