// Stand-in for the identity API that CastIdentityClient talks to, which can't be had here: a plain
// HTTP server on 127.0.0.1 with its state in memory. No mail goes out, so /v1/auth/start hands the
// code back as dev_code. Not the real service.
package com.nornerio.identityapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class IdentityApiStub {
    private final SecureRandom random = new SecureRandom();
    private final Map<String, String[]> challenges = new HashMap<>(); // id -> identifier, code
    private final Map<String, String> userIds = new HashMap<>(); // email -> user id
    private final Map<String, String> sessions = new HashMap<>(); // access token -> user id
    private final Map<String, String> grants = new HashMap<>(); // granted consent id -> user id

    public static void main(String[] args) throws Exception {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8787);
        System.out.println("Identity API stand-in on http://127.0.0.1:" + server.getAddress().getPort());
    }

    /** Port 0 takes a free port; the caller stops the server. */
    public static HttpServer start(int port) throws Exception {
        IdentityApiStub stub = new IdentityApiStub();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", stub::handle);
        server.start();
        return server;
    }

    private void handle(HttpExchange exchange) {
        try {
            int status = 200;
            JSONObject reply;
            try {
                reply = route(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath(), exchange).put("ok", true);
            } catch (Failure failure) {
                status = failure.status;
                reply = new JSONObject().put("ok", false).put("error", failure.code).put("detail", failure.getMessage());
            } catch (Exception error) {
                status = 400;
                reply = new JSONObject().put("ok", false).put("error", "bad_request").put("detail", String.valueOf(error.getMessage()));
            }
            byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream output = exchange.getResponseBody()) {
                output.write(body);
            }
        } catch (Exception ignored) {
            exchange.close();
        }
    }

    private synchronized JSONObject route(String call, HttpExchange exchange) throws Exception {
        if (call.equals("GET /v1/consent-versions")) {
            return new JSONObject().put("consent_versions", new JSONArray()
                    .put(new JSONObject().put("consent_key", "beta_terms").put("version", "2026-08-01"))
                    .put(new JSONObject().put("consent_key", "feedback_upload").put("version", "2026-08-01")));
        }
        JSONObject request = readBody(exchange);
        switch (call) {
            case "POST /v1/auth/start": {
                String identifier = request.optString("identifier", "");
                if (!identifier.contains("@")) throw new Failure(400, "invalid_identifier", "An email address is needed");
                String challengeId = "chl_" + UUID.randomUUID();
                String code = String.format("%06d", random.nextInt(1000000));
                challenges.put(challengeId, new String[] {identifier.trim(), code});
                return new JSONObject().put("challenge_id", challengeId).put("delivery", "email")
                        .put("expires_at", Instant.now().plusSeconds(600).toString()).put("dev_code", code);
            }
            case "POST /v1/auth/verify": {
                String[] challenge = challenges.get(request.optString("challenge_id", ""));
                if (challenge == null || !challenge[1].equals(request.optString("code", ""))) {
                    throw new Failure(400, "invalid_code", "Unknown challenge or wrong code");
                }
                challenges.remove(request.optString("challenge_id"));
                String userId = userIds.computeIfAbsent(challenge[0], email -> "usr_" + UUID.randomUUID());
                String accessToken = "at_" + UUID.randomUUID();
                sessions.put(accessToken, userId);
                return new JSONObject()
                        .put("user", new JSONObject().put("user_id", userId).put("primary_email", challenge[0])
                                .put("display_name", request.optString("display_name", "")))
                        .put("device", new JSONObject().put("device_id", "dev_" + UUID.randomUUID()))
                        .put("session", new JSONObject().put("access_token", accessToken)
                                .put("refresh_token", "rt_" + UUID.randomUUID())
                                .put("expires_at", Instant.now().plusSeconds(86400).toString()));
            }
            default:
                break;
        }
        String user = userFor(exchange);
        switch (call) {
            case "POST /v1/consents": {
                String grantId = "cg_" + UUID.randomUUID();
                if ("granted".equals(request.optString("grant_state"))) grants.put(grantId, user);
                return new JSONObject().put("consent_grant_id", grantId);
            }
            case "POST /v1/permissions":
                return new JSONObject();
            case "POST /v1/events/batches":
                if (!user.equals(grants.get(request.optString("consent_grant_id", "")))) {
                    throw new Failure(403, "consent_required", "No granted consent for this batch");
                }
                return new JSONObject().put("event_batch_id", "eb_" + UUID.randomUUID());
            case "POST /v1/account/data-request":
                return new JSONObject().put("data_request_id", "dr_" + UUID.randomUUID());
            default:
                throw new Failure(404, "not_found", call);
        }
    }

    private String userFor(HttpExchange exchange) throws Failure {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        String user = header == null || !header.startsWith("Bearer ") ? null : sessions.get(header.substring(7));
        if (user == null) throw new Failure(401, "unauthorized", "Sign in first");
        return user;
    }

    private static JSONObject readBody(HttpExchange exchange) throws Exception {
        String text;
        try (InputStream input = exchange.getRequestBody()) {
            text = new String(input.readAllBytes(), StandardCharsets.UTF_8);
        }
        return text.trim().isEmpty() ? new JSONObject() : new JSONObject(text);
    }

    private static final class Failure extends Exception {
        final int status;
        final String code;

        Failure(int status, String code, String detail) {
            super(detail);
            this.status = status;
            this.code = code;
        }
    }
}
