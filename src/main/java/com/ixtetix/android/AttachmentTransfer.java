/*
 * Uploads and downloads sealed attachment bytes over HTTPS, one connection per call, with a Handle
 * that can stop the work at each checkpoint. upload streams the bytes as a fixed-length PUT, then
 * accepts the reply only if it names the same message id and byte count. download validates the
 * attachment metadata first, so the exact expected length of byteCount + 28 is known before any
 * request is made. Both hold a ClockRegistry reservation keyed by endpoint and path for the whole
 * exchange, and both pass the server time to ClockRegistry with the handle's epoch. read is the
 * shared bounded reader that wipes every buffer it discards. The short overloads use the
 * personal-room path /v2/rooms/{id} with Crypto.token(room) as the bearer.
 */
package com.ixtetix.android;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ProtocolException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.CancellationException;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/**
 * Moves sealed attachments as binary bodies over the origin and headers Relay uses for the same
 * room: PUT and GET {origin}{basePath}/attachments/{messageID}, where basePath is /v2/rooms/{id}
 * or /v3/groups/{id}. Bodies move in 64 KiB chunks with the handle checked between them.
 */
final class AttachmentTransfer {
    /**
     * CHUNK is the write step, the read step and the first buffer size. It is also the byte cap
     * for error bodies and for the upload's JSON reply, so a reply longer than 64 KiB is refused.
     */
    static final int CHUNK = 64 * 1024;
    /**
     * completed counts the bytes moved so far. total is sealed.length for an upload and byteCount
     * + 28 for a download.
     */
    interface Progress { void update(long completed, long total); }
    /** Stops a transfer once cancelled or once AppState moves to a new epoch. */
    static final class Handle {
        /**
         * The epoch is captured when the handle is built. If AppState moves on, the next check
         * fails even though cancel was never called.
         */
        final long epoch = AppState.epoch();
        /**
         * volatile, so a cancel from another thread is seen by the transferring thread at its next
         * check.
         */
        volatile boolean cancelled;
        void cancel() { cancelled = true; }
        /**
         * CancellationException is unchecked, so it passes straight out of the transfer methods.
         * Their try-with-resources and finally blocks still release the reservation and
         * disconnect.
         */
        void check() throws Exception { if (cancelled || epoch != AppState.epoch()) throw new CancellationException(); }
    }
    /** serverNow is the server's clock from X-Server-Time, shifted by the time to the headers. */
    static final class Download { final byte[] bytes; final long serverNow; Download(byte[] bytes, long serverNow) { this.bytes = bytes; this.serverNow = serverNow; } }

    /**
     * The message id must decode through Crypto.dec to exactly 16 bytes before it becomes part of
     * the URL. Any other length is refused before a connection is opened.
     */
    static String path(String basePath, String messageID) {
        if (Crypto.dec(messageID).length != 16) throw new IllegalArgumentException("Invalid message id");
        return basePath + "/attachments/" + messageID;
    }
    /**
     * openConnection does not contact the server, so callers can still set streaming mode and
     * headers before the first write or getResponseCode.
     */
    static HttpsURLConnection connect(String endpoint, String path, String method, String bearer) throws Exception {
        HttpsURLConnection connection = (HttpsURLConnection) new URL(Relay.transport(endpoint) + path).openConnection();
        Relay.configure(connection, path, method, bearer);
        return connection;
    }
    /** Same mapping as Relay: the "error" field of a JSON body, otherwise "HTTP <status>". */
    static Relay.HttpError failure(int status, byte[] body) {
        String code = "HTTP " + status;
        // An empty or non-JSON body makes the parse throw, and that exception is swallowed. For
        // example, a 503 with an empty body yields code "HTTP 503".
        try { code = new JSONObject(new String(body, StandardCharsets.UTF_8)).optString("error", code); } catch (Exception ignored) {}
        return new Relay.HttpError(status, code);
    }

