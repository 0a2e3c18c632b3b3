/*
 * Runs a double ratchet over a JSON state object. X25519 agreements advance a root key, HMAC steps
 * advance separate sending and receiving chains, and each message key seals one AES-GCM packet.
 * initial() builds the state from a pending invitation, and seal() and open() advance it per
 * packet. message() runs both inside AppState.ratchet and caches each processed message by id, so
 * a repeat returns the stored packet or body without moving the chains. Skipped keys and history
 * entries carry expiries that are pruned against a clock stored in the state, which only
 * increases.
 */
package com.ixtetix.android;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Iterator;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.params.X25519PrivateKeyParameters;
import org.bouncycastle.crypto.params.X25519PublicKeyParameters;
import org.json.JSONObject;

/** Double ratchet v4 with bounded skipped keys and a per-message history for idempotent replays. */
final class RatchetV4 {
    /**
     * Added to the current time to give each skipped key its expiry.
     */
    static final long LIFETIME = 604800000L;
    /**
     * Counters travel as unsigned 32-bit ints and must stay below this value.
     */
    private static final long COUNTER_END = 0xffffffffL;
    /**
     * Caps the stored skipped keys plus those a single packet would add, which bounds both memory
     * and per-packet work.
     */
    private static final int MAX_SKIP = 512;
    private static final int MAGIC = 0x49445234; // IDR4

    /**
     * Every check fails with the same message, so the exception does not reveal which check
     * tripped.
     */
    static SecurityException failure() { return new SecurityException("Message verification failed"); }
    static void require(boolean condition) { if (!condition) throw failure(); }

    /**
     * Both sides derive the same root and bootstrap chain from the secret and the session id. The
     * guest takes the invitation key as remote, receives on the bootstrap chain and does one root
     * step to get a sending chain. The inviter sends on the bootstrap chain and learns the remote
     * key from the guest's first packet.
     */
    static JSONObject initial(JSONObject pending, String sessionId) throws Exception {
        byte[] shared = Crypto.derive(pending.getString("secret"), sessionId, "Independent/DR4/initial", 32);
        JSONObject invitation = pending.getJSONObject("invitation");
        String offerPublic = invitation.getString("ratchetPublicKey");
        String localPrivate = pending.getString("ratchetPrivateKey");
        JSONObject state = new JSONObject().put("root", Crypto.b64(Crypto.derive(Crypto.b64(shared), "", "Independent/DR4/initial-root", 32)))
                .put("local", localPrivate).put("skipped", new JSONObject()).put("history", new JSONObject());
        byte[] bootstrap = Crypto.derive(Crypto.b64(shared), "", "Independent/DR4/bootstrap", 32);
        if ("guest".equals(pending.getString("role"))) {
            state.put("remote", offerPublic).put("receiving", Crypto.b64(bootstrap));
            rootStep(state, "sending");
        } else {
            // The inviter refuses to continue if the published invitation key does not match its
            // own private key.
            require(offerPublic.equals(Crypto.b64(publicKey(localPrivate))));
            state.put("sending", Crypto.b64(bootstrap));
        }
        return state;
    }

    static byte[] publicKey(String privateValue) {
        return new X25519PrivateKeyParameters(Crypto.dec(privateValue)).generatePublicKey().getEncoded();
    }

    /**
     * Combines the X25519 secret with the current root through Crypto.expand into 64 bytes: the
     * first 32 become the new root and the last 32 seed the named chain.
     */
    private static void rootStep(JSONObject state, String outputField) throws Exception {
        byte[] out = new byte[32];
        new X25519PrivateKeyParameters(Crypto.dec(state.getString("local")))
                .generateSecret(new X25519PublicKeyParameters(Crypto.dec(state.getString("remote"))), out, 0);
        byte[] material = Crypto.expand(out, Crypto.dec(state.getString("root")), "Independent/DR4/root", 64);
        state.put("root", Crypto.b64(Arrays.copyOf(material, 32))).put(outputField, Crypto.b64(Arrays.copyOfRange(material, 32, 64)));
    }

    /**
     * The message key is HMAC(chain, 0x01) and the next chain value is HMAC(chain, 0x02), so the
     * stored chain cannot yield earlier keys.
     */
    private static byte[] step(JSONObject state, String field) throws Exception {
        byte[] chain = Crypto.dec(state.getString(field));
        state.put(field, Crypto.b64(Crypto.hmac(chain, new byte[]{2})));
        return Crypto.hmac(chain, new byte[]{1});
    }

