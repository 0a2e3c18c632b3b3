/*
 * Estimates server time for each key. observe records a server timestamp together with a monotonic
 * reading, and now adds the monotonic time elapsed since then; keys never observed fall back to
 * wall time. Keys are admitted into slots under capacity limits: one limit for first-party
 * endpoints, and for external endpoints a total limit plus a per-origin limit. Reservations hold a
 * slot through a pending count, and a slot is dropped once it has no pending reservations and no
 * clock. All shared maps and counters are guarded by this instance's monitor.
 */
package com.ixtetix.android;

import java.io.IOException;
import java.net.ProtocolException;
import java.util.HashMap;
import java.util.Objects;
import java.util.concurrent.CancellationException;

import org.json.JSONObject;

final class ClockRegistry {
    /**
     * mono must not go backwards and is compared with stored mono readings; wall is the fallback
     * returned by now. Both are milliseconds in SHARED.
     */
    interface Time {
        long mono();
        long wall();
    }
    /**
     * Pins the key's slot until closed, so that the key's capacity is not released while work
     * under it is in flight.
     */
    final class Reservation implements AutoCloseable {
        final Key key;
        final Slot slot;
        boolean released;
        Reservation(Key key, Slot slot) {
            this.key = key;
            this.slot = slot;
        }
        public void close() {
            synchronized (ClockRegistry.this) {
                // close is idempotent, so closing twice decrements pending only once.
                if (released) return;
                released = true;
                // If clear or remove has replaced or discarded this slot, a stale reservation must
                // not decrement the slot that now holds the key.
                if (slots.get(key) != slot) return;
                slot.pending--;
                if (slot.pending == 0 && !clocks.containsKey(key)) drop(key);
            }
        }
    }
    static final class Key {
        final String endpoint;
        final String protocol;
        final String id;
        /**
         * The endpoint is reduced through EndpointPolicy.origin before the other arguments are
         * checked, so equality compares the reduced origin.
         */
        Key(String endpoint, String protocol, String id) throws Exception {
            this.endpoint = EndpointPolicy.origin(endpoint);
            if (protocol == null || protocol.isEmpty() || id == null) throw new IllegalArgumentException("Invalid clock key");
            this.protocol = protocol;
            this.id = id;
        }
        @Override public boolean equals(Object other) {
            if (!(other instanceof Key)) return false;
            Key k = (Key) other;
            return endpoint.equals(k.endpoint) && protocol.equals(k.protocol) && id.equals(k.id);
        }
        @Override public int hashCode() {
            return Objects.hash(endpoint, protocol, id);
        }
    }
    static final class Clock {
        long server;
        long mono;
        Clock(long server, long mono) {
            this.server = server;
            this.mono = mono;
        }
    }
    static final class Slot {
        int pending;
    }
    /**
     * Monotonic time comes from nanoTime in milliseconds, and wall time is epoch milliseconds.
     */
    static final ClockRegistry SHARED = new ClockRegistry(new Time() {
        public long mono() { return System.nanoTime() / 1_000_000L; }
        public long wall() { return System.currentTimeMillis(); }
    });
    static final int FIRST_PARTY_LIMIT = 8192;
    static final int EXTERNAL_LIMIT = 4096;
    static final int PER_EXTERNAL_ORIGIN_LIMIT = 256;
    final Time time;
    final HashMap<Key, Clock> clocks = new HashMap<>();
    final HashMap<Key, Slot> slots = new HashMap<>();
    final HashMap<String, Integer> externalOrigins = new HashMap<>();
    int externalCount;
    int firstPartyCount;