    static JSONObject upload(JSONObject room, String messageID, byte[] sealed, Progress progress, Handle handle) throws Exception {
        // This overload is the personal-room form: basePath /v2/rooms/{id}, with the room token as
        // bearer.
        return upload(room, messageID, sealed, progress, "/v2/rooms/" + room.getString("id"), Crypto.token(room), handle);
    }
    /** Answers {id, byteCount, serverTime}, with serverTime adjusted and observed as Relay does. */
    static JSONObject upload(JSONObject room, String messageID, byte[] sealed, Progress progress, String basePath, String bearer, Handle handle) throws Exception {
        // Checked before any network work, so a handle that is already stale never opens a
        // connection.
        handle.check();
        // The cap is LIMIT + OVERHEAD, 20 MiB + 28 bytes, the largest sealed file AttachmentCrypto
        // produces.
        if (sealed.length > AttachmentCrypto.LIMIT + AttachmentCrypto.OVERHEAD) throw new IOException("Файл слишком большой");
        String endpoint = room.getString("endpoint"), path = path(basePath, messageID);
        ClockRegistry.Key key = ClockRegistry.path(endpoint, path);
        // The reservation is held through the request and the reply, and is released when the try
        // exits on success, error or cancellation.
        try (ClockRegistry.Reservation reservation = ClockRegistry.SHARED.reserve(key)) {
            HttpsURLConnection connection = connect(endpoint, path, "PUT", bearer);
            // start is taken before the body is written, so the elapsed time passed to
            // Relay.adjustedTime includes the upload itself.
            long start = System.nanoTime();
            try {
                connection.setDoOutput(true);
                // The Content-Length is declared up front, so the body is streamed instead of
                // buffered whole. Writing a different number of bytes than declared makes the
                // request fail.
                connection.setFixedLengthStreamingMode(sealed.length);
                connection.setRequestProperty("Content-Type", "application/octet-stream");
                handle.check();
                try (OutputStream output = connection.getOutputStream()) {
                    // Each pass writes at most CHUNK bytes. For example, 150,000 bytes go out as
                    // 65,536 + 65,536 + 18,928, with progress reported after each write against
                    // 150,000.
                    for (int done = 0; done < sealed.length; ) {
                        handle.check();
                        int count = Math.min(CHUNK, sealed.length - done);
                        output.write(sealed, done, count);
                        done += count;
                        if (progress != null) progress.update(done, sealed.length);
                    }
                }
                // getResponseCode blocks until the server answers, so the handle is checked on
                // both sides of that wait.
                handle.check();
                int status = connection.getResponseCode();
                handle.check();
                // A 200 reads the response body and any other status reads the error stream, both
                // capped at CHUNK. A null error stream reads as empty.
                byte[] body = read(status == 200 ? connection.getInputStream() : connection.getErrorStream(), CHUNK, -1, null, handle);
                if (status != 200) throw failure(status, body);
                JSONObject response = new JSONObject(new String(body, StandardCharsets.UTF_8));
                // The reply must echo this messageID and a byteCount equal to the bytes sent,
                // otherwise the upload counts as failed.
                if (!messageID.equals(response.getString("id")) || response.getLong("byteCount") != sealed.length) throw new ProtocolException("Сервер вернул другое сообщение");
                long adjusted = Relay.adjustedTime(response.getLong("serverTime"), (System.nanoTime() - start) / 1_000_000L, response.optLong("serverWaitMs", 0));
                // The handle's captured epoch is passed on, not the current one, so the
                // observation is tied to the epoch the transfer began in.
                ClockRegistry.observeEpoch(key, adjusted, handle.epoch);
                // The caller receives the response with serverTime replaced by the adjusted value.
                return response.put("serverTime", adjusted);
            } finally { connection.disconnect(); }
        }
    }

