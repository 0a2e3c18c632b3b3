/*
 * Keeps the app's PIN lock state in a JSON document read from a Store once at construction and
 * replaced through persist, which writes first and only then swaps the in-memory copy. The normal
 * and emergency PINs are each stretched with PBKDF2 over one shared salt, and submit compares the
 * derived key against both. An emergency match, or network loss with offline deletion on, records
 * an erasePending flag and any relay close commands before the Host wipes chats, so
 * recoverPendingErase can finish an interrupted wipe on the next foreground, network, submit or
 * sync call. synchronizeClosures later drains that command queue through a ClosureSender while not
 * holding the lock.
 */
package com.ixtetix.android;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

final class SecurityController {
    enum Result { NORMAL, EMERGENCY, WRONG }

    interface Store {
        JSONObject read() throws Exception;
        void write(JSONObject data) throws Exception;
    }

    interface Clock { long now(); }

    /**
     * suspendSensitiveWork defaults to stopSensitiveWork, so lock stops the same work an erase
     * does unless a host overrides it.
     */
    interface Host {
        JSONObject snapshot() throws Exception;
        void stopSensitiveWork();
        void eraseChats() throws Exception;
        default void suspendSensitiveWork() { stopSensitiveWork(); }
    }

    /**
     * Returning false or throwing leaves the command queued for the next synchronizeClosures call.
     */
    interface ClosureSender {
        boolean close(String endpoint, String path, String capability) throws Exception;
    }

    private final Store store;
    private final Host host;
    private final Clock clock;
    /**
     * Replaced only by persist after a successful write, so a failed write leaves the previous
     * state in effect.
     */
    private JSONObject data;
    /**
     * These two flags are never stored, so a new controller starts locked and without a confirmed
     * network.
     */
    private boolean unlocked = false;
    private boolean networkReady = false;

    SecurityController(Store store, Host host) throws Exception {
        this(store, host, () -> System.currentTimeMillis());
    }

    SecurityController(Store store, Host host, Clock clock) throws Exception {
        this.store = store;
        this.host = host;
        this.clock = clock;
        this.data = store.read();
        // Corrupt settings make the constructor throw instead of running with them.
        validate();
    }

    private void validate() throws Exception {
        if (data.has("pin")) {
            JSONObject value = data.getJSONObject("pin");
            // Each value must decode to 32 bytes, matching the 32-byte salt from configure and the
            // 256-bit key from derive.
            if (Crypto.dec(value.getString("salt")).length != 32
                || Crypto.dec(value.getString("normal")).length != 32
                || Crypto.dec(value.getString("emergency")).length != 32) throw new SecurityException("Повреждены настройки защиты");
        }
        // The 0 to 20 range matches the cap applied in reserveAttempt.
        if (data.optInt("failures", 0) < 0 || data.optInt("failures", 0) > 20 || data.optLong("retryAfter", 0) < 0)
            throw new SecurityException("Повреждены настройки защиты");
        // getJSONArray throws when commands exists but is not an array, so a malformed queue fails
        // validation.
        if (data.has("commands")) data.getJSONArray("commands");
    }

    /**
     * The string round trip gives a deep copy, so edits reach data only through persist.
     */
    private JSONObject copy() throws Exception { return new JSONObject(data.toString()); }
    private void persist(JSONObject value) throws Exception { store.write(value); data = value; }

    synchronized boolean needsSetup() { return !data.has("pin"); }
    synchronized boolean entryRequired() { return !data.optBoolean("skipEntryPIN", false); }
    synchronized boolean offlineEnabled() { return data.optBoolean("offlineEnabled", false); }
    synchronized boolean pendingErase() { return data.optBoolean("erasePending", false); }
    /**
     * With offline deletion on, chats also need a network signal received since the last
     * foreground.
     */
    synchronized boolean canShowChats() { return unlocked && !pendingErase() && !needsSetup() && (!offlineEnabled() || networkReady); }
    synchronized long retryAfter() { return data.optLong("retryAfter", 0); }

    synchronized void lock() {
        unlocked = false;
        host.suspendSensitiveWork();
    }

    synchronized void enterForeground() throws Exception {
        unlocked = false;
        // In offline mode the network must be confirmed again through networkAvailable, so this
        // method does not auto-unlock.
        if (offlineEnabled()) networkReady = false;
        recoverPendingErase();
        if (!needsSetup() && !entryRequired() && !offlineEnabled()) unlocked = true;
    }

    synchronized void networkAvailable() throws Exception {
        networkReady = true;
        recoverPendingErase();
        // Unlocks only when the entry PIN is skipped; otherwise submit still has to succeed.
        if (!needsSetup() && !entryRequired()) unlocked = true;
    }

