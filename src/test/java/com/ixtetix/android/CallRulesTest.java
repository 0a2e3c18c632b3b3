/*
 * Checks the call rules at three levels: the relay's stored call, the sealing of single call
 * events, and the SDP and candidate policy. The relay test first builds a room with room(), which
 * takes the invitation flow step by step. It then drives one call from the offer through answer,
 * heartbeat, a flood of candidates and the end. It checks sequence order, the lease and the event
 * cap along the way. The crypto and policy tests need no relay: they use a fixed clock or
 * hand-built SDP strings. refused() and status() turn thrown exceptions into assertions or HTTP
 * codes.
 */
package com.ixtetix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules calls rest on: the relay's call store, the sealing of call events, and the direct-connection policy. */
@RunWith(RobolectricTestRunner.class)
public class CallRulesTest {
    /**
     * Serves both as the endpoint stored in each side's room and as the base URL for raw relay
     * requests.
     */
    static final String RELAY = "https://relay.example";
    /**
     * Runs before every test, so each one starts with the relay process up and a fresh app
     * process.
     */
    @Before public void fresh() throws Exception { RelayProcess.ensure(); Ui.freshProcess(); }

    interface Step { void run() throws Exception; }
    /**
     * Any Exception counts as a refusal. fail() throws an AssertionError, which is an Error and
     * not an Exception, so the catch lets it through and an accepted step still fails the test.
     */
    static void refused(String what, Step step) { try { step.run(); fail(what + " was accepted"); } catch (Exception expected) { /* refused */ } }
    /**
     * A step that returns maps to 200 and a Relay.HttpError maps to its status. Any other
     * exception propagates and fails the test.
     */
    static int status(Step step) throws Exception { try { step.run(); return 200; } catch (Relay.HttpError error) { return error.status; } }

    /** Both sides of a personal room on the relay, made through its invitation endpoints with tokens of this test. */
    static JSONObject[] room() throws Exception {
        // The guest is a copy of the owner with only its role changed, so both sides share the
        // room id, secret and endpoint.
        JSONObject owner = new JSONObject().put("id", Crypto.rand(16)).put("secret", Crypto.rand(32)).put("role", "owner").put("endpoint", RELAY), guest = new JSONObject(owner.toString()).put("role", "guest");
        // The path prefix "/v2/invitations/" has 16 characters, so invite.substring(16) gives back
        // the bare random invitation id that the POST below registers.
        String access = Crypto.rand(32), admission = Crypto.rand(32), guestAuth = Crypto.rand(32), invite = "/v2/invitations/" + Crypto.rand(16), request = Crypto.rand(16); Relay relay = new Relay();
        // The relay receives only the hash of the admission token here. The raw token then
        // authenticates the guest's request on the next line.
        relay.request(RELAY, "/v2/invitations", "POST", access, new JSONObject().put("id", invite.substring(16)).put("publicKey", Crypto.rand(32)).put("admissionHash", Crypto.hash(admission)));
        // This request registers the hash of guestAuth, which the confirm step later presents raw.
        // The order of the four calls matters because each one authenticates with a token whose
        // hash an earlier call stored.
        relay.request(RELAY, invite + "/requests/" + request, "PUT", admission, new JSONObject().put("id", request).put("encapsulatedKey", Crypto.rand(32)).put("ciphertext", Crypto.rand(48)).put("guestAuthHash", Crypto.hash(guestAuth)));
        // The owner approves with its access token and binds the room id to the hashes of the
        // tokens derived from each side's room object.
        relay.request(RELAY, invite + "/approve", "POST", access, new JSONObject().put("requestID", request).put("roomId", owner.getString("id")).put("ownerProof", Crypto.rand(32)).put("ownerTokenHash", Crypto.hash(Crypto.token(owner))).put("guestTokenHash", Crypto.hash(Crypto.token(guest))));
        relay.request(RELAY, invite + "/requests/" + request + "/confirm", "POST", guestAuth, new JSONObject().put("roomId", owner.getString("id")).put("proof", Crypto.rand(32)));
        return new JSONObject[] {owner, guest};
    }
    /**
     * A host candidate on loopback. Varying the port gives each sent event distinct content.
     */
    static JSONObject candidate(int port) { return new JSONObject(java.util.Map.of("kind", "candidate", "sdp", "candidate:1 1 udp 2122260223 127.0.0.1 " + port + " typ host", "sdpMid", "0", "sdpMLineIndex", 0)); }