    ClockRegistry(Time time) {
        this.time = time;
    }
    static boolean firstParty(Key key) {
        return key.endpoint.equals("https://primary.example") || key.endpoint.equals("https://secondary.example");
    }
    /**
     * Returns the existing slot without counting it again. Only a new key is checked against the
     * limits and counted. Callers must already hold this instance's monitor.
     */
    private Slot admit(Key key) throws IOException {
        Slot existing = slots.get(key);
        if (existing != null) return existing;
        boolean first = firstParty(key);
        int originCount = externalOrigins.getOrDefault(key.endpoint, 0);
        // For external keys the condition groups as externalCount at its limit or originCount at
        // its limit, so either one refuses admission.
        if (first ? firstPartyCount >= FIRST_PARTY_LIMIT : externalCount >= EXTERNAL_LIMIT || originCount >= PER_EXTERNAL_ORIGIN_LIMIT) {
            throw new IOException("Clock registry capacity reached");
        }
        Slot slot = new Slot();
        slots.put(key, slot);
        if (first) firstPartyCount++;
        else {
            externalCount++;
            externalOrigins.put(key.endpoint, originCount + 1);
        }
        return slot;
    }
    synchronized Reservation reserve(Key key) throws IOException {
        Slot slot = admit(key);
        slot.pending++;
        return new Reservation(key, slot);
    }
    private void drop(Key key) {
        Slot removed = slots.remove(key);
        if (removed == null) return;
        if (firstParty(key)) firstPartyCount--;
        else {
            externalCount--;
            // The origin entry is removed when its count reaches zero, so externalOrigins holds
            // only origins that still have slots.
            int next = externalOrigins.getOrDefault(key.endpoint, 0) - 1;
            if (next <= 0) externalOrigins.remove(key.endpoint);
            else externalOrigins.put(key.endpoint, next);
        }
    }

    /**
     * The epoch check and the observe call run under the AppState class lock, so a stale epoch
     * raises CancellationException instead of recording. The lock order is AppState.class first,
     * then SHARED.
     */
    static void observeEpoch(Key key, long serverMillis, long epoch) throws Exception {
        synchronized (AppState.class) {
            if (epoch != AppState.epoch()) throw new CancellationException();
            SHARED.observe(key, serverMillis);
        }
    }
    static Key room(JSONObject room, boolean group) throws Exception {
        return new Key(room.getString("endpoint"), group ? "group" : "personal", room.getString("id"));
    }
    static Key invitation(JSONObject invitation, boolean group) throws Exception {
        return new Key(invitation.getString("endpoint"), group ? "group-invitation" : "invitation", invitation.getString(group ? "invitationID" : "id"));
    }
    synchronized long now(Key key) {
        Clock clock = clocks.get(key);
        if (clock == null) return time.wall();
        // Last server time plus monotonic time elapsed since, saturating on overflow.
        long elapsed = Math.max(0, time.mono() - clock.mono);
        // Example: with server 1000 and a stored mono of 500, a current mono of 800 gives 1300. A
        // sum that would pass Long.MAX_VALUE returns Long.MAX_VALUE.
        return elapsed > Long.MAX_VALUE - clock.server ? Long.MAX_VALUE : clock.server + elapsed;
    }
    synchronized void observe(Key key, long server) throws IOException {
        if (server < 0) throw new ProtocolException("Invalid clock timestamp");
        Clock previous = clocks.get(key);
        // This may throw when capacity is full, which happens before the clock is stored.
        admit(key);
        // Taking the maximum with the current estimate keeps a key's clock from moving backwards
        // when an older timestamp arrives.
        if (previous != null) server = Math.max(server, now(key));
        clocks.put(key, new Clock(server, time.mono()));
    }
    synchronized void clear() {
        clocks.clear();
        slots.clear();
        externalOrigins.clear();
        externalCount = 0;
        firstPartyCount = 0;
    }
    synchronized boolean observed(Key key) {
        return clocks.containsKey(key);
    }
    synchronized void remove(Key key) {
        clocks.remove(key);
        drop(key);
    }
    static Key path(String endpoint, String path) throws Exception {
        EndpointPolicy.Scope scope = EndpointPolicy.scope(endpoint, path);
        return new Key(scope.endpoint, scope.protocol, scope.id);
    }
}
