/*
 * Caches decrypted-room message lists in memory and merges fetched room data into the JSON state
 * owned by Host. refresh and auxiliary snapshot state, run the network fetch on the worker
 * executor, then post the result back through host.postMain, where staleness checks on generation,
 * AppState.epoch, host activity and room identity decide whether to apply it. All writes go
 * through transaction, which mutates a scratch copy, reconciles it into the live object, persists,
 * and rolls back both state and the cache, requests and incomplete collections on any failure. The
 * worker task reads only generation and the epoch; collection updates happen in the caller or in
 * the posted callback. heartbeat chains refreshes for rooms with unsent receipts or pending
 * deletes, and LiveNetwork does the paging, receipt posting and delete processing.
 */
package com.ixtetix.android;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Executor;

import org.json.JSONArray;
import org.json.JSONObject;

final class ForegroundSyncStore {
  /**
   * Limits enforced by putCache: rooms held in cache, envelopes summed over all cached rooms, and
   * bytes measured by Crypto.utf over all cached rooms; the wire and byte caps also bound a single
   * room's retained list.
   */
  static final int MAX_ROOMS = 128;
  static final int MAX_WIRES = 2048;
  static final int MAX_BYTES = 8 * 1024 * 1024;
  final Host host;
  final Executor worker;
  final Network network;
  /**
   * Bumped only by clear(). Async tasks capture it before starting and treat any change as
   * cancellation, and only a callback whose captured value still matches removes its running
   * entry.
   */
  volatile long generation;
  /**
   * Access-ordered (third constructor argument true), so every get or put moves the key to the end
   * and the first key is the least recently used; putCache evicts from that end. Keys come from
   * key(id, group).
   */
  final LinkedHashMap<String, JSONArray> cache = new LinkedHashMap<>(16, .75f, true);
  /**
   * Join-request lists per group keyed by the bare group id, not the prefixed cache key; filled in
   * apply and handed out as copies by requests(String).
   */
  final HashMap<String, JSONArray> requests = new HashMap<>();
  /**
   * running holds prefixed keys of rooms with a refresh in flight so duplicates are refused;
   * incomplete holds cache keys whose list putCache truncated.
   */
  final HashSet<String> running = new HashSet<>(), incomplete = new HashSet<>();
  /**
   * ok false with a null error is how refresh and auxiliary report that they skipped the work.
   */
  interface Done { void complete(boolean ok, Exception error); }
  interface Host {
    JSONObject state(); void persist() throws Exception; void changed(String id, boolean group);
    void closed(String id, boolean group); void postMain(Runnable task); boolean active();
  }
  interface Network {
    /**
     * Lets a network supply a per-room clock; the default ignores the room and calls now(), while
     * LiveNetwork refuses the no-argument form.
     */
    long now(); default long now(JSONObject room, boolean group) throws Exception { return now(); }
    /**
     * Called on the worker with snapshots; LiveNetwork calls operation.check first and wires it
     * into each Relay it creates.
     */
    JSONObject fetch(JSONObject room, boolean group, JSONObject localState, Operation operation) throws Exception;
  }
  /**
   * The lambdas in refresh and auxiliary throw CancellationException here once the epoch or
   * generation has moved.
   */
  interface Operation { void check() throws Exception; }
  /**
   * Receives the scratch copy of state inside transaction; throwing rolls everything back.
   */
  interface Mutation { void run(JSONObject state) throws Exception; }

  ForegroundSyncStore(Host host, Executor worker, Network network) {
    this.host = host; this.worker = worker; this.network = network;
  }

  ForegroundSyncStore(Host host) {
    this(host, AppState.worker, new LiveNetwork());
  }

  /**
   * Returns a separate set, so callers may remove keys from source while looping over the result.
   */
  static Set<String> keys(JSONObject source) {
    HashSet<String> result = new HashSet<>();
    source.keys().forEachRemaining(result::add);
    return result;
  }

  /**
   * The mutation only ever sees a full copy of the host state; the live object is changed only
   * after the mutation and PersonalOutbox.capacity both succeed, and then in place by reconcile.
   */
  void transaction(Mutation mutation) throws Exception {
    JSONObject canonical = host.state();
    JSONObject rollback = copy(canonical), scratch = copy(canonical);
    // Shallow snapshots of the in-memory indexes, since apply and removeRoom edit them directly;
    // the arrays inside are shared, not copied. Restoring with putAll replays the snapshot's
    // order, so the LRU order of cache is kept.
    LinkedHashMap<String, JSONArray> cacheRollback = new LinkedHashMap<>(cache);
    HashMap<String, JSONArray> requestRollback = new HashMap<>(requests);
    HashSet<String> incompleteRollback = new HashSet<>(incomplete);
    try {
      mutation.run(scratch);
      PersonalOutbox.capacity(scratch);
      // Reconciling instead of replacing keeps the object returned by host.state(), its nested
      // objects and id-matched array entries identity-stable.
      reconcile(canonical, scratch);
      // persist runs after reconcile, so a persist failure is rolled back in memory too.
      host.persist();
    } catch (Exception error) {
      // Rewrites the live object back to the pre-mutation copy, undoing a reconcile that completed
      // before persist failed.
      reconcile(canonical, rollback);
      cache.clear(); cache.putAll(cacheRollback); requests.clear(); requests.putAll(requestRollback);
      incomplete.clear(); incomplete.addAll(incompleteRollback);
      // The original failure propagates after rollback, so refresh and auxiliary report it through
      // done.
      throw error;
    }
  }

