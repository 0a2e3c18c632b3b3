/*
 * Manages personal invitations, stored as JSON records in the state's "pending" array, and the
 * calls that move them through the invitation server. createOwner registers a new invitation and
 * returns an owner record, which stage then adds to the array. Every local change goes through
 * transaction: a mutation edits a copy, which is reconciled into the live state and persisted, and
 * the original is restored if either step fails. Consent has to be saved before confirm will send
 * anything. refresh polls the server, resubmits or confirms where needed, and turns known error
 * codes into terminal signals.
 */
package com.ixtetix.android;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

final class PersonalInvitation {
	interface Persist {
		/**
		 * Called by transaction after the new state has been reconciled; if it throws, the
		 * original state is reconciled back.
		 */
		void save() throws Exception;
	}

	interface Mutation {
		/**
		 * Edits a working copy, never the live state; if it throws, the live state is left
		 * untouched.
		 */
		void apply(JSONObject state) throws Exception;
	}

	interface Transport {
		JSONObject request(String endpoint, String path, String method, String token, JSONObject body) throws Exception;
		/**
		 * request calls check both before and after each server call.
		 */
		void check() throws Exception;
	}

	/**
	 * Generates owner keys, a ratchet key and random id and tokens, and registers the invitation
	 * before building the local copy. The returned record starts unconfirmed and is not staged
	 * here.
	 */
	static JSONObject createOwner(Relay relay, String displayName) throws Exception {
		long epoch = AppState.epoch();
		var ownerKeys = Crypto.ownerKeys();
		var ratchetPrivateKey = Crypto.rand(32);
		var invitationId = Crypto.rand(16);
		var accessToken = Crypto.rand(32);
		var admissionToken = Crypto.rand(32);
		// The server gets only a hash of the admission token; the access token authorises the
		// owner's later status and cancel calls.
		var response = relay.request(
			"https://messenger.example",
			"/v2/invitations",
			"POST",
			accessToken,
			new JSONObject()
				.put("id", invitationId)
				.put("publicKey", ownerKeys.getString("publicKey"))
				.put("admissionHash", Crypto.hash(admissionToken))
		);
		var invite = new JSONObject()
			.put("id", invitationId)
			.put("publicKey", ownerKeys.getString("publicKey"))
			.put("admissionToken", admissionToken)
			.put("linkSecret", Crypto.rand(32))
			.put("ratchetPublicKey", Crypto.b64(RatchetV4.publicKey(ratchetPrivateKey)))
			.put("expiresAt", response.getLong("expiresAt"))
			.put("endpoint", "https://messenger.example");
		// The reply is checked against the locally built invite before its status and expiry are
		// relied on.
		Crypto.validateInvite(response, invite);
		// Expiry is judged on the server's clock, and equality counts as expired: with expiresAt
		// 1000 and serverTime 1000, this throws.
		if(!"open".equals(response.getString("status")) || invite.getLong("expiresAt") <= response.getLong("serverTime"))
			throw new SecurityException("Invitation expired");
		// The epoch was read before the request went out, and it is paired here with the server
		// time from the reply.
		ClockRegistry.observeEpoch(ClockRegistry.invitation(invite, false), response.getLong("serverTime"), epoch);
		return new JSONObject()
			.put("invitation", invite)
			.put("role", "owner")
			.put("accessToken", accessToken)
			.put("privateKey", ownerKeys.getString("privateKey"))
			.put("ratchetPrivateKey", ratchetPrivateKey)
			.put("name", displayName)
			.put("confirmed", false);
	}

	static JSONObject copy(JSONObject value) throws Exception {
		// A deep copy made through a JSON text round trip, so edits to the result never reach the
		// source.
		return new JSONObject(value.toString());
	}

	static boolean same(JSONObject left, JSONObject right) throws Exception {
		// A request is compared only when left has one; if left has one and right lacks it,
		// getJSONObject throws.
		return left.getString("role").equals(right.getString("role"))
			&& left.getString("accessToken").equals(right.getString("accessToken"))
			&& GroupCrypto.equal(left.getJSONObject("invitation"), right.getJSONObject("invitation"))
			&& (!left.has("request") || GroupCrypto.equal(left.getJSONObject("request"), right.getJSONObject("request")));
	}

	/**
	 * Returns the live element inside state, not a copy, so callers can edit it in place. Returns
	 * null when there is no array or no match.
	 */
	static JSONObject find(JSONObject state, JSONObject pending) throws Exception {
		var values = state.optJSONArray("pending");
		if(values != null)
			for(int index = 0; index < values.length(); index++)
				if(same(values.getJSONObject(index), pending))
					return values.getJSONObject(index);
		return null;
	}

