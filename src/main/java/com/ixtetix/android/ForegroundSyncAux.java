/*
 * Runs one background sync pass in two halves: fetch reads a state snapshot, does the network work
 * for pending group joins, channels with queued changes and pending channel-subscription removals,
 * and returns a result object. apply then merges that result into live state, checking each item
 * against what is there now so that changes made in the meantime are kept. fair caps each kind of
 * work per pass and rotates a per-key cursor kept in the static cursors map, so that repeated
 * passes reach every item. Inside each fetch loop, op.check runs and AppState.epoch is compared
 * with the value taken at the start; a moved epoch throws CancellationException.
 */
package com.ixtetix.android;

import java.util.HashMap;
import java.util.TreeSet;
import java.util.concurrent.CancellationException;

import org.json.JSONArray;
import org.json.JSONObject;

final class ForegroundSyncAux {
  /**
   * pollJoin uses this for the status request and for the timestamp it stores as checkedAt. fetch
   * supplies one backed by GroupClient.joinStatus and the invitation's clock.
   */
  interface JoinRequest {
    JSONObject status(JSONObject full) throws Exception;
    long now();
  }

  // Rotating order prevents the first record of a large array from starving later work.
  static final HashMap<String, Long> cursors = new HashMap<>();

  /**
   * Returns up to limit items of src, starting at the saved cursor for key and wrapping around,
   * then saves the position after the last item taken. With 40 items and limit 16, the passes take
   * 0–15, then 16–31, then 32–39 plus 0–7, leaving the cursor at 8; when limit covers the whole
   * array, the cursor stays put. An empty src returns an empty array and leaves the cursor alone.
   * The method is synchronized because cursors is a plain HashMap shared by all callers.
   */
  static synchronized JSONArray fair(String key, JSONArray src, int limit) throws Exception {
    JSONArray out = new JSONArray();
    if (src.length() == 0) return out;
    // The stored cursor is reduced modulo the current length, so it stays in range if src has
    // shrunk since the last call.
    int start = (int) (cursors.getOrDefault(key, 0L) % src.length()), n = Math.min(limit, src.length());
    for (int i = 0; i < n; i++) out.put(src.get((start + i) % src.length()));
    cursors.put(key, (long) ((start + n) % src.length()));
    return out;
  }

  /**
   * The match is exact and case-sensitive, so any other value, including an empty string, is not
   * terminal.
   */
  static boolean terminal(String s) {
    return s.equals("rejected") || s.equals("cancelled") || s.equals("expired");
  }

  static boolean shouldPollJoin(JSONObject join) {
    // Terminal invitations are persisted locally and should not consume a network request.
    return !terminal(join.optString("syncStatus", ""));
  }

  /**
   * Needed because apply stamps syncStatus and syncStatusAt onto stored joins, while fetch results
   * carry the snapshot taken before that. Equality of everything else is decided by
   * GroupCrypto.equal.
   */
  static boolean sameJoin(JSONObject a, JSONObject b) throws Exception {
    // Local sync status fields are ignored when matching joins.
    a = ForegroundSyncStore.copy(a);
    b = ForegroundSyncStore.copy(b);
    for (String k : new String[] { "syncStatus", "syncStatusAt" }) {
      a.remove(k);
      b.remove(k);
    }
    return GroupCrypto.equal(a, b);
  }

  /**
   * For a terminal join it returns null without making a request. Otherwise it returns pending
   * (the join as given), status and checkedAt, plus group when the status is approved. A 410 whose
   * message ends in invite_expired or request_rejected becomes an expired or rejected result
   * instead of an error, so apply can mark the join terminal and later passes skip it. Every other
   * failure is rethrown.
   */
  static JSONObject pollJoin(JSONObject join, JoinRequest req, ForegroundSyncStore.Operation op) throws Exception {
    if (!shouldPollJoin(join)) return null;
    op.check();
    try {
      JSONObject full = req.status(join);
      // Checked again after the request, so a cancellation during the call discards its answer.
      op.check();
      String status = full.getString("status");
      JSONObject result = new JSONObject().put("pending", join).put("status", status)
        .put("checkedAt", req.now());
      if (status.equals("approved")) result.put("group", GroupCrypto.joined(join, full));
      return result;
    } catch (Relay.HttpError error) {
      op.check();
      String text = error.getMessage();
      String status = error.status == 410 && text != null && text.endsWith(": invite_expired")
        ? "expired"
        : error.status == 410 && text != null && text.endsWith(": request_rejected")
          ? "rejected" : null;
      if (status != null) {
        return new JSONObject().put("pending", join).put("status", status)
          .put("checkedAt", req.now());
      }
      throw error;
    }
  }