  // Rewrites target in place to match source, reusing nested objects (and array entries matched by id).
  static void reconcile(JSONObject target, JSONObject source) throws Exception {
    // Keys absent from source are deleted first.
    for (String key : new ArrayList<>(keys(target))) if (!source.has(key)) target.remove(key);
    for (String key : keys(source)) {
      Object value = source.get(key), previous = target.opt(key);
      // Objects on both sides recurse so the existing nested object survives, arrays on both sides
      // are rebuilt by reconcileArray, and any other pairing, including a type change, takes the
      // source value.
      if (value instanceof JSONObject && previous instanceof JSONObject) reconcile((JSONObject)previous, (JSONObject)value);
      else if (value instanceof JSONArray && previous instanceof JSONArray) target.put(key, reconcileArray((JSONArray)previous, (JSONArray)value));
      else target.put(key, value);
    }
  }

  /**
   * Builds a new array in proposed order. Each proposed object with a non-empty id is merged into
   * the first previous entry with that id, and that previous object is reused. Example: previous
   * [{id:a,n:1}] and proposed [{id:b},{id:a,n:2}] give [{id:b}, the old a object now holding n:2].
   * Objects without an id and non-object values are taken from proposed as is.
   */
  static JSONArray reconcileArray(JSONArray previous, JSONArray proposed) throws Exception {
    JSONArray result = new JSONArray();
    for (int index = 0; index < proposed.length(); index++) {
      Object value = proposed.get(index);
      if (value instanceof JSONObject) {
        JSONObject proposedObject = (JSONObject)value;
        JSONObject previousObject = null;
        String id = proposedObject.optString("id", "");
        if (!id.isEmpty()) for (int slot = 0; slot < previous.length(); slot++) {
          JSONObject candidate = previous.optJSONObject(slot);
          if (candidate != null && id.equals(candidate.optString("id"))) { previousObject = candidate; break; }
        }
        if (previousObject != null) { reconcile(previousObject, proposedObject); value = previousObject; }
      }
      result.put(value);
    }
    return result;
  }

  /**
   * An empty prefix makes every key eligible.
   */
  static void pruneMetadata(JSONObject local, JSONObject deletes, long now) throws Exception {
    pruneMetadata(local, deletes, now, "");
  }

  /**
   * Removes view entries whose retentionDeadline is at or before now and tombstones whose stored
   * expiry is at or before now, only for keys starting with prefix. Entries without
   * retentionDeadline default to Long.MAX_VALUE and are kept. Example: with now 100, a tombstone
   * at 100 goes and one at 101 stays.
   */
  static void pruneMetadata(JSONObject local, JSONObject deletes, long now, String prefix)
    throws Exception {
    for (String key : new ArrayList<>(keys(local))) {
      // getJSONObject throws if a matching view entry is not an object, which aborts the enclosing
      // transaction.
      if (key.startsWith(prefix) && local.getJSONObject(key).optLong("retentionDeadline", Long.MAX_VALUE) <= now) local.remove(key);
    }
    for (String key : new ArrayList<>(keys(deletes))) {
      if (key.startsWith(prefix) && deletes.getLong(key) <= now) deletes.remove(key);
    }
  }

  /**
   * Checks that a delete reply belongs to this marker: the marker must match the room's kind, id
   * and binding, and its id is passed through GroupCrypto.bytes with length 16.
   */
  static void validateDeleteAck(JSONObject room, boolean group, JSONObject marker,
    JSONObject reply, long now) throws Exception {
    GroupCrypto.require(group == PersonalOutbox.isGroup(marker) &&
        marker.getString("roomID").equals(room.getString("id")) &&
        marker.getString("binding").equals(PersonalOutbox.binding(room, group)));
    GroupCrypto.bytes(marker.getString("id"), 16);
    // An absent reply passes once the marker checks are done; no timestamps are read.
    if (reply.optBoolean("absent")) return;
    GroupCrypto.require(marker.getString("id").equals(reply.getString("id")));
    long deletedAt = reply.getLong("deletedAt"), expiresAt = reply.getLong("expiresAt");
    // deletedAt may lie up to 5,000 past now, and expiresAt must exceed it by at most 608,400,000.
    // Example: now 10,000 accepts deletedAt 15,000 but not 15,001.
    GroupCrypto.require(deletedAt >= 0 && deletedAt <= now + 5_000 &&
        expiresAt > deletedAt && expiresAt - deletedAt <= 608_400_000L);
  }

  static JSONObject copy(JSONObject source) throws Exception {
    // Serializing and reparsing gives a deep copy that shares no nested objects with source.
    return new JSONObject(source.toString());
  }

  static JSONArray array(JSONObject object, String name) {
    // A missing array yields a detached empty array that is not stored, so additions to it are
    // lost.
    JSONArray value = object.optJSONArray(name); return value == null ? new JSONArray() : value;
  }

