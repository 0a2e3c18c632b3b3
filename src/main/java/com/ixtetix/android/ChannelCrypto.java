/*
 * Signs, verifies and validates channel data. Manifests and posts travel as envelopes that hold a
 * base64 JSON payload and an Ed25519 signature over that payload, prefixed with a purpose label.
 * descriptor checks a channel's manifest against its public key and against the ID derived from
 * that key. feed builds on descriptor to verify each post, the pinned post and the view counts,
 * then returns a rebuilt structure. Every check goes through require, so any broken rule ends the
 * whole call with a SecurityException instead of a partial result.
 */
package com.ixtetix.android;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashSet;

import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters;
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters;
import org.bouncycastle.crypto.signers.Ed25519Signer;
import org.json.JSONArray;
import org.json.JSONObject;

final class ChannelCrypto {
    /**
     * Upper bound, 2^53 − 1, for subscriber and view counts, checked in descriptor, feed and
     * ChannelRepository.view.
     */
    static final long MAX_COUNT = 9_007_199_254_740_991L;

    /**
     * A false condition becomes a SecurityException with one fixed message, so callers cannot tell
     * which rule failed.
     */
    static void require(boolean valid) throws Exception { if (!valid) throw new SecurityException("Не удалось проверить канал"); }

    static JSONObject keys() throws Exception {
        Ed25519PrivateKeyParameters privateKey = new Ed25519PrivateKeyParameters(Crypto.RNG);
        return new JSONObject()
            .put("privateKey", Crypto.b64(privateKey.getEncoded()))
            .put("publicKey", Crypto.b64(privateKey.generatePublicKey().getEncoded()));
    }

    /**
     * The channel ID is the first 16 bytes of the SHA-256 of the 32-byte public key,
     * base64-encoded. manifest requires the manifest's id to equal it, which ties the ID to the
     * key.
     */
    static String id(String publicKey) throws Exception {
        byte[] key = Crypto.dec(publicKey);
        require(key.length == 32);
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(key);
        return Crypto.b64(Arrays.copyOf(digest, 16));
    }

    /**
     * Builds the bytes that are signed: a label, the purpose and a bar, then the payload. For
     * purpose post the message starts with Independent/channel-v1/post| followed by the JSON
     * bytes, so a manifest signature does not verify as a post signature.
     */
    static byte[] signed(byte[] payload, String purpose) {
        byte[] label = Crypto.utf("Independent/channel-v1/" + purpose + "|");
        byte[] message = new byte[label.length + payload.length];
        System.arraycopy(label, 0, message, 0, label.length);
        System.arraycopy(payload, 0, message, label.length, payload.length);
        return message;
    }

    /**
     * Signs the exact UTF-8 bytes of value.toString() and ships those same bytes, so the verifier
     * checks the bytes it received rather than a re-serialised copy.
     */
    static JSONObject sign(JSONObject value, String privateKey, String purpose) throws Exception {
        byte[] payload = Crypto.utf(value.toString());
        byte[] key = Crypto.dec(privateKey);
        require(key.length == 32 && payload.length <= 700_000);
        Ed25519Signer signer = new Ed25519Signer();
        signer.init(true, new Ed25519PrivateKeyParameters(key, 0));
        byte[] message = signed(payload, purpose);
        signer.update(message, 0, message.length);
        return new JSONObject().put("payload", Crypto.b64(payload)).put("signature", Crypto.b64(signer.generateSignature()));
    }

    static JSONObject decode(JSONObject envelope, String publicKey, String purpose) throws Exception {
        String encodedPayload = envelope.getString("payload");
        // Bounds the base64 text before decoding, so an oversized envelope is refused without
        // allocating its bytes.
        require(encodedPayload.length() <= 950_000);
        byte[] payload = Crypto.dec(encodedPayload), key = Crypto.dec(publicKey), signature = Crypto.dec(envelope.getString("signature"));
        require(payload.length <= 700_000 && key.length == 32 && signature.length == 64);
        Ed25519Signer verifier = new Ed25519Signer();
        verifier.init(false, new Ed25519PublicKeyParameters(key, 0));
        byte[] message = signed(payload, purpose);
        verifier.update(message, 0, message.length);
        // The payload is parsed as JSON only after the signature has verified.
        require(verifier.verifySignature(signature));
        return new JSONObject(new String(payload, StandardCharsets.UTF_8));
    }

    static boolean slugOK(String slug) { return slug.matches("[a-z][a-z0-9_]{3,31}"); }

    static String slug(String value) throws Exception {
        String text = value.trim();
        if (text.startsWith("@")) text = text.substring(1);
        if (slugOK(text)) return text;
        URI uri = new URI(text);
        require(uri.getUserInfo() == null && uri.getQuery() == null && uri.getFragment() == null);
        String path = uri.getPath();
        if ("independent".equals(uri.getScheme()) && "channel".equals(uri.getHost()) && uri.getPort() == -1) path = path.substring(1);
        else {
            require("https".equals(uri.getScheme()) && (uri.getPort() == -1 || uri.getPort() == 443)
                && ("relay.example".equalsIgnoreCase(uri.getHost()) || "mirror.example".equalsIgnoreCase(uri.getHost())) && path.startsWith("/c/"));
            path = path.substring(3);
        }
        require(slugOK(path));
        return path;
    }

    static boolean website(String value) {
        try { URI uri = new URI(value); return value.length() <= 256 && "https".equals(uri.getScheme()) && uri.getHost() != null && uri.getUserInfo() == null; }
        catch (Exception ignored) { return false; }
    }

