/*
 * Drives a group-chat screen inside an Android activity. It shows a home list of groups and saved
 * join requests, a per-group chat view with a composer, media drafts and message bubbles, and
 * dialogs for participants, invitations, timers and closing a group. Relay work runs on
 * AppState.worker through async or runGuarded, and results are applied on the UI thread only while
 * live() still holds; otherwise returned byte buffers are zero-filled. All persistent data lives
 * in the shared state JSON, which is changed on the UI thread and written by save(). A 200 ms tick
 * on the main looper expires messages, records views and alternates deletion and receipt sync with
 * refresh.
 */
package com.ixtetix.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;

final class GroupScreen {
    final Activity activity;
    final JSONObject state;
    final Relay relay;
    final GroupClient client;
    PersonalOutbox outbox;
    final Runnable persisted;
    final Runnable exit;
    /**
     * AppState epoch captured at construction; live() compares it with the current epoch, so this
     * screen stops acting as soon as the global epoch differs.
     */
    final long epoch;
    MediaController media;
    QrController qr;
    /**
     * Outbox entry ids that have already had one automatic retry after a reseal; handleFailure
     * adds ids, and retryOutgoing removes them on a user-driven retry or on success.
     */
    final HashSet<String> resealedAutomatically = new HashSet<>();
    /**
     * Attachment bytes for outbox entries kept only in memory, keyed by entry id; each removal
     * site shown zero-fills the array before dropping it, and close() wipes them all.
     */
    final HashMap<String, byte[]> volatileOutboxFiles = new HashMap<>();
    /**
     * Hooks the owner may replace; the defaults allow everything and do nothing, and eventManaged
     * returning true makes tick skip its relay polling for that group.
     */
    BooleanSupplier valid = () -> true;
    Consumer<String> onRemoteClosure = ignored -> {};
    Predicate<String> eventManaged = ignored -> false;
    BooleanSupplier mediaAllowed = () -> true;
    Runnable onLayout = () -> {};
    /**
     * When set, refresh and storeChanged read messages from this store instead of calling the
     * group client directly.
     */
    ForegroundSyncStore syncStore;
    final HashSet<AttachmentTransfer.Handle> inlineTransfers = new HashSet<>();
    MessagePresentation presentation;
    /**
     * Message whose attachment is being previewed; tick pauses media once that message is gone
     * from wires or its deadline has passed.
     */
    String previewMessageID;
    /**
     * Composer text kept across pause, rename and reopen; open() restores it only when
     * composerDraftGroup equals the group being opened.
     */
    String composerDraftGroup;
    String composerDraftText = "";
    /**
     * Dialogs shown through dialog(); dialogs mirrors its size, and tick skips capture and polling
     * while it is nonzero.
     */
    final ArrayList<AlertDialog> windows = new ArrayList<>();
    final Handler handler = new Handler(Looper.getMainLooper());
    boolean active = false;
    boolean closed = false;
    /**
     * Single-flight flag for relay work: async and download set it, buttons ignore clicks while it
     * is true, and async refuses to start a second job.
     */
    boolean busy = false;
    /**
     * Flips on each poll so deletion sync and receipts run on every other poll, with refresh
     * attempted on every poll.
     */
    boolean receiptTurn = false;
    int dialogs = 0;
    long lastPoll = 0;
    String selected;
    JSONArray candidates = new JSONArray();
    /**
     * Message wires of the selected group keyed by id in insertion order; render draws them in
     * this order and bubbles maps the same ids to their row views.
     */
    final LinkedHashMap<String, JSONObject> wires = new LinkedHashMap<>();
    final HashMap<String, View> bubbles = new HashMap<>();
    String replyTo;
    /**
     * The pending file or voice draft; clearDraft zero-fills it, and a location draft and a byte
     * draft exclude each other because setting either clears both.
     */
    byte[] draft;
    String draftName;
    String draftKind;
    double draftDuration;
    JSONObject draftLocation;
    /**
     * Group id the current MediaController was built for; open() builds a new controller only when
     * this differs from the group being opened.
     */
    String mediaTarget;
    SecureTransferProgress uploadProgress;
    SecureTransferProgress attachmentProgress;
    /**
     * Decrypted attachment bytes held between worker completion and delivery, so
     * closeAttachmentTransfer can wipe them if the transfer is abandoned first.
     */
    byte[] pendingTransferResult;
    String transferMessageID;
    /**
     * The Close button added by layout(); open() removes it and puts the chat toolbar at the same
     * index.
     */
    View groupBackButton;
    Button groupTimerButton;
    AlertDialog invitationWindow;
    TextView invitationCountdown;
    TextView invitationLink;
    String invitationGroup;
    String invitationID;
    long invitationExpiry;
    LinearLayout root;
    ScrollView scroll;
    LinearLayout list;
    EditText composer;
    LinearLayout replyBar;
    TextView status;

    /**
     * Runs every 200 ms on the main looper while live() holds; it returns without rescheduling
     * once live() turns false, which ends the loop.
     */
    final Runnable tick = new Runnable() { public void run() {
        if (!live()) return;
        // All per-tick work sits in one try, so a failure goes to error() but the rescheduling
        // below still happens.
        if (active && selected != null) try {
            expire();
            // Drops an attachment progress dialog whose message was deleted, expired, or belongs
            // to another group or epoch.
            if (attachmentProgress != null && (transferMessageID == null
                    || !sameAttachment(selected, transferMessageID, epoch))) closeAttachmentTransfer();
            if (previewMessageID != null
                    && (wires.get(previewMessageID) == null || Crypto.deadline(wires.get(previewMessageID)) <= selectedNow())) {
                media.onPause();
                previewMessageID = null;
            }
            // Records views of visible bubbles only while no dialog tracked by dialog() is open.
            if (dialogs == 0) capture();
            if (presentation != null) presentation.tick();
            updateReplyBar();
            // Polls at most once per 4000 ms and never while busy or with a dialog open; with
            // lastPoll at 10 000 and the clock at 14 001 the poll runs and lastPoll becomes 14
            // 001.
            if (dialogs == 0 && !busy && !eventManaged.test(selected)
                    && SystemClock.elapsedRealtime() - lastPoll > 4000) {
                lastPoll = SystemClock.elapsedRealtime();
                // Trace: on a receipt turn, syncDeletion may start an async job and set busy,
                // which then skips sendReceipt and refresh; the next poll has receiptTurn false
                // and only refreshes.
                receiptTurn = !receiptTurn;
                if (receiptTurn) {
                    syncDeletion();
                    if (!busy) sendReceipt();
                }
                if (!busy) refresh();
            }
        } catch (Exception e) { error(e); }
        // Rescheduled even while the screen is inactive, so the loop keeps checking live() until
        // the screen is closed or invalidated.
        handler.postDelayed(this, 200);
    }};
    /**
     * Updates the invitation countdown every 250 ms and tears the preview down as soon as
     * invitationCurrent() fails.
     */
    final Runnable invitationTick = new Runnable() { @Override public void run() {
        if (!invitationCurrent()) {
            stopInvitationPreview();
            return;
        }
        // Rounds the remaining milliseconds up to whole seconds: 61 500 ms left gives (61 500 +
        // 999) / 1000 = 62, shown as 1:02; a past expiry clamps to 0:00.
        long seconds = Math.max(0, (invitationExpiry - activeInvitationNow() + 999) / 1000);
        invitationCountdown.setText(L10n.t("Expires in") + " "
                + String.format(Locale.ROOT, "%d:%02d", seconds / 60, seconds % 60));
        handler.postDelayed(this, 250);
    }};
    /**
     * Work runs on the worker thread and may throw; Done receives its result on the UI thread.
     */
    interface Work<T> { T run() throws Exception; }
    interface Done<T> { void run(T value) throws Exception; }
    /**
     * Carries the synced group together with the prepared outbox data from the worker to the UI,
     * so both can be applied together or cleared together on invalidation.
     */
    static final class GroupPrepared {
        final JSONObject group;
        final PersonalOutbox.Prepared prepared;
        GroupPrepared(JSONObject group, PersonalOutbox.Prepared prepared) {
            this.group = group;
            this.prepared = prepared;
        }
    }

    /**
     * Builds a MediaController with a null target, so any draft it produces is wiped and ignored
     * until open() binds a controller to a group.
     */
    GroupScreen(Activity activity, JSONObject state, Relay relay,
                Runnable persisted, Runnable exit) {
        this.activity = activity;
        this.state = state;
        this.relay = relay;
        client = new GroupClient(relay);
        outbox = new PersonalOutbox(relay);
        this.persisted = persisted;
        this.exit = exit;
        epoch = AppState.epoch();
        media = newMedia(null);
        // The QR host accepts decoded links only while the screen is live and active; decoded
        // links go through the same confirmation as pasted ones.
        qr = new QrController(activity, new QrController.Host() {
            @Override public void decoded(String link) { handleLink(link); }
            @Override public void error(String message) { setStatus(message); }
            @Override public boolean ready() { return live() && active; }
        });
    }

    /**
     * Each controller is bound to one group id; drafts or locations arriving after the user
     * switched groups, or after the screen stopped being live, are dropped, and byte drafts are
     * zero-filled first.
     */
    MediaController newMedia(String target) {
        return new MediaController(activity, new MediaController.Host() {
            @Override public void draft(byte[] value, String filename, String kind,
                                         double duration) {
                if (!live() || target == null || !target.equals(selected)) {
                    Arrays.fill(value, (byte) 0);
                    return;
                }
                // Wipes any earlier draft before taking the new one, so at most one draft buffer
                // is held at a time.
                clearDraft();
                draft = value;
                draftName = filename;
                draftKind = kind;
                draftDuration = duration;
                setStatus(L10n.f("Added: %@. Tap Send", filename));
            }
            @Override public void location(JSONObject value) {
                if (!live() || target == null || !target.equals(selected)) return;
                clearDraft();
                draftLocation = value;
                setStatus(L10n.t("Location added. Tap Send"));
            }
            @Override public void error(String message) { setStatus(message); }
        });
    }

    /**
     * Same as the main constructor, but liveness also depends on the given supplier.
     */
    GroupScreen(Activity activity, JSONObject state, Relay relay,
                Runnable persisted, Runnable exit, BooleanSupplier valid) {
        this(activity, state, relay, persisted, exit);
        this.valid = valid;
    }

    void setValidEpoch(BooleanSupplier valid) {
        this.valid = valid;
    }

    /**
     * True only when the screen is not closed, the epoch has not moved and the owner's validity
     * supplier agrees; async, dialog, button clicks and tick all gate on it.
     */
    boolean live() {
        return !closed && epoch == AppState.epoch() && valid.getAsBoolean();
    }

