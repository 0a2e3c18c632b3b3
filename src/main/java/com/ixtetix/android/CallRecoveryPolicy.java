/*
 * Decides when a call has run out of time and which network failures are worth retrying. A new
 * policy gives the call RING_MS to connect for the first time; transport changes switch between no
 * deadline while connected and a RECOVERY_MS window after a drop. snapshot derives a lease
 * deadline from lifetime data and resets failure tracking, while failure classifies errors and,
 * once the call has connected, arms a recovery deadline. expired combines these deadlines, and the
 * lease and recovery ones apply only after the first connection.
 */
package com.ixtetix.android;

import java.io.EOFException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLException;

final class CallRecoveryPolicy {
    static final long RING_MS = 60_000, RECOVERY_MS = 30_000;
    boolean connected;
    boolean everConnected;
    int failures;
    long phaseDeadline;
    long leaseDeadline = Long.MAX_VALUE;
    long recoveryDeadline = Long.MAX_VALUE;

    CallRecoveryPolicy(long now) { phaseDeadline = add(now, RING_MS); }

    /**
     * Saturates instead of overflowing, so add(Long.MAX_VALUE - 5, 10) returns Long.MAX_VALUE;
     * negative inputs throw.
     */
    static long add(long now, long delay) {
        if (now < 0 || delay < 0) throw new IllegalArgumentException();
        return now <= Long.MAX_VALUE - delay ? now + delay : Long.MAX_VALUE;
    }

    /**
     * HTTP 429 and 5xx responses count as transient, as do socket-level errors, while protocol and
     * TLS errors never do.
     */
    static boolean transientFailure(Throwable failure) {
        if (failure instanceof Relay.HttpError) {
            int status = ((Relay.HttpError) failure).status;
            return status == 429 || status >= 500 && status <= 599;
        }
        return !(failure instanceof ProtocolException || failure instanceof SSLException) &&
                (failure instanceof SocketTimeoutException || failure instanceof UnknownHostException ||
                        failure instanceof ConnectException || failure instanceof NoRouteToHostException ||
                        failure instanceof SocketException || failure instanceof EOFException);
    }

    void connecting(long now) { if (!connected) phaseDeadline = add(now, RECOVERY_MS); }

    void transport(String state, long now) {
        if ("connected".equals(state)) {
            connected = true; everConnected = true; phaseDeadline = Long.MAX_VALUE;
        } else if (("disconnected".equals(state) || "connecting".equals(state)) && connected) {
            connected = false; phaseDeadline = add(now, RECOVERY_MS);
        }
    }

    void snapshot(long lifetime, long elapsed, long now) {
        if (lifetime < 0 || elapsed < 0) throw new IllegalArgumentException("Invalid call lease");
        // For example, lifetime 90000 and elapsed 50000 leave 40000, so the lease ends at now +
        // 40000, which is capped at RING_MS; an elapsed time past the lifetime gives now.
        long remaining = lifetime > elapsed ? lifetime - elapsed : 0;
        leaseDeadline = add(now, Math.min(RING_MS, remaining));
        failures = 0; recoveryDeadline = Long.MAX_VALUE;
    }

    boolean failure(Throwable failure, long now) {
        if (!transientFailure(failure)) return false;
        ++failures;
        if (everConnected) {
            if (recoveryDeadline == Long.MAX_VALUE)
                recoveryDeadline = add(now, RECOVERY_MS);
            return true;
        }
        // Before the first connection, the third transient failure stops retrying.
        return failures < 3;
    }

    boolean expired(long now) {
        return now >= phaseDeadline || everConnected &&
                (now >= leaseDeadline || now >= recoveryDeadline);
    }
}