  static JSONObject map(JSONObject object, String name) throws Exception {
    // Unlike array, a missing or non-object value is replaced by a stored empty object, so writes
    // through the result persist.
    JSONObject value = object.optJSONObject(name); if (value == null) object.put(name, value = new JSONObject()); return value;
  }

  /**
   * Example: key("7", true) is "group:7" and key("7", false) is "personal:7"; putCache relies on
   * "group:" being 6 characters.
   */
  static String key(String id, boolean group) { return (group ? "group:" : "personal:") + id; }

  static JSONObject find(JSONObject state, String id, boolean group) throws Exception {
    // Personal rooms are listed under "rooms", groups under "groups".
    return GroupCrypto.find(array(state, group ? "groups" : "rooms"), "id", id);
  }

  /**
   * Two snapshots count as the same room only when PersonalOutbox.binding matches and, for groups,
   * identity.token matches too. Null or any exception means different, so results fetched for an
   * older binding are discarded.
   */
  static boolean same(JSONObject first, JSONObject second, boolean group) {
    try {
      if (first == null || second == null ||
          !PersonalOutbox.binding(first, group).equals(PersonalOutbox.binding(second, group))) return false;
      return !group || first.getJSONObject("identity").getString("token").equals(second.getJSONObject("identity").getString("token"));
    } catch (Exception unavailable) { return false; }
  }

  void clear() {
    // Incrementing generation makes in-flight tasks cancel at their next check and ignore their
    // results; running is emptied here because those stale callbacks no longer remove their own
    // keys.
    ++generation; cache.clear(); incomplete.clear(); requests.clear(); running.clear();
  }

  void refresh(String id, boolean group, Done done) {
    String roomKey = key(id, group);
    // Skips without error while the host is inactive or this room already has a refresh pending.
    if (!host.active() || running.contains(roomKey)) { done.complete(false, null); return; }
    try {
      JSONObject room = find(host.state(), id, group);
      if (room == null) { done.complete(false, null); return; }
      // before is later compared with the live room, and localCopy gives the worker a state it
      // reads without touching the live object.
      JSONObject before = copy(room), localCopy = copy(host.state());
      // Epoch and generation are captured for the staleness checks both on the worker and in the
      // posted callback.
      long epoch = AppState.epoch(), currentGeneration = generation; running.add(roomKey);
      worker.execute(() -> {
        JSONObject payload = null; Exception error = null;
        try {
          if (epoch != AppState.epoch()) throw new CancellationException();
          Operation cancel = () -> {
            if (epoch != AppState.epoch() || currentGeneration != generation) throw new CancellationException();
          };
          // The same cancel check runs before and after the fetch and is passed into it, so a long
          // fetch can abort midway.
          cancel.check(); payload = network.fetch(before, group, localCopy, cancel); cancel.check();
        } catch (Exception failed) { error = failed; }
        Exception result = error; JSONObject fetched = payload;
        host.postMain(() -> {
          // Only a callback from the current generation removes the key; after clear() a newer
          // refresh may own it.
          if (currentGeneration == generation) running.remove(roomKey);
          try {
            // Any change since the snapshot (generation, epoch, host activity, or room binding and
            // token) drops the result with done(false, error).
            if (currentGeneration != generation || epoch != AppState.epoch() || !host.active() ||
                !same(before, find(host.state(), id, group), group)) { done.complete(false, result); return; }
            if (result != null) {
              // A closed or removed room counts as success: the local room is deleted through
              // removeRoom.
              if (isClosed(result)) { removeRoom(id, group); done.complete(true, null); } else done.complete(false, result);
              return;
            }
            // apply runs against the scratch state, so a validation failure inside it leaves state
            // and caches untouched.
            transaction(state -> apply(state, before, group, fetched));
            host.changed(id, group); done.complete(true, null);
          } catch (Exception failure) { done.complete(false, failure); }
        });
      });
    } catch (Exception error) { done.complete(false, error); }
  }

  void heartbeat(Done done) {
    // Parallel lists: kinds.get(i) says whether rooms.get(i) is a group.
    ArrayList<String> rooms = new ArrayList<>(); ArrayList<Boolean> kinds = new ArrayList<>();
    try {
      for (boolean group : new boolean[] { false, true }) {
        JSONArray collection = array(host.state(), group ? "groups" : "rooms");
        for (int index = 0; index < collection.length(); index++) {
          JSONObject room = collection.getJSONObject(index); String id = room.getString("id");
          if (hasPending(host.state(), room, group)) { rooms.add(id); kinds.add(group); }
        }
      }
    } catch (Exception error) { done.complete(false, error); return; }
    // Starts the chain with the current generation so it stops once clear() runs.
    heartbeatNext(rooms, kinds, 0, generation, true, null, done);
  }

  /**
   * True when the room has pending deletes or a view entry not yet marked sent. Personal views
   * live in the top-level localViews keyed "roomId:messageId", so the prefix with its colon
   * selects this room: room "r1" matches "r1:m9" but not "r10:m9". Group views live inside the
   * group object and need no prefix.
   */
  static boolean hasPending(JSONObject state, JSONObject room, boolean group) throws Exception {
    if (PersonalOutbox.pendingDeletes(state, room, group).length() > 0) return true;
    JSONObject views = (group ? room : state).optJSONObject("localViews");
    if (views == null) return false;
    String prefix = group ? "" : room.getString("id") + ":";
    for (String key : keys(views))
      if (key.startsWith(prefix) && !views.getJSONObject(key).optBoolean("sent")) return true;
    return false;
  }