  static JSONObject fetch(JSONObject snapshot, ForegroundSyncStore.Operation op) throws Exception {
    op.check();
    JSONArray pollResults = new JSONArray();
    JSONArray channelResults = new JSONArray();
    JSONArray removalResults = new JSONArray();
    Relay network = new Relay();
    network.operationCheck = op::check;
    GroupClient groupClient = new GroupClient(network);
    ChannelRepository channelClient = new ChannelRepository();
    channelClient.relay.operationCheck = op::check;
    // The epoch is captured once; any change during the pass cancels the rest of it.
    long epoch = AppState.epoch();
    JSONArray pendingJoins = new JSONArray();
    for (int i = 0; i < ForegroundSyncStore.array(snapshot, "groupJoins").length(); i++) {
      JSONObject join = ForegroundSyncStore.array(snapshot, "groupJoins").getJSONObject(i);
      if (shouldPollJoin(join)) pendingJoins.put(join);
    }
    // At most 16 joins per pass, rotated by the joins cursor.
    JSONArray fairJoins = fair("joins", pendingJoins, 16);
    for (int i = 0; i < fairJoins.length(); i++) {
      op.check();
      if (epoch != AppState.epoch()) throw new CancellationException();
      JSONObject join = fairJoins.getJSONObject(i);
      if (!shouldPollJoin(join)) continue;
      try {
        JSONObject result = pollJoin(join, new JoinRequest() {
          @Override public JSONObject status(JSONObject full) throws Exception {
            return groupClient.joinStatus(full);
          }

          @Override public long now() {
            try {
              // checkedAt follows the invitation's clock. If the invitation or its body is
              // missing, or invitationNow throws, the device clock is used instead.
              return Relay.invitationNow(join.getJSONObject("invitation").getJSONObject("body"), true);
            } catch (Exception error) {
              return System.currentTimeMillis();
            }
          }
        }, op);
        if (result != null) pollResults.put(result);
      } catch (Exception ignored) {
        op.check();
      }
    }
    JSONObject channels = snapshot.optJSONObject("channels");
    if (channels != null) {
      JSONArray workKeys = new JSONArray();
      // Sorted keys give a stable order, so the channels cursor steps through the same sequence on
      // every pass.
      for (String channelID : new TreeSet<>(ForegroundSyncStore.keys(channels))) {
        JSONObject channel = channels.getJSONObject(channelID);
        // Only channels still awaiting creation or holding queued outbox entries count as work.
        if (channel.optBoolean("creationPending") || ForegroundSyncStore.array(channel, "outbox").length() > 0) {
          workKeys.put(channelID);
        }
      }
      JSONArray fairChannels = fair("channels", workKeys, 128);
      for (int i = 0; i < fairChannels.length(); i++) {
        String channelID = fairChannels.getString(i);
        op.check();
        if (epoch != AppState.epoch()) throw new CancellationException();
        JSONObject channel = channels.getJSONObject(channelID);
        try {
          // A channel awaiting creation is only created this pass; its outbox waits for a later
          // pass.
          if (channel.optBoolean("creationPending")) {
            channelResults.put(new JSONObject().put("id", channelID).put("snapshot", channel)
              .put("created", channelClient.create(channel)));
            continue;
          }
          JSONArray outbox = ForegroundSyncStore.array(channel, "outbox");
          if (outbox.length() == 0) continue;
          // Only the head of the outbox is sent per pass, which keeps entries in order. apply
          // removes it only if it is still the head.
          JSONObject queued = outbox.getJSONObject(0);
          JSONObject result = new JSONObject().put("id", channelID).put("snapshot", channel)
            .put("op", queued);
          // A manifest records the returned descriptor, and a post records no extra field. Any
          // other kind produces no result and stays queued.
          if ("manifest".equals(queued.getString("kind"))) {
            result.put("descriptor", channelClient.update(channel, queued.getJSONObject("packet")));
          } else if ("post".equals(queued.getString("kind"))) {
            channelClient.publish(channel, queued.getJSONObject("packet"));
          } else {
            continue;
          }
          channelResults.put(result);
        } catch (Exception ignored) {
          op.check();
        }
      }
    }
    // Removal entries must carry id and token. The DELETE goes to /<id>/subscription, and only
    // entries whose request returns without throwing are reported back.
    JSONArray removals = fair("removals", ForegroundSyncStore.array(snapshot, "pendingChannelRemovals"), 128);
    for (int i = 0; i < removals.length(); i++) {
      op.check();
      if (epoch != AppState.epoch()) throw new CancellationException();
      JSONObject removal = removals.getJSONObject(i);
      try {
        channelClient.request("/" + removal.getString("id") + "/subscription", "DELETE",
          removal.getString("token"), null);
        removalResults.put(removal);
      } catch (Exception ignored) {
        op.check();
      }
    }
    return new JSONObject().put("joins", pollResults).put("channels", channelResults)
      .put("removals", removalResults);
  }