	static void transaction(JSONObject state, Mutation mutation, Persist persist) throws Exception {
		// Both copies are taken before the mutation runs, so the rollback target can't be touched
		// by it.
		var original = copy(state);
		var updated = copy(state);
		mutation.apply(updated);
		// The capacity check runs before anything is reconciled, so a failure here leaves state
		// unchanged.
		PersonalOutbox.capacity(updated);
		try {
			ForegroundSyncStore.reconcile(state, updated);
			persist.save();
		} catch(Exception error) {
			ForegroundSyncStore.reconcile(state, original);
			throw error;
		}
	}

	static JSONObject stage(JSONObject state, JSONObject pending, Persist persist) throws Exception {
		// Entries are deduplicated by invitation id. If the id matches but the identity differs,
		// it throws; if the identity is the same, nothing changes.
		transaction(state, value -> {
			var values = value.optJSONArray("pending");
			if(values == null) {
				values = new JSONArray();
				value.put("pending", values);
			}
			for(int index = 0; index < values.length(); index++) {
				var existing = values.getJSONObject(index);
				if(existing.getJSONObject("invitation").getString("id").equals(
					pending.getJSONObject("invitation").getString("id")
				)) {
					if(!same(existing, pending))
						throw new SecurityException("Conflicting invitation identity");
					return;
				}
			}
			// The limit is checked only after the duplicate scan, so re-staging a known id still
			// works with 64 entries, while a 65th new id is refused.
			if(values.length() >= 64)
				throw new IllegalStateException("Too many pending invitations");
			// A copy is stored so the caller's object is not shared with state.
			values.put(copy(pending));
		}, persist);
		// The lookup happens in state after the transaction, so the caller gets the stored entry
		// rather than its own argument.
		return find(state, pending);
	}

	static JSONObject consent(JSONObject state, JSONObject pending, long now, Persist persist)
		throws Exception {
		transaction(state, value -> {
			var existing = find(value, pending);
			if(existing == null || existing.has("terminalStatus"))
				throw new IllegalStateException("Invitation unavailable");
			// Expiry is inclusive: with expiresAt 5000 and now 5000, consent is refused.
			if(now >= existing.getJSONObject("invitation").getLong("expiresAt"))
				throw new IllegalStateException("Invitation expired");
			// The room is derived before the flag is set, so a failure here aborts the transaction
			// with nothing saved.
			Crypto.room(existing);
			existing.put("confirmed", true);
		}, persist);
		return find(state, pending);
	}

	static void terminal(
		JSONObject state,
		JSONObject pending,
		String status,
		boolean reset,
		Persist persist
	) throws Exception {
		// Does nothing if the entry is gone. It always drops the secret, the selected request and
		// the consent. A reset clears the terminal status but keeps the keys; otherwise the
		// private keys are deleted and the status is recorded.
		transaction(state, value -> {
			var existing = find(value, pending);
			if(existing == null)
				return;
			existing.remove("secret");
			existing.remove("selectedRequestID");
			existing.put("confirmed", false);
			if(reset)
				existing.remove("terminalStatus");
			else {
				existing.remove("privateKey");
				existing.remove("ratchetPrivateKey");
				existing.put("terminalStatus", status);
			}
		}, persist);
	}

	static void remove(JSONObject state, JSONObject pending, Persist persist)
		throws Exception {
		transaction(state, value -> {
			var values = value.getJSONArray("pending");
			// Walks backwards, so removing an element doesn't skip the one after it; every match
			// is removed. getJSONArray throws if there is no array.
			for(int index = values.length() - 1; index >= 0; index--)
				if(same(values.getJSONObject(index), pending))
					values.remove(index);
		}, persist);
	}

	/**
	 * For an owner, this means an approval object is present. For a guest, it means the entry in
	 * requests with its own id carries a non-null guestProof. It returns false when that request
	 * is not listed.
	 */
	static boolean confirmPresent(JSONObject state, JSONObject invite) throws Exception {
		if(state.getString("role").equals("owner"))
			return invite.optJSONObject("approval") != null;
		var requests = invite.optJSONArray("requests");
		if(requests != null)
			for(int index = 0; index < requests.length(); index++) {
				var request = requests.getJSONObject(index);
				if(request.optString("id").equals(state.getJSONObject("request").getString("id")))
					return request.has("guestProof") && !request.isNull("guestProof");
			}
		return false;
	}

	static JSONObject request(
		Transport transport,
		JSONObject state,
		String suffix,
		String method,
		String token,
		JSONObject body
	) throws Exception {
		// Because check runs after the call too, a reply that arrives once the check fails is
		// discarded by the exception.
		transport.check();
		var invite = state.getJSONObject("invitation");
		var value = transport.request(
			invite.getString("endpoint"),
			"/v2/invitations/" + invite.getString("id") + suffix,
			method,
			token,
			body
		);
		transport.check();
		return value;
	}

