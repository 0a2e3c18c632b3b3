/*
 * Holds the single in-memory app state loaded from a Vault and serializes access through static
 * synchronized methods, so load must come first. Each conversation's ratchet is kept in its own
 * vault file, ratchet-<id>.bin, bound to the conversation's ratchet JSON. save writes the main
 * state, then deletes ratchet files whose conversation ForegroundSyncStore.find no longer returns.
 * epoch is a counter raised by invalidate, which background work compares against a captured value
 * to notice that the state changed underneath it.
 */
package com.ixtetix.android;

import android.content.Context;
import android.util.AtomicFile;

import java.io.File;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

final class AppState {
    static final ExecutorService worker = Executors.newSingleThreadExecutor();
    private static JSONObject state;
    private static Vault vault;
    /**
     * Volatile so epoch() reads it without the lock, while writes happen inside synchronized
     * methods.
     */
    private static volatile long epoch;

    static long epoch() {
        return epoch;
    }

    static synchronized void invalidate() {
        epoch++;
    }

    /**
     * Bumps the epoch first so in-flight work sees the mismatch; subscription tokens are appended
     * to pendingChannelRemovals before channels are emptied, then save runs cleanRatchets against
     * the emptied state.
     */
    static synchronized void eraseChats() throws Exception {
        if (state == null) throw new IllegalStateException("Хранилище не открыто");
        invalidate();
        ClockRegistry.SHARED.clear();
        JSONArray pending = state.optJSONArray("pendingChannelRemovals");
        if (pending == null) pending = new JSONArray();
        JSONObject channels = state.optJSONObject("channels");
        if (channels != null) {
            for (Iterator<String> i = channels.keys(); i.hasNext();) {
                JSONObject channel = channels.getJSONObject(i.next());
                if (channel.has("subscriptionToken")) {
                    pending.put(new JSONObject()
                            .put("id", channel.getJSONObject("descriptor").getString("id"))
                            .put("token", channel.getString("subscriptionToken")));
                }
            }
        }
        state.put("pendingChannelRemovals", pending);
        state.put("channels", new JSONObject());
        state.remove("channelReaderSecret");
        for (String field : new String[] {"rooms", "pending", "groups", "groupJoins"}) {
            state.put(field, new JSONArray());
        }
        state.put("personalOutbox", new JSONObject());
        state.put("personalDeletes", new JSONObject());
        state.put("localViews", new JSONObject());
        state.put("deletions", new JSONObject());
        save();
    }

    /**
     * Opens the vault only on the first call; later calls return the same object whatever context
     * is passed.
     */
    static synchronized JSONObject load(Context context) throws Exception {
        if (state == null) {
            vault = new Vault(context.getApplicationContext());
            state = vault.load();
        }
        return state;
    }

    interface RatchetOperation {
        JSONObject run(JSONObject ratchet) throws Exception;
    }

    /**
     * Requires the id to decode to 16 bytes before it becomes part of a file name; cleanRatchets
     * expects 22-character ids in those names.
     */
    private static Vault ratchetVault(JSONObject conversation) throws Exception {
        String conversationId = conversation.getString("id");
        RatchetV4.require(Crypto.dec(conversationId).length == 16);
        return new Vault(vault.context, "ratchet-" + conversationId + ".bin");
    }

    /**
     * Writes a fresh ratchet only when find returns null for the id; binding keeps the
     * conversation's ratchet JSON as text so ratchet can later check that the file belongs to it.
     */
    static synchronized void initializeRatchet(JSONObject conversation, JSONObject pending)
            throws Exception {
        Vault store = ratchetVault(conversation);
        JSONObject durable = ForegroundSyncStore.find(
                state, conversation.getString("id"), false);
        if (durable == null) {
            JSONObject created = RatchetV4.initial(
                    pending, conversation.getString("id"));
            store.save(created.put("binding", conversation.getJSONObject("ratchet")
                    .toString()));
        }
    }

    /**
     * Requires both the durable record and the file's binding to match the conversation before
     * running the operation; the file is rewritten only if the operation changed its JSON text.
     */
    static synchronized JSONObject ratchet(JSONObject conversation,
                                           RatchetOperation operation) throws Exception {
        JSONObject durable = ForegroundSyncStore.find(
                state, conversation.getString("id"), false);
        RatchetV4.require(ForegroundSyncStore.same(durable, conversation, false)
                && GroupCrypto.equal(durable.getJSONObject("ratchet"),
                        conversation.getJSONObject("ratchet")));
        Vault store = ratchetVault(conversation);
        JSONObject current = store.load();
        RatchetV4.require(GroupCrypto.equal(new JSONObject(current.getString("binding")),
                conversation.getJSONObject("ratchet")));
        String before = current.toString();
        JSONObject result = operation.run(current);
        if (!before.equals(current.toString())) store.save(current);
        return result;
    }

    /**
     * Entries deleted under "id:envelope" are removed from history, and localViews marks move
     * their read deadlines before history and skipped are pruned at now.
     */
    static synchronized void expireRatchet(JSONObject conversation, long now)
            throws Exception {
        if (!conversation.has("ratchet")) return;
        String prefix = conversation.getString("id") + ":";
        ratchet(conversation, current -> {
            JSONObject history = current.getJSONObject("history");
            JSONObject deletions = state.optJSONObject("deletions");
            JSONObject marks = state.optJSONObject("localViews");
            for (Iterator<String> i = history.keys(); i.hasNext();) {
                String envelope = i.next();
                if (deletions != null && deletions.has(prefix + envelope)) {
                    i.remove();
                    continue;
                }
                JSONObject mark = marks == null ? null
                        : marks.optJSONObject(prefix + envelope);
                if (mark != null) {
                    RatchetV4.updateReadDeadline(
                            history.getJSONObject(envelope), mark.optLong("readExpiresAt"));
                }
            }
            RatchetV4.prune(history, now);
            RatchetV4.prune(current.getJSONObject("skipped"), now);
            return null;
        });
    }

    /**
     * Matches the base file and its .bak or .new companions, takes the id from characters 8 to 30
     * after the 8-character "ratchet-" prefix, and builds the AtomicFile on the base name
     * whichever companion matched.
     */
    private static void cleanRatchets() throws Exception {
        File[] files = vault.context.getNoBackupFilesDir().listFiles(
                (dir, name) -> name.matches(
                        "ratchet-[A-Za-z0-9_-]{22}\\.bin(?:\\.bak|\\.new)?"));
        if (files == null) return;
        for (File file : files) {
            String id = file.getName().substring(8, 30);
            if (ForegroundSyncStore.find(state, id, false) != null) continue;
            new AtomicFile(new File(file.getParentFile(),
                    "ratchet-" + id + ".bin")).delete();
        }
    }

    /**
     * Throws until load has opened the vault.
     */
    static synchronized void save() throws Exception {
        if (state == null || vault == null)
            throw new IllegalStateException("Хранилище не открыто");
        vault.save(state);
        cleanRatchets();
    }
}