    @Test public void relayKeepsCallEventsInOrderMovesTheLeaseAndKeepsTheEnd() throws Exception {
        JSONObject[] sides = room(); JSONObject owner = sides[0], guest = sides[1]; CallSignaling signaling = new CallSignaling(); Relay relay = new Relay();
        signaling.capabilities(owner);
        String id = Crypto.rand(16);
        // The offer opens the call, which starts in state "ringing" with sequence 1.
        JSONObject call = signaling.send(owner, id, CallCrypto.seal(new JSONObject().put("kind", "offer").put("sdp", "v=0"), owner, id, Relay.now(owner, false)), true);
        assertEquals("ringing", call.getString("state")); assertEquals(1, call.getInt("sequence"));
        // The room's /calls listing is empty for the owner, while the guest's incoming list holds
        // the call. A random bearer token is refused with 401.
        assertEquals(0, relay.room(owner, "/calls", "GET", null).getJSONArray("calls").length());
        assertEquals(id, signaling.incoming(guest).getJSONObject(0).getString("id"));
        assertEquals(401, status(() -> relay.request(RELAY, "/v2/rooms/" + owner.getString("id") + "/calls", "GET", Crypto.rand(32), null)));

        // The answer must carry the hash of the offer's SDP, here "v=0".
        String offerHash = Crypto.hash("v=0");
        assertEquals("connecting", signaling.send(guest, id, CallCrypto.seal(new JSONObject().put("kind", "answer").put("sdp", "v=0").put("offerHash", offerHash), guest, id, Relay.now(guest, false)), false).getString("state"));
        // The 20 ms pause makes sure that a lease extended by the heartbeat gets a strictly later
        // expiresAt.
        JSONObject before = signaling.poll(owner, id, 0); Ui.pause(20);
        signaling.heartbeat(guest, id, true);
        // Only the offer and answer exist, with sequences 1 and 2, so polling after sequence 2
        // returns no events.
        JSONObject after = signaling.poll(owner, id, 2);
        assertEquals("active", after.getString("state")); assertEquals(0, after.getJSONArray("events").length());
        assertTrue(after.getLong("expiresAt") > before.getLong("expiresAt") && after.getLong("expiresAt") <= after.getLong("hardExpiresAt"));
        // The hard limit is 4 hours after creation: 4 × 3,600,000 = 14,400,000 ms.
        assertEquals(4 * 3_600_000L, after.getLong("hardExpiresAt") - after.getLong("createdAt"));

        // An event sealed 59 s ago expires on the relay and is not handed out (a snapshot holding it would be refused).
        signaling.send(owner, id, CallCrypto.seal(candidate(1000), owner, id, Relay.now(owner, false) - 59_000), false);
        // Sealed 59,000 ms ago with a 60 s lifetime, the candidate expires about 1,000 ms after
        // sending. The 1,200 ms pause passes that point, so the poll holds only the offer and the
        // answer.
        Ui.pause(1_200);
        assertEquals(2, signaling.poll(guest, id, 0).getJSONArray("events").length());
        // The loop sends candidates until one is refused, and 409 is the only refusal it accepts.
        // sent also counts the refused attempt, so sent - 1 candidates were accepted.
        int sent = 0;
        for (int code = 200; code == 200; sent++) { JSONObject signal = CallCrypto.seal(candidate(2000 + sent), owner, id, Relay.now(owner, false)); code = status(() -> signaling.send(owner, id, signal, false)); if (code != 200) assertEquals(409, code); }
        JSONArray events = signaling.poll(guest, id, 0).getJSONArray("events");
        // The numbers trace as offer + answer + 125 accepted candidates = 127 events held.
        assertEquals(127, events.length()); assertEquals(125, sent - 1);
        for (int i = 1; i < events.length(); i++) assertTrue(events.getJSONObject(i).getInt("sequence") > events.getJSONObject(i - 1).getInt("sequence"));
        // Polling after the sequence at index 120 returns the events at indices 121 to 126: six
        // events, starting with index 121.
        JSONArray later = signaling.poll(guest, id, events.getJSONObject(120).getInt("sequence")).getJSONArray("events");
        assertEquals(6, later.length()); assertEquals(events.getJSONObject(121).getString("id"), later.getJSONObject(0).getString("id"));

        signaling.end(guest, id, "busy");
        JSONObject ended = signaling.poll(owner, id, 0);
        // The guest's end event still fits after the cap stopped candidates, bringing the count to
        // 128.
        assertEquals("ended", ended.getString("state")); assertEquals(128, ended.getJSONArray("events").length());
        assertEquals("busy", CallEndPolicy.remoteReason(ended, "owner"));
        // A send after the end is not an error. It returns the ended snapshot with no event added.
        JSONObject late = signaling.send(owner, id, CallCrypto.seal(candidate(3000), owner, id, Relay.now(owner, false)), false);
        assertEquals("ended", late.getString("state")); assertEquals(128, late.getJSONArray("events").length());
        assertEquals(0, signaling.incoming(guest).length());
    }

