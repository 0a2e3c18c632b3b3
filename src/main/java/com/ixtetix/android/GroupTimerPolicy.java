/*
 * Validates an incoming chat timer and writes it into the chat only when its revision is newer
 * than the stored one. Equal or older revisions are ignored, so a replayed or stale update can
 * never roll the timer back.
 */
package com.ixtetix.android;

import org.json.JSONObject;

/** Monotonic group-timer transition. */
final class GroupTimerPolicy{
/**
 * The TTL must be one of eight fixed values, from 30 s to 1 h. A chat with no stored revision
 * counts as -1, so revision 0 is accepted the first time. The legacy flag only chooses which key
 * receives the TTL.
 */
static boolean apply(JSONObject chat,JSONObject timer,boolean legacy)throws Exception{long ttl=number(timer,"ttlMs"),rev=number(timer,"revision");boolean allowed=false;long[]values={30_000,60_000,180_000,300_000,600_000,900_000,1_800_000,3_600_000};for(long v:values)allowed|=ttl==v;if(!allowed||rev<0)throw new SecurityException("Invalid chat timer");if(rev<=chat.optLong("chatTimerRevision",-1))return false;chat.put(legacy?"ttlMs":"messageTTL",ttl).put("chatTimerRevision",rev);return true;}
/**
 * Rejects JSON doubles and strings as well as negatives, so 60000.0 fails where 60000 passes.
 */
static long number(JSONObject o,String k)throws Exception{Object v=o.get(k);if(!(v instanceof Integer)&&!(v instanceof Long)||((Number)v).longValue()<0||((Number)v).longValue()>EventSyncState.MAX_SAFE)throw new SecurityException("Invalid chat timer integer");return((Number)v).longValue();}
}
