/*
 * Keeps a group's commit chain and uses it to seal and open group messages. create makes an
 * identity and a genesis commit through makeRoster. extend checks each commit's admin signature,
 * revision and hash link before appending it, and for a listed member it also opens that
 * revision's secret and directory. apply and joined both feed server-supplied commit lists through
 * extend. Joining spans both sides: parseInvitation checks the signed link, join seals the
 * applicant's keys to the admin, candidate opens them for the admin, and joined rebuilds the
 * record after approval. Messages are signed by their author and encrypted under a key derived
 * from the secret of the revision named in the wire.
 */
package com.ixtetix.android;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.hpke.HPKE;
import org.bouncycastle.crypto.hpke.HPKEContext;
import org.bouncycastle.crypto.hpke.HPKEContextWithEncapsulation;
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters;
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters;
import org.bouncycastle.crypto.signers.Ed25519Signer;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Group protocol. A group record is {id, endpoint, identity, adminKey, commits, secrets, directory,
 * creationPending?}. Commits are admin-signed envelopes {payload, signature}; the payload is
 * {groupID, previous?, roster {revision, members, adminID}, keys {memberID: sealed secret},
 * directory (encrypted)}. Every roster revision brings a fresh 32-byte group secret, sealed with
 * HPKE to each member's agreementKey; the record keeps those it could open in secrets, keyed by
 * the decimal revision, so a member reads the revisions it belonged to and no others.
 */
final class GroupCrypto {
    /**
     * Thrown by apply when a commit the record did not yet hold leaves this identity out of the
     * roster. It carries the group id.
     */
    static final class Removed extends Exception { final String groupID; Removed(String id) { super("Вы удалены из группы"); groupID = id; } }

    /**
     * Almost every structural or cryptographic check funnels through here, so a failed check
     * surfaces as one SecurityException with the same message, whatever failed.
     */
    static void require(boolean valid) { if (!valid) throw new SecurityException("Не удалось проверить группу"); }
    /**
     * Decodes the value and requires the exact byte length. Many callers discard the result and
     * use it only as a check.
     */
    static byte[] bytes(String value, int length) { byte[] decoded = Crypto.dec(value); require(decoded.length == length); return decoded; }
    static JSONObject copy(JSONObject value) throws Exception { return new JSONObject(value.toString()); }

    /**
     * Returns the first object in the array whose field is a string equal to value, or null if
     * none matches. Entries that are not objects are skipped.
     */
    static JSONObject find(JSONArray values, String field, String value) {
        for (int i = 0; i < values.length(); i++) { JSONObject item = values.optJSONObject(i); if (item != null && item.opt(field) instanceof String && item.opt(field).equals(value)) return item; }
        return null;
    }