    /**
     * Exactly four ASCII digits; anything else, including null, never reaches derive.
     */
    static boolean validPIN(String pin) { return pin != null && pin.matches("[0-9]{4}"); }

    static byte[] derive(String pin, byte[] salt) throws Exception {
        // 210,000 iterations producing a 256-bit key, the 32 bytes validate expects.
        PBEKeySpec spec = new PBEKeySpec(pin.toCharArray(), salt, 210_000, 256);
        try { return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded(); }
        finally {
            // Runs even if key generation throws, so the spec's copy of the PIN is always cleared.
            spec.clearPassword();
        }
    }

    /**
     * Returns 0 for no match or a malformed PIN, 1 for normal, 2 for emergency; both comparisons
     * run with MessageDigest.isEqual before choosing, and emergency wins.
     */
    private int match(String pin) throws Exception {
        if (!validPIN(pin)) return 0;
        JSONObject value = data.getJSONObject("pin");
        byte[] derived = derive(pin, Crypto.dec(value.getString("salt")));
        try {
            boolean normal = MessageDigest.isEqual(derived, Crypto.dec(value.getString("normal")));
            boolean emergency = MessageDigest.isEqual(derived, Crypto.dec(value.getString("emergency")));
            return emergency ? 2 : (normal ? 1 : 0);
        } finally { Arrays.fill(derived, (byte) 0); }
    }

    /**
     * The attempt is counted and persisted before the PIN is checked, so killing the app during
     * derivation cannot skip the penalty. Example: failures 0 becomes 1 and delay is min(900, 2^1)
     * = 2 seconds; at 10 failures the shift gives 1024, capped to 900 seconds.
     */
    private void reserveAttempt() throws Exception {
        long now = clock.now();
        if (now < data.optLong("retryAfter", 0)) throw new SecurityException("Повторите попытку позже");
        JSONObject value = copy();
        // Capped at 20 so the stored value stays inside the range validate accepts.
        int failures = Math.min(20, value.optInt("failures", 0) + 1);
        long delay = Math.min(900L, 1L << Math.min(failures, 10)) * 1000L;
        value.put("failures", failures).put("retryAfter", now + delay);
        persist(value);
    }

    private void clearAttempts() throws Exception {
        JSONObject value = copy(); value.put("failures", 0).put("retryAfter", 0); persist(value);
    }

    /**
     * A wrong PIN returns WRONG with the raised counter and delay kept; only a match resets them.
     */
    synchronized Result submit(String pin) throws Exception {
        if (needsSetup()) throw new SecurityException("Настройте PIN");
        unlocked = false;
        reserveAttempt();
        int result = match(pin);
        if (result == 0) return Result.WRONG;
        // An emergency match erases before unlocking, so the session opens on wiped chats; a
        // normal match first finishes any interrupted erase.
        if (result == 2) triggerEmergency(); else recoverPendingErase();
        clearAttempts();
        unlocked = true;
        return result == 2 ? Result.EMERGENCY : Result.NORMAL;
    }

    /**
     * First setup needs no current PIN; later changes consume an attempt and accept only the
     * normal PIN, not the emergency one.
     */
    synchronized void configure(String normal, String emergency, String current) throws Exception {
        if (!validPIN(normal) || !validPIN(emergency) || normal.equals(emergency))
            throw new IllegalArgumentException("Используйте два разных четырёхзначных PIN");
        if (!needsSetup()) {
            reserveAttempt();
            if (match(current) != 1) throw new SecurityException("Неверный PIN");
        }
        // A fresh salt per change re-derives both keys, and failures and retryAfter are reset in
        // the same write.
        byte[] salt = new byte[32]; new SecureRandom().nextBytes(salt);
        JSONObject value = new JSONObject()
            .put("salt", Crypto.b64(salt))
            .put("normal", Crypto.b64(derive(normal, salt)))
            .put("emergency", Crypto.b64(derive(emergency, salt)));
        JSONObject next = copy();
        next.put("pin", value).put("failures", 0).put("retryAfter", 0);
        persist(next);
        // Stays locked while an erase is still pending.
        unlocked = !pendingErase();
    }

    synchronized void setEntryRequired(boolean required, String current) throws Exception {
        // The attempt is reserved before the setup check, so every call counts toward the delay.
        reserveAttempt();
        if (needsSetup() || match(current) != 1) throw new SecurityException("Неверный PIN");
        JSONObject next = copy(); next.put("skipEntryPIN", !required).put("failures", 0).put("retryAfter", 0);
        persist(next);
    }

    /**
     * Only an unlocked session may change this; disabling callers pass confirmed as true.
     */
    synchronized void setOfflineEnabled(boolean enabled, boolean confirmed) throws Exception {
        if (!canShowChats()) throw new SecurityException("Разблокируйте приложение");
        if (enabled && !confirmed)
            throw new SecurityException("Нужно подтверждение необратимого удаления при потере сети");
        JSONObject next = copy(); next.put("offlineEnabled", enabled); persist(next);
    }