    private static void skip(JSONObject state, long target, long now) throws Exception {
        long received = state.optLong("received");
        JSONObject skipped = state.getJSONObject("skipped");
        // Rejects moving backwards and any jump that would exceed MAX_SKIP. With received 10 and
        // target 20, 500 stored keys gives 510, which is allowed, while 503 gives 513, which
        // fails.
        require(target >= received && target - received + skipped.length() <= MAX_SKIP);
        // With no receiving chain yet there is nothing to skip, so only target 0 is accepted.
        if (!state.has("receiving")) { require(target == 0); return; }
        // Each skipped key is stored under the remote key, a colon and its counter, so a late
        // packet can look it up once.
        while (received < target) {
            skipped.put(state.getString("remote") + ":" + received, new JSONObject()
                    .put("key", Crypto.b64(step(state, "receiving"))).put("until", LIFETIME + now));
            received++;
        }
        state.put("received", received);
    }

    private static Cipher cipher(int mode, byte[] key, byte[] nonce, byte[] aad, byte[] header) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, nonce));
        // The AAD is aad's length as 8 bytes, then aad, then the header, which fixes the boundary
        // between them and authenticates the header's key and counters.
        cipher.updateAAD(ByteBuffer.allocate(8 + aad.length + header.length).putLong(aad.length).put(aad).put(header).array());
        return cipher;
    }

    /**
     * Returns the 44-byte header, a 12-byte random nonce, then the ciphertext with its 16-byte
     * tag.
     */
    static byte[] seal(JSONObject state, byte[] plain, byte[] aad) throws Exception {
        long number = state.optLong("sent");
        // Checked before any state change, so a refused seal leaves the counters untouched.
        require(number < COUNTER_END && plain.length <= 20000);
        // The header is a 4-byte magic, a 32-byte current public key, then previous and number as
        // 4-byte ints: 4 + 32 + 4 + 4 = 44.
        byte[] header = ByteBuffer.allocate(44).putInt(MAGIC)
                .put(publicKey(state.getString("local"))).putInt((int) state.optLong("previous")).putInt((int) number).array();
        byte[] nonce = Crypto.random(12);
        byte[] cipherText = cipher(Cipher.ENCRYPT_MODE, step(state, "sending"), nonce, aad, header).doFinal(plain);
        state.put("sent", number + 1);
        return ByteBuffer.allocate(header.length + nonce.length + cipherText.length).put(header).put(nonce).put(cipherText).array();
    }

    /**
     * Uses a stored skipped key when one matches the packet's key and number; otherwise it
     * advances the receiving chain, first performing the ratchet turn if the remote key is new.
     */
    static byte[] open(JSONObject state, byte[] packet, byte[] aad, long now) throws Exception {
        // The minimum is header 44 + nonce 12 + tag 16 = 72 bytes.
        require(packet.length >= 44 + 12 + 16 && packet.length <= 24576 && now >= 0 && now <= 9223372036249975807L);
        ByteBuffer input = ByteBuffer.wrap(packet); require(input.getInt() == MAGIC);
        byte[] publicBytes = new byte[32]; input.get(publicBytes); String remote = Crypto.b64(publicBytes);
        long previous = Integer.toUnsignedLong(input.getInt()), number = Integer.toUnsignedLong(input.getInt());
        require(previous < COUNTER_END && number < COUNTER_END);
        JSONObject skipped = state.getJSONObject("skipped");
        // Removed as it is read, so each skipped key serves at most one packet.
        JSONObject entry = (JSONObject) skipped.remove(remote + ":" + number);
        byte[] key;
        if (entry != null) key = Crypto.dec(entry.getString("key"));
        else {
            if (!remote.equals(state.optString("remote"))) {
                // Stores skipped keys for the old chain up to previous, records how many were sent
                // on the old sending chain for later headers, and restarts both counters at zero.
                skip(state, previous, now); state.put("previous", state.optLong("sent")).put("sent", 0).put("received", 0).put("remote", remote);
                // A fresh local key makes the second root step differ from the first, so the new
                // sending and receiving chains are distinct.
                rootStep(state, "receiving"); state.put("local", Crypto.rand(32)); rootStep(state, "sending");
            }
            // Keys below number are stored as skipped before this packet's key is taken.
            skip(state, number, now); key = step(state, "receiving"); state.put("received", number + 1);
        }
        // The nonce and header are read from fixed offsets; a failed tag check throws.
        return cipher(Cipher.DECRYPT_MODE, key, Arrays.copyOfRange(packet, 44, 56), aad, Arrays.copyOf(packet, 44)).doFinal(packet, 56, packet.length - 56);
    }

    /**
     * With outgoing null, decrypts the envelope ciphertext and returns the body; otherwise seals
     * outgoing and returns a wire copy of the envelope. Either way the result is recorded in
     * history under the envelope id.
     */
    static JSONObject message(JSONObject local, JSONObject envelope, JSONObject outgoing, long now) throws Exception {
        return AppState.ratchet(local, state -> {
            // The effective time never drops below the stored clock, so a clock set back cannot
            // keep expired entries alive.
            long effective = Math.max(now, state.optLong("clock"));
            require(effective >= 0 && effective <= 9223372036249975807L && Crypto.deadline(envelope) > effective);
            JSONObject history = state.getJSONObject("history"); prune(history, effective); prune(state.getJSONObject("skipped"), effective);
            String id = envelope.getString("id"), sender = outgoing == null ? envelope.getString("sender") : local.getString("role"),
                    suppliedCipher = envelope.optString("ciphertext"); byte[] associated = Crypto.aad(local, envelope, sender); String context = Crypto.b64(associated);
            // A repeated id returns its cached result only if the associated data matches, and for
            // receives the packet as well, without advancing the ratchet.
            JSONObject cached = history.optJSONObject(id);
            if (cached != null) {
                require(context.equals(cached.getString("context")));
                // A replayed receive can still apply the recipient's read deadline to the entry.
                if (outgoing == null) { require(suppliedCipher.equals(cached.getString("packet"))); updateReadDeadline(cached, envelope.optLong("readExpiresAt")); return new JSONObject(cached.getString("body")); }
                // A resend must carry an equal body and reuses the original packet.
                require(GroupCrypto.equal(outgoing, new JSONObject(cached.getString("body")))); return wire(envelope, sender, cached.getString("packet"));
            }
            // New messages are refused once history already holds 2048 unexpired entries.
            state.put("clock", effective); require(history.length() < 2048);
            String encoded = suppliedCipher; JSONObject body = outgoing;
            // Outgoing bodies are validated before sealing; an incoming message whose sender
            // equals local's own role is rejected.
            if (outgoing != null) { Crypto.validateRatchetBody(local, sender, outgoing); encoded = Crypto.b64(seal(state, Crypto.utf(outgoing.toString()), associated)); }
            else require(!sender.equals(local.getString("role")));
            if (outgoing == null) body = new JSONObject(new String(open(state, Crypto.dec(encoded), associated, effective), StandardCharsets.UTF_8));
            Crypto.validateRatchetBody(local, sender, body);
            // Stores the expiry, a cap taken from expiresAt, and whether a read deadline has been
            // applied, for updateReadDeadline.
            history.put(id, new JSONObject().put("context", context).put("packet", encoded).put("until", Crypto.deadline(envelope))
                    .put("maxUntil", envelope.getLong("expiresAt")).put("read", envelope.optLong("readExpiresAt") > 0).put("body", body.toString()));
            return outgoing != null ? wire(envelope, sender, encoded) : body;
        });
    }

    /**
     * Copies the envelope, drops serverTime, and sets sender and ciphertext.
     */
    private static JSONObject wire(JSONObject envelope, String sender, String packet) throws Exception {
        JSONObject result = new JSONObject(envelope.toString()); result.remove("serverTime"); return result.put("sender", sender).put("ciphertext", packet);
    }

    static void updateReadDeadline(JSONObject cached, long recipientDeadline) throws Exception {
        if (recipientDeadline <= 0) return;
        // The first read starts from maxUntil and later reads start from until. With maxUntil
        // 1000, deadline 800 gives 800, and a later 900 keeps 800.
        cached.put("until", Math.min(cached.optBoolean("read") ? cached.getLong("until") : cached.getLong("maxUntil"), recipientDeadline)).put("read", true);
    }

    /**
     * Removes every entry whose until is at or before now, through the iterator while walking the
     * keys.
     */
    static void prune(JSONObject map, long now) throws Exception {
        Iterator<String> keys = map.keys();
        while (keys.hasNext()) if (map.getJSONObject(keys.next()).getLong("until") <= now) keys.remove();
    }
}