    /** Deep equality: key order is ignored and numbers compare by value, so 5 (int) equals 5L. */
    static boolean equal(JSONObject a, JSONObject b) { return same(a, b); }
    static boolean same(Object a, Object b) {
        // Java null and JSONObject.NULL are treated as the same value.
        if (a == null || a == JSONObject.NULL) return b == null || b == JSONObject.NULL;
        if (a instanceof JSONObject) {
            // Equal key counts, plus every key of a being present in b with an equal value, mean
            // both objects have the same key set.
            if (!(b instanceof JSONObject) || ((JSONObject) a).length() != ((JSONObject) b).length()) return false;
            for (Iterator<String> keys = ((JSONObject) a).keys(); keys.hasNext();) { String key = keys.next(); if (!((JSONObject) b).has(key) || !same(((JSONObject) a).opt(key), ((JSONObject) b).opt(key))) return false; }
            return true;
        }
        if (a instanceof JSONArray) {
            if (!(b instanceof JSONArray) || ((JSONArray) a).length() != ((JSONArray) b).length()) return false;
            for (int i = 0; i < ((JSONArray) a).length(); i++) if (!same(((JSONArray) a).opt(i), ((JSONArray) b).opt(i))) return false;
            return true;
        }
        if (a instanceof Number) {
            if (!(b instanceof Number)) return false;
            // Numbers compare through BigDecimal of their text, so 5, 5L and 5.0 are equal. Text
            // BigDecimal cannot parse, such as NaN, falls back to string equality.
            try { return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString())) == 0; } catch (NumberFormatException nan) { return a.toString().equals(b.toString()); }
        }
        return a.equals(b);
    }

    // Ed25519 over "Independent/group-v1/<purpose>|" followed by the payload bytes.
    static byte[] labelled(String purpose, byte[] payload) {
        // The purpose is part of the signed bytes, so a signature made for "commit" does not
        // verify as "invitation" or "message".
        byte[] label = Crypto.utf("Independent/group-v1/" + purpose + "|"), message = Arrays.copyOf(label, label.length + payload.length);
        System.arraycopy(payload, 0, message, label.length, payload.length); return message;
    }
    static byte[] signature(String privateKey, String purpose, byte[] payload) {
        Ed25519Signer signer = new Ed25519Signer(); signer.init(true, new Ed25519PrivateKeyParameters(bytes(privateKey, 32), 0));
        byte[] message = labelled(purpose, payload); signer.update(message, 0, message.length); return signer.generateSignature();
    }
    static boolean verifies(String publicKey, String purpose, byte[] payload, byte[] signature) {
        Ed25519Signer verifier = new Ed25519Signer(); verifier.init(false, new Ed25519PublicKeyParameters(bytes(publicKey, 32), 0));
        // An Ed25519 signature is 64 bytes, and any other length is rejected. The length test
        // comes first in the condition, so verifySignature is only reached for 64-byte input.
        byte[] message = labelled(purpose, payload); verifier.update(message, 0, message.length); return signature.length == 64 && verifier.verifySignature(signature);
    }
    static JSONObject sign(JSONObject body, JSONObject identity, String purpose) throws Exception {
        // Payloads over 700,000 bytes are refused before signing.
        byte[] payload = Crypto.utf(body.toString()); require(payload.length <= 700_000);
        return new JSONObject().put("payload", Crypto.b64(payload)).put("signature", Crypto.b64(signature(identity.getString("signingPrivateKey"), purpose, payload)));
    }
    static JSONObject verify(JSONObject envelope, String publicKey, String purpose) throws Exception {
        // The length is checked on the encoded text before decoding. For example, 700,000 bytes
        // take 933,334 unpadded base64 characters, which is under the 950,000 bound.
        String encoded = envelope.getString("payload"); require(encoded.length() <= 950_000);
        // The payload is parsed as JSON only after its signature verifies.
        byte[] payload = Crypto.dec(encoded); require(verifies(publicKey, purpose, payload, Crypto.dec(envelope.getString("signature"))));
        return new JSONObject(new String(payload, StandardCharsets.UTF_8));
    }
    /**
     * Reads a payload without checking its signature. It is applied to commits already accepted
     * into the record, and in parseInvitation to find the key that is then used to verify.
     */
    static JSONObject unsigned(JSONObject envelope) throws Exception { return new JSONObject(new String(Crypto.dec(envelope.getString("payload")), StandardCharsets.UTF_8)); }

    // A member id is the first 16 bytes of SHA-256 over the raw signing key, so an id names one key.
    static String memberID(String signingKey) throws Exception { return Crypto.b64(Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(bytes(signingKey, 32)), 16)); }
    static JSONObject member(JSONObject identity) throws Exception {
        // The public signing key is derived from the stored private key rather than read from a
        // separate field.
        String signing = Crypto.b64(new Ed25519PrivateKeyParameters(bytes(identity.getString("signingPrivateKey"), 32), 0).generatePublicKey().getEncoded());
        return new JSONObject().put("id", memberID(signing)).put("signingKey", signing).put("agreementKey", Crypto.b64(RatchetV4.publicKey(identity.getString("agreementPrivateKey"))));
    }
    static JSONObject validMember(JSONObject value) throws Exception {
        // The agreement key must decode to 32 bytes, and the decoded value is discarded.
        String signing = value.getString("signingKey"), agreement = value.getString("agreementKey"); bytes(agreement, 32);
        // An entry must have exactly three fields, and its id must be the one derived from its
        // signing key.
        require(value.length() == 3 && value.getString("id").equals(memberID(signing)));
        // The entry is rebuilt from only those three fields.
        return new JSONObject().put("id", value.getString("id")).put("signingKey", signing).put("agreementKey", agreement);
    }
    // The close capability is bound to the token the way personal rooms bind theirs, so the server
    // checks it against the token hash it already holds.
    static JSONObject identity() throws Exception {
        // A fresh Ed25519 signing key and a fresh HPKE agreement key pair are generated, so each
        // call yields an unrelated identity.
        Ed25519PrivateKeyParameters signing = new Ed25519PrivateKeyParameters(Crypto.RNG); HPKE hpke = Crypto.hpke(); AsymmetricCipherKeyPair agreement = hpke.generatePrivateKey();
        String token = Crypto.rand(32);
        return new JSONObject().put("id", memberID(Crypto.b64(signing.generatePublicKey().getEncoded()))).put("token", token).put("closeToken", Crypto.hash("independent-close-v1:" + Crypto.hash(token)))
            .put("signingPrivateKey", Crypto.b64(signing.getEncoded())).put("agreementPrivateKey", Crypto.b64(hpke.serializePrivateKey(agreement.getPrivate())));
    }
    /**
     * Length is counted in code points, so 32 characters outside the BMP pass even though they
     * occupy 64 UTF-16 units.
     */
    static boolean alias(String value) { return !value.trim().isEmpty() && value.codePointCount(0, value.length()) <= 32; }

    /**
     * The head is the last commit. On an empty chain, getJSONObject(-1) throws.
     */
    static JSONObject head(JSONObject group) throws Exception { JSONArray commits = group.getJSONArray("commits"); return commits.getJSONObject(commits.length() - 1); }
    static JSONObject roster(JSONObject group) throws Exception { return unsigned(head(group)).getJSONObject("roster"); }
    /**
     * The hash covers both the payload and the signature, so a chain link fixes the exact signed
     * envelope.
     */
    static String hash(JSONObject commit) throws Exception { return Crypto.hash(commit.getString("payload") + "." + commit.getString("signature")); }
    /**
     * An identity is admin when the head roster's adminID equals its own id.
     */
    static boolean admin(JSONObject group) throws Exception { return roster(group).getString("adminID").equals(group.getJSONObject("identity").getString("id")); }

    static byte[] gcm(int mode, byte[] key, byte[] iv, byte[] aad, byte[] input) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding"); cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv)); cipher.updateAAD(aad); return cipher.doFinal(input);
    }
    // Blob layout as elsewhere: 12-byte IV, then ciphertext with its 16-byte tag.
    static String encrypt(byte[] key, byte[] aad, byte[] plain) throws Exception {
        // Each call draws a fresh 12-byte IV, so one key never reuses an IV through this path.
        byte[] iv = Crypto.random(12), sealed = gcm(Cipher.ENCRYPT_MODE, key, iv, aad, plain), blob = Arrays.copyOf(iv, 12 + sealed.length);
        System.arraycopy(sealed, 0, blob, 12, sealed.length); return Crypto.b64(blob);
    }
    /**
     * 28 bytes is the IV plus the tag, the smallest valid blob. Shorter input is refused before
     * the cipher runs.
     */
    static byte[] decrypt(byte[] key, byte[] aad, byte[] blob) throws Exception { require(blob.length >= 28); return gcm(Cipher.DECRYPT_MODE, key, Arrays.copyOf(blob, 12), aad, Arrays.copyOfRange(blob, 12, blob.length)); }
    /**
     * The directory key is derived from that revision's secret with the revision in its label, so
     * each revision has its own key.
     */
    static byte[] directoryKey(String secret, String groupID, int revision) throws Exception { return Crypto.derive(secret, groupID, "Independent/group-v1/directory/" + revision, 32); }
    /**
     * The HPKE info binds group, revision and member, so a sealed secret opens only in the slot it
     * was made for.
     */
    static byte[] secretInfo(String groupID, int revision, String memberID) { return Crypto.utf("Independent/group-v1/secret|" + groupID + "|" + revision + "|" + memberID); }

    /**
     * The next commit after head (the genesis when head is null), signed by the admin. A fresh
     * secret is sealed to each listed member, and the directory travels encrypted under it.
     */
    static JSONObject makeRoster(String groupID, JSONObject identity, JSONObject head, JSONArray members, JSONObject directory) throws Exception {
        // The genesis takes the caller as admin, and every later revision keeps the previous
        // adminID.
        JSONObject previous = head == null ? null : unsigned(head).getJSONObject("roster"); String adminID = previous == null ? identity.getString("id") : previous.getString("adminID");
        // revision is 1 for the genesis, otherwise the previous revision + 1. The group id must
        // decode to 16 bytes.
        int revision = previous == null ? 1 : previous.getInt("revision") + 1; bytes(groupID, 16);
        // The caller must be the admin, and its stored id must match the id derived from its own
        // keys.
        require(adminID.equals(identity.getString("id")) && adminID.equals(member(identity).getString("id")));
        JSONArray list = new JSONArray(); HashSet<String> ids = new HashSet<>(); boolean hasAdmin = false;
        // Each member is revalidated, and a repeated id fails because HashSet.add returns false.
        for (int i = 0; i < members.length(); i++) { JSONObject value = validMember(members.getJSONObject(i)); require(ids.add(value.getString("id"))); hasAdmin |= value.getString("id").equals(adminID); list.put(value); }
        // The admin must appear in the member list.
        require(hasAdmin);
        // A fresh 32-byte secret is drawn for every revision, so an older secret never opens a
        // newer one.
        String secret = Crypto.rand(32); HPKE hpke = Crypto.hpke(); JSONObject keys = new JSONObject();
        for (int i = 0; i < list.length(); i++) {
            JSONObject value = list.getJSONObject(i);
            // Each member gets a separate HPKE seal to its own agreementKey, with the per-member
            // info from secretInfo.
            HPKEContextWithEncapsulation sender = hpke.setupBaseS(hpke.deserializePublicKey(bytes(value.getString("agreementKey"), 32)), secretInfo(groupID, revision, value.getString("id")));
            byte[] sealed = sender.seal(Crypto.utf("Independent/group-v1/secret"), Crypto.dec(secret));
            keys.put(value.getString("id"), new JSONObject().put("encapsulatedKey", Crypto.b64(sender.getEncapsulation())).put("ciphertext", Crypto.b64(sealed)));
        }
        // Putting null removes the key in org.json, so the genesis payload has no "previous"
        // field, which is exactly what extend requires of revision 1.
        JSONObject payload = new JSONObject().put("groupID", groupID).put("previous", head == null ? null : hash(head))
            .put("roster", new JSONObject().put("revision", revision).put("members", list).put("adminID", adminID)).put("keys", keys)
            .put("directory", encrypt(directoryKey(secret, groupID, revision), Crypto.utf("Independent/group-v1/directory|" + groupID + "|" + revision), Crypto.utf(directory.toString())));
        // Signed under the "commit" purpose, which is the purpose extend verifies.
        return sign(payload, identity, "commit");
    }

    /**
     * Verifies one commit against the record's head and appends it. When this identity is listed
     * it opens its secret and the directory. Returns whether this identity is a member.
     */
    static boolean extend(JSONObject group, JSONObject commit) throws Exception {
        // The signature is checked against the adminKey already stored in the record, so a commit
        // signed by any other key is refused.
        JSONObject payload = verify(commit, group.getString("adminKey"), "commit"), roster = payload.getJSONObject("roster");
        JSONArray commits = group.getJSONArray("commits"); int revision = roster.getInt("revision"); String groupID = group.getString("id");
        require(payload.getString("groupID").equals(groupID));
        // An empty chain accepts only revision 1 with no previous. Otherwise, with a head at
        // revision 3, the commit must be revision 4 and previous must equal hash(head).
        if (commits.length() == 0) require(revision == 1 && !payload.has("previous"));
        else require(revision == unsigned(head(group)).getJSONObject("roster").getInt("revision") + 1 && payload.getString("previous").equals(hash(head(group))));
        JSONArray members = roster.getJSONArray("members"); HashSet<String> ids = new HashSet<>(); JSONObject adminMember = null;
        for (int i = 0; i < members.length(); i++) { JSONObject value = validMember(members.getJSONObject(i)); require(ids.add(value.getString("id"))); if (value.getString("id").equals(roster.getString("adminID"))) adminMember = value; }
        // The adminID entry must carry the stored adminKey, and there must be exactly one sealed
        // key per member.
        require(adminMember != null && adminMember.getString("signingKey").equals(group.getString("adminKey")) && payload.getJSONObject("keys").length() == ids.size());
        JSONObject identity = group.getJSONObject("identity"); String own = identity.getString("id");
        // The commit is appended before the membership check, so the record also keeps a commit
        // that drops this identity. apply then turns the false result into Removed.
        commits.put(copy(commit));
        if (!ids.contains(own)) return false;
        // This identity's roster entry must equal the entry derived from its own keys.
        JSONObject mine = find(members, "id", own); require(equal(validMember(mine), member(identity)));
        JSONObject sealed = payload.getJSONObject("keys").getJSONObject(own); HPKE hpke = Crypto.hpke();
        // The receiver rebuilds the same info as makeRoster, so a secret sealed for another member
        // or revision fails to open.
        HPKEContext receiver = hpke.setupBaseR(bytes(sealed.getString("encapsulatedKey"), 32), hpke.deserializePrivateKey(bytes(identity.getString("agreementPrivateKey"), 32), bytes(mine.getString("agreementKey"), 32)), secretInfo(groupID, revision, own));
        byte[] secret = receiver.open(Crypto.utf("Independent/group-v1/secret"), Crypto.dec(sealed.getString("ciphertext"))); require(secret.length == 32);
        // The secret is kept only in base64, and the raw bytes are zeroed.
        String encoded = Crypto.b64(secret); Arrays.fill(secret, (byte) 0);
        JSONObject directory = new JSONObject(new String(decrypt(directoryKey(encoded, groupID, revision), Crypto.utf("Independent/group-v1/directory|" + groupID + "|" + revision), Crypto.dec(payload.getString("directory"))), StandardCharsets.UTF_8));
        // The directory needs a non-blank name and a string name for every member id in the
        // roster.
        JSONObject names = directory.getJSONObject("names"); require(!directory.getString("name").trim().isEmpty());
        for (String id : ids) require(names.opt(id) instanceof String);
        JSONObject secrets = group.optJSONObject("secrets"); if (secrets == null) group.put("secrets", secrets = new JSONObject());
        // The secret is stored under the decimal revision. The directory is replaced by the newest
        // one opened.
        secrets.put(String.valueOf(revision), encoded); group.put("directory", directory);
        return true;
    }

    /**
     * Works on a copy, so if any commit fails, the caller's record is left unchanged.
     */
    static JSONObject apply(JSONObject group, JSONArray commits) throws Exception {
        JSONObject next = copy(group);
        for (int i = 0; i < commits.length(); i++) {
            JSONObject commit = commits.getJSONObject(i); JSONArray held = next.getJSONArray("commits"); boolean known = false;
            // A commit deep-equal to one already held is skipped, so overlapping commit lists can
            // be applied again. New commits go through extend in list order.
            for (int j = 0; j < held.length() && !known; j++) known = equal(held.getJSONObject(j), commit);
            if (!known && !extend(next, commit)) throw new Removed(group.getString("id"));
        }
        // Reaching here means every commit was accepted, so creationPending is cleared.
        return next.put("creationPending", false);
    }

    static JSONObject create(String name, String alias, String endpoint) throws Exception {
        // The name is trimmed first and must be 1 to 100 code points long.
        String title = name.trim();
        if (title.isEmpty() || title.codePointCount(0, title.length()) > 100) throw new IllegalArgumentException("Укажите имя до 100 символов");
        if (!alias(alias)) throw new SecurityException("Invalid alias");
        // The group id is 16 random bytes, which is the length makeRoster checks.
        JSONObject identity = identity(), self = member(identity); String id = Crypto.rand(16);
        JSONObject directory = new JSONObject().put("name", title).put("names", new JSONObject().put(self.getString("id"), alias));
        JSONObject group = new JSONObject().put("id", id).put("endpoint", endpoint).put("identity", identity).put("adminKey", self.getString("signingKey"))
            .put("commits", new JSONArray()).put("secrets", new JSONObject()).put("directory", directory).put("creationPending", true);
        // The genesis passes through extend like any other commit. It returns true because the
        // creator is the only member.
        require(extend(group, makeRoster(id, identity, null, new JSONArray().put(self), directory)));
        return group;
    }

    /** Link form: AppLinks.PAGE#group.<payload>.<signature>, both unpadded base64url. */
    static String link(JSONObject invitation) throws Exception {
        JSONObject signed = invitation.getJSONObject("signed");
        String link = AppLinks.PAGE + "#group." + signed.getString("payload") + "." + signed.getString("signature");
        // The full link is capped at 2,048 characters.
        require(link.length() <= 2048); return link;
    }

    static JSONObject parseInvitation(String link) throws Exception {
        // The -1 limit keeps empty trailing parts, so "abc." splits into two parts with an empty
        // signature rather than one part.
        String[] parts = AppLinks.payload(link, "group").split("\\.", -1);
        if (parts.length != 2) throw new IllegalArgumentException("Invalid invitation link.");
        JSONObject signed = new JSONObject().put("payload", parts[0]).put("signature", parts[1]);
        // The adminKey comes from the unverified payload and is then used to verify it. joined
        // later installs that same key as the group's adminKey.
        JSONObject body = verify(signed, unsigned(signed).getString("adminKey"), "invitation");
        // These checks only confirm decoded lengths, and the values are discarded.
        bytes(body.getString("groupID"), 16); bytes(body.getString("invitationID"), 16); bytes(body.getString("admissionToken"), 32); bytes(body.getString("adminAgreementKey"), 32); bytes(body.getString("rosterHash"), 32);
        long expiresAt = body.getLong("expiresAt");
        // revision must be at least 1, expiresAt must be positive and under the fixed bound, and
        // the endpoint must already equal its own Relay.transport form.
        require(body.getInt("revision") >= 1 && expiresAt > 0 && expiresAt <= 9_223_372_036_854_475_807L && body.getString("endpoint").equals(Relay.transport(body.getString("endpoint"))));
        return new JSONObject().put("signed", signed).put("body", body);
    }

    /** Twelve bytes derived from the key, printed as six groups of four hex digits. */
    static String code(String key) throws Exception {
        // Twelve derived bytes become 24 hex digits with a space after every second byte. For
        // example, bytes 0A 1B 2C 3D start the code as "0A1B 2C3D".
        byte[] value = Crypto.derive(key, "", "Independent/group-v1/code", 12); StringBuilder builder = new StringBuilder();
        for (int i = 0; i < 12; i++) { if (i > 0 && i % 2 == 0) builder.append(' '); builder.append(String.format(Locale.ROOT, "%02X", value[i] & 0xff)); }
        return builder.toString();
    }

    /**
     * The join info binds the group, the invitation and the admin key, so a request sealed for one
     * invitation does not open under another.
     */
    static byte[] joinInfo(String groupID, String invitationID, String adminAgreementKey) { return Crypto.utf("Independent/group-v1/join|" + groupID + "|" + invitationID + "|" + adminAgreementKey); }

    /**
     * The request carries memberID and tokenHash in the clear for the server; the name, the member
     * keys and the same tokenHash are sealed to the admin.
     */
    static JSONObject join(JSONObject invite, String alias) throws Exception {
        if (!alias(alias)) throw new SecurityException("Invalid alias");
        // The hash of the new identity's token is sent with the request.
        JSONObject body = invite.getJSONObject("body"), identity = identity(), self = member(identity); String tokenHash = Crypto.hash(identity.getString("token"));
        HPKE hpke = Crypto.hpke();
        // Sealed to the admin agreement key named in the signed invitation.
        HPKEContextWithEncapsulation sender = hpke.setupBaseS(hpke.deserializePublicKey(bytes(body.getString("adminAgreementKey"), 32)), joinInfo(body.getString("groupID"), body.getString("invitationID"), body.getString("adminAgreementKey")));
        byte[] ciphertext = sender.seal(Crypto.utf("Independent/group-v1/join"), Crypto.utf(new JSONObject().put("name", alias).put("member", self).put("tokenHash", tokenHash).toString()));
        JSONObject request = new JSONObject().put("memberID", self.getString("id")).put("tokenHash", tokenHash)
            .put("encapsulatedKey", Crypto.b64(sender.getEncapsulation())).put("ciphertext", Crypto.b64(ciphertext));
        // The returned object holds the new identity with its private keys, plus the invitation.
        // joined needs both once the request is approved.
        return new JSONObject().put("invitation", invite).put("identity", identity).put("request", request);
    }

    static JSONObject candidate(JSONObject group, JSONObject request) throws Exception {
        // Only the current admin can open join requests.
        require(admin(group));
        JSONObject identity = group.getJSONObject("identity"); String agreement = member(identity).getString("agreementKey"), invitationID = request.getString("invitationID");
        // The sealed request is capped at 4,096 bytes, and the invitation id must decode to 16
        // bytes.
        byte[] ciphertext = Crypto.dec(request.getString("ciphertext")); require(ciphertext.length <= 4096); bytes(invitationID, 16);
        HPKE hpke = Crypto.hpke();
        // The admin's agreement public key is recomputed from its own identity. Opening succeeds
        // only if it equals the key the invitation carried into joinInfo.
        HPKEContext receiver = hpke.setupBaseR(bytes(request.getString("encapsulatedKey"), 32), hpke.deserializePrivateKey(bytes(identity.getString("agreementPrivateKey"), 32), Crypto.dec(agreement)), joinInfo(group.getString("id"), invitationID, agreement));
        JSONObject join = new JSONObject(new String(receiver.open(Crypto.utf("Independent/group-v1/join"), ciphertext), StandardCharsets.UTF_8));
        String name = join.getString("name"); if (!alias(name)) throw new SecurityException("Invalid alias");
        JSONObject value = validMember(join.getJSONObject("member"));
        // The memberID and tokenHash sent in the clear must match the sealed ones, so what the
        // server sees agrees with what the admin approves.
        require(value.getString("id").equals(request.getString("memberID")) && join.getString("tokenHash").equals(request.getString("tokenHash")));
        return new JSONObject().put("name", name).put("member", value).put("invitationID", invitationID);
    }

    static JSONObject joined(JSONObject pending, JSONObject status) throws Exception {
        // Only an "approved" status proceeds. Anything else fails require.
        require("approved".equals(status.getString("status")));
        // The identity is copied, so the pending object is not changed by building the group.
        JSONObject body = pending.getJSONObject("invitation").getJSONObject("body"), identity = copy(pending.getJSONObject("identity"));
        JSONObject group = new JSONObject().put("id", body.getString("groupID")).put("endpoint", body.getString("endpoint")).put("identity", identity)
            .put("adminKey", body.getString("adminKey")).put("commits", new JSONArray()).put("secrets", new JSONObject());
        // member keeps only the result of the last extend, and anchored records whether the commit
        // at the invited revision hashes to rosterHash.
        JSONArray commits = status.getJSONArray("commits"); boolean member = false, anchored = false;
        for (int i = 0; i < commits.length(); i++) {
            JSONObject commit = commits.getJSONObject(i); member = extend(group, commit);
            if (unsigned(commit).getJSONObject("roster").getInt("revision") == body.getInt("revision")) anchored = hash(commit).equals(body.getString("rosterHash"));
        }
        // The group is returned only if the chain contains the invited roster hash, the last
        // commit lists this identity, the head roster holds it, and a directory was opened.
        require(anchored && member && find(roster(group).getJSONArray("members"), "id", identity.getString("id")) != null && group.has("directory"));
        return group;
    }

    // Crypto.aad with the revision appended: viewedAt and readExpiresAt stay outside.
    static byte[] aad(JSONObject group, JSONObject wire, String sender, int revision) throws Exception {
        // Appending the revision to the AAD ties each ciphertext to the roster revision it names.
        return Crypto.utf(new String(Crypto.aad(group, wire, sender), StandardCharsets.UTF_8) + "|" + revision);
    }
    static byte[] messageKey(JSONObject group, int revision) throws Exception {
        // The secret for that revision must be held. So a member cannot derive keys for revisions
        // it was never in, such as those before it joined.
        String secret = group.getJSONObject("secrets").optString(String.valueOf(revision), null); require(secret != null);
        return Crypto.derive(secret, group.getString("id"), "Independent/group-v1/message/" + revision, 32);
    }

    static JSONObject seal(JSONObject group, JSONObject ticket, String text, String type) throws Exception {
        String own = group.getJSONObject("identity").getString("id");
        // The alias comes from the directory entry for this identity, and is empty when there is
        // none.
        return sealBody(group, ticket, new JSONObject().put("alias", group.getJSONObject("directory").getJSONObject("names").optString(own, "")).put("text", text));
    }

    /** What the author signs: the AAD, "|", then the body JSON. */
    static byte[] signed(byte[] associated, byte[] content) {
        byte[] signed = Arrays.copyOf(associated, associated.length + 1 + content.length);
        // The '|' separator sits between the AAD and the body JSON, matching the layout the
        // receiver rebuilds in open.
        signed[associated.length] = '|'; System.arraycopy(content, 0, signed, associated.length + 1, content.length); return signed;
    }
    /**
     * The plaintext is the author's 64-byte signature over the AAD and the body, then the body JSON.
     */
    static JSONObject sealBody(JSONObject group, JSONObject ticket, JSONObject body) throws Exception {
        Crypto.timing(ticket);
        JSONObject identity = group.getJSONObject("identity"); String own = identity.getString("id");
        // A supplied authorID must be this identity, and the payload always carries this
        // identity's id.
        if (body.has("authorID")) require(own.equals(body.getString("authorID")));
        String text = body.getString("text"), alias = body.getString("alias");
        // The text is limited to 8,000 UTF-8 bytes and the alias to 32 code points. open enforces
        // the same limits.
        if (Crypto.utf(text).length > 8000) throw new IllegalArgumentException("Message too long");
        require(alias.codePointCount(0, alias.length()) <= 32);
        JSONObject payload = new JSONObject().put("authorID", own).put("alias", alias).put("text", text);
        // Optional fields are copied only when present and not null. A reply id must also decode
        // to 16 bytes.
        if (body.has("attachment") && !body.isNull("attachment")) payload.put("attachment", body.getJSONObject("attachment"));
        if (body.has("location") && !body.isNull("location")) payload.put("location", body.getJSONObject("location"));
        if (body.has("replyToMessageID") && !body.isNull("replyToMessageID")) { bytes(body.getString("replyToMessageID"), 16); payload.put("replyToMessageID", body.getString("replyToMessageID")); }
        // The message is sealed under the head revision, and the sender must be in that roster.
        JSONObject roster = roster(group); int revision = roster.getInt("revision"); require(find(roster.getJSONArray("members"), "id", own) != null);
        // serverTime is dropped. sender and revision are added before the AAD is built, so both
        // are authenticated.
        JSONObject wire = copy(ticket); wire.remove("serverTime"); wire.put("sender", own).put("revision", revision);
        byte[] associated = aad(group, wire, own, revision), content = Crypto.utf(payload.toString());
        // The plaintext is the 64-byte signature followed by the body bytes, so open can split it
        // at offset 64.
        byte[] plain = Arrays.copyOf(signature(identity.getString("signingPrivateKey"), "message", signed(associated, content)), 64 + content.length); System.arraycopy(content, 0, plain, 64, content.length);
        // The sealed blob may not exceed 24,576 bytes, the same upper bound open accepts.
        String ciphertext = encrypt(messageKey(group, revision), associated, plain); require(Crypto.dec(ciphertext).length <= 24576);
        return wire.put("ciphertext", ciphertext);
    }

    static JSONObject open(JSONObject group, JSONObject wire, long now) throws Exception {
        Crypto.timing(wire);
        // A message is refused once past its deadline, or if createdAt or viewedAt is more than 5
        // seconds ahead of now.
        if (Crypto.deadline(wire) <= now || wire.getLong("createdAt") > now + 5_000 || wire.optLong("viewedAt", 0) > now + 5_000) throw new SecurityException("Expired message");
        // The sender must decode to a 16-byte member id.
        String sender = wire.getString("sender"); int revision = wire.getInt("revision"); bytes(sender, 16);
        byte[] blob = Crypto.dec(wire.getString("ciphertext"));
        // IV, tag and signature make 92 bytes around an empty body.
        if (blob.length < 28 + 64 || blob.length > 24576) throw new SecurityException("Invalid message");
        JSONObject author = null; JSONArray commits = group.getJSONArray("commits");
        // Commits are scanned newest first. The first roster with the wire's revision decides: if
        // the sender is not listed there, the check fails at once.
        for (int i = commits.length() - 1; i >= 0 && author == null; i--) {
            JSONObject roster = unsigned(commits.getJSONObject(i)).getJSONObject("roster");
            if (roster.getInt("revision") == revision) { author = find(roster.getJSONArray("members"), "id", sender); require(author != null); }
        }
        // A revision that no held commit carries is refused.
        require(author != null);
        // A GCM tag failure surfaces as the cipher's own exception, not through require.
        byte[] associated = aad(group, wire, sender, revision), plain = decrypt(messageKey(group, revision), associated, blob), content = Arrays.copyOfRange(plain, 64, plain.length);
        // The author's signature must cover the same AAD and body, so a valid body cannot be moved
        // to another wire.
        require(verifies(author.getString("signingKey"), "message", signed(associated, content), Arrays.copyOf(plain, 64)));
        JSONObject body = new JSONObject(new String(content, StandardCharsets.UTF_8)); String alias = body.getString("alias");
        // The authorID inside the body must equal the wire's sender, and the text and alias limits
        // from sealBody are enforced again.
        if (!sender.equals(body.getString("authorID")) || Crypto.utf(body.getString("text")).length > 8000 || alias.codePointCount(0, alias.length()) > 32) throw new SecurityException("Invalid author");
        return body;
    }
}
