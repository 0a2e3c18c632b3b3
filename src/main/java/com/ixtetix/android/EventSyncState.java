/*
 * Keeps the long-poll bookkeeping for one bucket of event sources: a server epoch, a directory
 * version and the last acknowledged version per source key. request builds the poll body from that
 * state, validate checks a server reply strictly against the requested sources and turns it into
 * updates, begin adopts the reply's epoch, and acknowledge records a version once an update has
 * been handled. begin must run before any acknowledge for the same reply, so that versions from an
 * older epoch are cleared and never sent again.
 */
package com.ixtetix.android;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class EventSyncState {
	/**
	 * Equals 2^53 − 1, the largest integer a double holds exactly; event integers above it are
	 * rejected.
	 */
	static final long MAX_SAFE = 9007199254740991L;

	String epoch;
	Long directory;
	/**
	 * Keyed by key(id, group); a source with no entry is sent without a version field.
	 */
	final Map<String, Long> versions = new HashMap<>();

	static final class Update {
		final ForegroundEventSync.Source source;
		final long version;
		final boolean closed;
		final String error;

		Update(ForegroundEventSync.Source source, long version, boolean closed, String error) {
			this.source = source;
			this.version = version;
			this.closed = closed;
			this.error = error;
		}
	}

	static final class Reply {
		String epoch;
		long directory;
		long wait;
		long time;
		boolean directoryChanged;
		final List<Update> updates = new ArrayList<>();
	}

	/**
	 * The prefix keeps a room and a group that share an id apart, e.g. id "x" becomes "r:x" or
	 * "g:x".
	 */
	static String key(String id, boolean group) {
		return (group ? "g:" : "r:") + id;
	}

	/**
	 * Only boxed integer types pass, so a double such as 1.0 or a numeric string is rejected even
	 * when integral; the accepted range is 0 to MAX_SAFE.
	 */
	static long integer(JSONObject object, String name) throws Exception {
		Object value = object.get(name);
		if (!(value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof Byte)) throw new SecurityException("Invalid event integer");
		long number = ((Number) value).longValue();
		if (number < 0 || number > MAX_SAFE) throw new SecurityException("Invalid event integer");
		return number;
	}

	/**
	 * Throws before building anything visible if there are more than 512 sources or two share a
	 * key, the same cap the bucket split uses.
	 */
	JSONObject request(List<ForegroundEventSync.Source> sources) throws Exception {
		if (sources.size() > 512) throw new SecurityException("Too many subscriptions");
		JSONArray rooms = new JSONArray();
		Set<String> sent = new HashSet<>();
		for (ForegroundEventSync.Source source : sources) {
			if (!sent.add(source.key())) throw new SecurityException("Duplicate subscription");
			JSONObject item = new JSONObject().put("id", source.id).put("token", source.token).put("group", source.group);
			if (versions.containsKey(source.key())) item.put("version", versions.get(source.key()));
			rooms.put(item);
		}
		JSONObject request = new JSONObject().put("rooms", rooms);
		// Both fields stay absent until a reply has been adopted by begin and a directory version
		// stored.
		if (epoch != null) request.put("epoch", epoch);
		if (directory != null) request.put("directoryVersion", directory);
		return request;
	}

	/**
	 * Each update must name a requested source and appear once, which is why more updates than
	 * sources is rejected up front.
	 */
	Reply validate(JSONObject response, List<ForegroundEventSync.Source> sources) throws Exception {
		Reply reply = new Reply();
		reply.epoch = response.getString("epoch");
		if (Crypto.dec(reply.epoch).length != 16) throw new SecurityException("Invalid event epoch");
		reply.directory = integer(response, "directoryVersion");
		reply.wait = integer(response, "serverWaitMs");
		reply.time = integer(response, "serverTime");
		if (!(response.get("directoryChanged") instanceof Boolean)) throw new SecurityException("Invalid directory flag");
		reply.directoryChanged = response.getBoolean("directoryChanged");
		Map<String, ForegroundEventSync.Source> byKey = new HashMap<>();
		for (ForegroundEventSync.Source source : sources) byKey.put(source.key(), source);
		Set<String> seen = new HashSet<>();
		JSONArray updates = response.getJSONArray("updates");
		if (updates.length() > sources.size()) throw new SecurityException("Invalid event count");
		for (int i = 0; i < updates.length(); i++) {
			JSONObject item = updates.getJSONObject(i);
			if (!(item.get("group") instanceof Boolean)) throw new SecurityException("Invalid group flag");
			String id = item.getString("id");
			boolean group = item.getBoolean("group");
			String key = key(id, group);
			if (!byKey.containsKey(key) || !seen.add(key)) throw new SecurityException("Unknown or duplicate event");
			long version = integer(item, "version");
			if (item.has("closed") && !(item.get("closed") instanceof Boolean)) throw new SecurityException("Invalid closed flag");
			String error = item.has("error") ? item.getString("error") : null;
			// An update counts as closed if its flag is true or its error is "room_closed" or
			// "group_removed"; any other error keeps closed false but carries the error.
			boolean closed = item.optBoolean("closed") || "room_closed".equals(error) || "group_removed".equals(error);
			reply.updates.add(new Update(byKey.get(key), version, closed, error));
		}
		return reply;
	}

	/**
	 * The first reply, with epoch still null, also counts as a change and clears everything.
	 */
	void begin(Reply reply) {
		if (!Objects.equals(epoch, reply.epoch)) {
			versions.clear();
			directory = null;
		}
		epoch = reply.epoch;
	}

	void acknowledge(Update update) {
		versions.put(update.source.key(), update.version);
	}

	/**
	 * Example: 1 failure gives 1000 ms, 3 give 4000 ms, 6 or more give 1000 << 5 = 32000 capped to
	 * 30000; 0 failures also give 1000 ms. Permanent errors wait 60000 ms.
	 */
	static long retryMillis(int failures, boolean permanent) {
		return permanent ? 60_000 : Math.min(30_000, 1000L << Math.min(5, Math.max(0, failures - 1)));
	}
}