    @Test public void callCryptoRefusesATamperedOrExpiredEvent() throws Exception {
        // These room objects have no endpoint, and nothing here reaches the relay. The clock is
        // fixed at now = 1,000,000 ms.
        JSONObject owner = new JSONObject().put("id", Crypto.rand(16)).put("secret", Crypto.rand(32)).put("role", "owner"), guest = new JSONObject(owner.toString()).put("role", "guest");
        String id = Crypto.rand(16); long now = 1_000_000;
        JSONObject sealed = CallCrypto.seal(new JSONObject().put("kind", "end").put("reason", "declined"), owner, id, now);
        assertEquals("declined", CallCrypto.open(sealed, guest, id, now + 1_000).getString("reason"));
        // Flips the lowest bit of byte 20 of the decoded ciphertext.
        byte[] cipher = Crypto.dec(sealed.getString("ciphertext")); cipher[20] ^= 1;
        refused("a changed ciphertext", () -> CallCrypto.open(new JSONObject(sealed.toString()).put("ciphertext", Crypto.b64(cipher)), guest, id, now));
        refused("a changed sender", () -> CallCrypto.open(new JSONObject(sealed.toString()).put("sender", "guest"), guest, id, now));
        // Both times move by 1 ms, which keeps the 60,000 ms span, and the event is still refused.
        refused("a moved expiry", () -> CallCrypto.open(new JSONObject(sealed.toString()).put("createdAt", now + 1).put("expiresAt", now + 60_001), guest, id, now));
        refused("another call's event", () -> CallCrypto.open(sealed, guest, Crypto.rand(16), now));
        // The event is refused at exactly createdAt + 60,000 ms, so 60 s after creation is already
        // expired.
        refused("an expired event", () -> CallCrypto.open(sealed, guest, id, now + 60_000));
        // Here the reader's clock is 5,001 ms behind the event's createdAt.
        refused("an event from the future", () -> CallCrypto.open(sealed, guest, id, now - 5_001));
        // seal itself checks end reasons. "declined" and "busy" pass elsewhere in this file,
        // "lost" does not.
        refused("an unknown end reason", () -> CallCrypto.seal(new JSONObject().put("kind", "end").put("reason", "lost"), owner, id, now));
    }

