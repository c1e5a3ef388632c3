/*
 * Wraps a JSON-over-HTTP identity API for an Android app: a two-step email sign-up, consent lookup
 * and grants, permission records, feedback event batches and account data requests. Each public
 * call builds a JSONObject and sends it through post or get, which both open the connection in
 * open and parse the reply in finish. The sign-up takes two calls in order: startEmailVerification
 * returns a challenge id, and verifyEmail exchanges that id plus the code for user, device and
 * session values. Later calls take an access token and device id of the kind verifyEmail returns,
 * and sendFeedbackBatch takes a consent grant id like the one grantConsent returns. Failures reach
 * callers as ApiException.
 */
package com.nornerio.pocketstrategist;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class CastIdentityClient {
    /**
     * Sent as app_id by startEmailVerification, verifyEmail and sendFeedbackBatch.
     */
    static final String APP_ID = "pocket_strategist";

    private final String baseUrl;

    /**
     * Strips whitespace and all trailing slashes, because every path passed to open starts with
     * "/"; " host/api// " becomes "host/api". A null URL becomes "", and open rejects that on the
     * first request rather than here.
     */
    CastIdentityClient(String baseUrl) {
        String trimmed = baseUrl == null ? "" : baseUrl.trim();
        while (trimmed.endsWith("/")) {
            trimmed = trimmed.substring(0, trimmed.length() - 1);
        }
        this.baseUrl = trimmed;
    }

    StartVerificationResult startEmailVerification(
        String email,
        String betaInviteCode,
        String appVersion,
        int appVersionCode,
        String deviceInstallId
    ) throws Exception {
        JSONObject request = new JSONObject()
            .put("channel", "email")
            .put("identifier", email)
            .put("purpose", "signup")
            .put("app_id", APP_ID)
            .put("app_version", appVersion)
            .put("app_version_code", appVersionCode)
            .put("device_install_id", deviceInstallId);
        // The invite code is sent trimmed, and only when it has non-blank content; otherwise the
        // key is left out of the body entirely.
        if (betaInviteCode != null && !betaInviteCode.trim().isEmpty()) {
            request.put("beta_invite_code", betaInviteCode.trim());
        }
        JSONObject data = post("/v1/auth/start", request, "");
        // Absent fields fall back to defaults: delivery becomes "email" and the rest become "", so
        // callers test challengeId for emptiness rather than for null.
        return new StartVerificationResult(
            data.optString("challenge_id", ""),
            data.optString("delivery", "email"),
            data.optString("expires_at", ""),
            data.optString("dev_code", "")
        );
    }

    AuthResult verifyEmail(
        String challengeId,
        String code,
        String displayName,
        String appVersion,
        int appVersionCode,
        String deviceInstallId
    ) throws Exception {
        JSONObject request = new JSONObject()
            .put("challenge_id", challengeId)
            .put("code", code)
            .put("display_name", displayName)
            .put("device_install_id", deviceInstallId)
            .put("device_label", "Android phone")
            .put("platform", "android")
            .put("app_id", APP_ID)
            .put("app_version", appVersion)
            .put("app_version_code", appVersionCode);
        JSONObject data = post("/v1/auth/verify", request, "");
        // optJSONObject gives null when a key is missing or is not an object; each dependent field
        // then becomes "" instead of throwing, so an AuthResult can come back with an empty
        // accessToken.
        JSONObject user = data.optJSONObject("user");
        JSONObject device = data.optJSONObject("device");
        JSONObject session = data.optJSONObject("session");
        return new AuthResult(
            user == null ? "" : user.optString("user_id", ""),
            user == null ? "" : user.optString("primary_email", ""),
            user == null ? "" : user.optString("display_name", ""),
            device == null ? "" : device.optString("device_id", ""),
            session == null ? "" : session.optString("access_token", ""),
            session == null ? "" : session.optString("refresh_token", ""),
            session == null ? "" : session.optString("expires_at", "")
        );
    }

    /**
     * Maps consent_key to version, keeping the first entry seen for each key; [{a,2},{a,1}] yields
     * {a=2}. Entries with a blank key or version, or that are not objects, are skipped, and a
     * missing array gives an empty map.
     */
    Map<String, String> listConsentVersions() throws Exception {
        JSONObject data = get("/v1/consent-versions", "");
        JSONArray definitions = data.optJSONArray("consent_versions");
        Map<String, String> latest = new HashMap<>();
        if (definitions == null) return latest;
        for (int i = 0; i < definitions.length(); i++) {
            JSONObject definition = definitions.optJSONObject(i);
            if (definition == null) continue;
            String key = definition.optString("consent_key", "");
            String version = definition.optString("version", "");
            if (!key.isEmpty() && !version.isEmpty() && !latest.containsKey(key)) {
                latest.put(key, version);
            }
        }
        return latest;
    }

    String grantConsent(
        String accessToken,
        String deviceId,
        String consentKey,
        String version,
        boolean accepted,
        JSONObject scope,
        String source
    ) throws Exception {
        // A null scope is sent as {} and a null source as "mobile_app"; the returned grant id is
        // "" when the reply lacks one.
        JSONObject request = new JSONObject()
            .put("device_id", deviceId)
            .put("consent_key", consentKey)
            .put("version", version)
            .put("grant_state", accepted ? "granted" : "denied")
            .put("scope", scope == null ? new JSONObject() : scope)
            .put("source", source == null ? "mobile_app" : source);
        JSONObject data = post("/v1/consents", request, accessToken);
        return data.optString("consent_grant_id", "");
    }

    void recordPermission(
        String accessToken,
        String deviceId,
        String permissionKey,
        boolean granted,
        String requestedFor
    ) throws Exception {
        // os_permission_state is sent as "not_requested" whatever granted is; only grant_state and
        // app_permission_state follow the flag.
        JSONObject request = new JSONObject()
            .put("device_id", deviceId)
            .put("permission_key", permissionKey)
            .put("grant_state", granted ? "granted" : "denied")
            .put("requested_for", requestedFor)
            .put("os_permission_state", "not_requested")
            .put("app_permission_state", granted ? "enabled" : "disabled");
        // The reply body is dropped; only an ApiException from finish reaches the caller.
        post("/v1/permissions", request, accessToken);
    }

    String sendFeedbackBatch(
        String accessToken,
        String deviceId,
        String consentGrantId,
        String appVersion,
        int appVersionCode,
        String feedbackPreviewJson
    ) throws Exception {
        // feedbackPreviewJson must be JSON object text, or the org.json constructor throws before
        // any request is made.
        JSONObject feedback = new JSONObject(feedbackPreviewJson);
        JSONObject payload = new JSONObject()
            .put("client_reviewed", true)
            .put("app_version_code", appVersionCode)
            .put("feedback", feedback);
        // Sensitivity is "moderate" only when feedback.included.room_excerpt is true; a missing
        // "included" object or flag gives "low".
        JSONObject event = new JSONObject()
            .put("event_id", "evt_mobile_" + System.currentTimeMillis())
            .put("event_type", "feedback_sent")
            .put("occurred_at", nowIso())
            .put("sensitivity", feedback.optJSONObject("included") != null
                && feedback.optJSONObject("included").optBoolean("room_excerpt", false)
                ? "moderate" : "low")
            .put("payload", payload);
        // Each call sends a batch that holds exactly one event.
        JSONArray events = new JSONArray().put(event);
        JSONObject request = new JSONObject()
            .put("device_id", deviceId)
            .put("consent_grant_id", consentGrantId)
            .put("app_id", APP_ID)
            .put("app_version", appVersion)
            .put("schema_version", 1)
            .put("redaction_level", "user_reviewed")
            .put("events", events);
        JSONObject data = post("/v1/events/batches", request, accessToken);
        return data.optString("event_batch_id", "");
    }

    String createDataRequest(String accessToken, String requestType, JSONObject detail) throws Exception {
        // A null detail is sent as {}; the returned id is "" when the reply lacks data_request_id.
        JSONObject request = new JSONObject()
            .put("request_type", requestType)
            .put("detail", detail == null ? new JSONObject() : detail);
        JSONObject data = post("/v1/account/data-request", request, accessToken);
        return data.optString("data_request_id", "");
    }

    private JSONObject get(String path, String token) throws Exception {
        // Sends no body; GET and POST share open and finish, so headers and error handling are the
        // same for both.
        return finish(open(path, "GET", token));
    }

    private JSONObject post(String path, JSONObject payload, String token) throws Exception {
        HttpURLConnection connection = open(path, "POST", token);
        // Content length is the UTF-8 byte count rather than the character count, so "é" counts as
        // 2. setDoOutput has to precede getOutputStream, and the stream is closed before finish
        // asks for the response code.
        byte[] body = payload.toString().getBytes(StandardCharsets.UTF_8);
        connection.setDoOutput(true);
        connection.setFixedLengthStreamingMode(body.length);
        try (OutputStream output = connection.getOutputStream()) {
            output.write(body);
        }
        return finish(connection);
    }

    private HttpURLConnection open(String path, String method, String token) throws Exception {
        // Fails with status 0 before any network work, so the status in an ApiException is not
        // always an HTTP code.
        if (baseUrl.isEmpty()) {
            throw new ApiException(0, "missing_base_url", "Identity API URL is empty");
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + path).openConnection();
        connection.setRequestMethod(method);
        // Timeouts are in milliseconds: 15 s to connect and 20 s per read. The JSON Content-Type
        // is also set on GET requests.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(20000);
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestProperty("User-Agent", "CAST-Android-Beta");
        // A blank token means no Authorization header; the sign-up and consent-list calls pass "".
        if (token != null && !token.trim().isEmpty()) {
            connection.setRequestProperty("Authorization", "Bearer " + token.trim());
        }
        return connection;
    }

    private JSONObject finish(HttpURLConnection connection) throws Exception {
        // getResponseCode sends the request. A 2xx reply is read from the input stream and any
        // other from the error stream, which may be null; readAll turns null into "".
        int status = connection.getResponseCode();
        InputStream stream = status >= 200 && status < 300 ? connection.getInputStream() : connection.getErrorStream();
        String text = readAll(stream);
        // An empty body parses as {}, but a non-JSON body throws the org.json exception instead of
        // ApiException.
        JSONObject json = text.trim().isEmpty() ? new JSONObject() : new JSONObject(text);
        // A call fails on a non-2xx status or on "ok": false in the body. A missing "ok" defaults
        // to true for 2xx, so a successful reply needs no such field. For example, 200 with
        // {"ok":false,"error":"x"} throws ApiException(200, "x", raw text), because "detail" falls
        // back to the whole body.
        if (status < 200 || status >= 300 || !json.optBoolean("ok", status >= 200 && status < 300)) {
            throw new ApiException(
                status,
                json.optString("error", "api_error"),
                json.optString("detail", text)
            );
        }
        return json;
    }

    private String readAll(InputStream stream) throws Exception {
        if (stream == null) return "";
        StringBuilder output = new StringBuilder();
        // readLine drops line terminators and each line gets '\n' appended, so "\r\n" becomes "\n"
        // and any non-empty result ends with a newline.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) output.append(line).append('\n');
        }
        return output.toString();
    }

    private static String nowIso() {
        // A new formatter is made on each call, since SimpleDateFormat instances must not be
        // shared across threads. The time uses the device's default zone, with an offset such as
        // +0100 (no colon), and Locale.US keeps the digits ASCII.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
        return format.format(new Date());
    }

    static final class StartVerificationResult {
        final String challengeId;
        final String delivery;
        final String expiresAt;
        final String devCode;

        StartVerificationResult(String challengeId, String delivery, String expiresAt, String devCode) {
            this.challengeId = challengeId;
            this.delivery = delivery;
            this.expiresAt = expiresAt;
            this.devCode = devCode;
        }
    }

    /**
     * Flattens the nested user, device and session objects from the verify reply into one holder.
     */
    static final class AuthResult {
        final String userId;
        final String email;
        final String displayName;
        final String deviceId;
        final String accessToken;
        final String refreshToken;
        final String expiresAt;

        AuthResult(
            String userId,
            String email,
            String displayName,
            String deviceId,
            String accessToken,
            String refreshToken,
            String expiresAt
        ) {
            this.userId = userId;
            this.email = email;
            this.displayName = displayName;
            this.deviceId = deviceId;
            this.accessToken = accessToken;
            this.refreshToken = refreshToken;
            this.expiresAt = expiresAt;
        }
    }

    static final class ApiException extends Exception {
        final int status;
        final String code;

        ApiException(int status, String code, String detail) {
            // The message is "code: detail", or just the code when detail is empty. A null or
            // empty code reads "api_error" in the message, but the code field becomes "api_error"
            // only for null, so (404, "", "x") gives message "api_error: x" and code "".
            super((code == null || code.isEmpty() ? "api_error" : code) + (detail == null || detail.isEmpty() ? "" : ": " + detail));
            this.status = status;
            this.code = code == null ? "api_error" : code;
        }
    }
}
