/*
 * Exchanges JSON with relay servers over HTTPS and keeps clocks aligned to server time. Each
 * request validates and normalizes the endpoint, applies the headers from configure and reads a
 * size-capped body. On status 200 it shifts the returned serverTime forward by network transit,
 * then feeds that value to a per-path clock in the shared ClockRegistry and to this instance's own
 * clock. The instance clock is guarded by synchronized now and observe, while the static now,
 * observe and observed helpers use per-room or per-invitation registry clocks instead. parse and
 * link convert invitation objects to and from join links.
 */
package com.ixtetix.android;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ProtocolException;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CancellationException;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class Relay {
    static final String DEFAULT = "https://relay.example";
    static final String FEATURES = "read-timers-v1,message-deletion-v1,calls-v1";
    /**
     * serverBase and monoBase form a pair: the last server time accepted and the System.nanoTime
     * reading taken at that moment.
     */
    volatile long serverBase = 0L;
    volatile long monoBase = 0L;
    boolean clockObserved;
    /**
     * Runs between every blocking step of request, and throwing from it aborts the request; the
     * default does nothing.
     */
    volatile OperationCheck operationCheck = () -> {};
    interface OperationCheck { void check() throws Exception; }

    /**
     * Before any observation this is wall-clock time. Afterwards it is the accepted server time
     * plus monotonic time elapsed since, so changes to the device clock do not move it, and a sum
     * that would overflow is pinned to Long.MAX_VALUE.
     */
    synchronized long now() {
        if (!clockObserved) return System.currentTimeMillis();
        long elapsed = Math.max(0, (System.nanoTime() - monoBase) / 1_000_000L);
        if (elapsed > Long.MAX_VALUE - serverBase) return Long.MAX_VALUE;
        return serverBase + elapsed;
    }

    /**
     * After the first observation this clock never runs backward: an earlier serverTime only
     * rebases at the current reading, while a later one jumps ahead. For example, if now() reads
     * 5000 and 4800 arrives, the new base is 5000.
     */
    synchronized void observe(long serverTime) throws IOException {
        if (serverTime < 0) throw new ProtocolException("Invalid server timestamp");
        long current = clockObserved ? Math.max(now(), serverTime) : serverTime;
        this.monoBase = System.nanoTime();
        this.serverBase = current;
        this.clockObserved = true;
    }

    static long now(JSONObject room, boolean group) throws Exception {
        return ClockRegistry.SHARED.now(ClockRegistry.room(room, group));
    }

    static void observe(JSONObject room, boolean group, long serverTime) throws Exception {
        ClockRegistry.SHARED.observe(ClockRegistry.room(room, group), serverTime);
    }

    static boolean observed(JSONObject room, boolean group) throws Exception {
        return ClockRegistry.SHARED.observed(ClockRegistry.room(room, group));
    }

    static long invitationNow(JSONObject invitation, boolean group) throws Exception {
        return ClockRegistry.SHARED.now(ClockRegistry.invitation(invitation, group));
    }

    /**
     * Adds the share of the round trip the server did not spend waiting, plus one millisecond, so
     * the result is always later than the server's stamp. For example, serverTime 1000, round trip
     * 300 and wait 100 give transit 200 and a result of 1201. A wait longer than the round trip
     * counts as zero transit, and sums that would not fit in a long are rejected.
     */
    static long adjustedTime(long serverTime, long roundTripMillis, long serverWaitMillis) throws IOException {
        if (serverTime < 0 || roundTripMillis < 0 || serverWaitMillis < 0) throw new ProtocolException("Invalid server timestamp");
        long transit = Math.max(0, roundTripMillis - serverWaitMillis);
        if (transit == Long.MAX_VALUE || serverTime > Long.MAX_VALUE - 1 - transit) {
            throw new ProtocolException("Invalid server timestamp");
        }
        return serverTime + transit + 1;
    }

    /**
     * Any exception from EndpointPolicy.origin rejects the value. The rebuilt URI keeps only
     * scheme, host and port, so user info, path, query and fragment are dropped.
     */
    static String endpoint(String value) throws Exception {
        EndpointPolicy.origin(value);
        URI source = new URI(value);
        return new URI(source.getScheme(), null, source.getHost(), source.getPort(), null, null, null).toASCIIString();
    }

    static String transport(String value) throws Exception {
        return EndpointPolicy.transport(endpoint(value));
    }

    /** The timeouts and headers every request to a relay carries; the token, when given, as a bearer. */
    static void configure(HttpsURLConnection connection, String path, String method, String token) throws ProtocolException {
        connection.setConnectTimeout(12_000);
        connection.setReadTimeout(20_000);
        // With redirects off, a 3xx answer reaches request as a non-200 status and becomes an
        // HttpError.
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        connection.setRequestMethod(method);
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("User-Agent", "Independent-Android/development");
        connection.setRequestProperty("X-Independent-Features", featuresFor(path, method));
        if (token != null) connection.setRequestProperty("Authorization", "Bearer " + token);
    }

    JSONObject request(String endpoint, String path, String method, String token, JSONObject body) throws Exception {
        // The epoch is read before any I/O so that a response arriving after AppState's epoch has
        // moved on is discarded before it can update any clock.
        long epoch = AppState.epoch();
        operationCheck.check();
        String origin = transport(endpoint);
        ClockRegistry.Key key = ClockRegistry.path(endpoint, path);
        // The reservation is held for the whole exchange and released on every exit, including
        // exceptions.
        try (ClockRegistry.Reservation reservation = ClockRegistry.SHARED.reserve(key)) {
            HttpsURLConnection connection = (HttpsURLConnection) new URL(origin + path).openConnection();
            long start = System.nanoTime();
            try {
                configure(connection, path, method, token);
                if (body != null) {
                    connection.setDoOutput(true);
                    byte[] data = body.toString().getBytes(StandardCharsets.UTF_8);
                    // The fixed length must be set before getOutputStream so the body streams with
                    // a Content-Length instead of being buffered.
                    connection.setFixedLengthStreamingMode(data.length);
                    connection.setRequestProperty("Content-Type", "application/json");
                    operationCheck.check();
                    try (OutputStream outputStream = connection.getOutputStream()) {
                        operationCheck.check();
                        outputStream.write(data);
                        operationCheck.check();
                    }
                }
                operationCheck.check();
                int status = connection.getResponseCode();
                operationCheck.check();
                // The error stream may be null, and then the body is treated as empty.
                InputStream stream = status == 200 ? connection.getInputStream() : connection.getErrorStream();
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                if (stream != null) {
                    try (InputStream source = stream) {
                        byte[] buffer = new byte[8_192];
                        for (int read; (read = source.read(buffer)) != -1;) {
                            operationCheck.check();
                            // The cap of 18,000,000 bytes is checked before each write, so an
                            // oversize response throws without growing the buffer past it.
                            if (output.size() + read > 18_000_000) throw new ProtocolException("Ответ сервера слишком большой");
                            output.write(buffer, 0, read);
                        }
                    }
                }
                operationCheck.check();
                if (status != 200) {
                    String code = "HTTP " + status;
                    // The code is the JSON "error" field when the body parses and has one,
                    // otherwise "HTTP <status>", e.g. "HTTP 503".
                    try { code = new JSONObject(output.toString("UTF-8")).optString("error", code); }
                    catch (Exception ignored) {}
                    throw new HttpError(status, code);
                }
                JSONObject response = new JSONObject(output.toString("UTF-8"));
                long adjusted = adjustedTime(
                    response.getLong("serverTime"),
                    (System.nanoTime() - start) / 1_000_000L,
                    response.optLong("serverWaitMs", 0));
                operationCheck.check();
                if (epoch != AppState.epoch()) throw new CancellationException();
                ClockRegistry.observeEpoch(ClockRegistry.path(endpoint, path), adjusted, epoch);
                observe(adjusted);
                response.put("serverTime", adjusted);
                return response;
            } finally { connection.disconnect(); operationCheck.check(); }
        }
    }

    JSONObject room(JSONObject identity, String suffix, String method, JSONObject body) throws Exception {
        return request(identity.getString("endpoint"), "/v2/rooms/" + identity.getString("id") + suffix, method, Crypto.token(identity), body);
    }

    JSONObject status(JSONObject state) throws Exception {
        JSONObject invitation = state.getJSONObject("invitation");
        // Owners poll the owner resource; any other role polls its own request, so such a state
        // must carry a request with an id.
        String resource = state.getString("role").equals("owner") ? "owner" : "requests/" + state.getJSONObject("request").getString("id");
        return request(invitation.getString("endpoint"), "/v2/invitations/" + invitation.getString("id") + "/" + resource, "GET", state.getString("accessToken"), null);
    }

    static JSONObject parse(String text) throws Exception {
        String payload = AppLinks.payload(text, "join");
        // The -1 limit keeps trailing empty segments, so a link ending in "." fails the count
        // check.
        String[] parts = payload.split("\\.", -1);
        boolean ratchet = parts.length == 8 && "v4".equals(parts[0]);
        // v4 needs exactly eight segments, v2 six or seven. The short-circuit order reads each
        // index only after the count allowing it has passed. Segments 1 to 3 must decode to 16, 32
        // and 32 bytes, and segments 6 and 7, when present, to 32 each.
        if (!(ratchet || ((parts.length == 6 || parts.length == 7) && parts[0].equals("v2"))) || Crypto.dec(parts[1]).length != 16 || Crypto.dec(parts[2]).length != 32 || Crypto.dec(parts[3]).length != 32 || parts.length >= 7 && Crypto.dec(parts[6]).length != 32 || ratchet && Crypto.dec(parts[7]).length != 32) throw new IllegalArgumentException("Invalid invitation link.");
        long expiresAt = Long.parseLong(parts[4]);
        if (expiresAt <= 0 || expiresAt > 9_223_372_036_854_475_807L) {
            throw new IllegalArgumentException("Неверный срок приглашения");
        }
        String endpointPayload = new String(Crypto.dec(parts[5]), StandardCharsets.UTF_8);
        // Only validates; the stored endpoint is the decoded text, not its normalized form.
        endpoint(endpointPayload);
        // org.json drops a key put with null, so a six-segment v2 link yields no linkSecret or
        // ratchetPublicKey key, matching the has() tests in link.
        return new JSONObject()
            .put("id", parts[1]).put("admissionToken", parts[2]).put("publicKey", parts[3])
            .put("expiresAt", expiresAt).put("endpoint", endpointPayload)
            .put("linkSecret", parts.length >= 7 ? parts[6] : null).put("ratchetPublicKey", ratchet ? parts[7] : null);
    }

    static String featuresFor(String path, String method) {
        return "POST".equals(method) && "/v2/invitations".equals(path)
            ? FEATURES + ",day-invitations-v1"
            : FEATURES;
    }

    /**
     * Emits segments in the order parse reads them, with the endpoint Base64-encoded from its
     * UTF-8 bytes. A v4 link requires linkSecret, because getString throws when it is absent,
     * while a v2 link gets its seventh segment only when linkSecret exists.
     */
    static String link(JSONObject invitation) throws Exception {
        boolean ratchet = invitation.has("ratchetPublicKey");
        StringBuilder builder = new StringBuilder(AppLinks.PAGE)
            .append(ratchet ? "#join.v4." : "#join.v2.")
            .append(invitation.getString("id")).append(".").append(invitation.getString("admissionToken"))
            .append(".").append(invitation.getString("publicKey")).append(".")
            .append(invitation.getLong("expiresAt")).append(".")
            .append(Crypto.b64(Crypto.utf(invitation.getString("endpoint"))));
        if (ratchet || invitation.has("linkSecret")) builder.append(".").append(invitation.getString("linkSecret"));
        if (ratchet) builder.append(".").append(invitation.getString("ratchetPublicKey"));
        return builder.toString();
    }

    static final class HttpError extends IOException {
        final int status;
        final String code;
        HttpError(int status, String code) {
            super(L10n.f("Server error: %@", code));
            this.status = status;
            this.code = code;
        }
    }
}
