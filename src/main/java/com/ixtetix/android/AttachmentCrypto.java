package com.ixtetix.android;

import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/**
 * Seals a file as a 12-byte IV, the AES-256-GCM ciphertext and its 16-byte tag, so the sealed file
 * is 28 bytes longer than the plaintext: the size the ticket announced. The metadata rides inside
 * the encrypted message body. A plain personal room derives a per-message key from the room secret.
 * A ratchet room has no secret for that, and a group reseals its body for a new roster without
 * uploading the file again, so both carry a fresh random key, the IV and the plaintext digest in the
 * metadata as ratchetKey, ratchetNonce and ratchetDigest.
 */
final class AttachmentCrypto {
    static final int LIMIT = 20 * 1024 * 1024, OVERHEAD = 28;
    static final String INTEGRITY = "Проверка целостности файла не пройдена", EXPIRED = "Срок файла истёк", VOICE = "Некорректная аудиозапись", IMAGE = "Неизвестный формат изображения", TOO_LARGE = "Максимальный размер файла 20 МБ", INVALID = "Не удалось открыть файл";
    static final class Sealed { final byte[] bytes; final JSONObject metadata; Sealed(byte[] bytes, JSONObject metadata) { this.bytes = bytes; this.metadata = metadata; } }

    static byte[] sha256(byte[] value) throws Exception { return MessageDigest.getInstance("SHA-256").digest(value); }
    // The AAD binds the file to its room and message, so a sealed file cannot be served for another one.
    static Cipher cipher(int mode, byte[] key, byte[] iv, JSONObject room, String messageID) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        cipher.updateAAD(Crypto.utf("Independent/attachment/v1|" + room.getString("id") + "|" + messageID));
        return cipher;
    }
    /** Each sender role gets its own key for each message, derived like the message keys. */
    static byte[] derived(JSONObject room, String sender, String messageID) throws Exception { return Crypto.key(room, "attachment/" + sender + "/" + messageID); }

    /**
     * kind is "voice" or null; durationSeconds counts only for voice (0 otherwise). A file whose
     * first bytes are a photo gets kind "photo" and its imageType.
     */
    static Sealed seal(JSONObject room, JSONObject ticket, byte[] plain, String filename, String kind, double durationSeconds, boolean group) throws Exception {
        if (plain.length > LIMIT) throw new SecurityException(TOO_LARGE);
        boolean voice = "voice".equals(kind);
        if (kind != null && !voice) throw new IllegalArgumentException(INVALID);
        if (voice && !(durationSeconds > 0 && durationSeconds <= 600)) throw new SecurityException(VOICE);
        String id = ticket.getString("id"), type = voice ? null : imageType(plain);
        JSONObject metadata = new JSONObject().put("filename", safeFilename(filename)).put("byteCount", plain.length).put("kind", voice ? "voice" : type != null ? "photo" : "file").put("durationSeconds", voice ? durationSeconds : 0);
        if (type != null) metadata.put("imageType", type);
        boolean carried = group || room.has("ratchet");
        byte[] key = carried ? Crypto.random(32) : derived(room, room.getString("role"), id), iv = Crypto.random(12);
        try {
            byte[] sealed = Arrays.copyOf(iv, plain.length + OVERHEAD);
            cipher(Cipher.ENCRYPT_MODE, key, iv, room, id).doFinal(plain, 0, plain.length, sealed, 12);
            if (carried) metadata.put("ratchetKey", Crypto.b64(key)).put("ratchetNonce", Crypto.b64(iv)).put("ratchetDigest", Crypto.b64(sha256(plain)));
            metadata.put("sha256", Crypto.b64(sha256(sealed)));
            validate(metadata);
            return new Sealed(sealed, metadata);
        } finally { Arrays.fill(key, (byte) 0); }
    }

    static byte[] open(JSONObject room, JSONObject wire, JSONObject attachment, byte[] sealed, long now) throws Exception { return open(room, wire, attachment, sealed, now, false); }
    /**
     * Checks the metadata, that the message is still live at now, the sealed length and SHA-256,
     * then decrypts. A carried key must match the IV in the file and the plaintext digest, and a
     * photo must still be the type the metadata names.
     */
    static byte[] open(JSONObject room, JSONObject wire, JSONObject attachment, byte[] sealed, long now, boolean group) throws Exception {
        validate(attachment);
        if (Crypto.deadline(wire) <= now) throw new SecurityException(EXPIRED);
        String id = wire.getString("id");
        if (sealed == null || sealed.length != attachment.getInt("byteCount") + OVERHEAD || !MessageDigest.isEqual(sha256(sealed), Crypto.dec(attachment.getString("sha256")))) throw new SecurityException(INTEGRITY);
        boolean carried = group || room.has("ratchet");
        byte[] iv = Arrays.copyOf(sealed, 12), key;
        if (carried) {
            if (!attachment.has("ratchetKey") || !MessageDigest.isEqual(iv, Crypto.dec(attachment.getString("ratchetNonce")))) throw new SecurityException(INTEGRITY);
            key = Crypto.dec(attachment.getString("ratchetKey"));
        } else {
            String sender = wire.getString("sender");
            if (!sender.equals("owner") && !sender.equals("guest")) throw new SecurityException(INTEGRITY);
            key = derived(room, sender, id);
        }
        byte[] plain;
        try { plain = cipher(Cipher.DECRYPT_MODE, key, iv, room, id).doFinal(sealed, 12, sealed.length - 12); }
        catch (AEADBadTagException tampered) { throw new SecurityException(INTEGRITY); }
        finally { Arrays.fill(key, (byte) 0); }
        String failure = carried && !MessageDigest.isEqual(sha256(plain), Crypto.dec(attachment.getString("ratchetDigest"))) ? INTEGRITY : attachment.has("imageType") && !attachment.getString("imageType").equals(imageType(plain)) ? IMAGE : null;
        if (failure != null) { Arrays.fill(plain, (byte) 0); throw new SecurityException(failure); }
        return plain;
    }

    static boolean key(Object value, int length) { try { return value instanceof String && Crypto.dec((String) value).length == length; } catch (IllegalArgumentException e) { return false; } }
    /**
     * filename must already be safe, byteCount an integer up to 20 MB, sha256 a 32-byte digest,
     * kind file, photo (with imageType) or voice (0 < durationSeconds ≤ 600, no imageType). The key
     * fields come all together or not at all.
     */
    static void validate(JSONObject metadata) throws Exception {
        Object filename = metadata.opt("filename"), count = metadata.opt("byteCount"), kind = metadata.opt("kind"), duration = metadata.opt("durationSeconds"), type = metadata.opt("imageType");
        if (!(filename instanceof String) || ((String) filename).isEmpty() || !filename.equals(safeFilename((String) filename)) || !(count instanceof Integer || count instanceof Long) || !key(metadata.opt("sha256"), 32) || !(kind instanceof String) || !(duration instanceof Number)) throw new SecurityException(INVALID);
        long bytes = ((Number) count).longValue(); double seconds = ((Number) duration).doubleValue();
        if (bytes < 0) throw new SecurityException(INVALID);
        if (bytes > LIMIT) throw new SecurityException(TOO_LARGE);
        if (kind.equals("voice")) { if (type != null || !(seconds > 0 && seconds <= 600)) throw new SecurityException(VOICE); }
        else if (!(kind.equals("file") && type == null || kind.equals("photo") && type != null) || seconds != 0) throw new SecurityException(INVALID);
        if (type != null && !Arrays.asList("jpeg", "png", "gif", "webp", "heic").contains(type)) throw new SecurityException(IMAGE);
        boolean any = metadata.has("ratchetKey") || metadata.has("ratchetNonce") || metadata.has("ratchetDigest");
        if (any && !(key(metadata.opt("ratchetKey"), 32) && key(metadata.opt("ratchetNonce"), 12) && key(metadata.opt("ratchetDigest"), 32))) throw new SecurityException(INVALID);
    }

    static boolean at(byte[] data, int offset, String ascii) {
        if (data.length < offset + ascii.length()) return false;
        for (int i = 0; i < ascii.length(); i++) if ((data[offset + i] & 0xff) != ascii.charAt(i)) return false;
        return true;
    }
    static boolean heif(byte[] data, int offset) { for (String brand : new String[]{"heic", "heix", "heim", "heis", "hevc", "hevx"}) if (at(data, offset, brand)) return true; return false; }
    /** The photo type from the first bytes, or null when they are no photo. */
    static String imageType(byte[] data) {
        if (data == null) return null;
        if (at(data, 0, "\u00ff\u00d8\u00ff")) return "jpeg";
        if (at(data, 0, "\u0089PNG\r\n\u001a\n")) return "png";
        if (at(data, 0, "GIF87a") || at(data, 0, "GIF89a")) return "gif";
        if (at(data, 0, "RIFF") && at(data, 8, "WEBP")) return "webp";
        if (at(data, 4, "ftyp") && data.length >= 12) {
            if (heif(data, 8)) return "heic";
            // A generic HEIF major brand counts when a HEIC brand is among the compatible ones.
            if (at(data, 8, "mif1") || at(data, 8, "msf1")) {
                long size = ((data[0] & 0xffL) << 24) | ((data[1] & 0xff) << 16) | ((data[2] & 0xff) << 8) | (data[3] & 0xff);
                for (int offset = 16; offset + 4 <= Math.min(size, data.length); offset += 4) if (heif(data, offset)) return "heic";
            }
        }
        return null;
    }

    static String clean(String name) {
        StringBuilder builder = new StringBuilder();
        // Path separators, reserved characters, controls, format marks (bidi overrides) and lone surrogates become "_".
        name.codePoints().forEach(c -> { int type = Character.getType(c); builder.appendCodePoint(Character.isISOControl(c) || type == Character.FORMAT || type == Character.SURROGATE || "/\\:*?\"<>|".indexOf(c) >= 0 ? '_' : c); });
        String value = builder.toString().trim();
        while (value.startsWith(".")) value = value.substring(1).trim();
        if (value.codePointCount(0, value.length()) > 120) {
            // Long names keep an extension of up to 16 characters.
            int dot = value.lastIndexOf('.');
            String extension = dot > 0 && value.length() - dot <= 16 ? value.substring(dot) : "";
            value = value.substring(0, value.offsetByCodePoints(0, 120 - extension.codePointCount(0, extension.length()))) + extension;
        }
        return value.isEmpty() ? "File" : value;
    }
    /** Applied until nothing changes, so a safe name is its own safe name. */
    static String safeFilename(String name) {
        String value = clean(name == null ? "File" : name);
        for (String previous = null; !value.equals(previous); ) { previous = value; value = clean(value); }
        return value;
    }
}
