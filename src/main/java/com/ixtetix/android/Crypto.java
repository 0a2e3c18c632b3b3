/*
 * Builds the key material and protocol steps that pair two parties through an invitation, then
 * seals and opens their messages. A guest calls join to HPKE-encrypt an alias to the invitation's
 * public key and export a session secret. The owner recovers the same secret with accept. Both
 * sides turn that secret into a room with room and check the server's record of the pairing with
 * completed. Per-purpose keys come from HKDF over a 32-byte secret salted with an id, and they
 * feed access tokens, proofs, author IDs and AES-GCM message keys. When an object carries a
 * "ratchet" member, key, token, author, fingerprint, sealBody and open read from it or pass the
 * work to RatchetV4 instead.
 */
package com.ixtetix.android;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.hpke.HPKE;
import org.bouncycastle.crypto.hpke.HPKEContext;
import org.bouncycastle.crypto.hpke.HPKEContextWithEncapsulation;
import org.json.JSONArray;
import org.json.JSONObject;

public final class Crypto {
    /**
     * One shared generator feeds random, so it backs request IDs, access tokens, session ratchet
     * keys and every message IV.
     */
    static final SecureRandom RNG = new SecureRandom();
    static byte[] utf(String value) { return value.getBytes(StandardCharsets.UTF_8); }
    /**
     * Uses the URL-safe alphabet without padding, so 32 bytes become 43 characters and 16 bytes
     * become 22.
     */
    static String b64(byte[] value) { return Base64.getUrlEncoder().withoutPadding().encodeToString(value); }
    /**
     * Accepts only the exact text b64 would produce: the regex rejects padding, '+', '/',
     * whitespace and the empty string. The re-encode check rejects inputs whose unused trailing
     * bits are not zero.
     */
    static byte[] dec(String value) {
        if (value == null || !value.matches("[A-Za-z0-9_-]+")) throw new IllegalArgumentException("Invalid encoding");
        byte[] decoded = Base64.getUrlDecoder().decode(value);
        if (!b64(decoded).equals(value)) throw new IllegalArgumentException("Non-canonical encoding");
        return decoded;
    }
    static byte[] random(int bytes) { byte[] value = new byte[bytes]; RNG.nextBytes(value); return value; }
    static String rand(int bytes) { return b64(random(bytes)); }
    /**
     * Returns b64 of SHA-256 over the UTF-8 text, which is the form stored as guestAuthHash and
     * compared by tokenHash.
     */
    static String hash(String value) throws Exception { return b64(MessageDigest.getInstance("SHA-256").digest(utf(value))); }
    static byte[] hmac(byte[] key, byte[] value) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return mac.doFinal(value);
    }
    /**
     * The encoded secret must decode to exactly 32 bytes. The salt is the UTF-8 of an id string,
     * so callers that pass different ids get unrelated keys from one secret.
     */
    static byte[] derive(String encodedKey, String salt, String info, int length) throws Exception {
        byte[] key = dec(encodedKey);
        if (key.length != 32) throw new SecurityException("Invalid key");
        return expand(key, utf(salt), info, length);
    }
    // HKDF-SHA256 extract-and-expand
    static byte[] expand(byte[] key, byte[] salt, String info, int length) throws Exception {
        // Extract step: PRK = HMAC(salt, key). An empty salt is replaced by a 32-byte zero block,
        // as HKDF specifies for a missing salt.
        byte[] prk = hmac(salt.length == 0 ? new byte[32] : salt, key);
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] previous = new byte[0];
        // Each round computes T(n) = HMAC(PRK, T(n-1) | info | n), with the counter taken as a
        // single byte. A 32-byte request needs one round, and 48 bytes need two.
        for (int counter = 1; output.size() < length; counter++) {
            byte[] data = new byte[previous.length + utf(info).length + 1];
            System.arraycopy(previous, 0, data, 0, previous.length);
            byte[] suffix = utf(info); System.arraycopy(suffix, 0, data, previous.length, suffix.length);
            data[data.length - 1] = (byte) counter;
            previous = hmac(prk, data);
            // Only as many bytes as are still missing are copied. For length 16, just the first
            // half of the single 32-byte block is kept.
            output.write(previous, 0, Math.min(previous.length, length - output.size()));
        }
        Arrays.fill(prk, (byte) 0);
        return output.toByteArray();
    }
    /**
     * Ratchet objects derive from ratchet.callSecret with a "DR4" info prefix, and
     * RatchetV4.require is given whether the purpose starts with "call/v1/". Other objects derive
     * from "secret". Both paths are salted with the object's "id" and always return 32 bytes.
     */
    static byte[] key(JSONObject invitation, String purpose) throws Exception {
        if (invitation.has("ratchet")) {
            RatchetV4.require(purpose.startsWith("call/v1/"));
            return derive(invitation.getJSONObject("ratchet").getString("callSecret"), invitation.getString("id"), "Independent/DR4/" + purpose, 32);
        }
        return derive(invitation.getString("secret"), invitation.getString("id"), "Independent/v2/" + purpose, 32);
    }
    static String token(JSONObject invitation) throws Exception {
        // In non-ratchet mode, the token is the b64 of the access key for the caller's own "role",
        // so each role has its own token.
        if (invitation.has("ratchet")) return invitation.getJSONObject("ratchet").getString("accessToken");
        return b64(key(invitation, "access/" + invitation.getString("role")));
    }
    static String proof(JSONObject invitation, String role) throws Exception {
        // Each role proves it holds the shared secret by producing an HMAC, under its role's
        // confirm key, over a fixed label joined to the object's id. completed recomputes both
        // roles' proofs and compares them.
        return b64(hmac(key(invitation, "confirm/" + role), utf("Independent/v2/confirmed|" + invitation.getString("id"))));
    }
    /**
     * Always takes the non-ratchet path through key for the given role. That is why completed
     * calls it on the room before any ratchet member is attached.
     */
    static String tokenHash(JSONObject invitation, String role) throws Exception { return hash(b64(key(invitation, "access/" + role))); }
    static String author(JSONObject invitation, String role) throws Exception {
        // With a ratchet, the caller's own role maps to the stored authorID and the other role
        // maps to peerAuthorID. Otherwise, 16 derived bytes give a 22-character ID per role.
        if (invitation.has("ratchet")) return role.equals(invitation.getString("role")) ? invitation.getString("authorID") : invitation.getJSONObject("ratchet").getString("peerAuthorID");
        return b64(derive(invitation.getString("secret"), invitation.getString("id"), "Independent/v2/author/" + role, 16));
    }
    static String fingerprint(JSONObject invitation) throws Exception {
        if (invitation.has("ratchet")) return invitation.getJSONObject("ratchet").getString("verificationCode");
        byte[] key = key(invitation, "verification"); StringBuilder builder = new StringBuilder();
        // Formats the first 12 bytes of the verification key as uppercase hex and adds a space
        // before every second byte after the first. The result is six groups of four hex digits,
        // 29 characters in all.
        for (int i = 0; i < 12; i++) { if (i > 0 && i % 2 == 0) builder.append(' '); builder.append(String.format(Locale.ROOT, "%02X", key[i] & 0xff)); }
        return builder.toString();
    }
    // Base mode, DHKEM(X25519, HKDF-SHA256), HKDF-SHA256, ChaCha20-Poly1305
    static HPKE hpke() { return new HPKE(HPKE.mode_base, HPKE.kem_X25519_SHA256, HPKE.kdf_HKDF_SHA256, HPKE.aead_CHACHA20_POLY1305); }
    /**
     * The serialized private key stays in local state, where accept reads it as "privateKey". The
     * public key is the one that join later reads from the invitation's "publicKey".
     */
    static JSONObject ownerKeys() throws Exception {
        HPKE hpke = hpke(); AsymmetricCipherKeyPair pair = hpke.generatePrivateKey();
        return new JSONObject().put("privateKey", b64(hpke.serializePrivateKey(pair.getPrivate()))).put("publicKey", b64(hpke.serializePublicKey(pair.getPublic())));
    }
    /**
     * Both join and accept build this HPKE info from their own copy of the invitation plus the
     * request id. If id, publicKey, expiresAt, endpoint, requestID or ratchetPublicKey differ
     * between the two copies, the contexts differ and open fails.
     */
    static byte[] context(JSONObject invitation, String requestID) throws Exception {
        String suffix = invitation.has("ratchetPublicKey") ? "|Independent/DR4|" + invitation.getString("ratchetPublicKey") : "";
        return utf("Independent/v2/HPKE|" + invitation.getString("id") + "|" + invitation.getString("publicKey") + "|" + invitation.getLong("expiresAt") + "|" + invitation.getString("endpoint") + "|" + requestID + suffix);
    }
    static JSONObject join(JSONObject invitation, String alias) throws Exception {
        // An alias must not be blank after trimming and may have at most 32 code points, so a
        // surrogate pair counts once. accept repeats the same rule on the decrypted alias.
        if (alias.trim().isEmpty() || alias.codePointCount(0, alias.length()) > 32) throw new SecurityException("Invalid alias");
        // The 32-byte access token stays in local state. Only its SHA-256 leaves in the request as
        // guestAuthHash.
        String requestID = rand(16); String token = rand(32); HPKE hpke = hpke();
        HPKEContextWithEncapsulation sender = hpke.setupBaseS(hpke.deserializePublicKey(dec(invitation.getString("publicKey"))), context(invitation, requestID));
        // org.json's put with a null value removes the key, so "linkSecret" is absent from the
        // sealed JSON when the invitation has none. accept relies on that when it checks with
        // has().
        byte[] ciphertext = sender.seal(utf("Independent/v2/join"), new JSONObject().put("alias", alias).put("linkSecret", invitation.has("linkSecret") ? invitation.getString("linkSecret") : null).toString().getBytes(StandardCharsets.UTF_8));
        // Both sides export 32 bytes under the same label from the same HPKE context, so this
        // value equals the secret that accept returns on the owner's side.
        String secret = b64(sender.export(utf("Independent/v2/session"), 32));
        JSONObject request = new JSONObject().put("id", requestID).put("encapsulatedKey", b64(sender.getEncapsulation())).put("ciphertext", b64(ciphertext)).put("guestAuthHash", hash(token));
        // "confirmed" starts false, and completed refuses the contact until it is true.
        // "ratchetPrivateKey" holds 32 random bytes only when the invitation offers
        // ratchetPublicKey; otherwise the null put leaves the key out.
        return new JSONObject().put("invitation", invitation).put("role", "guest").put("accessToken", token).put("request", request).put("selectedRequestID", requestID).put("secret", secret).put("confirmed", false).put("ratchetPrivateKey", invitation.has("ratchetPublicKey") ? rand(32) : null);
    }
    static JSONObject accept(JSONObject local, JSONObject request) throws Exception {
        JSONObject invitation = local.getJSONObject("invitation"); HPKE hpke = hpke();
        byte[] encapped = dec(request.getString("encapsulatedKey")), ciphertext = dec(request.getString("ciphertext"));
        // An X25519 encapsulated key is exactly 32 bytes. The ciphertext is capped at 4096 bytes
        // before any decryption is attempted.
        if (encapped.length != 32 || ciphertext.length > 4096) throw new SecurityException("Invalid request");
        HPKEContext receiver = hpke.setupBaseR(encapped, hpke.deserializePrivateKey(dec(local.getString("privateKey")), dec(invitation.getString("publicKey"))), context(invitation, request.getString("id")));
        JSONObject join = new JSONObject(new String(receiver.open(utf("Independent/v2/join"), ciphertext), StandardCharsets.UTF_8));
        // Either both sides carry a linkSecret or neither does. When present, the two are compared
        // as decoded bytes with MessageDigest.isEqual.
        if (invitation.has("linkSecret") != join.has("linkSecret") || invitation.has("linkSecret") && !MessageDigest.isEqual(dec(invitation.getString("linkSecret")), dec(join.getString("linkSecret")))) throw new SecurityException("Invalid invitation proof");
        String alias = join.getString("alias"); if (alias.trim().isEmpty() || alias.codePointCount(0, alias.length()) > 32) throw new SecurityException("Invalid alias");
        return new JSONObject().put("id", request.getString("id")).put("alias", alias).put("secret", b64(receiver.export(utf("Independent/v2/session"), 32)));
    }
    /**
     * The room id is 16 bytes derived from the session secret with the selected request id in the
     * info, so both sides compute the same id. From here on, key and author are salted with this
     * room id rather than the invitation id, because they read "id" from the room.
     */
    static JSONObject room(JSONObject local) throws Exception {
        JSONObject invitation = local.getJSONObject("invitation"); String secret = local.getString("secret");
        String id = b64(derive(secret, invitation.getString("id"), "Independent/v2/room/" + local.getString("selectedRequestID"), 16));
        JSONObject room = new JSONObject().put("id", id).put("secret", secret).put("role", local.getString("role")).put("name", local.optString("name", "Контакт")).put("endpoint", invitation.getString("endpoint"));
        return room.put("authorID", author(room, room.getString("role")));
    }
    /**
     * The first argument supplies createdAt and status. Its lifetime must be exactly 5 minutes
     * (300,000 ms) or 24 hours (86,400,000 ms), and its expiresAt, id and publicKey must equal
     * those of the second argument.
     */
    static void validateInvite(JSONObject local, JSONObject remote) throws Exception {
        long createdAt = local.getLong("createdAt"), expiresAt = local.getLong("expiresAt");
        // A negative createdAt, or an expiresAt that is not after it, yields -1, which matches
        // neither allowed lifetime.
        long lifetime = createdAt >= 0 && expiresAt > createdAt ? expiresAt - createdAt : -1;
        if ((lifetime != 5 * 60_000 && lifetime != 24 * 60 * 60_000) || expiresAt != remote.getLong("expiresAt") || !local.getString("id").equals(remote.getString("id")) || !local.getString("publicKey").equals(remote.getString("publicKey")) || !java.util.Arrays.asList("open", "selected", "completed", "expired", "cancelled").contains(local.getString("status"))) throw new SecurityException("Invitation changed");
    }
    static JSONObject completed(JSONObject remote, JSONObject local) throws Exception {
        // Here the server's record is the first argument, so its timing and status are checked
        // against the locally held invitation.
        validateInvite(remote, local.getJSONObject("invitation")); JSONObject room = room(local), approval = remote.getJSONObject("approval"); String requestID = local.getString("selectedRequestID");
        // The server's approval must name the same selected request and room, and it must carry
        // token hashes that match what this side derives for both roles.
        if (!local.optBoolean("confirmed") || !remote.getString("status").equals("completed") || !requestID.equals(remote.getString("selectedRequestID")) || !approval.getString("roomId").equals(room.getString("id")) || !approval.getString("ownerTokenHash").equals(tokenHash(room, "owner")) || !approval.getString("guestTokenHash").equals(tokenHash(room, "guest"))) throw new SecurityException("Unconfirmed contact");
        JSONArray requests = remote.getJSONArray("requests"); JSONObject selected = null;
        // If several requests share the id, the last one in the array is the one checked.
        for (int i = 0; i < requests.length(); i++) if (requests.getJSONObject(i).getString("id").equals(requestID)) selected = requests.getJSONObject(i);
        if (selected == null || !selected.getString("roomId").equals(room.getString("id")) || !MessageDigest.isEqual(dec(approval.getString("ownerProof")), dec(proof(room, "owner"))) || !MessageDigest.isEqual(dec(selected.getString("guestProof")), dec(proof(room, "guest")))) throw new SecurityException("Invalid confirmation");
        if (local.getJSONObject("invitation").has("ratchetPublicKey")) {
            String peerRole = "owner".equals(room.getString("role")) ? "guest" : "owner";
            // put evaluates its arguments first, so token, author, fingerprint and the call secret
            // are all derived from the v2 secret before the ratchet member exists. Removing
            // "secret" afterwards makes later calls on this room take the ratchet paths.
            room.put("ratchet", new JSONObject().put("accessToken", token(room)).put("peerAuthorID", author(room, peerRole)).put("verificationCode", fingerprint(room)).put("callSecret", b64(key(room, "ratchet-independent-calls")))).remove("secret");
        }
        return room;
    }
    /**
     * Two timing schemes are accepted. In fixed expiry, the lifetime must be an allowed TTL. In
     * afterRead expiry, expiresAt = createdAt + 7 days (604,800,000 ms) + ttl; for example,
     * createdAt 1,000 with ttl 60,000 gives expiresAt 604,861,000.
     */
    static void timing(JSONObject message) throws Exception {
        long createdAt = message.getLong("createdAt"), expiresAt = message.getLong("expiresAt");
        if (createdAt < 0) throw new SecurityException("Invalid timestamp");
        if (!message.has("expiryMode")) {
            // Without expiryMode, the lifetime itself must be one of the allowed TTLs, and ttlMs
            // and a read deadline must be absent.
            if (!ttlValid(expiresAt - createdAt) || message.has("ttlMs") || (message.has("readExpiresAt") && !message.isNull("readExpiresAt"))) throw new SecurityException("Invalid expiry");
            return;
        }
        long ttl = message.getLong("ttlMs");
        // The subtraction check ensures that createdAt + 7 days + ttl cannot overflow a long
        // before the sum is compared.
        if (!"afterRead".equals(message.getString("expiryMode")) || !ttlValid(ttl) || createdAt > Long.MAX_VALUE - 604_800_000L - ttl || expiresAt != createdAt + 604_800_000L + ttl) throw new SecurityException("Invalid expiry");
        if (message.has("viewedAt") && !message.isNull("viewedAt")) {
            long viewedAt = message.getLong("viewedAt");
            // A message must be viewed within 7 days of creation, and the read deadline is then
            // exactly viewedAt + ttl. Before viewing, no readExpiresAt may be set.
            if (viewedAt < createdAt || viewedAt >= createdAt + 604_800_000L || message.getLong("readExpiresAt") != viewedAt + ttl) throw new SecurityException("Invalid read timer");
        } else if (message.has("readExpiresAt") && !message.isNull("readExpiresAt")) throw new SecurityException("Invalid timer");
    }
    static long deadline(JSONObject message) throws Exception {
        if (message.has("readExpiresAt") && !message.isNull("readExpiresAt")) return message.getLong("readExpiresAt");
        // With no read deadline, an afterRead message lives until createdAt + 7 days (expiresAt
        // minus ttl). A fixed-expiry message lives until its expiresAt.
        return message.getLong("expiresAt") - ("afterRead".equals(message.optString("expiryMode")) ? message.getLong("ttlMs") : 0);
    }
    static byte[] aad(JSONObject invitation, JSONObject message, String sender) throws Exception {
        String base = invitation.getString("id") + "|" + message.getString("id") + "|" + sender + "|" + message.getLong("createdAt") + "|" + message.getLong("expiresAt");
        // Prefix "2" marks fixed expiry and "3" marks afterRead, which adds the mode and ttl.
        // viewedAt and readExpiresAt are not bound, so they can be set later without breaking
        // decryption.
        String value = "afterRead".equals(message.optString("expiryMode")) ? "3|" + base + "|afterRead|" + message.getLong("ttlMs") : "2|" + base;
        return utf(value);
    }
    static JSONObject seal(JSONObject invitation, JSONObject message, String alias, String body) throws Exception { return sealBody(invitation, message, alias, body, null, null); }
    static JSONObject sealBody(JSONObject invitation, JSONObject message, String alias, String body, JSONObject attachment, JSONObject location) throws Exception { return sealBody(invitation, message, alias, body, attachment, location, null); }
    static JSONObject sealBody(JSONObject invitation, JSONObject message, String alias, String body, JSONObject attachment, JSONObject location, String replyToMessageID) throws Exception {
        timing(message);
        // The limit is 8000 UTF-8 bytes, not characters, so multibyte text reaches it sooner.
        if (utf(body).length > 8000) throw new IllegalArgumentException("Message too long");
        String role = invitation.getString("role");
        JSONObject payload = new JSONObject().put("authorID", author(invitation, role)).put("alias", alias).put("text", body);
        if (attachment != null) payload.put("attachment", attachment);
        if (location != null) payload.put("location", location);
        if (replyToMessageID != null) {
            // A reply target must be a canonical b64 of exactly 16 bytes.
            if (dec(replyToMessageID).length != 16) throw new SecurityException("Invalid reply");
            payload.put("replyToMessageID", replyToMessageID);
        }
        // Ratchet rooms send the built payload with the current time to RatchetV4.message, so the
        // AES-GCM path below is never used for them.
        if (invitation.has("ratchet")) return RatchetV4.message(invitation, message, payload, System.currentTimeMillis());
        byte[] iv = random(12); Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The sender encrypts under its own role's key, and open uses the key for the message's
        // sender field, so each direction has a separate key.
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key(invitation, "message/" + role), "AES"), new GCMParameterSpec(128, iv));
        cipher.updateAAD(aad(invitation, message, role)); byte[] encrypted = cipher.doFinal(utf(payload.toString()));
        // Blob layout is a 12-byte IV followed by the ciphertext, which ends with a 16-byte GCM
        // tag.
        byte[] blob = new byte[iv.length + encrypted.length]; System.arraycopy(iv, 0, blob, 0, iv.length); System.arraycopy(encrypted, 0, blob, iv.length, encrypted.length);
        // The message is copied through its JSON text so the caller's object is not changed, and
        // serverTime is dropped from the sealed copy.
        JSONObject sealed = new JSONObject(message.toString()); sealed.remove("serverTime");
        return sealed.put("sender", role).put("ciphertext", b64(blob));
    }
    static void validateRatchetBody(JSONObject invitation, String sender, JSONObject payload) throws Exception {
        String alias = payload.getString("alias");
        // Unlike join and accept, this rule caps the alias at 32 code points but does not reject a
        // blank one.
        RatchetV4.require(author(invitation, sender).equals(payload.getString("authorID")) && alias.codePointCount(0, alias.length()) <= 32 && utf(payload.getString("text")).length <= 8000);
        if (payload.has("replyToMessageID")) RatchetV4.require(dec(payload.getString("replyToMessageID")).length == 16);
        if (payload.has("location")) MediaController.validateLocation(payload.getJSONObject("location"));
        if (payload.has("attachment")) {
            // An attachment may not arrive together with a location.
            RatchetV4.require(!payload.has("location"));
            JSONObject attachment = payload.getJSONObject("attachment"); AttachmentCrypto.validate(attachment);
            RatchetV4.require(dec(attachment.getString("ratchetKey")).length == 32 && dec(attachment.getString("ratchetNonce")).length == 12 && dec(attachment.getString("ratchetDigest")).length == 32);
        }
    }
    static JSONObject open(JSONObject invitation, JSONObject message, long now) throws Exception {
        timing(message); String sender = message.getString("sender");
        if (!sender.equals("owner") && !sender.equals("guest")) throw new SecurityException("Invalid sender");
        // Clock skew of up to 5 seconds is tolerated for createdAt and viewedAt. A message whose
        // deadline is at or before now is refused.
        if (deadline(message) <= now || message.getLong("createdAt") > now + 5_000 || message.optLong("viewedAt", 0) > now + 5_000) throw new SecurityException("Expired message");
        if (invitation.has("ratchet")) return RatchetV4.message(invitation, message, null, now);
        byte[] blob = dec(message.getString("ciphertext"));
        // 28 bytes is the minimum blob: a 12-byte IV plus a 16-byte tag with an empty body.
        if (blob.length < 28 || blob.length > 24576) throw new SecurityException("Invalid message");
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key(invitation, "message/" + sender), "AES"), new GCMParameterSpec(128, Arrays.copyOf(blob, 12)));
        cipher.updateAAD(aad(invitation, message, sender));
        JSONObject plaintext = new JSONObject(new String(cipher.doFinal(Arrays.copyOfRange(blob, 12, blob.length)), StandardCharsets.UTF_8));
        String alias = plaintext.getString("alias");
        // The decrypted authorID must equal the one derived for the claimed sender role, so a
        // valid ciphertext re-labelled with the other role is refused.
        if (!MessageDigest.isEqual(utf(plaintext.getString("authorID")), utf(author(invitation, sender))) || utf(plaintext.getString("text")).length > 8000 || alias.codePointCount(0, alias.length()) > 32) throw new SecurityException("Invalid author");
        return plaintext;
    }
    /**
     * These are the only eight allowed TTLs, from 30 seconds to 1 hour.
     */
    static boolean ttlValid(long ttl) { return ttl == 30_000 || ttl == 60_000 || ttl == 180_000 || ttl == 300_000 || ttl == 600_000 || ttl == 900_000 || ttl == 1_800_000 || ttl == 3_600_000; }
}