  /**
   * Callback recursion keeps refreshes sequential. success is ANDed across rooms and the first
   * error is kept: results (true,null), (false,E1), (false,E2) end in done(false, E1). A room
   * skipped because it is already running also counts as false.
   */
  void heartbeatNext(ArrayList<String> rooms, ArrayList<Boolean> kinds, int index, long captured,
    boolean success, Exception error, Done done) {
    // Stops early with the error collected so far.
    if (captured != generation || !host.active()) { done.complete(false, error); return; }
    if (index >= rooms.size()) { done.complete(success, error); return; }
    refresh(rooms.get(index), kinds.get(index), (ok, refreshError) -> heartbeatNext(rooms, kinds, index + 1, captured, success && ok, error == null ? refreshError : error, done));
  }

  /**
   * Same snapshot, worker and postMain pattern as refresh, but for ForegroundSyncAux over the
   * whole state; it uses no running entry, so calls are not deduplicated.
   */
  void auxiliary(Done done) {
    if (!host.active()) { done.complete(false, null); return; }
    try {
      JSONObject local = copy(host.state()); long epoch = AppState.epoch(), currentGeneration = generation;
      worker.execute(() -> {
        JSONObject fetched = null; Exception error = null;
        try {
          if (epoch != AppState.epoch()) throw new CancellationException();
          Operation cancel = () -> {
            if (epoch != AppState.epoch() || currentGeneration != generation) throw new CancellationException();
          };
          cancel.check(); fetched = ForegroundSyncAux.fetch(local, cancel); cancel.check();
        } catch (Exception failed) { error = failed; }
        Exception result = error; JSONObject payload = fetched;
        host.postMain(() -> {
          try {
            if (currentGeneration != generation || epoch != AppState.epoch() || !host.active()) { done.complete(false, result); return; }
            if (result != null) { done.complete(false, result); return; }
            transaction(state -> ForegroundSyncAux.apply(state, payload));
            // An empty id with group false reports a change not tied to one room.
            host.changed("", false); done.complete(true, null);
          } catch (Exception failure) { done.complete(false, failure); }
        });
      });
    } catch (Exception error) { done.complete(false, error); }
  }

  static boolean isClosed(Exception error) {
    // Closed means one of the two typed exceptions, or an HTTP 410 whose message ends in ":
    // room_closed" or ": group_removed"; a 410 with other text is an ordinary error.
    return error instanceof GroupClient.Closed || error instanceof GroupCrypto.Removed ||
      (error instanceof Relay.HttpError && ((Relay.HttpError)error).status == 410 &&
        error.getMessage() != null && (error.getMessage().endsWith(": room_closed") ||
          error.getMessage().endsWith(": group_removed")));
  }

  void remoteClosed(JSONObject before, boolean group) throws Exception {
    // Removes the room only if the live room still matches the snapshot, so a newer instance with
    // another binding or token is kept.
    if (host.active() && same(before, find(host.state(), before.getString("id"), group), group))
      removeRoom(before.getString("id"), group);
  }

  void removeRoom(String id, boolean group) throws Exception {
    JSONObject room = find(host.state(), id, group);
    // Clock keys are read from the live room before the transaction deletes it.
    ClockRegistry.Key roomClock = room == null ? null : ClockRegistry.room(room, group), inviteClock = null;
    if (group && room != null && room.optJSONObject("invitation") != null)
      inviteClock = ClockRegistry.invitation(room.getJSONObject("invitation").getJSONObject("body"), true);
    transaction(state -> {
      JSONArray collection = array(state, group ? "groups" : "rooms");
      // Walks backwards so removals don't shift entries still to be visited; every entry with the
      // id goes.
      for (int index = collection.length() - 1; index >= 0; index--) {
        if (id.equals(collection.getJSONObject(index).getString("id"))) collection.remove(index);
      }
      String prefix = group ? "" : id + ":";
      // Only personal rooms keep views and tombstones in top-level maps under an "id:" prefix;
      // group metadata leaves with the group object.
      if (!group) for (String name : new String[] { "localViews", "deletions" }) {
        JSONObject metadata = map(state, name);
        for (String key : new ArrayList<>(keys(metadata))) if (key.startsWith(prefix)) metadata.remove(key);
      }
      map(state, "personalOutbox").remove(key(id, group));
      JSONObject deletes = map(state, "personalDeletes");
      for (String key : new ArrayList<>(keys(deletes))) {
        JSONObject marker = deletes.getJSONObject(key);
        // Delete markers are matched by roomID and kind, not by their key.
        if (id.equals(marker.optString("roomID")) && group == PersonalOutbox.isGroup(marker))
          deletes.remove(key);
      }
      if (group) {
        JSONArray joins = array(state, "groupJoins");
        for (int index = joins.length() - 1; index >= 0; index--)
          if (id.equals(joins.getJSONObject(index).getJSONObject("invitation").getJSONObject("body").optString("groupID"))) joins.remove(index);
      }
      // The in-memory indexes are edited inside the mutation so that transaction restores them if
      // persist fails; requests uses the bare id.
      cache.remove(key(id, group)); incomplete.remove(key(id, group)); requests.remove(id);
    });
    // Invalidation and clock cleanup run only after the transaction committed, under the AppState
    // class lock.
    synchronized (AppState.class) {
      AppState.invalidate();
      if (roomClock != null) ClockRegistry.SHARED.remove(roomClock);
      if (inviteClock != null) ClockRegistry.SHARED.remove(inviteClock);
    }
    host.closed(id, group); host.changed(id, group);
  }