	/**
	 * The owner polls "/owner", and a guest polls its own request path; both use the access token.
	 */
	static JSONObject status(Transport transport, JSONObject state) throws Exception {
		return request(
			transport,
			state,
			state.getString("role").equals("owner") ? "/owner" : "/requests/" + state.getJSONObject("request").getString("id"),
			"GET",
			state.getString("accessToken"),
			null
		);
	}

	/**
	 * This one call is authorised with the invitation's admission token rather than the access
	 * token.
	 */
	static JSONObject submit(Transport transport, JSONObject state) throws Exception {
		return request(
			transport,
			state,
			"/requests/" + state.getJSONObject("request").getString("id"),
			"PUT",
			state.getJSONObject("invitation").getString("admissionToken"),
			state.getJSONObject("request")
		);
	}

	static JSONObject confirm(Transport transport, JSONObject state) throws Exception {
		// Refuses unless consent was saved first.
		if(!state.optBoolean("confirmed"))
			throw new SecurityException("Consent not saved");
		var room = Crypto.room(state);
		String suffix;
		JSONObject body;
		// The owner approves the selected request with its proof and token hashes for both roles;
		// a guest posts only its proof to its own request.
		if(state.getString("role").equals("owner")) {
			suffix = "/approve";
			body = new JSONObject()
				.put("requestID", state.getString("selectedRequestID"))
				.put("roomId", room.getString("id"))
				.put("ownerProof", Crypto.proof(room, "owner"))
				.put("ownerTokenHash", Crypto.tokenHash(room, "owner"))
				.put("guestTokenHash", Crypto.tokenHash(room, "guest"));
		} else {
			suffix = "/requests/" + state.getJSONObject("request").getString("id") + "/confirm";
			body = new JSONObject()
				.put("roomId", room.getString("id"))
				.put("proof", Crypto.proof(room, "guest"));
		}
		return request(transport, state, suffix, "POST", state.getString("accessToken"), body);
	}

	/**
	 * Takes the text after the last ": ", so "HTTP 410: invite_expired" gives "invite_expired"; a
	 * null message or a message without the separator gives "".
	 */
	static String code(Relay.HttpError error) {
		var message = error.getMessage();
		int colon = message == null ? -1 : message.lastIndexOf(": ");
		return colon < 0 ? "" : message.substring(colon + 2);
	}

	/** Polls the pending invitation and, if consent was saved but the server
	 *  does not show it yet, confirms it. Returns either {@code reply} (the
	 *  latest server state) or a {@code terminal}/{@code resetOwner} signal
	 *  for known terminal error codes; other errors are rethrown. */
	static JSONObject refresh(Transport transport, JSONObject state) throws Exception {
		try {
			JSONObject reply;
			try {
				reply = status(transport, state);
			} catch(Relay.HttpError error) {
				// Only a guest with no terminal status recovers from request_not_found, by
				// resubmitting its request and polling again.
				if(!state.getString("role").equals("guest") || !code(error).equals("request_not_found")
					|| state.has("terminalStatus"))
					throw error;
				submit(transport, state); reply = status(transport, state);
			}
			Crypto.validateInvite(reply, state.getJSONObject("invitation"));
			var status = reply.getString("status");
			// Confirmation is sent again only while the invitation is still open or selected.
			if(state.optBoolean("confirmed") && (status.equals("open") || status.equals("selected"))
				&& !confirmPresent(state, reply)) {
				reply = confirm(transport, state);
				Crypto.validateInvite(reply, state.getJSONObject("invitation"));
			}
			return new JSONObject().put("reply", reply);
		} catch(Relay.HttpError error) {
			var code = code(error);
			if(!Arrays.asList("invite_expired", "invite_not_found", "request_rejected").contains(code))
				throw error;
			return new JSONObject()
				.put("terminal", code)
				.put("resetOwner", code.equals("request_rejected") && state.getString("role").equals("owner"));
		}
	}

	static void cancel(Transport transport, JSONObject state) throws Exception {
		try {
			Crypto.validateInvite(request(
				transport,
				state,
				state.getString("role").equals("owner") ? "/cancel" : "/requests/" + state.getJSONObject("request").getString("id") + "/cancel",
				"POST",
				state.getString("accessToken"),
				null
			), state.getJSONObject("invitation"));
		} catch(Relay.HttpError error) {
			// 404 and 410 are treated as already cancelled; the validated reply is discarded.
			if(error.status != 404 && error.status != 410)
				throw error;
		}
	}
}