    /**
     * Builds a minimal SDP with one audio section and an optional video section. Each section
     * repeats the same ICE credentials and a sha-256 fingerprint of 32 "AB" bytes joined by
     * colons. changes are find and replace pairs, applied in order.
     */
    static String sdp(boolean video, String... changes) {
        String section = "c=IN IP4 0.0.0.0\na=ice-ufrag:abcd\na=ice-pwd:abcdefghijklmnopqrstuvwx\na=fingerprint:sha-256 " + "AB:".repeat(31) + "AB\na=setup:actpass\na=rtcp-mux\n";
        String value = "v=0\no=- 1 2 IN IP4 127.0.0.1\ns=-\nt=0 0\na=group:BUNDLE 0" + (video ? " 1" : "") + "\nm=audio 9 UDP/TLS/RTP/SAVPF 111\na=mid:0\n" + section
                + (video ? "m=video 9 UDP/TLS/RTP/SAVPF 96\na=mid:1\n" + section : "") + "a=candidate:1 1 udp 2122260223 127.0.0.1 5000 typ host\n";
        // String.replace changes every occurrence, so in a video SDP a change hits both sections.
        for (int i = 0; i < changes.length; i += 2) value = value.replace(changes[i], changes[i + 1]);
        return value;
    }

    @Test public void callPolicyRefusesAnSdpOrCandidateThatBreaksItsRules() throws Exception {
        // For an accepted SDP, CallPolicy.sdp returns its media section ids; the voice SDP gives
        // ["0"].
        assertEquals(List.of("0"), CallPolicy.sdp(sdp(false), false)); assertTrue(CallPolicy.hasVideo(sdp(true)));
        refused("a video section in a voice call", () -> CallPolicy.sdp(sdp(true), false));
        refused("no rtcp-mux", () -> CallPolicy.sdp(sdp(false, "a=rtcp-mux\n", ""), false));
        refused("SDES keys", () -> CallPolicy.sdp(sdp(false, "a=rtcp-mux\n", "a=rtcp-mux\na=crypto:1 AES_CM_128_HMAC_SHA1_80 inline:x\n"), false));
        refused("a weak fingerprint", () -> CallPolicy.sdp(sdp(false, "sha-256", "sha-1"), false));
        // replaceFirst changes only the audio section's ufrag, so the two sections carry different
        // ICE credentials.
        refused("sections with other credentials", () -> CallPolicy.sdp(sdp(true).replaceFirst("a=ice-ufrag:abcd", "a=ice-ufrag:wxyz"), true));
        // The BUNDLE group names a mid 9 that has no section.
        refused("a bundle group that differs", () -> CallPolicy.sdp(sdp(false, "BUNDLE 0", "BUNDLE 0 9"), false));
        refused("a relayed candidate", () -> CallPolicy.sdp(sdp(false, "typ host", "typ relay"), false));
        // An IPv6 literal with a known mid is accepted. The next line shows that a ".local" host
        // passes even with a null mid and a null mid list.
        CallPolicy.candidate("candidate:1 1 udp 2122260223 fe80::1 5000 typ host", "0", 0, false, List.of("0"));
        CallPolicy.candidate("candidate:1 1 udp 2122260223 7b1f6c2e.local 5000 typ host", null, 0, false, null);
        refused("a named host", () -> CallPolicy.candidate("candidate:1 1 udp 2122260223 evil.example 5000 typ host", "0", 0, false, null));
        refused("port 0", () -> CallPolicy.candidate("candidate:1 1 udp 2122260223 127.0.0.1 0 typ host", "0", 0, false, null));
        refused("an unknown section", () -> CallPolicy.candidate("candidate:1 1 udp 2122260223 127.0.0.1 5000 typ host", "1", 0, false, List.of("0")));
        // Section index 1 is refused when video is false, because a voice call has only section 0.
        refused("a second section in a voice call", () -> CallPolicy.candidate("candidate:1 1 udp 2122260223 127.0.0.1 5000 typ host", "0", 1, false, null));
        refused("a repeated attribute", () -> CallPolicy.candidate("candidate:1 1 udp 2122260223 127.0.0.1 5000 typ host rport 1 rport 2", "0", 0, false, null));
        // A STUN list naming a server other than the one the policy expects is refused.
        refused("another STUN server", () -> CallPolicy.stun(List.of("stun:stun.example.org:3478")));
    }
}
