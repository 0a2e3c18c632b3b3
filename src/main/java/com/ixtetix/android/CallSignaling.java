/*
 * Wraps the relay endpoints used for calls. capabilities reads the relay info and installs its
 * STUN URLs, and request() places every room path under /calls. Each call object returned by
 * incoming, poll or send passes through snapshot, which checks it, opens its sealed events and
 * stamps a local server-time observation that CallSession uses for the lease. end seals an end
 * packet and hands the request to CallEndPolicy for retries while active stays true.
 */
package com.ixtetix.android;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;

final class CallSignaling {
    /**
     * CallSession installs an operation check on this relay so its requests stop once the session
     * closes.
     */
    final Relay relay = new Relay();

    JSONObject capabilities(JSONObject room) throws Exception {
        JSONObject calls = relay.request(
                room.getString("endpoint"), "/v2/info", "GET", null, null)
                .getJSONObject("calls");
        // Only call protocol version 1 is accepted.
        CallCrypto.require(calls.getInt("version") == 1);
        List<String> urls = new ArrayList<>();
        JSONArray array = calls.getJSONArray("stunURLs");
        for (int index = 0; index < array.length(); index++) {
            urls.add(array.getString(index));
        }
        CallPolicy.stun(urls);
        return calls;
    }

    JSONObject request(JSONObject room, String suffix, String method, JSONObject body) throws Exception {
        return relay.room(room, "/calls" + suffix, method, body);
    }

    /**
     * Validates a relay call object and returns a copy whose events are decrypted. The id must
     * decode to 16 bytes and equal expectedID when given, the room, initiator and state must be
     * known values, and the timestamps must satisfy createdAt <= expiresAt <= hardExpiresAt with
     * at most 4 h (14_400_000 ms) from creation to hard expiry.
     */
    JSONObject snapshot(JSONObject call, JSONObject room, String expectedID) throws Exception {
        String callID = call.getString("id");
        CallCrypto.require(Crypto.dec(callID).length == 16
                && (expectedID == null || callID.equals(expectedID))
                && call.getString("roomId").equals(room.getString("id"))
                && Arrays.asList("owner", "guest").contains(call.getString("initiator"))
                && Arrays.asList("ringing", "connecting", "active", "ended")
                .contains(call.getString("state")));
        long createdAt = call.getLong("createdAt");
        long expiresAt = call.getLong("expiresAt");
        long hardExpiresAt = call.getLong("hardExpiresAt");
        CallCrypto.require(createdAt >= 0 && expiresAt >= createdAt
                && expiresAt <= hardExpiresAt && hardExpiresAt - createdAt <= 4 * 60 * 60 * 1000L
                && hardExpiresAt >= createdAt && call.getInt("sequence") >= 0);
        JSONArray events = call.getJSONArray("events");
        JSONArray verified = new JSONArray();
        // At most 128 events; sequences must rise strictly from above 0, stay at or below the
        // call's sequence, and carry unique ids.
        CallCrypto.require(events.length() <= 128);
        java.util.Set<String> seenEvents = new HashSet<>();
        int previousSequence = 0;
        for (int index = 0; index < events.length(); index++) {
            JSONObject event = events.getJSONObject(index);
            int sequence = event.getInt("sequence");
            CallCrypto.require(sequence > previousSequence
                    && sequence <= call.getInt("sequence")
                    && seenEvents.add(event.getString("id")));
            previousSequence = sequence;
            JSONObject content = CallCrypto.open(
                    event, room, callID, Relay.now(room, false));
            verified.put(new JSONObject().put("id", event.getString("id"))
                    .put("sequence", sequence)
                    .put("sender", event.getString("sender"))
                    .put("content", content));
        }
        // serverTime and observedAtNanos are read together so leaseServerNow can age the server
        // time by the local monotonic clock.
        return new JSONObject(call.toString())
                .put("events", verified)
                .put("serverTime", Relay.now(room, false))
                .put("observedAtNanos", System.nanoTime());
    }

    JSONArray incoming(JSONObject room) throws Exception {
        JSONArray calls = request(room, "", "GET", null).getJSONArray("calls");
        JSONArray result = new JSONArray();
        for (int index = 0; index < calls.length(); index++) {
            JSONObject call = calls.getJSONObject(index);
            // Only ringing calls started by the other role count as incoming.
            if (!call.getString("initiator").equals(room.getString("role"))
                    && call.getString("state").equals("ringing")) {
                result.put(snapshot(call, room, null));
            }
        }
        return result;
    }

    JSONObject poll(JSONObject room, String callID, int after) throws Exception {
        return snapshot(request(room, "/" + callID + "?after=" + after,
                "GET", null).getJSONObject("call"), room, callID);
    }

    JSONObject send(JSONObject room, String callID, JSONObject packet, boolean create) throws Exception {
        // Creating sends the offer with PUT to the call's own path; later packets are POSTed to
        // its signals path.
        JSONObject body = request(room, "/" + callID + (create ? "" : "/signals"),
                create ? "PUT" : "POST", packet).getJSONObject("call");
        return snapshot(body, room, callID);
    }

    void end(JSONObject room, String callID, String reason) throws Exception {
        end(room, callID, reason, () -> true);
    }

    /**
     * Retries use a monotonic millisecond clock and a blocking sleep, so this must run off the
     * main thread; active lets the caller stop retrying.
     */
    void end(JSONObject room, String callID, String reason, BooleanSupplier active) throws Exception {
        JSONObject packet = CallCrypto.seal(
                new JSONObject().put("kind", "end").put("reason", reason),
                room, callID, Relay.now(room, false));
        JSONObject body = new JSONObject().put("packet", packet);
        CallEndPolicy.retry(
                () -> request(room, "/" + callID + "/end", "POST", body),
                active,
                () -> System.nanoTime() / 1_000_000L,
                milliseconds -> Thread.sleep(milliseconds));
    }

    void heartbeat(JSONObject room, String callID, boolean connected) throws Exception {
        // Reports whether media is currently connected.
        request(room, "/" + callID + "/heartbeat", "POST",
                new JSONObject().put("connected", connected));
    }
}
