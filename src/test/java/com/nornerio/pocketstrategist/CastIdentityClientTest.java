/*
 * Tests CastIdentityClient against FakeServer, a loopback HttpServer that answers every request
 * with one fixed status and body, so each case pins how the client maps one response. The cases
 * cover error messages and status codes, defaults for an empty success body, when the
 * Authorization header is sent, and how the consent version list becomes a map.
 */
package com.nornerio.pocketstrategist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.junit.Test;

public class CastIdentityClientTest {
    /** Answers every request with one status and body, and remembers the Authorization header. */
    static final class FakeServer implements AutoCloseable {
        final HttpServer server;
        volatile String authorization;

        FakeServer(int status, String body) throws Exception {
            // Port 0 on the loopback address picks a free port; a backlog of 0 uses the system
            // default.
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/", exchange -> {
                // getFirst gives null when the header is absent, which the authorization test
                // checks.
                authorization = exchange.getRequestHeaders().getFirst("Authorization");
                exchange.getRequestBody().readAllBytes();
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                // A length of -1 sends no body, used for an empty body; otherwise the exact byte
                // count is sent.
                exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
                exchange.getResponseBody().write(bytes);
                exchange.close();
            });
            server.start();
        }

        String url() {
            // The base URL ends in two slashes, and every test still gets its answers through it.
            return "http://127.0.0.1:" + server.getAddress().getPort() + "//";
        }

        @Override
        public void close() {
            server.stop(0);
        }
    }

    /**
     * Each failure case uses a start-verification request with fixed arguments; assertThrows
     * returns the exception for inspection.
     */
    private static CastIdentityClient.ApiException failure(FakeServer server) {
        return assertThrows(CastIdentityClient.ApiException.class,
                () -> new CastIdentityClient(server.url()).startEmailVerification("a@b.c", "", "1", 1, "install"));
    }

    @Test
    public void failuresCarryStatusCodeAndDetail() throws Exception {
        try (FakeServer server = new FakeServer(400, "{\"ok\": false, \"error\": \"invalid_identifier\", \"detail\": \"no at\"}")) {
            CastIdentityClient.ApiException error = failure(server);
            assertEquals(400, error.status);
            // Error and detail are joined by a colon and a space.
            assertEquals("invalid_identifier: no at", error.getMessage());
        }
        try (FakeServer server = new FakeServer(200, "{\"ok\": false, \"error\": \"beta_closed\"}")) {
            CastIdentityClient.ApiException closed = failure(server);
            assertEquals(200, closed.status);
            // ok false fails even with status 200; with no detail, the message carries the raw
            // body after the error, with a trailing newline.
            assertEquals("beta_closed: {\"ok\": false, \"error\": \"beta_closed\"}\n", closed.getMessage());
        }
        try (FakeServer server = new FakeServer(503, "")) {
            // An error status with an empty body falls back to api_error.
            assertEquals("api_error", failure(server).getMessage());
        }
        // A base URL of only a slash and spaces counts as empty and fails with status 0.
        CastIdentityClient.ApiException noUrl = assertThrows(CastIdentityClient.ApiException.class,
                () -> new CastIdentityClient(" / ").listConsentVersions());
        assertEquals(0, noUrl.status);
        assertEquals("missing_base_url: Identity API URL is empty", noUrl.getMessage());
    }

    @Test
    public void emptySuccessBodyGivesDefaults() throws Exception {
        try (FakeServer server = new FakeServer(200, "")) {
            CastIdentityClient.StartVerificationResult result = new CastIdentityClient(server.url())
                    .startEmailVerification("a@b.c", "", "1", 1, "install");
            assertEquals("", result.challengeId);
            assertEquals("email", result.delivery);
        }
    }

    @Test
    public void authorizationIsSentOnlyWithAToken() throws Exception {
        try (FakeServer server = new FakeServer(200, "{\"ok\": true, \"data_request_id\": \"dr_1\"}")) {
            CastIdentityClient client = new CastIdentityClient(server.url());
            assertEquals("dr_1", client.createDataRequest(" tok ", "export", null));
            // The token is trimmed before Bearer is prepended; a token of only spaces sends no
            // header at all.
            assertEquals("Bearer tok", server.authorization);
            client.createDataRequest("  ", "export", null);
            assertNull(server.authorization);
        }
    }

    @Test
    public void consentMapKeepsTheFirstVersionOfEachKey() throws Exception {
        try (FakeServer server = new FakeServer(200, "{\"consent_versions\": [{\"consent_key\": \"a\", \"version\": \"1\"},"
                + " {\"consent_key\": \"a\", \"version\": \"2\"}, {\"consent_key\": \"\", \"version\": \"3\"}, {\"consent_key\": \"b\"}]}")) {
            // The first version of a key wins, and entries with an empty key or no version are
            // left out, so only a maps to 1.
            assertEquals(Collections.singletonMap("a", "1"), new CastIdentityClient(server.url()).listConsentVersions());
        }
    }
}