    /**
     * An absent or null field passes. Otherwise the encoded length is capped first, at 80,004
     * characters for 60,000 bytes, and the decoded bytes must fit maxBytes and carry the JPEG
     * markers.
     */
    static void photo(JSONObject value, String field, int maxBytes) throws Exception {
        if (!value.has(field) || value.isNull(field)) return;
        String encoded = value.getString(field);
        require(encoded.length() <= maxBytes * 4 / 3 + 4);
        byte[] bytes = Crypto.dec(encoded);
        // JPEG start (FF D8) and end (FF D9) markers
        require(bytes.length >= 4 && bytes.length <= maxBytes && (bytes[0] & 255) == 255 && (bytes[1] & 255) == 216
            && (bytes[bytes.length - 2] & 255) == 255 && (bytes[bytes.length - 1] & 255) == 217);
    }

    static void manifest(JSONObject value, String publicKey) throws Exception {
        require(value.getString("id").equals(id(publicKey)) && slugOK(value.getString("slug")) && !value.getString("name").trim().isEmpty()
            && value.getString("name").length() <= 80 && value.getString("summary").length() <= 600 && value.getLong("revision") > 0);
        // An empty website is allowed; anything else must pass website.
        String site = value.getString("website"); require(site.isEmpty() || website(site));
        photo(value, "logo", 60_000);
        if (value.has("pinnedID") && !value.isNull("pinnedID")) require(Crypto.dec(value.getString("pinnedID")).length == 16);
    }

    /**
     * The manifest envelope is verified with the descriptor's own publicKey. The outer id must
     * then match the manifest id, and the subscriber count must lie in 0..MAX_COUNT. Returns the
     * decoded manifest.
     */
    static JSONObject descriptor(JSONObject value) throws Exception {
        String publicKey = value.getString("publicKey");
        JSONObject manifest = decode(value.getJSONObject("manifest"), publicKey, "manifest");
        manifest(manifest, publicKey);
        require(value.getString("id").equals(manifest.getString("id")) && value.getLong("subscribers") >= 0 && value.getLong("subscribers") <= MAX_COUNT);
        return manifest;
    }

    static void post(JSONObject value, String channelID) throws Exception {
        require(value.getString("channelID").equals(channelID) && Crypto.dec(value.getString("id")).length == 16
            && value.getLong("revision") > 0 && value.getLong("createdAt") > 0 && value.getString("title").length() <= 180 && value.getString("text").length() <= 12_000);
        photo(value, "photo", 450_000);
        // A deleted post must have a blank title, blank text and no photo. A live post needs a
        // non-blank title, non-blank text or a photo.
        if (value.getBoolean("deleted")) require(value.getString("title").isEmpty() && value.getString("text").isEmpty() && value.isNull("photo"));
        else require(!value.getString("title").trim().isEmpty() || !value.getString("text").trim().isEmpty() || !value.isNull("photo"));
    }

    /**
     * Allows at most 12 posts. Each must be signed with the channel key under purpose post, must
     * not be deleted and must have a unique id; ids.add returns false on a repeat.
     */
    static JSONObject feed(JSONObject value) throws Exception {
        JSONObject manifest = descriptor(value); JSONArray posts = new JSONArray(); JSONArray array = value.getJSONArray("posts");
        require(array.length() <= 12); HashSet<String> ids = new HashSet<>();
        String publicKey = value.getString("publicKey"), channelID = value.getString("id");
        for (int index = 0; index < array.length(); index++) {
            JSONObject post = decode(array.getJSONObject(index), publicKey, "post"); post(post, channelID);
            require(!post.getBoolean("deleted") && ids.add(post.getString("id"))); posts.put(post);
        }
        JSONObject pinned = null;
        if (value.has("pinned") && !value.isNull("pinned")) {
            pinned = decode(value.getJSONObject("pinned"), publicKey, "post"); post(pinned, channelID);
            // The pinned post must be the one the signed manifest names in pinnedID.
            require(!pinned.getBoolean("deleted") && pinned.getString("id").equals(manifest.optString("pinnedID"))); ids.add(pinned.getString("id"));
        }
        JSONObject rawCounts = value.optJSONObject("viewCounts"); if (rawCounts == null) rawCounts = new JSONObject();
        // Counts are kept only for the verified IDs, the pinned one included. A missing count
        // becomes 0.
        JSONObject counts = new JSONObject(); for (String id : ids) { long views = rawCounts.optLong(id, 0); require(views >= 0 && views <= MAX_COUNT); counts.put(id, views); }
        if (!value.isNull("next")) require(value.getLong("next") > 0);
        return new JSONObject().put("descriptor", new JSONObject().put("id", channelID).put("publicKey", publicKey).put("manifest", value.getJSONObject("manifest"))
                .put("subscribers", value.getLong("subscribers"))).put("manifest", manifest).put("posts", posts).put("pinned", pinned).put("next", value.opt("next"))
                .put("viewCounts", counts).put("approximateViewIDs", value.optJSONArray("approximateViewIDs"));
    }

    /**
     * A token for each viewer and post: an HMAC keyed by the 32-byte viewer key over a fixed label
     * plus the post ID.
     */
    static String readerToken(String viewerKey, String postID) throws Exception {
        byte[] key = Crypto.dec(viewerKey); require(key.length == 32 && Crypto.dec(postID).length == 16);
        return Crypto.b64(Crypto.hmac(key, Crypto.utf("Independent/channel-view-v1|" + postID)));
    }
}