  /**
   * Starts from the local group and never lets the roster go backwards. A lower remote revision
   * returns local unchanged, an equal revision needs identical heads, and a higher one needs the
   * local head among the remote commits. Example: local revision 4 with head H and remote revision
   * 6 whose commits contain H is accepted; without H it throws SecurityException.
   */
  static JSONObject mergeGroup(JSONObject local, JSONObject remote, JSONObject before)
    throws Exception {
    JSONObject merged = copy(local);
    int localRevision = GroupCrypto.roster(local).getInt("revision"), remoteRevision = GroupCrypto.roster(remote).getInt("revision");
    if (remoteRevision < localRevision) return merged;
    if (remoteRevision == localRevision && !GroupCrypto.equal(GroupCrypto.head(local), GroupCrypto.head(remote)))
      throw new SecurityException("Conflicting group roster");
    if (remoteRevision > localRevision) {
      JSONArray remoteCommits = remote.getJSONArray("commits"); boolean advances = false;
      for (int index = 0; index < remoteCommits.length(); index++)
        advances |= GroupCrypto.equal(remoteCommits.getJSONObject(index), GroupCrypto.head(local));
      if (!advances) throw new SecurityException("Group roster does not extend current chain");
    }
    // Remote fields overwrite local ones except the listed local-only and timer keys.
    for (String key : keys(remote)) if (!key.equals("localViews") && !key.equals("deletions") &&
        !key.equals("pendingUpdate") && !key.equals("invitation") && !key.equals("localName") &&
        !key.equals("chatTimerRevision") && !key.equals("ttlMs") && !key.equals("messageTTL")) merged.put(key, remote.get(key));
    // A pending update is cleared only if it is unchanged since the snapshot, the remote group has
    // none, and its commit appears among the remote commits; an update edited during the fetch is
    // kept.
    JSONObject localPending = local.optJSONObject("pendingUpdate"), beforePending = before.optJSONObject("pendingUpdate");
    if (localPending != null && beforePending != null &&
        GroupCrypto.equal(localPending, beforePending) && !remote.has("pendingUpdate")) {
      JSONArray remoteCommits = remote.getJSONArray("commits"); boolean accepted = false;
      for (int index = 0; index < remoteCommits.length(); index++)
        accepted |= GroupCrypto.equal(remoteCommits.getJSONObject(index), localPending.getJSONObject("commit"));
      if (accepted) merged.remove("pendingUpdate");
    }
    return merged;
  }

