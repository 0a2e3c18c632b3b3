/*
 * Maps call-ending outcomes to reason strings and retries sending the end.
 */
package com.ixtetix.android;

import java.util.function.BooleanSupplier;
import java.util.function.LongSupplier;

import org.json.JSONArray;
import org.json.JSONObject;

// Helpers for the reasons and retries of ending a call.
final class CallEndPolicy {
	/**
	 * After a relay attempt, a plain "ended" becomes "cancelled" if the local side initiated
	 * before delivery, or "declined" if the remote side did; otherwise the reason is kept.
	 */
	static String localReason(String reason, boolean relayAttempted, boolean localInitiated,
	                          boolean inviteDelivered) {
		if (!relayAttempted || !reason.equals("ended")) return reason;
		return inviteDelivered ? reason : localInitiated ? "cancelled" : "declined";
	}

	/**
	 * Walks events newest first and returns the reason of the latest end event from another
	 * sender, defaulting to "ended".
	 */
	static String remoteReason(JSONObject scan, String self) throws Exception {
		JSONArray events = scan.getJSONArray("events");
		for (int i = events.length() - 1; i >= 0; i--) {
			JSONObject event = events.getJSONObject(i), content = event.getJSONObject("content");
			if (!self.equals(event.getString("sender")) && content.getString("kind").equals("end"))
				return content.getString("reason");
		}
		return "ended";
	}

	interface Send { void send() throws Exception; }
	interface Sleep { void sleep(long millis) throws Exception; }
	/** Retries a send up to three times within five seconds while still active. */
	static void retry(Send send, BooleanSupplier active, LongSupplier now,
	                  Sleep sleep) throws Exception {
		// Non-transient failures and the third failure are rethrown. Once inactive or past five
		// seconds, it returns quietly. Waits 250 ms and then 500 ms between attempts.
		long start = now.getAsLong();
		for (int attempt = 0; attempt < 3 && active.getAsBoolean() && now.getAsLong() - start < 5000; attempt++) {
			try { send.send(); return; } catch (Exception failure) {
				if (!CallRecoveryPolicy.transientFailure(failure) || attempt == 2) throw failure;
				if (!active.getAsBoolean() || now.getAsLong() - start >= 5000) return;
				sleep.sleep(250L * (attempt + 1));
			}
		}
	}
}
