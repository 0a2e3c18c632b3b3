/*
 * Seals and opens encrypted call signalling messages with AES-GCM. seal validates a payload and
 * wraps it in an envelope with a random id, the sender's role and a 60-second life. It encrypts
 * the payload under a key chosen by id and sender role. open checks the envelope's times and
 * sizes, decrypts, and validates the payload again. The header fields are authenticated data, so
 * changing any of them makes doFinal fail. Failed checks throw SecurityException through require.
 */
package com.ixtetix.android;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

final class CallCrypto {
    static void require(boolean valid) throws Exception { if (!valid) throw new SecurityException("Некорректный сигнал звонка"); }
    /**
     * Accepts only four kinds and caps each field's encoded size. Answers must also carry an
     * offerHash that Crypto.dec turns into 32 bytes. Candidates need sdpMLineIndex from 0 to 15,
     * and their sdpMid may be null.
     */
    static void validate(JSONObject payload) throws Exception {
        String kind = payload.getString("kind");
        switch (kind) {
            case "offer", "answer" -> {
                require(!payload.getString("sdp").isEmpty() && Crypto.utf(payload.getString("sdp")).length <= 32_768);
                if ("answer".equals(kind)) require(Crypto.dec(payload.getString("offerHash")).length == 32);
            }
            case "candidate" -> require(!payload.getString("sdp").isEmpty()
                && Crypto.utf(payload.getString("sdp")).length <= 4_096
                && (payload.isNull("sdpMid") || Crypto.utf(payload.getString("sdpMid")).length <= 64)
                && payload.getInt("sdpMLineIndex") >= 0
                && payload.getInt("sdpMLineIndex") < 16);
            case "end" -> require(Arrays.asList("ended", "cancelled", "declined", "busy", "failed", "timeout", "erased").contains(payload.getString("reason")));
            default -> throw new SecurityException("Неизвестный сигнал звонка");
        }
    }
    /**
     * Joins the call id, the id argument and the envelope's sender, id, kind and both timestamps
     * with | so that every header field is authenticated.
     */
    static byte[] aad(JSONObject call, String id, JSONObject env) throws Exception {
        return Crypto.utf("Independent/call/v1|" + call.getString("id") + "|" + id + "|" + env.getString("sender") + "|" + env.getString("id") + "|" + env.getString("kind") + "|" + env.getLong("createdAt") + "|" + env.getLong("expiresAt"));
    }
    /**
     * The role is part of the key label, so owner and guest messages under one id use different
     * keys. id must give 16 bytes.
     */
    static byte[] key(JSONObject call, String id, String role) throws Exception {
        require(Crypto.dec(id).length == 16 && Arrays.asList("owner", "guest").contains(role));
        return Crypto.key(call, "call/v1/" + id + "/" + role);
    }
    static JSONObject seal(JSONObject payload, JSONObject call, String id, long now) throws Exception {
        validate(payload);
        // Keeps now + 60,000 from overflowing long.
        require(now >= 0 && now <= Long.MAX_VALUE - 60_000);
        byte[] plain = Crypto.utf(payload.toString());
        // 24,548 plaintext bytes plus the 12-byte IV and the 16-byte tag come to 24,576, the
        // largest input open accepts.
        require(plain.length <= 24_548);
        JSONObject env = new JSONObject().put("id", Crypto.rand(16)).put("kind", payload.getString("kind"))
                .put("sender", call.getString("role")).put("createdAt", now).put("expiresAt", now + 60_000);
        byte[] iv = Crypto.random(12);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key(call, id, env.getString("sender")), "AES"), new GCMParameterSpec(128, iv));
        cipher.updateAAD(aad(call, id, env));
        byte[] output = cipher.doFinal(plain);
        // The output is the IV followed by the GCM output with its tag, and open splits it at byte
        // 12.
        byte[] ciphertext = new byte[iv.length + output.length];
        System.arraycopy(iv, 0, ciphertext, 0, iv.length);
        System.arraycopy(output, 0, ciphertext, iv.length, output.length);
        return env.put("ciphertext", Crypto.b64(ciphertext));
    }
    static JSONObject open(JSONObject env, JSONObject call, String id, long now) throws Exception {
        long created = env.getLong("createdAt"), expiry = env.getLong("expiresAt");
        // Expiry must be exactly created + 60,000 and still after now, and created may be at most
        // 5,000 ms ahead of now. For example, with now = 1,000,000 created may go up to 1,005,000.
        // A created of 940,000 is rejected, since its expiry of 1,000,000 is not after now.
        require(now >= 0 && now <= Long.MAX_VALUE - 5_000 && created >= 0 && created <= Long.MAX_VALUE - 60_000
                && expiry == created + 60_000 && expiry > now && created <= now + 5_000 && Crypto.dec(env.getString("id")).length == 16);
        byte[] input = Crypto.dec(env.getString("ciphertext"));
        // 29 bytes is the 12-byte IV, the 16-byte tag and at least one byte of ciphertext.
        require(input.length >= 29 && input.length <= 24_576);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key(call, id, env.getString("sender")), "AES"), new GCMParameterSpec(128, Arrays.copyOf(input, 12)));
        cipher.updateAAD(aad(call, id, env));
        String plain = new String(cipher.doFinal(Arrays.copyOfRange(input, 12, input.length)), StandardCharsets.UTF_8);
        JSONObject payload = new JSONObject(plain);
        // The inner kind must match the authenticated outer kind before the payload is validated.
        require(payload.getString("kind").equals(env.getString("kind")));
        validate(payload);
        return payload;
    }
}