  void apply(JSONObject state, JSONObject before, boolean group, JSONObject fetched)
    throws Exception {
    String id = before.getString("id"); JSONObject current = find(state, id, group);
    // Checks identity again against the scratch state; a mismatch makes apply a no-op, after which
    // transaction still reconciles and persists.
    if (!same(before, current, group)) return;
    JSONObject room = group ? mergeGroup(current, fetched.getJSONObject("group"), before) : copy(current);
    // Views and tombstones are copied, so the maps in state stay unchanged until they are written
    // back below.
    JSONObject local = copy(group ? map(current, "localViews") : map(state, "localViews"));
    JSONObject deletions = copy(group ? map(current, "deletions") : map(state, "deletions"));
    String localPrefix = group ? "" : current.getString("id") + ":";
    JSONArray messages = array(fetched, "messages");
    // The time comes from the room's clock, so with LiveNetwork the no-argument now() is never
    // reached.
    long now = network.now(current, group); JSONArray fetchedDeletes = array(fetched, "deletions");
    for (int index = 0; index < fetchedDeletes.length(); index++) {
      JSONObject entry = fetchedDeletes.getJSONObject(index); GroupCrypto.bytes(entry.getString("id"), 16);
      long deletedAt = entry.getLong("deletedAt"), expires = entry.getLong("expiresAt");
      // Each fetched tombstone is checked with the same bounds as validateDeleteAck; one bad entry
      // aborts the transaction.
      GroupCrypto.require(deletedAt >= 0 && deletedAt <= now + 5_000 && expires > deletedAt &&
        expires - deletedAt <= 608_400_000L);
      String messageKey = localPrefix + entry.getString("id");
      // Keeps the later expiry: stored 500 and incoming 300 leave 500.
      deletions.put(messageKey, Math.max(deletions.optLong(messageKey, 0), expires));
    }
    // Already cached envelopes are indexed by id so receipts can target messages missing from this
    // fetch; fetched messages overwrite them. This get also refreshes the room's LRU position.
    HashMap<String, JSONObject> envelopes = new HashMap<>(); JSONArray prefetched = cache.get(key(current.getString("id"), group));
    if (prefetched != null) for (int index = 0; index < prefetched.length(); index++)
      envelopes.put(prefetched.getJSONObject(index).getString("id"), prefetched.getJSONObject(index));
    for (int index = 0; index < messages.length(); index++) {
      JSONObject message = messages.getJSONObject(index); Crypto.timing(message);
      envelopes.put(message.getString("id"), message);
      // Only unexpired messages are passed to the open call, but view data is recorded for all.
      if (Crypto.deadline(message) > now) {
        if (group) GroupCrypto.open(room, message, now); else Crypto.open(room, message, now);
      }
      observe(local, localPrefix, message);
    }
    JSONArray receipts = array(fetched, "receipts");
    for (int index = 0; index < receipts.length(); index++) {
      JSONObject receipt = receipts.getJSONObject(index), envelope = envelopes.get(receipt.getString("id"));
      // Receipts for ids found neither in the fetch nor in the cache are ignored.
      if (envelope == null) continue;
      JSONObject updated = copy(envelope).put("viewedAt", receipt.getLong("viewedAt"))
        .put("readExpiresAt", receipt.getLong("readExpiresAt"));
      Crypto.timing(updated);
      // A receipt's viewedAt may lie at most 5,000 past now.
      GroupCrypto.require(updated.getLong("viewedAt") <= now + 5_000);
      observe(local, localPrefix, updated);
    }
    JSONArray receiptAcks = array(fetched, "receiptAcks");
    for (int index = 0; index < receiptAcks.length(); index++) {
      JSONObject ack = receiptAcks.getJSONObject(index), view = local.optJSONObject(localPrefix + ack.getString("id"));
      // Marks sent only when the acked viewedAt equals the stored one, so a view that changed
      // after sending stays unsent.
      if (view != null && view.getLong("viewedAt") == ack.getLong("viewedAt")) view.put("sent", true);
    }
    JSONObject fetchedTimer = fetched.optJSONObject("chatTimer");
    if (fetchedTimer != null) GroupTimerPolicy.apply(room, fetchedTimer, group);
    // canonical is a separate copy used for the delivery and delete-ack calls; for groups the
    // merged room replaces the matching entry in it.
    JSONObject canonical = copy(state), outboxRoom = group ? room : copy(current);
    if (group) {
      JSONArray groups = array(canonical, "groups");
      for (int index = 0; index < groups.length(); index++)
        if (groups.getJSONObject(index).getString("id").equals(current.getString("id")))
          groups.put(index, outboxRoom);
    }
    for (int index = 0; index < messages.length(); index++)
      PersonalOutbox.observeDelivered(canonical, outboxRoom, messages.getJSONObject(index), group);
    pruneMetadata(local, deletions, now, localPrefix); JSONArray deleteAcks = array(fetched, "deleteAcks");
    for (int index = 0; index < deleteAcks.length(); index++) {
      JSONObject ack = deleteAcks.getJSONObject(index), marker = ack.getJSONObject("marker"), reply = ack.getJSONObject("reply");
      // Every delete ack is validated before the state is written; one bad ack aborts the
      // transaction.
      validateDeleteAck(outboxRoom, group, marker, reply, now);
      PersonalOutbox.acknowledgeDelete(canonical, outboxRoom, marker, reply);
    }
    if (group) {
      room.put("localViews", local).put("deletions", deletions);
      // The merged group is copied key by key into current instead of replacing it, so the array
      // entry returned by find stays the same object.
      for (String key : new ArrayList<>(keys(current))) current.remove(key);
      for (String key : keys(room)) current.put(key, room.get(key));
    } else {
      // Personal rooms take back only the TTL, defaulting to 3,600,000, and the timer revision
      // from the copy.
      current.put("messageTTL", room.optLong("messageTTL", 3_600_000L));
      if (room.has("chatTimerRevision")) current.put("chatTimerRevision", room.getLong("chatTimerRevision"));
      state.put("localViews", local).put("deletions", deletions);
    }
    JSONArray appliedDeleteAcks = array(fetched, "deleteAcks");
    for (int index = 0; index < appliedDeleteAcks.length(); index++) {
      JSONObject ack = appliedDeleteAcks.getJSONObject(index);
      // Acks are applied again, this time to the scratch state after the rewrite above.
      PersonalOutbox.acknowledgeDelete(state, current, ack.getJSONObject("marker"), ack.getJSONObject("reply"));
    }
    JSONObject activeViews = group ? map(current, "localViews") : map(state, "localViews"),
      activeDeletions = group ? map(current, "deletions") : map(state, "deletions");
    // Prunes the maps now stored in state.
    pruneMetadata(activeViews, activeDeletions, now, localPrefix);
    JSONArray visible = new JSONArray();
    for (int index = 0; index < messages.length(); index++) {
      JSONObject message = copy(messages.getJSONObject(index)); applyView(local, localPrefix, message);
      // Visible means not tombstoned and before its deadline, with local views overlaid.
      if (!deletions.has(localPrefix + message.getString("id")) && Crypto.deadline(message) > now) {
        PersonalOutbox.observeDelivered(state, current, message, group);
        visible.put(message);
      }
    }
    // The cache entry is replaced by this fetch's visible messages only; earlier cached messages
    // absent from the fetch drop out.
    putCache(key(current.getString("id"), group), visible);
    // Requests are stored only for groups whose entry survived putCache's eviction, as a copy
    // separate from fetched.
    if (group && cache.containsKey(key(current.getString("id"), group)) && fetched.has("requests"))
      requests.put(current.getString("id"), new JSONArray(fetched.getJSONArray("requests").toString()));
  }