    /**
     * Marks the screen active before home(), because home() and layout() do nothing while
     * inactive.
     */
    void show() {
        if (!live()) return;
        active = true;
        home();
        // Removing pending ticks first keeps a single tick loop even when show or resume is called
        // repeatedly.
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, 200);
    }

    /**
     * Stops transfers, previews and dialogs and clears rendered messages, but leaves selected and
     * closed untouched so resume() can reopen the same group.
     */
    void pause() {
        closeInlineTransfers();
        closeAttachmentTransfer();
        stopInvitationPreview();
        qr.pause();
        if (presentation != null) presentation.pause();
        // Keeps the unsent composer text for the selected group so open() can restore it after
        // resume.
        if (active && selected != null && composer != null) {
            composerDraftGroup = selected;
            composerDraftText = composer.getText().toString();
        }
        active = false;
        dismissDialogs();
        media.onPause();
        // Message wires and rows are dropped on pause; resume() rebuilds them through open() and
        // its refresh.
        wires.clear();
        bubbles.clear();
        if (list != null) list.removeAllViews();
    }

    /**
     * Reopens the group that was selected at pause time, or the home list when none was.
     */
    void resume() {
        if (!live()) return;
        active = true;
        if (selected == null) home();
        else open(selected);
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, 200);
    }

    /**
     * Final teardown: wipes volatile outbox files and the draft, then sets closed so live() is
     * false from now on.
     */
    void close() {
        closeInlineTransfers();
        closeAttachmentTransfer();
        resealedAutomatically.clear();
        stopInvitationPreview();
        qr.close();
        if (presentation != null) presentation.close();
        presentation = null;
        composerDraftGroup = null;
        composerDraftText = "";
        for (byte[] value : volatileOutboxFiles.values()) Arrays.fill(value, (byte) 0);
        volatileOutboxFiles.clear();
        dismissDialogs();
        media.close();
        clearDraft();
        closed = true;
        active = false;
        // Removes every pending callback on this handler, including the tick, the invitation
        // countdown and any scheduled highlight reset.
        handler.removeCallbacksAndMessages(null);
        wires.clear();
        bubbles.clear();
    }

    void onActivityResult(int code, int result, Intent data) {
        media.onActivityResult(code, result, data);
    }

    void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
        media.onRequestPermissionsResult(code, permissions, results);
    }

    /**
     * Zero-fills the byte draft before dropping the reference and resets the name, kind, duration
     * and location with it.
     */
    void clearDraft() {
        if (draft != null) Arrays.fill(draft, (byte) 0);
        draft = null;
        draftName = null;
        draftKind = null;
        draftDuration = 0;
        draftLocation = null;
    }

    /**
     * From a group it clears group-scoped state and returns to the home list; from the home list
     * it closes the screen and calls exit.
     */
    void back() {
        closeInlineTransfers();
        closeAttachmentTransfer();
        stopInvitationPreview();
        qr.pause();
        if (presentation != null) presentation.close();
        presentation = null;
        previewMessageID = null;
        composerDraftGroup = null;
        composerDraftText = "";
        dismissDialogs();
        replyTo = null;
        clearDraft();
        media.close();
        mediaTarget = null;
        if (selected != null) {
            selected = null;
            wires.clear();
            home();
        } else {
            close();
            exit.run();
        }
    }

    /**
     * A failed clock read yields Long.MAX_VALUE, so every deadline compares as passed and the
     * message is treated as expired rather than shown.
     */
    long groupNow(JSONObject value) {
        try { return Relay.now(value, true); }
        catch (Exception failure) { return Long.MAX_VALUE; }
    }

    long selectedNow() {
        try { return groupNow(group(selected)); }
        catch (Exception failure) { return Long.MAX_VALUE; }
    }

    long invitationNow(JSONObject invitation) {
        try { return Relay.invitationNow(invitation.getJSONObject("body"), true); }
        catch (Exception failure) { return Long.MAX_VALUE; }
    }

    long activeInvitationNow() {
        try {
            return invitationNow(group(invitationGroup).getJSONObject("invitation"));
        } catch (Exception failure) { return Long.MAX_VALUE; }
    }

    /**
     * Before writing, prunes per-group metadata whose deadline has passed, but only for groups
     * whose clock Relay.observed reports as known.
     */
    void save() throws Exception {
        if (!live()) return;
        JSONArray groups = array("groups");
        for (int index = 0; index < groups.length(); index++) {
            JSONObject value = groups.getJSONObject(index);
            if (!Relay.observed(value, true)) continue;
            long now = Relay.now(value, true);
            // Example: with now at 5000, a deletions entry stored as 4000 is removed while one
            // stored as 9000 stays; a localViews entry without retentionDeadline reads as
            // Long.MAX_VALUE and is kept.
            for (String namespace : new String[]{"localViews", "deletions"}) {
                JSONObject mapping = value.optJSONObject(namespace);
                if (mapping == null) continue;
                // Expired keys are collected first and removed afterwards so the key iterator is
                // never used on a mapping that is being changed.
                ArrayList<String> expired = new ArrayList<>();
                Iterator<String> keys = mapping.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    long deadline = namespace.equals("deletions") ? mapping.getLong(key)
                            : mapping.getJSONObject(key).optLong("retentionDeadline", Long.MAX_VALUE);
                    if (deadline <= now) expired.add(key);
                }
                for (String key : expired) mapping.remove(key);
            }
            // Also drops this group's personal delete records once they are no longer pending and
            // their retention deadline has passed; the key list is copied before removal.
            JSONObject deletions = state.optJSONObject("personalDeletes");
            if (deletions == null) continue;
            for (String key : new ArrayList<>(ForegroundSyncStore.keys(deletions))) {
                JSONObject delete = deletions.getJSONObject(key);
                if (!"group".equals(delete.optString("protocol")) || !value.getString("id")
                        .equals(delete.optString("roomID")) || delete.optBoolean("pending")
                        || delete.getLong("retentionDeadline") > now) continue;
                deletions.remove(key);
            }
        }
        // The owner's persisted callback runs only after AppState.save returns; an exception from
        // it skips the callback.
        AppState.save();
        if (persisted != null) persisted.run();
    }

    /**
     * Returns the named array from state, creating and storing an empty one on first use so
     * callers can append to it.
     */
    JSONArray array(String name) throws Exception {
        JSONArray result = state.optJSONArray(name);
        if (result == null) {
            result = new JSONArray();
            state.put(name, result);
        }
        return result;
    }

    /**
     * A null id yields null instead of a lookup.
     */
    JSONObject group(String id) throws Exception {
        return id == null ? null : GroupCrypto.find(array("groups"), "id", id);
    }

    void replace(JSONObject value) throws Exception { replace(value, value); }

    /**
     * Merges value into the stored group with base as the common ancestor, which lets changes made
     * locally while a worker ran survive the worker's result.
     */
    void replace(JSONObject value, JSONObject base) throws Exception {
        JSONArray groups = array("groups");
        for (int index = 0; index < groups.length(); index++) {
            if (groups.getJSONObject(index).getString("id").equals(value.getString("id"))) {
                JSONObject current = groups.getJSONObject(index);
                JSONObject merged = ForegroundSyncStore.mergeGroup(current, value, base);
                // The device-local name is always taken from the stored group, never from the
                // incoming value.
                if (current.has("localName")) merged.put("localName", current.get("localName"));
                // The existing object is emptied and refilled rather than replaced, so references
                // obtained earlier from group() see the merged content.
                for (String key : new ArrayList<>(ForegroundSyncStore.keys(current)))
                    current.remove(key);
                for (String key : ForegroundSyncStore.keys(merged))
                    current.put(key, merged.get(key));
                return;
            }
        }
        // A group id not found yet is appended unmerged.
        groups.put(value);
    }

    /**
     * Rebuilds wires from the sync store's messages for the selected group and redraws; calls for
     * other groups, or while inactive, are ignored.
     */
    void storeChanged(String groupID) {
        if (!live() || !active || !groupID.equals(selected) || syncStore == null) return;
        try {
            JSONArray messages = syncStore.messages(groupID, true);
            wires.clear();
            for (int index = 0; index < messages.length(); index++) {
                JSONObject wire = messages.getJSONObject(index);
                wires.put(wire.getString("id"), wire);
            }
            render();
        } catch (Exception failure) { error(failure); }
    }

    /**
     * Removes the first element that is the same object (identity, not equality); nothing happens
     * if none matches.
     */
    void remove(JSONArray values, JSONObject value) throws Exception {
        for (int index = 0; index < values.length(); index++) {
            if (values.getJSONObject(index) == value) {
                values.remove(index);
                return;
            }
        }
    }

    /**
     * Runs work with an operation check installed on the relay that also fails once the global
     * epoch differs from the given one; the check runs before and after the work.
     */
    static <T> T runGuarded(Relay relay, long epoch, Work<T> work) throws Exception {
        Relay.OperationCheck previous = relay.operationCheck;
        // Chains onto whatever check was already installed, so nested guarded calls enforce every
        // outer condition too.
        Relay.OperationCheck check = () -> {
            previous.check();
            if (epoch != AppState.epoch()) throw new CancellationException("Operation invalidated");
        };
        relay.operationCheck = check;
        T result = null;
        boolean succeeded = false;
        try {
            check.check();
            result = work.run();
            succeeded = true;
            check.check();
        } catch (Exception failure) {
            // Wipe a result that was produced but invalidated before it could be returned.
            if (succeeded) {
                // Only byte arrays and GroupPrepared results are wiped here; other result types
                // are simply discarded with the exception.
                if (result instanceof byte[]) Arrays.fill((byte[]) result, (byte) 0);
                if (result instanceof GroupPrepared) {
                    ((GroupPrepared) result).prepared.clear();
                }
            }
            throw failure;
        } finally { relay.operationCheck = previous; }
        return result;
    }

    <T> void async(String message, Work<T> work, Done<T> done) {
        // Starts nothing while another job runs or the screen is inactive; the selected group and
        // epoch are captured now so later failures are attributed to the group that was open when
        // the job began.
        if (busy || !live() || !active) return;
        busy = true;
        String target = selected;
        long epoch = AppState.epoch();
        setStatus(message);
        AppState.worker.execute(() -> {
            try {
                // Runs on the worker thread; busy is only cleared from the UI thread, so UI code
                // never sees it change mid-event.
                T result = runGuarded(relay, epoch, work);
                activity.runOnUiThread(() -> {
                    busy = false;
                    // A result that arrives after the screen stopped being live is wiped instead
                    // of applied, and done never runs.
                    if (!live()) {
                        if (result instanceof byte[]) Arrays.fill((byte[]) result, (byte) 0);
                        if (result instanceof GroupPrepared) {
                            ((GroupPrepared) result).prepared.clear();
                        }
                        return;
                    }
                    // A failure inside done is reported through error() rather than handleFailure,
                    // so closure and reseal handling apply only to worker failures.
                    try { setStatus(""); done.run(result); }
                    catch (Exception failure) { error(failure); }
                });
            } catch (Exception failure) {
                // Worker failures are ignored once the screen is no longer live.
                activity.runOnUiThread(() -> {
                    busy = false;
                    if (live()) handleFailure(failure, target);
                });
            }
        });
    }

    /**
     * Classifies a worker failure: cancellation becomes a retry hint, a required reseal is
     * persisted and possibly retried, group closure or removal forgets the group, and anything
     * else goes to error().
     */
    void handleFailure(Exception failure, String target) {
        if (failure instanceof CancellationException) {
            if (active) setStatus(L10n.t("Transfer stopped. The message remains available to retry."));
            return;
        }
        try {
            if (failure instanceof PersonalOutbox.ResealRequired) {
                PersonalOutbox.ResealRequired required =
                        (PersonalOutbox.ResealRequired) failure;
                // The reseal is persisted even when the user has since left the group, so the
                // replacement entry is used on the next send.
                PersonalOutbox.persistReseal(state, required, this::save);
                String key = required.replacementEntry.getString("id");
                // Set.add returns false when the id is already present, which turns a second
                // reseal of the same entry into a prompt instead of another automatic retry.
                boolean firstAutomaticRetry = resealedAutomatically.add(key);
                if (active && required.updatedGroup.getString("id").equals(selected)) {
                    // Retry automatically only once for each replacement entry.
                    if (firstAutomaticRetry) retryOutgoing(true);
                    else setStatus(L10n.t("Group changed again. Retry sending."));
                }
                return;
            }
            // A group counts as closed from a Closed or Removed exception carrying its id, or from
            // an HTTP 410 whose message ends with one of the two suffixes, which is attributed to
            // the group captured when the job started.
            String closedID = failure instanceof GroupClient.Closed
                    ? ((GroupClient.Closed) failure).groupID
                    : failure instanceof GroupCrypto.Removed
                    ? ((GroupCrypto.Removed) failure).groupID
                    : failure instanceof Relay.HttpError
                    && ((Relay.HttpError) failure).status == 410
                    && (failure.getMessage() != null
                    && (failure.getMessage().endsWith(": room_closed")
                    || failure.getMessage().endsWith(": group_removed")))
                    ? target : null;
            if (closedID != null) {
                forgetClosed(closedID);
                return;
            }
        } catch (Exception storageFailure) { error(storageFailure); return; }
        error(failure);
    }

    /**
     * Deletes everything stored locally for the group: the group record, saved joins for it, its
     * outbox entry with its in-memory file, its personal deletes and its composer draft.
     */
    void forgetClosed(String groupID) throws Exception {
        if (!live()) return;
        JSONObject group = group(groupID);
        if (groupID.equals(invitationGroup)) stopInvitationPreview();
        JSONArray groups = array("groups");
        JSONArray joins = array("groupJoins");
        // Iterates backwards so removing an element does not shift the indices still to be
        // visited.
        for (int index = groups.length() - 1; index >= 0; index--) {
            if (groups.getJSONObject(index).getString("id").equals(groupID)) groups.remove(index);
        }
        for (int index = joins.length() - 1; index >= 0; index--) {
            if (joins.getJSONObject(index).getJSONObject("invitation").getJSONObject("body")
                    .getString("groupID").equals(groupID)) joins.remove(index);
        }
        JSONObject outboxes = state.optJSONObject("personalOutbox");
        if (outboxes != null) {
            // The in-memory attachment is looked up by the outbox entry's id before the entry is
            // removed, because that id is the key in volatileOutboxFiles.
            JSONObject value = outboxes.optJSONObject("group:" + groupID);
            if (value != null) {
                byte[] file = volatileOutboxFiles.remove(value.getString("id"));
                if (file != null) Arrays.fill(file, (byte) 0);
            }
            outboxes.remove("group:" + groupID);
        }
        JSONObject deletes = state.optJSONObject("personalDeletes");
        if (deletes != null) {
            ArrayList<String> keys = new ArrayList<>();
            Iterator<String> iterator = deletes.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                JSONObject value = deletes.getJSONObject(key);
                if ("group".equals(value.optString("protocol")) && groupID.equals(value.optString("roomID"))) {
                    keys.add(key);
                }
            }
            for (String key : keys) deletes.remove(key);
        }
        if (groupID.equals(composerDraftGroup)) {
            composerDraftGroup = null;
            composerDraftText = "";
        }
        // When the forgotten group is open, all screen state tied to it is dropped before the
        // save.
        if (groupID.equals(selected)) {
            closeInlineTransfers();
            closeAttachmentTransfer();
            if (presentation != null) presentation.close();
            presentation = null;
            previewMessageID = null;
            dismissDialogs();
            media.close();
            mediaTarget = null;
            clearDraft();
            replyTo = null;
            wires.clear();
            bubbles.clear();
            selected = null;
        }
        // Saves first, then invalidates AppState and removes the group's clock and invitation
        // clock from the shared registry under the AppState class lock.
        save();
        synchronized (AppState.class) {
            AppState.invalidate();
            if (group != null) {
                ClockRegistry.SHARED.remove(ClockRegistry.room(group, true));
                if (group.has("invitation"))
                    ClockRegistry.SHARED.remove(ClockRegistry.invitation(
                            group.getJSONObject("invitation").getJSONObject("body"), true));
            }
        }
        // The owner is notified after local data is gone; the home list and message are shown only
        // if the screen is still active.
        onRemoteClosure.accept(groupID);
        if (active) {
            home();
            setStatus(L10n.t("The group is closed or access was revoked. Local keys were deleted"));
        }
    }

    /**
     * Shows a localized form of the exception message, or a generic retry text when the message is
     * null; nothing is shown while inactive.
     */
    void error(Exception failure) {
        if (active) setStatus(failure.getMessage() == null
                ? L10n.t("Unable to complete the operation. Try again.") : L10n.t(failure.getMessage()));
    }

    void setStatus(String value) {
        if (active && status != null) status.setText(value);
    }

    /**
     * Converts dp to pixels with the display density, rounding: at density 2.75, dp(16) is
     * round(44.0) = 44.
     */
    int dp(int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    LinearLayout column() {
        LinearLayout result = new LinearLayout(activity);
        result.setOrientation(LinearLayout.VERTICAL);
        return result;
    }

    TextView text(LinearLayout parent, String value, int size) {
        TextView result = new TextView(activity);
        result.setText(value);
        result.setTextColor(Appearance.ink());
        result.setTextSize(size);
        result.setPadding(0, dp(8), 0, dp(8));
        parent.addView(result);
        return result;
    }

    /**
     * Adds a full-width button whose click is ignored while a job is running or the screen is no
     * longer live, so actions need not repeat those checks.
     */
    void button(LinearLayout parent, String label, Runnable action) {
        Button result = new Button(activity);
        result.setText(label);
        result.setAllCaps(false);
        UiSizing.button(result, 50);
        parent.addView(result, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        result.setOnClickListener(ignored -> { if (!busy && live()) action.run(); });
    }

    EditText input(LinearLayout parent, String hint) {
        EditText result = new EditText(activity);
        result.setHint(hint);
        result.setSingleLine(true);
        UiSizing.input(result, 52);
        parent.addView(result, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return result;
    }

    /**
     * Replaces the whole content view with a fresh root; any previous view references become
     * detached until the caller adds new ones.
     */
    void layout(String title) {
        if (!active) return;
        groupTimerButton = null;
        root = column();
        root.setBackgroundColor(Appearance.bg());
        root.setPadding(dp(16), dp(12), dp(16), dp(12));
        // Keeps the base padding and adds the system window insets at top and bottom so content is
        // not drawn under system bars.
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            view.setPadding(dp(16), dp(12) + insets.getSystemWindowInsetTop(),
                    dp(16), dp(12) + insets.getSystemWindowInsetBottom());
            return insets;
        });
        activity.setContentView(root);
        // The owner's layout hook runs after the new root is set as content and before any child
        // is added.
        onLayout.run();
        button(root, L10n.t("Close"), this::back);
        // The Close button is the last child just added, remembered so open() can replace it with
        // the toolbar.
        groupBackButton = root.getChildAt(root.getChildCount() - 1);
        text(root, title, 25);
        status = text(root, "", 13);
    }

    /**
     * Iterates a copy because each dismiss runs the listener from dialog(), which removes the
     * dialog from windows.
     */
    void dismissDialogs() {
        for (AlertDialog dialog : new ArrayList<>(windows)) dialog.dismiss();
        windows.clear();
        dialogs = 0;
    }

    /**
     * Registers the dialog so tick sees it through dialogs, then shows it; dialogs are refused
     * when the screen is not live or not active.
     */
    void dialog(AlertDialog value) {
        if (!live() || !active) return;
        windows.add(value);
        dialogs = windows.size();
        // On dismiss the dialog leaves the tracking list; dismissing the invitation dialog also
        // stops its countdown.
        value.setOnDismissListener(ignored -> {
            windows.remove(value);
            dialogs = windows.size();
            if (value == invitationWindow) stopInvitationPreview();
        });
        value.show();
        // The secure flag is added after show() and only when the dialog has a window.
        if (value.getWindow() != null) value.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE);
    }

    /**
     * Clears the selection and rebuilds the list: two fixed actions, one button per stored group,
     * then two buttons per saved join request.
     */
    void home() {
        if (!active || !live()) return;
        selected = null;
        layout(L10n.t("Groups"));
        scroll = new ScrollView(activity);
        list = column();
        scroll.addView(list);
        root.addView(scroll, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        button(list, L10n.t("Create group"), () -> {
            EditText input = new EditText(activity);
            input.setHint(L10n.t("Group name"));
            dialog(new AlertDialog.Builder(activity)
                    .setTitle(L10n.t("Create group"))
                    .setView(input)
                    .setNegativeButton(L10n.t("Cancel"), null)
                    .setPositiveButton(L10n.t("Create"), (ignored, which) ->
                            create(input.getText().toString().trim()))
                    .create());
        });
        button(list, L10n.t("I have an invitation"), () -> {
            EditText input = new EditText(activity);
            dialog(new AlertDialog.Builder(activity)
                    .setTitle(L10n.t("Single-use link"))
                    .setView(input)
                    .setNegativeButton(L10n.t("Cancel"), null)
                    .setPositiveButton(L10n.t("Continue"), (ignored, which) ->
                            handleLink(input.getText().toString()))
                    .create());
        });
        // A failure while listing stops the list at that point and shows the error; buttons added
        // before it stay.
        try {
            JSONArray groups = array("groups");
            for (int index = 0; index < groups.length(); index++) {
                JSONObject group = groups.getJSONObject(index);
                button(list, GroupLocalPolicy.name(group)
                        + (group.optBoolean("creationPending")
                        ? " · " + L10n.t("Creation incomplete") : ""), () -> {
                    try { open(group.getString("id")); }
                    catch (Exception failure) { error(failure); }
                });
            }
            JSONArray joins = array("groupJoins");
            for (int index = 0; index < joins.length(); index++) {
                JSONObject join = joins.getJSONObject(index);
                // Terminal statuses get their own labels; any other or missing syncStatus is
                // offered as a request to check.
                String terminal = join.optString("syncStatus", "");
                String title = "rejected".equals(terminal) ? L10n.t("Request rejected")
                        : "cancelled".equals(terminal) ? L10n.t("Request cancelled")
                        : "expired".equals(terminal) ? L10n.t("Invitation expired")
                        : L10n.t("Check group request");
                button(list, title, () -> pollJoin(join));
                // Deleting a saved request only removes it from local state and does not contact
                // the administrator.
                button(list, L10n.t("Delete local request"), () -> dialog(new AlertDialog.Builder(activity)
                        .setMessage(L10n.t("Delete the saved request? This will not cancel the request with the administrator."))
                        .setNegativeButton(L10n.t("Cancel"), null)
                        .setPositiveButton(L10n.t("Delete"), (ignored, which) -> {
                            try {
                                // Rechecked because the dialog button can be tapped after the
                                // screen stopped being live or active.
                                if (!live() || !active) return;
                                remove(array("groupJoins"), join);
                                save();
                                home();
                            } catch (Exception failure) { error(failure); }
                        }).create()));
            }
        } catch (Exception failure) { error(failure); }
    }

    /**
     * Creates the group locally, stores it and opens it; the local alias falls back to a localized
     * default.
     */
    void create(String name) {
        if (!live() || !active) return;
        try {
            JSONObject group = GroupCrypto.create(name,
                    state.optString("alias", L10n.t("Anonymous")), "https://messenger.example");
            array("groups").put(group);
            save();
            open(group.getString("id"));
        } catch (Exception failure) { error(failure); }
    }

    /**
     * Parses the link first, so a malformed link shows an error without any dialog; the
     * confirmation shows the administrator code and the server endpoint for manual comparison.
     */
    void handleLink(String link) {
        if (!live() || !active) return;
        try {
            JSONObject invite = GroupCrypto.parseInvitation(link);
            JSONObject body = invite.getJSONObject("body");
            dialog(new AlertDialog.Builder(activity)
                    .setTitle(L10n.t("Group"))
                    .setMessage(L10n.f("Compare the administrator code through a separate channel:\n%@\n\nServer: %@",
                            GroupCrypto.code(body.getString("adminKey")), body.getString("endpoint")))
                    .setNegativeButton(L10n.t("Cancel"), null)
                    .setPositiveButton(L10n.t("Codes match — confirm"), (ignored, which) -> {
                        try {
                            if (!live() || !active) return;
                            // Joining a group that is already stored is refused.
                            GroupCrypto.require(group(body.getString("groupID")) == null);
                            JSONArray pending = array("groupJoins");
                            // A link whose invitation id matches a saved request polls that
                            // request instead of creating a duplicate.
                            for (int index = 0; index < pending.length(); index++) {
                                JSONObject join = pending.getJSONObject(index);
                                if (join.getJSONObject("invitation").getJSONObject("body")
                                        .getString("invitationID").equals(body.getString("invitationID"))) {
                                    pollJoin(join);
                                    return;
                                }
                            }
                            // At most 16 saved requests are allowed; the 17th join is refused
                            // before any join data is created.
                            GroupCrypto.require(pending.length() < 16);
                            JSONObject join = GroupCrypto.join(invite,
                                    state.optString("alias", L10n.t("Anonymous")));
                            pending.put(join);
                            save();
                            pollJoin(join);
                        } catch (Exception failure) { error(failure); }
                    }).create());
        } catch (Exception failure) { error(failure); }
    }

    /**
     * Checks a saved request on the worker; an approved request is turned into a group there, any
     * other status is returned unchanged for display.
     */
    void pollJoin(JSONObject join) {
        if (!live() || !active) return;
        try {
            // The worker reads a copy, so later edits to the stored request on the UI thread do
            // not race with it.
            JSONObject immutableJoin = GroupCrypto.copy(join);
            async(L10n.t("Checking request…"), () -> {
                JSONObject result = client.joinStatus(immutableJoin);
                return result.getString("status").equals("approved")
                        ? new JSONObject().put("group", GroupCrypto.joined(immutableJoin, result))
                        : result;
            }, result -> {
                if (result.has("group")) {
                    JSONObject accepted = result.getJSONObject("group");
                    // GroupJoinCompletion.apply decides whether the accepted group is stored; when
                    // it returns false, nothing is saved or opened.
                    if (!GroupJoinCompletion.apply(state, immutableJoin, accepted)) return;
                    save();
                    if (active) open(accepted.getString("id"));
                }
                else if (active) {
                    home();
                    setStatus(L10n.f("Request status: %@",
                            L10n.groupRequestStatus(result.getString("status"))));
                }
            });
        } catch (Exception failure) { error(failure); }
    }

    /**
     * Opens a group's chat view; an unknown id falls back to the home list.
     */
    void open(String id) {
        try {
            JSONObject group = group(id);
            if (group == null) { home(); return; }
            // Switching to another group tears down the previous group's transfers, presentation,
            // media, draft and reply target; reopening the same group keeps them.
            if (!id.equals(mediaTarget)) {
                closeInlineTransfers();
                closeAttachmentTransfer();
                if (presentation != null) presentation.close();
                presentation = null;
                previewMessageID = null;
                // A composer text saved for this group survives the switch; one saved for another
                // group is discarded.
                if (!id.equals(composerDraftGroup)) {
                    composerDraftGroup = null;
                    composerDraftText = "";
                }
                media.close();
                clearDraft();
                replyTo = null;
                mediaTarget = id;
                media = newMedia(id);
            }
            selected = id;
            // The presentation is created on demand for the selected group and resumed on every
            // open.
            if (presentation == null) presentation = makePresentation(id);
            presentation.resume();
            wires.clear();
            bubbles.clear();
            // When opened while inactive, only the selection and presentation are updated; the
            // views are built later by resume().
            if (!active) return;
            layout(GroupLocalPolicy.name(group));
            // The toolbar takes the Close button's place; if the button is not found, indexOfChild
            // gives -1 and Math.max puts the toolbar first.
            int layoutIndex = root.indexOfChild(groupBackButton);
            root.removeView(groupBackButton);
            ChatToolbar toolbar = new ChatToolbar(activity,
                    L10n.t("Close"), L10n.t("Participants"),
                    group.optLong("ttlMs", 3_600_000), this::back,
                    () -> { if (live() && active && !busy && id.equals(selected)) timer(); },
                    () -> { if (live() && active && !busy && id.equals(selected)) members(); });
            groupTimerButton = toolbar.timer;
            root.addView(toolbar, Math.max(0, layoutIndex),
                    new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT));
            scroll = new ScrollView(activity);
            list = column();
            scroll.addView(list);
            root.addView(scroll, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
            replyBar = column();
            root.addView(replyBar);
            updateReplyBar();
            composer = input(root, L10n.t("Message"));
            if (id.equals(composerDraftGroup)) composer.setText(composerDraftText);
            // Any audio the presentation is playing is stopped before voice recording starts.
            media.beforeVoice = () -> {
                if (presentation != null) presentation.stopAudio();
            };
            // Recording is allowed only while this group is still selected, the screen is live and
            // active, and the owner's mediaAllowed hook agrees.
            root.addView(media.holdButton(
                    () -> live() && active && mediaAllowed.getAsBoolean() && id.equals(selected),
                    this::setStatus));
            button(root, L10n.t("Add a photo, file, voice message or location"),
                    () -> media.choose());
            button(root, L10n.t("Send / retry"), this::send);
            button(root, L10n.t("Cancel sending"), this::cancelOutgoing);
            refresh();
        } catch (Exception failure) { error(failure); }
    }

    /**
     * With a sync store, redraws from it at once and asks it to refresh; otherwise syncs the group
     * and fetches messages on the worker.
     */
    void refresh() {
        if (syncStore != null) {
            String groupID = selected;
            if (groupID == null) return;
            storeChanged(groupID);
            // Store refresh failures are shown only while active; successful updates presumably
            // arrive through storeChanged.
            syncStore.refresh(groupID, true, (ignored, failure) -> {
                if (failure != null && active) error(failure);
            });
            return;
        }
        try {
            String target = selected;
            JSONObject immutableGroup = GroupCrypto.copy(group(target));
            async("", () -> {
                JSONObject synced = client.sync(immutableGroup);
                JSONObject batch = client.messages(synced);
                return new JSONObject().put("group", synced).put("batch", batch);
            }, result -> {
                // The copy sent to the worker is the merge base, so local changes made meanwhile
                // survive the merge.
                replace(result.getJSONObject("group"), immutableGroup);
                JSONObject group = group(target);
                JSONObject batch = result.getJSONObject("batch");
                // Applies the server's timer, deletions, view records and outbox delivery
                // confirmations to the stored group before drawing anything.
                GroupTimerPolicy.apply(group, batch.getJSONObject("chatTimer"), true);
                observeDeletes(group, batch.getJSONArray("deletions"));
                JSONArray messages = batch.getJSONArray("messages");
                for (int index = 0; index < messages.length(); index++) {
                    JSONObject value = messages.getJSONObject(index);
                    observeView(group, value);
                    // A delivered message confirms the matching outbox entry, and its in-memory
                    // attachment is then wiped.
                    if (PersonalOutbox.observeDelivered(state, group, value, true)) {
                        byte[] old = volatileOutboxFiles.remove(value.getString("id"));
                        if (old != null) Arrays.fill(old, (byte) 0);
                    }
                }
                // Saved before the selection check, so fetched state is kept even if the user has
                // left the group meanwhile.
                save();
                if (!active || !target.equals(selected)) return;
                wires.clear();
                for (int index = 0; index < messages.length(); index++) {
                    JSONObject value = messages.getJSONObject(index);
                    applyView(group, value);
                    // Only messages that are not locally deleted and whose deadline is still ahead
                    // of the group clock go into wires.
                    if (!deleted(group, value) && Crypto.deadline(value) > groupNow(group)) {
                        wires.put(value.getString("id"), value);
                    }
                }
                render();
            });
        } catch (Exception failure) { error(failure); }
    }

    /**
     * Sends the composer text and any draft, or retries the pending outbox entry if one exists,
     * since a group holds at most one entry returned by PersonalOutbox.get.
     */
    void send() {
        if (!active || !live() || busy) return;
        try {
            String target = selected;
            JSONObject group = group(target);
            if (PersonalOutbox.get(state, group, true) != null) {
                retryOutgoing();
                return;
            }
            String text = composer.getText().toString();
            // Whitespace-only text with no file or location draft sends nothing.
            if (text.trim().isEmpty() && draft == null && draftLocation == null) return;
            JSONObject immutableGroup = GroupCrypto.copy(group);
            JSONObject payload = new JSONObject()
                    .put("alias", state.optString("alias", L10n.t("Anonymous")))
                    .put("text", text);
            if (draftLocation != null) payload.put("location", GroupCrypto.copy(draftLocation));
            if (replyTo != null) payload.put("replyToMessageID", replyTo);
            // The worker gets its own copy of the draft bytes, so clearDraft on the UI thread
            // cannot change or wipe the buffer it encrypts.
            byte[] draftCopy = draft == null ? null : draft.clone();
            String name = draftName;
            String kind = draftKind;
            double duration = draftDuration;
            async(L10n.t("Preparing encrypted message…"), () -> {
                try {
                    JSONObject prepared = client.sync(immutableGroup);
                    return new GroupPrepared(prepared,
                            outbox.prepare(prepared, payload, draftCopy, name, kind, duration, true));
                } finally {
                    // Wipe the plaintext draft copy.
                    if (draftCopy != null) Arrays.fill(draftCopy, (byte) 0);
                }
            }, result -> {
                // Stages the prepared entry, keeps a non-durable attachment in memory and then
                // runs the actual upload; if any step throws, the prepared data is cleared before
                // the error propagates.
                try {
                    replace(result.group, immutableGroup);
                    PersonalOutbox.stage(state, result.prepared.entry);
                    save();
                    if (result.prepared.volatileAttachment != null) {
                        volatileOutboxFiles.put(result.prepared.entry.getString("id"),
                                result.prepared.volatileAttachment);
                    }
                    // The entry stays staged even if the user left the group; it is sent on a
                    // later send or retry.
                    if (!active || !target.equals(selected)) return;
                    if (!result.prepared.durable) {
                        setStatus(L10n.t("Large attachment: retry is available only until the app closes."));
                    }
                    retryOutgoing();
                } catch (Exception failure) { result.prepared.clear(); throw failure; }
            });
        } catch (Exception failure) { error(failure); }
    }

    /**
     * A manual retry, which also resets the automatic reseal allowance for the entry.
     */
    void retryOutgoing() { retryOutgoing(false); }

    /**
     * Uploads the pending outbox entry for the selected group; automaticReseal is true only for
     * the single retry started by handleFailure.
     */
    void retryOutgoing(boolean automaticReseal) {
        if (!active || !live() || busy) return;
        try {
            String groupID = selected;
            JSONObject group = group(groupID);
            JSONObject entry = PersonalOutbox.get(state, group, true);
            if (entry == null) return;
            // A user-driven retry resets the automatic reseal allowance.
            if (!automaticReseal) resealedAutomatically.remove(entry.getString("id"));
            // An entry marked for cancellation is routed to the cancel confirmation instead of
            // being sent.
            if (entry.optBoolean("cancelRequested")) { cancelOutgoing(); return; }
            save();
            JSONObject immutableGroup = GroupCrypto.copy(group);
            JSONObject immutableEntry = GroupCrypto.copy(entry);
            // The in-memory attachment may be absent, for example after the app was restarted; the
            // outbox is then called with null.
            byte[] file = volatileOutboxFiles.get(entry.getString("id"));
            // A progress dialog is shown only for entries with an attachment, and it stays valid
            // only while this group is selected on a live, active screen.
            final SecureTransferProgress progress = immutableEntry.optBoolean("hasAttachment")
                    ? new SecureTransferProgress(
                    activity, L10n.t("Sending…"),
                    () -> live() && active && groupID.equals(selected)) : null;
            if (uploadProgress != null) uploadProgress.close();
            uploadProgress = progress;
            async(L10n.t("Sending…"), () -> {
                try {
                    return progress == null
                            ? outbox.process(immutableGroup, immutableEntry, file, null)
                            : outbox.process(immutableGroup, immutableEntry, file,
                            progress.progress(), progress.handle);
                } catch (Exception transferFailure) {
                    // A user cancel surfaces as CancellationException so handleFailure shows the
                    // retry hint, except when a reseal is required, which must still be persisted.
                    if (progress != null && progress.handle.cancelled
                            && !(transferFailure instanceof PersonalOutbox.ResealRequired)) {
                        throw new CancellationException();
                    }
                    throw transferFailure;
                } finally {
                    // Progress cleanup is posted to the UI thread on every outcome; the field is
                    // cleared only if no newer progress replaced it.
                    activity.runOnUiThread(() -> {
                        if (progress != null) progress.close();
                        if (uploadProgress == progress) uploadProgress = null;
                    });
                }
            }, result -> {
                // On success the entry is acknowledged and its in-memory file wiped before any
                // screen updates, so these happen even if the user left the group.
                resealedAutomatically.remove(immutableEntry.getString("id"));
                PersonalOutbox.acknowledge(state, immutableEntry);
                save();
                byte[] removed = volatileOutboxFiles.remove(immutableEntry.getString("id"));
                if (removed != null) Arrays.fill(removed, (byte) 0);
                // The sent text is recovered from the entry's wire and compared, trimmed, with the
                // saved and visible composer text, which is cleared only when it still matches.
                String acceptedText = GroupCrypto.open(
                        immutableGroup, immutableEntry.getJSONObject("wire"),
                        groupNow(immutableGroup)).getString("text");
                if (groupID.equals(composerDraftGroup)
                        && composerDraftText.trim().equals(acceptedText)) {
                    composerDraftText = "";
                }
                if (!active || !groupID.equals(selected)) return;
                if (composer.getText().toString().trim().equals(acceptedText)) {
                    composer.setText("");
                    composerDraftText = "";
                    composerDraftGroup = groupID;
                }
                clearDraft();
                replyTo = null;
                // The accepted wire is added to wires directly, so it shows up before the next
                // refresh.
                wires.put(result.getString("id"), result);
                render();
            });
        } catch (Exception failure) { error(failure); }
    }

    /**
     * Confirms, then persists a cancel request before contacting the relay, so the request
     * survives if the app stops mid-call.
     */
    void cancelOutgoing() {
        if (!active || !live() || busy) return;
        try {
            JSONObject group = group(selected);
            JSONObject entry = PersonalOutbox.get(state, group, true);
            if (entry == null) { setStatus(L10n.t("No pending message")); return; }
            dialog(new AlertDialog.Builder(activity)
                    .setTitle(L10n.t("Cancel sending?"))
                    .setMessage(L10n.t("If the message has already been delivered, cancelling will not delete it from other participants’ devices."))
                    .setNegativeButton(L10n.t("Back"), null)
                    .setPositiveButton(L10n.t("Cancel sending"), (ignored, which) -> {
                        try {
                            if (!live() || !active) return;
                            JSONObject tombstone = PersonalOutbox.requestCancel(state, entry);
                            save();
                            JSONObject immutableGroup = GroupCrypto.copy(group);
                            async(L10n.t("Confirming cancellation…"), () ->
                                    outbox.cancel(immutableGroup, tombstone), result -> {
                                        PersonalOutbox.acknowledge(state, tombstone);
                                        save();
                                        byte[] removed = volatileOutboxFiles.remove(tombstone.getString("id"));
                                        if (removed != null) Arrays.fill(removed, (byte) 0);
                                        setStatus(L10n.t("Pending message cancelled"));
                                    });
                        } catch (Exception failure) { error(failure); }
                    }).create());
        } catch (Exception failure) { error(failure); }
    }

    /**
     * Sends the oldest pending delete for the selected group, one per call; tick calls it on every
     * other poll.
     */
    void syncDeletion() throws Exception {
        if (!active || !live() || busy || selected == null) return;
        JSONObject group = group(selected);
        JSONArray deletes = PersonalOutbox.pendingDeletes(state, group, true);
        if (deletes.length() == 0) return;
        JSONObject delete = deletes.getJSONObject(0);
        JSONObject immutableGroup = GroupCrypto.copy(group);
        String target = selected;
        // Saved before the async call so the state matches what the worker was given.
        save();
        async("", () -> outbox.processDelete(immutableGroup, delete), result -> {
            JSONObject current = group(target);
            if (current == null) return;
            // The acknowledgement is applied to the group as currently stored, and skipped if the
            // group was forgotten meanwhile.
            PersonalOutbox.acknowledgeDelete(state, current, delete, result);
            save();
        });
    }

    /**
     * Host for one group's message presentation; every lookup re-checks that this group is still
     * selected and that the message is neither deleted nor expired.
     */
    MessagePresentation makePresentation(String target) {
        return new MessagePresentation(activity, new MessagePresentation.Host() {
            @Override public JSONObject wire(String identifier) {
                if (!target.equals(selected)) return null;
                JSONObject result = wires.get(identifier);
                if (result == null) return null;
                try {
                    JSONObject group = group(target);
                    if (deleted(group, result) || Crypto.deadline(result) <= selectedNow())
                        return null;
                } catch (Exception failure) { return null; }
                return result;
            }
            // Opens the wire and replaces the alias with the name from the group directory,
            // falling back to the alias in the message; any failure yields null.
            @Override public JSONObject body(String identifier) {
                try {
                    JSONObject wire = wire(identifier);
                    if (wire == null) return null;
                    JSONObject group = group(target);
                    JSONObject body = GroupCrypto.open(group, wire, groupNow(group));
                    body.put("alias", group.getJSONObject("directory").getJSONObject("names")
                            .optString(body.getString("authorID"), body.optString("alias")));
                    return body;
                } catch (Exception failure) { return null; }
            }
            @Override public void loadAttachment(String messageID, MessagePresentation.BytesCallback callback) {
                loadInline(target, messageID, callback);
            }
            // Open, export and save photo map to download modes 0, 1 and 2.
            @Override public void open(String identifier) {
                JSONObject wire = wire(identifier), body = body(identifier);
                if (wire != null && body != null) download(wire, body.optJSONObject("attachment"));
            }
            @Override public void export(String identifier) {
                JSONObject wire = wire(identifier), body = body(identifier);
                if (wire != null && body != null) download(wire, body.optJSONObject("attachment"), true);
            }
            @Override public void savePhoto(String identifier) {
                JSONObject wire = wire(identifier), body = body(identifier);
                if (wire != null && body != null) download(wire, body.optJSONObject("attachment"), 2);
            }
            @Override public void reply(String identifier) { selectReply(identifier); }
            // Scrolls the replied-to bubble to 20 dp below the top and dims it for 400 ms as a
            // highlight.
            @Override public void jump(String identifier) {
                View view = bubbles.get(identifier);
                if (view == null || wire(identifier) == null) return;
                scroll.smoothScrollTo(0, Math.max(0, view.getTop() - dp(20)));
                view.setAlpha(0.55F);
                handler.postDelayed(() -> view.setAlpha(1), 400);
            }
            // Inside this host, error(String) resolves to the host's own method, which shows a
            // default text when the message is null.
            @Override public void viewed(String identifier) {
                try { markReadNow(identifier); }
                catch (Exception failure) { error(failure.getMessage()); }
            }
            // Presentation playback and timers count as active only with no dialog open and the
            // window focused.
            @Override public boolean active() {
                return live() && active && target.equals(selected) && dialogs == 0
                        && activity.hasWindowFocus();
            }
            @Override public long now() {
                try { return groupNow(group(target)); }
                catch (Exception failure) { return Long.MAX_VALUE; }
            }
            @Override public void actions(String identifier) {
                JSONObject wire = wire(identifier);
                if (wire != null) messageActions(wire);
            }
            @Override public void error(String message) {
                if (active) setStatus(message == null
                        ? L10n.t("Unable to open the message") : message);
            }
        });
    }

    /**
     * Decrypts an attachment for inline display on the worker; the callback always runs, with the
     * bytes, a failure, or a CancellationException when the group or screen changed.
     */
    void loadInline(String target, String messageID, MessagePresentation.BytesCallback callback) {
        try {
            if (!live() || !active || !target.equals(selected))
                throw new CancellationException();
            JSONObject wire = wires.get(messageID);
            if (wire == null) throw new Exception(L10n.t("The message was deleted"));
            // Copies of the group and wire let the worker run without touching state the UI thread
            // may change.
            JSONObject group = GroupCrypto.copy(group(target)),
                    immutableWire = GroupCrypto.copy(wire);
            JSONObject attachment = GroupCrypto.open(group, immutableWire,
                    groupNow(group)).getJSONObject("attachment");
            long created = AppState.epoch();
            AttachmentTransfer.Handle handle = new AttachmentTransfer.Handle();
            inlineTransfers.add(handle);
            AppState.worker.execute(() -> {
                byte[] result = null;
                Exception failure = null;
                try {
                    // The epoch is checked before download and after decryption; the handle check
                    // catches a cancel from closeInlineTransfers.
                    if (created != AppState.epoch()) throw new CancellationException();
                    AttachmentTransfer.Download download = AttachmentTransfer.download(
                            group, immutableWire, attachment, null,
                            "/v3/groups/" + target,
                            group.getJSONObject("identity").getString("token"), handle);
                    // The downloaded ciphertext is zero-filled whether or not decryption succeeds,
                    // and the clock passed is the later of the group clock and the server time.
                    try {
                        result = AttachmentCrypto.open(group, immutableWire, attachment,
                                download.bytes, Math.max(groupNow(group), download.serverNow),
                                true);
                    } finally { Arrays.fill(download.bytes, (byte) 0); }
                    handle.check();
                    if (created != AppState.epoch()) throw new CancellationException();
                } catch (Exception error) {
                    if (result != null) Arrays.fill(result, (byte) 0);
                    result = null;
                    failure = error;
                }
                byte[] finalResult = result;
                Exception finalFailure = failure;
                activity.runOnUiThread(() -> {
                    inlineTransfers.remove(handle);
                    // Bytes that arrive after a cancel or a group change are wiped and reported as
                    // cancelled instead of delivered.
                    if (handle.cancelled || !live() || !active || !target.equals(selected)) {
                        if (finalResult != null) Arrays.fill(finalResult, (byte) 0);
                        callback.complete(null, new CancellationException());
                        return;
                    }
                    callback.complete(finalResult, finalFailure);
                });
            });
        } catch (Exception failure) { callback.complete(null, failure); }
    }

    /**
     * Records a local view for a message the user opened, unless it is expired, already recorded
     * or written by this device's own identity.
     */
    void markReadNow(String messageID) throws Exception {
        if (!live() || !active || selected == null) return;
        JSONObject group = group(selected);
        JSONObject message = wires.get(messageID);
        if (message == null || Crypto.deadline(message) <= selectedNow()
                || metadata(group, "localViews").has(messageID)) return;
        JSONObject opened = GroupCrypto.open(group, message, groupNow(group));
        if (opened.getString("authorID").equals(group.getJSONObject("identity").getString("id")))
            return;
        // Example: createdAt 1000, clock 5000 and ttlMs 30 000 give viewedAt 5000 and
        // readExpiresAt 35 000; a clock behind createdAt is raised to createdAt.
        long viewed = Math.max(message.getLong("createdAt"), selectedNow());
        metadata(group, "localViews").put(messageID, new JSONObject()
                .put("viewedAt", viewed)
                .put("readExpiresAt", viewed + message.getLong("ttlMs"))
                .put("retentionDeadline", message.getLong("expiresAt"))
                .put("sent", false));
        // The record is marked unsent so sendReceipt reports it later.
        applyView(group, message);
        save();
    }

    /**
     * Only messages currently in wires can be replied to.
     */
    void selectReply(String identifier) {
        if (!live() || !active || !wires.containsKey(identifier)) return;
        replyTo = identifier;
        updateReplyBar();
        if (composer != null) composer.requestFocus();
    }

    /**
     * Shows the reply target's summary with a cancel button; a target that no longer opens gives
     * the summary of a null body.
     */
    void updateReplyBar() {
        if (replyBar == null || !active) return;
        String value = "";
        if (replyTo != null) {
            JSONObject body = null;
            try {
                JSONObject wire = wires.get(replyTo);
                if (wire != null) body = GroupCrypto.open(group(selected), wire,
                        selectedNow());
            } catch (Exception ignored) {}
            value = "↪ " + MessagePresentationState.summary(body);
        }
        // The shown text is cached in the view tag, so the 200 ms tick rebuilds the bar only when
        // the text changes.
        if (value.equals(replyBar.getTag())) return;
        replyBar.setTag(value);
        replyBar.removeAllViews();
        if (replyTo == null) return;
        text(replyBar, value, 13);
        button(replyBar, L10n.t("Cancel reply"), () -> { replyTo = null; updateReplyBar(); });
    }

    /**
     * Redraws every message row from wires and keeps the scroll position, or stays pinned to the
     * bottom when the user was near it.
     */
    void render() {
        if (!active || selected == null || presentation == null) return;
        try {
            JSONObject group = group(selected);
            ChatToolbar.updateTimer(groupTimerButton, group.optLong("ttlMs", 3_600_000));
            int offset = scroll.getScrollY();
            // Near bottom means less than 80 dp below the viewport: a 2000 px list, offset 1200
            // and a 700 px viewport leave 100 px, which is near bottom when dp(80) exceeds 100.
            boolean nearBottom = list.getHeight() - offset - scroll.getHeight() < dp(80);
            presentation.beginRender();
            list.removeAllViews();
            bubbles.clear();
            // Each message has its own try, so one that fails to open becomes a placeholder row
            // while the others still render.
            for (JSONObject wire : wires.values()) try {
                applyView(group, wire);
                if (deleted(group, wire) || Crypto.deadline(wire) <= selectedNow()) continue;
                JSONObject body = GroupCrypto.open(group, wire, groupNow(group));
                String author = body.getString("authorID");
                body.put("alias", group.getJSONObject("directory").getJSONObject("names")
                        .optString(author, body.optString("alias")));
                View row = presentation.bind(wire.getString("id"), body,
                        author.equals(group.getJSONObject("identity").getString("id")));
                list.addView(row);
                bubbles.put(wire.getString("id"), row);
            } catch (Exception rejected) {
                text(list, L10n.t("The message failed verification or expired"), 13);
            }
            updateReplyBar();
            // Scrolling is posted so it runs after the new rows are laid out.
            scroll.post(() -> {
                if (nearBottom) scroll.fullScroll(View.FOCUS_DOWN);
                else scroll.scrollTo(0, offset);
            });
        } catch (Exception failure) { error(failure); }
    }

    /**
     * Offers reply and copy, plus delete when the user is the administrator or the author; the
     * delete option, when present, is index 2.
     */
    void messageActions(JSONObject wire) {
        if (!live() || !active) return;
        try {
            String target = selected;
            String messageID = wire.getString("id");
            JSONObject group = group(target);
            JSONObject body = GroupCrypto.open(group, wire, groupNow(group));
            boolean canDelete = GroupCrypto.admin(group)
                    || body.getString("authorID").equals(group.getJSONObject("identity")
                    .getString("id"));
            String[] options = canDelete ? new String[]{L10n.t("Answer"),
                    L10n.t("Copy text"), L10n.t("Delete for both")}
                    : new String[]{L10n.t("Answer"), L10n.t("Copy text")};
            dialog(new AlertDialog.Builder(activity)
                    .setItems(options, (ignored, which) -> {
                        try {
                            // Everything is re-checked at tap time, since the message may have
                            // expired or been deleted while the menu was open.
                            if (!live() || !active || !target.equals(selected)) return;
                            JSONObject current = wires.get(messageID),
                                    currentGroup = group(target);
                            if (current == null || deleted(currentGroup, current)
                                    || Crypto.deadline(current) <= groupNow(currentGroup)) return;
                            JSONObject plain = GroupCrypto.open(currentGroup, current,
                                    groupNow(currentGroup));
                            if (which == 2) { delete(current); return; }
                            if (which == 1) {
                                // The clipboard copy lasts at most 60 000 ms and never beyond the
                                // message's remaining lifetime.
                                SensitiveClipboard.copy(activity, plain.optString("text"),
                                        Math.min(60_000, Crypto.deadline(current)
                                                - groupNow(currentGroup)));
                                return;
                            }
                            selectReply(messageID);
                        } catch (Exception failure) { error(failure); }
                    }).setNegativeButton(L10n.t("Cancel"), null).create());
        } catch (Exception failure) { error(failure); }
    }

    void download(JSONObject wire, JSONObject attachment) {
        download(wire, attachment, false);
    }

    /**
     * Cancels every inline download handle; their callbacks then report cancellation.
     */
    void closeInlineTransfers() {
        for (AttachmentTransfer.Handle handle : inlineTransfers) handle.cancel();
        inlineTransfers.clear();
    }

    /**
     * Closes both progress dialogs and wipes any decrypted bytes still awaiting delivery.
     */
    void closeAttachmentTransfer() {
        if (uploadProgress != null) uploadProgress.close();
        uploadProgress = null;
        if (attachmentProgress != null) attachmentProgress.close();
        attachmentProgress = null;
        transferMessageID = null;
        if (pendingTransferResult != null) {
            Arrays.fill(pendingTransferResult, (byte) 0);
        }
        pendingTransferResult = null;
    }

    /**
     * True only while the screen is live and active, the epoch is unchanged, the target is still
     * selected and the message is present, not deleted and not expired; any exception gives false.
     */
    boolean sameAttachment(String target, String messageID, long created) {
        try {
            if (!live() || !active || created != AppState.epoch() || !target.equals(selected))
                return false;
            JSONObject wire = wires.get(messageID), group = group(target);
            return wire != null && group != null && !deleted(group, wire)
                    && Crypto.deadline(wire) > groupNow(group);
        } catch (Exception ignored) { return false; }
    }

    void download(JSONObject wire, JSONObject attachment, boolean export) {
        download(wire, attachment, export ? 1 : 0);
    }

    /**
     * Mode 0 previews, 1 exports and 2 saves a photo; voice attachments may only be previewed.
     */
    void download(JSONObject wire, JSONObject attachment, int mode) {
        if (attachment != null && mode != 0
                && "voice".equals(attachment.optString("kind"))) return;
        // Opening an attachment counts as viewing the message, so markReadNow runs before the
        // download starts.
        if (!live() || !active || busy || attachment == null) return;
        try {
            String target = selected, messageID = wire.getString("id");
            markReadNow(messageID);
            JSONObject group = GroupCrypto.copy(group(target));
            JSONObject immutableWire = GroupCrypto.copy(wire),
                    immutableAttachment = GroupCrypto.copy(attachment);
            long created = AppState.epoch();
            // Any earlier attachment transfer is closed first, so only one runs at a time, and
            // busy is set directly because this path does not go through async.
            closeAttachmentTransfer();
            SecureTransferProgress progress = attachmentProgress = new SecureTransferProgress(
                    activity, L10n.t("Loading…"),
                    new GroupScreenCondition(this, target, messageID, created));
            transferMessageID = messageID;
            busy = true;
            AppState.worker.execute(() -> {
                byte[] result = null;
                Exception failure = null;
                try {
                    // The ciphertext is wiped after decryption in all cases; the guard wipes the
                    // plaintext if the epoch changes right after.
                    result = runGuarded(relay, created, () -> {
                        AttachmentTransfer.Download download = AttachmentTransfer.download(
                                group, immutableWire, immutableAttachment, progress.progress(),
                                "/v3/groups/" + target, group.getJSONObject("identity").getString("token"),
                                progress.handle);
                        try {
                            return AttachmentCrypto.open(group, immutableWire, immutableAttachment,
                                    download.bytes, Math.max(groupNow(group), download.serverNow), true);
                        } finally { Arrays.fill(download.bytes, (byte) 0); }
                    });
                } catch (Exception error) { failure = error; }
                byte[] finalResult = result; Exception finalFailure = failure;
                activity.runOnUiThread(() -> {
                    busy = false;
                    // Results for a superseded, cancelled or no-longer-valid transfer are wiped
                    // and the progress closed without delivery.
                    if (attachmentProgress != progress || progress.handle.cancelled
                            || !sameAttachment(target, messageID, created)) {
                        if (finalResult != null) Arrays.fill(finalResult, (byte) 0);
                        progress.close();
                        if (attachmentProgress == progress) { attachmentProgress = null; transferMessageID = null; }
                        return;
                    }
                    // Failures go through the progress dialog's delivery, and both runnables clear
                    // the transfer fields only if this transfer is still current.
                    if (finalFailure != null) {
                        progress.deliver(() -> {
                            if (attachmentProgress == progress) { attachmentProgress = null; transferMessageID = null; }
                            error(finalFailure);
                        }, () -> {
                            if (attachmentProgress == progress) { attachmentProgress = null; transferMessageID = null; }
                        });
                        return;
                    }
                    // Held in pendingTransferResult until delivery so closeAttachmentTransfer can
                    // wipe it if the screen changes first.
                    pendingTransferResult = finalResult;
                    progress.deliver(() -> {
                        try {
                            if (attachmentProgress != progress || finalResult == null
                                    || !sameAttachment(target, messageID, created)) return;
                            JSONObject current = wires.get(messageID);
                            previewMessageID = messageID;
                            // Mode 2 without an image type falls through to the else branch and
                            // previews instead.
                            if (mode == 2 && immutableAttachment.has("imageType"))
                                media.savePhoto(finalResult,
                                        immutableAttachment.getString("filename"),
                                        Crypto.deadline(current), () -> groupNow(group));
                            else if (mode == 1)
                                media.export(finalResult, immutableAttachment.getString("filename"),
                                        Crypto.deadline(current), () -> groupNow(group));
                            else media.preview(finalResult,
                                    immutableAttachment, Crypto.deadline(current),
                                    () -> groupNow(group));
                        } catch (Exception error) { error(error); }
                        finally {
                            // The decrypted bytes are wiped after handing them to media, whatever
                            // the outcome.
                            if (finalResult != null)
                                Arrays.fill(finalResult, (byte) 0);
                            if (pendingTransferResult == finalResult) pendingTransferResult = null;
                            if (attachmentProgress == progress) { attachmentProgress = null; transferMessageID = null; }
                        }
                    }, () -> {
                        if (finalResult != null) Arrays.fill(finalResult, (byte) 0);
                        if (pendingTransferResult == finalResult) pendingTransferResult = null;
                        if (attachmentProgress == progress) { attachmentProgress = null; transferMessageID = null; }
                    });
                });
            });
        } catch (Exception failure) {
            closeAttachmentTransfer();
            error(failure);
        }
    }

    /**
     * Returns the named object from the group, creating and storing an empty one on first use.
     */
    JSONObject metadata(JSONObject group, String key) throws Exception {
        JSONObject result = group.optJSONObject(key);
        if (result == null) { result = new JSONObject(); group.put(key, result); }
        return result;
    }

    /**
     * Merges a server view record into localViews, keeping the earliest viewedAt; Crypto.timing
     * runs on every message before the viewedAt check.
     */
    void observeView(JSONObject group, JSONObject message) throws Exception {
        Crypto.timing(message);
        if (!message.has("viewedAt") || message.isNull("viewedAt")) return;
        JSONObject views = metadata(group, "localViews");
        JSONObject current = views.optJSONObject(message.getString("id"));
        if (current == null || message.getLong("viewedAt") < current.getLong("viewedAt")) {
            views.put(message.getString("id"), new JSONObject()
                    .put("viewedAt", message.getLong("viewedAt"))
                    .put("readExpiresAt", message.getLong("readExpiresAt"))
                    .put("retentionDeadline", message.getLong("expiresAt"))
                    .put("sent", true));
        }
    }

    /**
     * Overlays a local view onto the message when the message has none or a later viewedAt, so the
     * earliest known view decides read expiry.
     */
    void applyView(JSONObject group, JSONObject message) throws Exception {
        JSONObject local = metadata(group, "localViews").optJSONObject(message.getString("id"));
        if (local != null && (message.isNull("viewedAt") || !message.has("viewedAt")
                || local.getLong("viewedAt") < message.getLong("viewedAt"))) {
            message.put("viewedAt", local.getLong("viewedAt"))
                    .put("readExpiresAt", local.getLong("readExpiresAt"));
        }
    }

    /**
     * A message counts as deleted while its id is in the group's deletions map, whose values
     * save() prunes once they pass.
     */
    boolean deleted(JSONObject group, JSONObject message) throws Exception {
        return metadata(group, "deletions").has(message.getString("id"));
    }

    /**
     * Validates each deletion before storing its expiry; one invalid entry throws and leaves the
     * entries of the batch after it unapplied.
     */
    void observeDeletes(JSONObject group, JSONArray values) throws Exception {
        JSONObject deletions = metadata(group, "deletions");
        for (int index = 0; index < values.length(); index++) {
            JSONObject value = values.getJSONObject(index);
            GroupCrypto.bytes(value.getString("id"), 16);
            long deletedAt = value.getLong("deletedAt"),
                    expiresAt = value.getLong("expiresAt");
            // deletedAt may lead the group clock by at most 5000 ms, and expiresAt must come after
            // deletedAt within the fixed maximum span.
            GroupCrypto.require(deletedAt >= 0
                    && deletedAt <= groupNow(group) + 5000L
                    && expiresAt > deletedAt && expiresAt - deletedAt <= 608400000L);
            deletions.put(value.getString("id"), expiresAt);
        }
    }

    /**
     * Records a view for each bubble at least partly on screen while the window has focus,
     * skipping own messages and ones already recorded, and saves once if anything changed.
     */
    void capture() throws Exception {
        if (!activity.hasWindowFocus() || selected == null) return;
        JSONObject group = group(selected);
        boolean changed = false;
        for (JSONObject message : wires.values()) {
            View bubble = bubbles.get(message.getString("id"));
            if (bubble == null || !bubble.getGlobalVisibleRect(new Rect())
                    || metadata(group, "localViews").has(message.getString("id"))) continue;
            if (GroupCrypto.open(group, message, groupNow(group)).getString("authorID")
                    .equals(group.getJSONObject("identity").getString("id"))) continue;
            long viewed = Math.max(message.getLong("createdAt"), selectedNow());
            metadata(group, "localViews").put(message.getString("id"), new JSONObject()
                    .put("viewedAt", viewed)
                    .put("readExpiresAt", viewed + message.getLong("ttlMs"))
                    .put("retentionDeadline", message.getLong("expiresAt"))
                    .put("sent", false));
            applyView(group, message);
            changed = true;
        }
        if (changed) save();
    }

    /**
     * Sends a receipt for the first unsent view only; the break stops after one job because async
     * runs a single job at a time.
     */
    void sendReceipt() throws Exception {
        JSONObject group = group(selected), views = metadata(group, "localViews");
        Iterator<String> keys = views.keys();
        while (keys.hasNext()) {
            String id = keys.next();
            JSONObject view = views.getJSONObject(id);
            if (view.optBoolean("sent")) continue;
            String target = selected;
            JSONObject value = GroupCrypto.copy(group);
            long viewedAt = view.getLong("viewedAt");
            // Receipts for messages the server no longer has (404 or 410) count as sent so they
            // are not retried forever.
            async("", () -> {
                try {
                    return client.request(value, "/messages/" + id + "/view", "POST",
                            new JSONObject().put("viewedAt", viewedAt));
                } catch (Relay.HttpError failure) {
                    if (failure.status != 404 && failure.status != 410) throw failure;
                    // The message is gone on the server; mark the receipt as sent.
                    return new JSONObject().put("gone", true);
                }
            }, result -> {
                JSONObject current = group(target);
                if (current == null) return;
                JSONObject record = metadata(current, "localViews").optJSONObject(id);
                if (record != null) record.put("sent", true);
                // A real response also carries the server's view data, which is merged back into
                // localViews.
                if (!result.optBoolean("gone")) observeView(current, result);
                save();
            });
            break;
        }
    }

    /**
     * Removes expired wires through the iterator and redraws only if something was removed.
     */
    void expire() throws Exception {
        boolean changed = false;
        for (Iterator<JSONObject> iterator = wires.values().iterator(); iterator.hasNext();) {
            if (Crypto.deadline(iterator.next()) <= selectedNow()) { iterator.remove(); changed = true; }
        }
        if (changed) render();
    }

    /**
     * Queues a delete, removes the message from wires and the screen at once, then tries to send
     * it through syncDeletion.
     */
    void delete(JSONObject wire) {
        if (!live() || !active) return;
        dialog(new AlertDialog.Builder(activity)
                .setTitle(L10n.t("Delete this message for both participants?"))
                .setMessage(L10n.t("The message will be deleted from both chats when the devices connect. Saved copies outside Independent will remain."))
                .setNegativeButton(L10n.t("Cancel"), null)
                .setPositiveButton(L10n.t("Delete"), (ignored, which) -> {
                    try {
                        if (!live() || !active) return;
                        JSONObject group = group(selected);
                        PersonalOutbox.queueDelete(state, group, wire, true);
                        save();
                        wires.remove(wire.getString("id"));
                        media.onPause();
                        render();
                        syncDeletion();
                    } catch (Exception failure) { error(failure); }
                }).create());
    }

    /**
     * Builds the participants dialog from the verified roster, showing each name and key code;
     * administrator-only actions appear only when GroupCrypto.admin is true.
     */
    void members() {
        if (!live() || !active) return;
        try {
            JSONObject group = group(selected), roster = GroupCrypto.roster(group);
            LinearLayout content = column();
            ScrollView scroller = new ScrollView(activity);
            scroller.addView(content);
            JSONArray members = roster.getJSONArray("members");
            for (int index = 0; index < members.length(); index++) {
                JSONObject value = members.getJSONObject(index);
                String id = value.getString("id");
                text(content, group.getJSONObject("directory").getJSONObject("names").getString(id)
                        + (id.equals(roster.getString("adminID")) ? " · " + L10n.t("Administrator") : ""), 18);
                text(content, GroupCrypto.code(value.getString("signingKey")), 13);
                // The administrator cannot be removed through this list.
                if (GroupCrypto.admin(group) && !id.equals(roster.getString("adminID"))) {
                    button(content, L10n.t("Remove participant"), () -> confirmRemove(id));
                }
            }
            button(content, L10n.t("Name on my device"), this::rename);
            button(content, L10n.t("Copy verification code"), () -> {
                try {
                    if (!live() || !active) return;
                    SensitiveClipboard.copy(activity, GroupCrypto.code(group.getString("adminKey")),
                            60_000);
                }
                catch (Exception failure) { error(failure); }
            });
            button(content, L10n.t("Timed deletion"), this::timer);
            if (GroupCrypto.admin(group)) {
                // A saved invitation is offered again only while savedInvitationAvailable holds.
                if (savedInvitationAvailable(group))
                    button(content, L10n.t("Show invitation"),
                            () -> showInvitation(group.optString("id")));
                button(content, L10n.t("Create one-time invitation"), this::invite);
                button(content, L10n.t("Requests to join"), this::requests);
            }
            button(content, L10n.t("Close group for everyone"), this::closeGroup);
            dialog(new AlertDialog.Builder(activity).setTitle(L10n.t("Participants"))
                    .setView(scroller).setPositiveButton(L10n.t("Done"), null).create());
        } catch (Exception failure) { error(failure); }
    }

    /**
     * Renames the group on this device only, then reopens it; the composer text is stored first so
     * open() restores it.
     */
    void rename() {
        if (!live() || !active) return;
        try {
            String target = selected;
            JSONObject group = group(target);
            EditText input = new EditText(activity);
            input.setText(GroupLocalPolicy.name(group));
            dialog(new AlertDialog.Builder(activity)
                    .setTitle(L10n.t("Name on my device"))
                    .setView(input)
                    .setNegativeButton(L10n.t("Cancel"), null)
                    .setPositiveButton(L10n.t("Save"), (ignored, which) -> {
                        try {
                            if (!live() || !active || !target.equals(selected)) return;
                            GroupLocalPolicy.rename(group(target), input.getText().toString());
                            save();
                            if (composer != null) {
                                composerDraftGroup = target;
                                composerDraftText = composer.getText().toString();
                            }
                            dismissDialogs();
                            open(target);
                        } catch (Exception failure) { error(failure); }
                    }).create());
        } catch (Exception failure) { error(failure); }
    }

    /**
     * Syncs the group and creates an invitation on the worker, stores it on the group and shows it
     * if the group is still selected.
     */
    void invite() {
        if (!live() || !active) return;
        try {
            JSONObject immutableGroup = GroupCrypto.copy(group(selected));
            async(L10n.t("Creating invitation…"), () -> {
                JSONObject synced = client.sync(immutableGroup);
                return new JSONObject().put("group", synced)
                        .put("invitation", client.invite(synced));
            }, result -> {
                JSONObject group = result.getJSONObject("group"), invite = result.getJSONObject("invitation");
                replace(group, immutableGroup);
                group(group.getString("id")).put("invitation", invite);
                save();
                if (active && group.getString("id").equals(selected))
                    showInvitation(group.getString("id"));
            });
        } catch (Exception failure) { error(failure); }
    }

    /**
     * A saved invitation is usable only when its link parses back to this group and administrator
     * key, it has not expired on the invitation clock, and its revision equals the roster
     * revision.
     */
    boolean savedInvitationAvailable(JSONObject group) {
        try {
            if (group == null || !GroupCrypto.admin(group)) return false;
            JSONObject saved = group.getJSONObject("invitation");
            JSONObject body = GroupCrypto.parseInvitation(GroupCrypto.link(saved)).getJSONObject("body");
            return body.getString("groupID").equals(group.getString("id"))
                    && body.getString("adminKey").equals(group.getString("adminKey"))
                    && body.getLong("expiresAt") > invitationNow(saved)
                    && body.getInt("revision") == GroupCrypto.roster(group).getInt("revision");
        } catch (Exception ignored) { return false; }
    }

    /**
     * Shows the saved invitation with copy, QR and share actions; each action re-checks
     * invitationCurrent() before using the link.
     */
    void showInvitation(String target) {
        if (!live() || !active || !Objects.equals(target, selected)) return;
        try {
            JSONObject group = group(target);
            if (!savedInvitationAvailable(group)) {
                setStatus(L10n.t("Invitation expired"));
                return;
            }
            stopInvitationPreview();
            JSONObject invitation = group.getJSONObject("invitation");
            JSONObject body = invitation.getJSONObject("body");
            invitationGroup = target;
            invitationID = body.getString("invitationID");
            invitationExpiry = body.getLong("expiresAt");
            LinearLayout content = column();
            content.setPadding(dp(16), dp(8), dp(16), dp(8));
            invitationCountdown = text(content, "", 18);
            invitationLink = text(content, GroupCrypto.link(invitation), 13);
            invitationLink.setTextIsSelectable(true);
            button(content, L10n.t("Copy text"), () -> {
                if (!invitationCurrent()) { stopInvitationPreview(); return; }
                SensitiveClipboard.copy(activity, invitationLink.getText().toString(),
                        invitationExpiry - activeInvitationNow());
            });
            button(content, L10n.t("QR code"), () -> {
                if (!invitationCurrent()) { stopInvitationPreview(); return; }
                qr.show(invitationLink.getText().toString());
            });
            button(content, L10n.t("Share invitation"), () -> {
                try {
                    if (!invitationCurrent()) { stopInvitationPreview(); return; }
                    String link = invitationLink.getText().toString();
                    activity.startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND)
                            .setType("text/plain").putExtra(Intent.EXTRA_TEXT, link),
                            L10n.t("Add participant")));
                } catch (Exception failure) { error(failure); }
            });
            ScrollView scroller = new ScrollView(activity);
            scroller.addView(content);
            // invitationWindow is set before dialog() registers the dismiss listener, so closing
            // this dialog stops the preview.
            dialog(invitationWindow = new AlertDialog.Builder(activity)
                    .setTitle(L10n.t("Single-use invitation · 5 minutes"))
                    .setView(scroller).setNegativeButton(L10n.t("Close"), null).create());
            // Starts the countdown at once; invitationTick reschedules itself every 250 ms.
            handler.post(invitationTick);
        } catch (Exception failure) {
            stopInvitationPreview();
            error(failure);
        }
    }

    /**
     * True while the group shown is still selected, the expiry has not been reached on the
     * invitation clock and the stored invitation is still valid and has the same id.
     */
    boolean invitationCurrent() {
        try {
            if (!live() || !active || !Objects.equals(selected, invitationGroup)
                    || activeInvitationNow() >= invitationExpiry) return false;
            JSONObject group = group(invitationGroup);
            return savedInvitationAvailable(group)
                    && invitationID.equals(group.getJSONObject("invitation").getJSONObject("body")
                    .getString("invitationID"));
        } catch (Exception ignored) { return false; }
    }

    /**
     * invitationWindow is cleared before dismiss, so the dismiss listener does not see it as the
     * invitation window and does not call this method again.
     */
    void stopInvitationPreview() {
        handler.removeCallbacks(invitationTick);
        if (qr != null) qr.pause();
        AlertDialog value = invitationWindow;
        invitationWindow = null;
        invitationGroup = null;
        invitationID = null;
        invitationExpiry = 0;
        if (invitationCountdown != null) invitationCountdown.setText("");
        if (invitationLink != null) {
            invitationLink.setText("");
            invitationLink.setContentDescription(null);
        }
        invitationCountdown = null;
        invitationLink = null;
        if (value != null) value.dismiss();
    }

    /**
     * Loads join candidates after a sync and lists each with its key code and allow or decline
     * buttons.
     */
    void requests() {
        if (!live() || !active) return;
        try {
            JSONObject immutableGroup = GroupCrypto.copy(group(selected));
            async(L10n.t("Loading…"), () -> {
                JSONObject synced = client.sync(immutableGroup);
                return new JSONObject().put("group", synced)
                        .put("candidates", client.candidates(synced));
            }, result -> {
                replace(result.getJSONObject("group"), immutableGroup);
                save();
                if (!active) return;
                JSONArray requests = result.getJSONArray("candidates");
                LinearLayout content = column();
                for (int index = 0; index < requests.length(); index++) {
                    JSONObject candidate = requests.getJSONObject(index);
                    LinearLayout row = column();
                    content.addView(row);
                    text(row, candidate.getString("name"), 18);
                    text(row, L10n.f("Compare the participant code:\n%@",
                            GroupCrypto.code(candidate.getJSONObject("member").getString("signingKey"))), 13);
                    button(row, L10n.t("Codes match — allow"), () -> change(candidate, null));
                    // A declined row is removed only after the rejection succeeds, and an empty
                    // list then shows the no-results text.
                    button(row, L10n.t("Decline"), () -> reject(candidate, () -> {
                        content.removeView(row);
                        if (content.getChildCount() == 0)
                            text(content, L10n.t("No results"), 16);
                    }));
                }
                if (requests.length() == 0)
                    text(content, L10n.t("No results"), 16);
                dialog(new AlertDialog.Builder(activity).setTitle(L10n.t("Requests to join"))
                        .setView(content).setPositiveButton(L10n.t("Done"), null).create());
            });
        } catch (Exception failure) { error(failure); }
    }

    /**
     * Removal reuses change() with a null candidate and the participant's id.
     */
    void confirmRemove(String id) {
        if (!live() || !active) return;
        dialog(new AlertDialog.Builder(activity)
                .setTitle(L10n.t("Remove this participant?"))
                .setMessage(L10n.t("Remove this participant?"))
                .setNegativeButton(L10n.t("Cancel"), null)
                .setPositiveButton(L10n.t("Delete"), (ignored, which) -> change(null, id)).create());
    }

    /**
     * Stores the membership update as pendingUpdate and saves it before syncing, so the copy
     * passed to sync carries it.
     */
    void change(JSONObject candidate, String removedID) {
        if (!live() || !active) return;
        try {
            JSONObject group = group(selected);
            group.put("pendingUpdate", GroupClient.update(group, candidate, removedID));
            save();
            JSONObject value = GroupCrypto.copy(group);
            async(L10n.t("Loading…"), () -> client.sync(value), result -> {
                replace(result, value);
                save();
                if (active) setStatus(L10n.t("Group membership updated"));
            });
        } catch (Exception failure) { error(failure); }
    }

    /**
     * Rejects a candidate's invitation on the relay; the completion callback runs only if the same
     * group is still selected.
     */
    void reject(JSONObject candidate, Runnable complete) {
        if (!live() || !active) return;
        try {
            JSONObject value = GroupCrypto.copy(group(selected));
            async(L10n.t("Loading…"), () -> client.request(value, "/invitations/"
                    + candidate.getString("invitationID") + "/reject", "POST", null), result -> {
                if (!active || !value.getString("id").equals(selected)) return;
                complete.run();
                setStatus(L10n.t("This request was rejected or cancelled."));
            });
        } catch (Exception failure) { error(failure); }
    }

    /**
     * Offers a fixed list of durations in milliseconds; the tapped index selects the ttlMs sent to
     * the relay.
     */
    void timer() {
        if (!live() || !active) return;
        long[] values = {30_000, 60_000, 180_000, 300_000, 600_000, 900_000, 1_800_000, 3_600_000};
        String[] labels = new String[values.length];
        for (int index = 0; index < values.length; index++) labels[index] = L10n.timerLabel(values[index]);
        dialog(new AlertDialog.Builder(activity).setTitle(L10n.t("Delete after"))
                .setItems(labels, (ignored, which) -> {
                    try {
                        String target = selected;
                        JSONObject value = GroupCrypto.copy(group(target));
                        async(L10n.t("Saving…"), () -> client.request(value, "/timer",
                                "PUT", new JSONObject().put("ttlMs", values[which])), result -> {
                            JSONObject current = group(target);
                            if (current == null) return;
                            GroupTimerPolicy.apply(current, result, true);
                            save();
                            if (target.equals(selected)) {
                                ChatToolbar.updateTimer(groupTimerButton, current.optLong("ttlMs", 3_600_000));
                            }
                        });
                    } catch (Exception failure) { error(failure); }
                }).setNegativeButton(L10n.t("Cancel"), null).create());
    }

    /**
     * Closes the group on the relay with the identity's close token, then forgets it locally as if
     * it had been closed remotely.
     */
    void closeGroup() {
        if (!live() || !active) return;
        dialog(new AlertDialog.Builder(activity).setTitle(L10n.t("Close group for everyone?"))
                .setMessage(L10n.t("Everyone will lose access. Saved copies will remain."))
                .setNegativeButton(L10n.t("Cancel"), null)
                .setPositiveButton(L10n.t("Close group"), (ignored, which) -> {
                    try {
                        String target = selected;
                        JSONObject group = GroupCrypto.copy(group(target));
                        async(L10n.t("Loading…"), () -> client.request(group, "/close", "POST",
                                new JSONObject().put("capability", group.getJSONObject("identity").getString("closeToken"))),
                                ignored2 -> forgetClosed(target));
                    } catch (Exception failure) { error(failure); }
                }).create());
    }
}
