/*
 * Turns an approved join into a stored group. It finds the first join matching pending by
 * ForegroundSyncAux.sameJoin, and returns false with state unchanged when there is none. A stored
 * group with the same id must agree with the new one, including adminKey and identity, or
 * SecurityException is thrown before anything changes. Otherwise the group is added if it is new,
 * and the join is removed.
 */
package com.ixtetix.android;

import org.json.JSONArray;
import org.json.JSONObject;

final class GroupJoinCompletion {
  static boolean apply(JSONObject state, JSONObject pending, JSONObject group) throws Exception {
    JSONArray joins = state.optJSONArray("groupJoins");
    if (joins == null) return false;
    int matched = -1;
    for (int i = 0; i < joins.length(); i++) {
      if (ForegroundSyncAux.sameJoin(joins.getJSONObject(i), pending)) {
        matched = i;
        break;
      }
    }
    if (matched < 0) return false;
    JSONArray groups = state.optJSONArray("groups");
    if (groups == null) groups = new JSONArray();
    JSONObject existing = GroupCrypto.find(groups, "id", group.getString("id"));
    if (existing != null
        && (!ForegroundSyncStore.same(existing, group, true)
          || !existing.getString("adminKey").equals(group.getString("adminKey"))
          || !GroupCrypto.equal(existing.getJSONObject("identity"), group.getJSONObject("identity")))) {
      throw new SecurityException("Conflicting group identity");
    }
    if (existing == null) groups.put(group);
    joins.remove(matched);
    state.put("groups", groups);
    return true;
  }
}