  static void observe(JSONObject local, String prefix, JSONObject message) throws Exception {
    // Messages with a missing or null viewedAt leave the views unchanged.
    if (!message.has("viewedAt") || message.isNull("viewedAt")) return;
    String key = prefix + message.getString("id"); JSONObject existing = local.optJSONObject(key);
    long viewedAt = message.getLong("viewedAt");
    // Keeps the earliest view: existing 200 is replaced by 150 but kept against 250. New entries
    // are marked sent, and their retentionDeadline is the message's expiresAt, which pruneMetadata
    // reads.
    if (existing == null || viewedAt < existing.getLong("viewedAt"))
      local.put(key, new JSONObject().put("viewedAt", viewedAt)
        .put("readExpiresAt", message.getLong("readExpiresAt"))
        .put("retentionDeadline", message.getLong("expiresAt")).put("sent", true));
  }

  static void applyView(JSONObject local, String prefix, JSONObject message) throws Exception {
    JSONObject view = local.optJSONObject(prefix + message.getString("id"));
    // The local view wins when the message has no view time or a later one: local 100 and message
    // 180 show 100.
    if (view != null && (!message.has("viewedAt") || message.isNull("viewedAt") ||
        view.getLong("viewedAt") < message.getLong("viewedAt")))
      message.put("viewedAt", view.getLong("viewedAt")).put("readExpiresAt", view.getLong("readExpiresAt"));
  }

  JSONArray requests(String id) throws Exception {
    // Returns a copy so callers can't change the stored list; an unknown id gives an empty array.
    return requests.containsKey(id) ? new JSONArray(requests.get(id).toString()) : new JSONArray();
  }

  // Keeps the newest envelopes within the limits, then evicts least recently used rooms.
  void putCache(String key, JSONArray envelopes) throws Exception {
    JSONArray retained = new JSONArray(); int bytes = 0;
    // Walks from the last entry backward until MAX_WIRES entries are kept or the running byte
    // total passes MAX_BYTES; the entry that crosses the limit is dropped. Example: 3,000 small
    // entries keep the last 2,048.
    for (int index = envelopes.length() - 1; index >= 0 && retained.length() < MAX_WIRES; index--) {
      JSONObject envelope = envelopes.getJSONObject(index);
      bytes += Crypto.utf(envelope.toString()).length;
      if (bytes > MAX_BYTES) break;
      retained.put(envelope);
    }
    JSONArray ordered = new JSONArray();
    // Reversal restores the original order of the kept entries.
    for (int index = retained.length() - 1; index >= 0; index--) ordered.put(retained.get(index));
    cache.put(key, ordered);
    // Any truncation marks the room incomplete, which summary reports as not cached.
    if (ordered.length() != envelopes.length()) incomplete.add(key); else incomplete.remove(key);
    // Evicts least recently used rooms until all three totals are within limits.
    while (cache.size() > MAX_ROOMS || cacheWires() > MAX_WIRES || cacheBytes() > MAX_BYTES) {
      String oldest = cache.keySet().iterator().next();
      cache.remove(oldest); incomplete.remove(oldest);
      // A group's requests leave with its cache entry; 6 skips "group:".
      if (oldest.startsWith("group:")) requests.remove(oldest.substring(6));
    }
  }

  /**
   * Both totals are recomputed over every room on each eviction loop pass.
   */
  int cacheBytes() { int total = 0; for (JSONArray value : cache.values()) total += Crypto.utf(value.toString()).length; return total; }
  int cacheWires() { int total = 0; for (JSONArray value : cache.values()) total += value.length(); return total; }

  JSONArray messages(String id, boolean group) throws Exception {
    // This get refreshes the room's LRU position.
    JSONObject room = find(host.state(), id, group); JSONArray envelopes = cache.get(key(id, group));
    // Empty when the room or its cache entry is missing.
    JSONArray visible = new JSONArray(); if (room == null || envelopes == null) return visible;
    // Views and tombstones come from the group object or, for personal rooms, from the top-level
    // state.
    JSONObject local = group ? room : host.state();
    JSONObject views = map(local, "localViews"), deletions = map(local, "deletions");
    String prefix = group ? "" : id + ":";
    for (int index = 0; index < envelopes.length(); index++) {
      JSONObject message = copy(envelopes.getJSONObject(index)); applyView(views, prefix, message);
      // The room clock is read again for each message.
      if (!deletions.has(prefix + message.getString("id")) && Crypto.deadline(message) > network.now(room, group))
        visible.put(message);
    }
    return visible;
  }