  /**
   * Each item is merged only if state still matches what was sent. Joins are located with
   * sameJoin. Approved ones carrying a group go to GroupJoinCompletion.apply. Terminal statuses
   * are stamped with syncStatus and syncStatusAt so that shouldPollJoin skips them later. Any
   * other status leaves the join as it is.
   */
  static void apply(JSONObject state, JSONObject result) throws Exception {
    JSONArray joins = ForegroundSyncStore.array(state, "groupJoins"), groups = ForegroundSyncStore.array(state, "groups");
    for (int i = 0; i < result.getJSONArray("joins").length(); i++) {
      JSONObject one = result.getJSONArray("joins").getJSONObject(i), snapshot = one.getJSONObject("pending");
      // Searches from the end and stops at the first match.
      for (int j = joins.length() - 1; j >= 0; j--) if (sameJoin(joins.getJSONObject(j), snapshot)) {
        if (one.has("group")) {
          GroupJoinCompletion.apply(state, snapshot, one.getJSONObject("group"));
          // Re-read because GroupJoinCompletion.apply stores its own groups array in state.
          groups = ForegroundSyncStore.array(state, "groups");
        } else if (terminal(one.optString("status")))
          joins.getJSONObject(j).put("syncStatus", one.getString("status")).put("syncStatusAt", one.getLong("checkedAt"));
        break;
      }
    }
    state.put("groupJoins", joins).put("groups", groups);
    JSONObject channels = state.optJSONObject("channels");
    if (channels != null) for (int i = 0; i < result.getJSONArray("channels").length(); i++) {
      JSONObject one = result.getJSONArray("channels").getJSONObject(i), current = channels.optJSONObject(one.getString("id"));
      JSONObject snapshot = one.getJSONObject("snapshot");
      // A missing channel, or one whose privateKey or subscriptionToken differs from the snapshot,
      // is treated as a different channel, and its result is dropped.
      if (current == null
        || !current.optString("privateKey").equals(snapshot.optString("privateKey"))
        || !current.optString("subscriptionToken").equals(snapshot.optString("subscriptionToken"))) continue;
      if (one.has("created")) {
        // Creation is applied only while the channel is still pending and its descriptor is
        // unchanged; the server's descriptor then replaces the local one.
        if (current.optBoolean("creationPending")
          && GroupCrypto.equal(current.getJSONObject("descriptor"), snapshot.getJSONObject("descriptor")))
          current.put("creationPending", false).put("descriptor", one.getJSONObject("created"));
      } else {
        JSONArray outbox = ForegroundSyncStore.array(current, "outbox");
        // The head is dropped only if it equals the op that was sent, so if the outbox head
        // changed after the fetch, nothing is removed.
        if (outbox.length() > 0 && GroupCrypto.equal(outbox.getJSONObject(0), one.getJSONObject("op"))) {
          outbox.remove(0);
          if (one.has("descriptor")) current.put("descriptor", one.getJSONObject("descriptor"));
        }
      }
    }
    JSONArray removals = ForegroundSyncStore.array(state, "pendingChannelRemovals"), done = result.getJSONArray("removals");
    // Walks backwards so that removing index i does not shift entries not yet visited. Each
    // pending removal equal to a reported one is dropped once.
    for (int i = removals.length() - 1; i >= 0; i--) {
      for (int j = 0; j < done.length(); j++) if (GroupCrypto.equal(removals.getJSONObject(i), done.getJSONObject(j))) {
        removals.remove(i);
        break;
      }
    }
  }
}