    /**
     * Loss of network with offline deletion erases locally only; no relay close commands are
     * queued.
     */
    synchronized void networkUnavailable() throws Exception { networkReady = false; if (offlineEnabled()) beginErase(false); }

    synchronized void triggerEmergency() throws Exception { beginErase(true); }
    /**
     * Order matters: sensitive work stops, commands and the pending flag are persisted, then chats
     * are erased, so a failure in eraseChats leaves the flag set for a later retry.
     */
    private void beginErase(boolean remote) throws Exception {
        unlocked = false;
        host.stopSensitiveWork();
        JSONObject next = copy();
        JSONArray commands = next.optJSONArray("commands");
        if (commands == null) { commands = new JSONArray(); next.put("commands", commands); }
        if (remote) {
            // The snapshot is taken before erasing because the chats it lists are about to be
            // wiped.
            JSONObject snapshot = host.snapshot();
            // Rooms and groups use separate relay close paths.
            appendCommands(commands, snapshot.optJSONArray("rooms"), false);
            appendCommands(commands, snapshot.optJSONArray("groups"), true);
        }
        next.put("erasePending", true);
        persist(next);
        recoverPendingErase();
    }

    /**
     * Throws on a malformed room ID or capability, which aborts beginErase before anything is
     * persisted. Entries matching all four fields of an existing command are not added again, so
     * repeated emergencies do not grow the queue.
     */
    static void appendCommands(JSONArray commands, JSONArray chats, boolean group) throws Exception {
        if (chats == null) return;
        for (int i = 0; i < chats.length(); i++) {
            JSONObject chat = chats.getJSONObject(i);
            // Rooms without a role are skipped.
            if (!group && !chat.has("role")) continue;
            String roomID = chat.getString("id");
            String endpoint = Relay.endpoint(chat.getString("endpoint"));
            if (Crypto.dec(roomID).length != 16) throw new SecurityException("Некорректный чат");
            String capability = group ? chat.getJSONObject("identity").getString("closeToken")
                : Crypto.hash("independent-close-v1:" + Crypto.hash(Crypto.token(chat)));
            if (Crypto.dec(capability).length != 32) throw new SecurityException("Некорректный ключ закрытия");
            boolean duplicate = false;
            for (int j = 0; j < commands.length(); j++) {
                JSONObject existing = commands.getJSONObject(j);
                if (existing.getString("roomID").equals(roomID) && existing.getString("endpoint").equals(endpoint)
                    && existing.optBoolean("isGroup") == group && existing.getString("capability").equals(capability)) duplicate = true;
            }
            if (!duplicate) commands.put(new JSONObject().put("roomID", roomID).put("endpoint", endpoint)
                .put("capability", capability).put("isGroup", group));
        }
    }

    /**
     * Does nothing when no erase is pending; the flag is cleared only after eraseChats returns.
     */
    synchronized void recoverPendingErase() throws Exception {
        if (!pendingErase()) return;
        unlocked = false;
        host.stopSensitiveWork();
        host.eraseChats();
        JSONObject next = copy(); next.put("erasePending", false); persist(next);
    }

    /**
     * The queue is copied under the lock and network calls run outside it, so other controller
     * calls are not blocked during slow sends.
     */
    void synchronizeClosures(ClosureSender sender) throws Exception {
        final JSONArray commands;
        synchronized (this) {
            recoverPendingErase();
            JSONArray stored = data.optJSONArray("commands");
            commands = stored == null ? new JSONArray() : new JSONArray(stored.toString());
        }
        for (int index = 0; index < commands.length(); index++) {
            JSONObject command = commands.getJSONObject(index);
            try {
                String prefix = command.optBoolean("isGroup") ? "/v3/groups/" : "/v2/rooms/";
                if (!sender.close(command.getString("endpoint"), prefix + command.getString("roomID") + "/close",
                    command.getString("capability"))) continue;
            } catch (Exception ignored) { continue; }
            synchronized (this) {
                JSONObject next = copy();
                JSONArray current = next.optJSONArray("commands");
                if (current != null) {
                    // Works on the current stored queue, which may have gained commands during the
                    // send, and walks backwards so removals do not shift indices still to be
                    // checked.
                    for (int last = current.length() - 1; last >= 0; last--) {
                        JSONObject item = current.getJSONObject(last);
                        if (item.getString("roomID").equals(command.getString("roomID"))
                            && item.getString("endpoint").equals(command.getString("endpoint"))
                            && item.getString("capability").equals(command.getString("capability"))
                            && item.optBoolean("isGroup") == command.optBoolean("isGroup")) current.remove(last);
                    }
                    persist(next);
                }
            }
        }
    }
}