  /**
   * latest is the largest createdAt, 0 when none; unread counts messages from others without a
   * view time.
   */
  JSONObject summary(String id, boolean group) throws Exception {
    JSONObject room = find(host.state(), id, group); JSONArray envelopes = messages(id, group);
    long latest = 0; int unread = 0;
    for (int index = 0; index < envelopes.length(); index++) {
      JSONObject message = envelopes.getJSONObject(index);
      long now = network.now(room, group);
      // Groups need the opened content because authorship is judged by authorID against the own
      // identity id; personal rooms compare sender with role.
      JSONObject content = group ? GroupCrypto.open(room, message, now) : Crypto.open(room, message, now);
      latest = Math.max(latest, message.getLong("createdAt"));
      if (group ? !content.getString("authorID").equals(room.getJSONObject("identity").getString("id")) :
          !message.getString("sender").equals(room.getString("role")))
        if (!message.has("viewedAt") || message.isNull("viewedAt")) unread++;
    }
    // Both flags are true only when the room is cached and not truncated.
    return new JSONObject().put("latest", latest).put("unread", unread)
      .put("cached", cache.containsKey(key(id, group)) && !incomplete.contains(key(id, group)))
      .put("complete", cache.containsKey(key(id, group)) && !incomplete.contains(key(id, group)));
  }

  static final class LiveNetwork implements Network {
    volatile Relay relay = new Relay();
    /**
     * Throws so that every time read goes through a room clock.
     */
    public long now() { throw new IllegalStateException("Room clock scope required"); }
    public long now(JSONObject room, boolean group) throws Exception { return Relay.now(room, group); }

    static void append(JSONArray destination, JSONArray source) throws Exception {
      for (int index = 0; index < source.length(); index++) destination.put(source.get(index));
    }

    public JSONObject fetch(JSONObject before, boolean group, JSONObject local, Operation cancel)
      throws Exception {
      // Each fetch gets a new Relay carrying this fetch's cancel check, published in the relay
      // field.
      cancel.check(); Relay exchange = new Relay(); exchange.operationCheck = cancel::check; relay = exchange;
      // Groups are synced first, and the synced room is used for every later request and returned
      // as "group".
      GroupClient groups = new GroupClient(relay); JSONObject room = group ? groups.sync(before) : before, result;
      if (!group) {
        result = new JSONObject(); JSONArray messages = new JSONArray(), receipts = new JSONArray(), deletions = new JSONArray();
        // Pages follow the server cursor, which must strictly increase, and at most 32 pages
        // (pages 0 to 31) are read. Example: cursors 0, 40, 80 are fine; a repeated 40 throws. The
        // last page carrying chatTimer wins.
        for (int after = 0, pages = 0;; pages++) {
          JSONObject page = relay.room(room, "/messages?after=" + after, "GET", null);
          append(messages, array(page, "messages")); append(receipts, array(page, "receipts"));
          append(deletions, array(page, "deletions"));
          if (page.has("chatTimer")) result.put("chatTimer", page.getJSONObject("chatTimer"));
          if (!page.optBoolean("hasMore")) break;
          int next = page.getInt("cursor"); if (next <= after || pages == 31)
            throw new SecurityException("Invalid message cursor");
          after = next;
        }
        result.put("messages", messages).put("receipts", receipts).put("deletions", deletions);
      } else {
        result = groups.messages(room);
        result.put("group", room);
        // Join requests are fetched only for admins.
        if (GroupCrypto.admin(room)) result.put("requests", groups.candidates(room));
      }
      JSONArray receiptAcks = new JSONArray(), deleteAcks = new JSONArray();
      // Personal views come from the local snapshot, group views from the group snapshot.
      JSONObject views = group ? map(before, "localViews") : map(local, "localViews");
      String prefix = group ? "" : before.getString("id") + ":"; int sent = 0;
      for (String key : keys(views)) {
        if (!key.startsWith(prefix)) continue;
        JSONObject view = views.getJSONObject(key); if (view.optBoolean("sent")) continue;
        // At most the first 32 unsent views found are posted per fetch.
        if (sent++ >= 32) continue; String messageID = key.substring(prefix.length());
        try {
          JSONObject body = new JSONObject().put("viewedAt", view.getLong("viewedAt")), receipt;
          if (group) receipt = groups.request(room, "/messages/" + messageID + "/view", "POST", body);
          else receipt = relay.room(room, "/messages/" + messageID + "/view", "POST", body);
          // Group results may lack a receipts array, so one is created before appending.
          Crypto.timing(receipt); array(result, "receipts"); JSONArray combined = result.optJSONArray("receipts");
          if (combined == null) { combined = new JSONArray(); result.put("receipts", combined); }
          combined.put(receipt);
        } catch (Relay.HttpError error) { if (isClosed(error)) throw error; if (error.status != 404 && error.status != 410) throw error; }
        // The ack lets apply mark the view sent when viewedAt still matches.
        receiptAcks.put(new JSONObject().put("id", messageID).put("viewedAt", view.getLong("viewedAt")));
      }
      PersonalOutbox outbox = new PersonalOutbox(relay); JSONArray deletes = PersonalOutbox.pendingDeletes(local, before, group);
      // At most 32 pending deletes are processed; apply validates their replies.
      for (int index = 0, limit = Math.min(32, deletes.length()); index < limit; index++) {
        JSONObject marker = deletes.getJSONObject(index);
        deleteAcks.put(new JSONObject().put("marker", marker).put("reply", outbox.processDelete(room, marker)));
      }
      return result.put("receiptAcks", receiptAcks).put("deleteAcks", deleteAcks);
    }
  }
}