    static Download download(JSONObject room, JSONObject wire, JSONObject attachment, Progress progress, Handle handle) throws Exception {
        return download(room, wire, attachment, progress, "/v2/rooms/" + room.getString("id"), Crypto.token(room), handle);
    }
    /** Reads exactly byteCount + 28 bytes; a longer body or a different Content-Length is refused. */
    static Download download(JSONObject room, JSONObject wire, JSONObject attachment, Progress progress, String basePath, String bearer, Handle handle) throws Exception {
        handle.check();
        // validate guarantees byteCount is an integer from 0 to LIMIT. For a 1,000-byte file,
        // expected is 1,028.
        AttachmentCrypto.validate(attachment);
        int expected = attachment.getInt("byteCount") + AttachmentCrypto.OVERHEAD;
        // The URL uses the message's id from the wire, and path() checks that this id decodes to
        // 16 bytes.
        String endpoint = room.getString("endpoint"), path = path(basePath, wire.getString("id"));
        ClockRegistry.Key key = ClockRegistry.path(endpoint, path);
        try (ClockRegistry.Reservation reservation = ClockRegistry.SHARED.reserve(key)) {
            HttpsURLConnection connection = connect(endpoint, path, "GET", bearer);
            long start = System.nanoTime();
            try {
                int status = connection.getResponseCode();
                // elapsed stops when the status and headers arrive, before the body is read, so a
                // slow body does not shift serverNow.
                long elapsed = (System.nanoTime() - start) / 1_000_000L;
                handle.check();
                if (status != 200) throw failure(status, read(connection.getErrorStream(), CHUNK, -1, null, handle));
                long length = connection.getContentLengthLong();
                // A Content-Length of -1 (unknown, for example a chunked reply) is allowed
                // through. In that case only read's limit bounds the body.
                if (length != -1 && length != expected) throw new SecurityException(AttachmentCrypto.INTEGRITY);
                long serverNow;
                // A missing header gives Long.parseLong a null, which throws
                // NumberFormatException. So a missing time and a malformed time both become the
                // same ProtocolException.
                try { serverNow = Relay.adjustedTime(Long.parseLong(connection.getHeaderField("X-Server-Time")), elapsed, 0); }
                catch (NumberFormatException invalid) { throw new ProtocolException("Неверное время сервера"); }
                // expected is passed as both limit and total, so one byte beyond it is refused and
                // progress runs toward expected.
                byte[] bytes = read(connection.getInputStream(), expected, expected, progress, handle);
                // If recording the clock fails, the downloaded ciphertext is zeroed before the
                // exception is rethrown.
                try { ClockRegistry.observeEpoch(key, serverNow, handle.epoch); }
                catch (Exception failure) { Arrays.fill(bytes, (byte) 0); throw failure; }
                return new Download(bytes, serverNow);
            } finally { connection.disconnect(); }
        }
    }

    /** Reads the stream into bytes and closes it. More than limit bytes is refused. */
    static byte[] read(InputStream input, int limit, Progress progress) throws Exception {
        // Unlike the five-argument form, a null stream is an error here. limit also serves as the
        // progress total, and with no handle this read cannot be cancelled.
        if (input == null) throw new IOException("Не удалось открыть файл");
        return read(input, limit, limit, progress, null);
    }
    /**
     * A null stream reads as empty. Buffers are grown by copying and the old copy is wiped, as is
     * everything on failure. Progress reports against total.
     */
    static byte[] read(InputStream input, int limit, long total, Progress progress, Handle handle) throws Exception {
        // A null stream reads as empty, which covers getErrorStream returning null when there is
        // no error body.
        if (input == null) return new byte[0];
        // With a limit of 0 the buffer is empty from the start, so the first pass goes straight to
        // the one-byte probe.
        byte[] data = new byte[Math.min(limit, CHUNK)];
        int size = 0;
        try (InputStream source = input) {
            while (true) {
                if (handle != null) handle.check();
                // The buffer doubles but never exceeds limit. For a limit of 200,000 it grows
                // 65,536 → 131,072 → 200,000, and each old buffer is zeroed after the copy.
                if (size == data.length) {
                    // At the limit, one more byte means the stream is too long.
                    if (size >= limit) { if (source.read() != -1) throw new IOException("Файл слишком большой"); break; }
                    // The long arithmetic keeps 2 * size from overflowing int before it is capped
                    // at limit.
                    byte[] next = Arrays.copyOf(data, (int) Math.min(limit, Math.max(CHUNK, 2L * size)));
                    Arrays.fill(data, (byte) 0);
                    data = next;
                }
                // Each read asks for at most CHUNK bytes, so the handle check and the progress
                // report come at least every 64 KiB.
                int count = source.read(data, size, Math.min(CHUNK, data.length - size));
                if (count < 0) break;
                size += count;
                if (progress != null) progress.update(size, total);
            }
            // The result is trimmed to the bytes actually read, and the oversized working buffer
            // is zeroed.
            byte[] result = Arrays.copyOf(data, size);
            Arrays.fill(data, (byte) 0);
            return result;
        } catch (Exception failure) { Arrays.fill(data, (byte) 0); throw failure; }
    }
}
