/*
 * Polls relays for incoming call invites in the joined rooms and hands each new invite to the
 * listener on the main thread. A main-looper runnable groups rooms by transport, sorts them by id
 * and splits them into batches. Each batch is polled on one pool, asking which rooms changed since
 * the stored versions. Changed rooms are then fetched on a second pool. Each task captures the
 * generation and the AppState epoch, and drops its work once start, pause, close or an epoch
 * change makes them stale.
 */
package com.ixtetix.android;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.json.JSONArray;
import org.json.JSONObject;

// Batched incoming-call discovery over the joined rooms, grouped by relay transport.
final class CallDiscovery {
	interface Listener {
		void incoming(JSONObject room, JSONObject invite);
	}
	/**
	 * Upper bound on rooms per events request: 1100 rooms on one transport become batches of 512,
	 * 512 and 76.
	 */
	private static final int RELAY_BATCH = 512;
	final Handler main = new Handler(Looper.getMainLooper());
	/**
	 * Two poll threads with 32 queue slots; the constructor swaps in AbortPolicy, so surplus
	 * batches throw into the cycle's catch instead of running on the main thread.
	 */
	final ThreadPoolExecutor polls = pool(2, 32);
	/**
	 * Overflow beyond 512 queued lookups runs on the submitting thread, unless externalMode
	 * switches this pool to AbortPolicy.
	 */
	final ThreadPoolExecutor lookups = pool(4, 512);
	final Supplier<JSONArray> rooms;
	final BooleanSupplier ready;
	final Listener listener;
	Consumer<JSONObject> closedRoom = ignored -> {};
	/**
	 * Keyed by transport plus the ordered room ids of a batch; start replaces it, so every batch
	 * then polls without versions.
	 */
	Map<String, EventState> eventStates = new HashMap<>();
	/**
	 * Invite message id to the elapsedRealtime instant when its duplicate suppression expires.
	 */
	final HashMap<String, Long> presented = new HashMap<>();
	volatile boolean active;
	volatile boolean closed;
	/**
	 * Set while a cycle's batches are in flight, so the cycle does not overlap itself.
	 */
	boolean running;
	boolean external;
	/**
	 * Incremented by start and pause; any task holding an older value is treated as stale by
	 * valid.
	 */
	volatile long generation;

	CallDiscovery(Supplier<JSONArray> rooms, BooleanSupplier ready, Listener listener) {
		this.rooms = rooms;
		this.ready = ready;
		this.listener = listener;
		polls.setRejectedExecutionHandler(new ThreadPoolExecutor.AbortPolicy());
	}

	void onClosed(Consumer<JSONObject> callback) {
		closedRoom = callback;
	}

	// Stops the own polling cycle; lookups are then driven from outside and fail fast when the queue is full.
	void externalMode() {
		pause();
		external = true;
		lookups.setRejectedExecutionHandler(new ThreadPoolExecutor.AbortPolicy());
	}

	/**
	 * One-off fetch for a single room. The callback gets true only if the fetch ran and every
	 * invite reached deliver while still valid. If the executor rejects the task, false is
	 * reported on the calling thread; every other outcome is reported on the main thread.
	 */
	void lookup(JSONObject room, Consumer<Boolean> callback) {
		long gen = generation;
		long epoch = AppState.epoch();
		try {
			// Copied through its JSON text so the worker never shares the caller's object.
			JSONObject safeRoom = new JSONObject(room.toString());
			lookups.execute(() -> {
				try {
					if (!valid(gen, epoch)) {
						main.post(() -> callback.accept(false));
						return;
					}
					JSONArray delivered = new CallSignaling().incoming(safeRoom);
					main.post(() -> {
						if (valid(gen, epoch) && ready.getAsBoolean()) {
							try {
								for (int i = 0; i < delivered.length(); i++)
									deliver(safeRoom, delivered.getJSONObject(i), gen, epoch);
								callback.accept(true);
							} catch (Exception ignored) {
								callback.accept(false);
							}
						} else callback.accept(false);
					});
				} catch (Exception ignored) {
					main.post(() -> callback.accept(false));
				}
			});
		} catch (Exception ignored) { callback.accept(false); }
	}

	/**
	 * Fixed-size pool with daemon threads and no idle timeout.
	 */
	static ThreadPoolExecutor pool(int size, int capacity) {
		return new ThreadPoolExecutor(size, size, 0, TimeUnit.MILLISECONDS,
				new ArrayBlockingQueue<>(capacity), r -> {
					Thread t = new Thread(r, "IndependentCallDiscovery");
					t.setDaemon(true); return t;
				}, new ThreadPoolExecutor.CallerRunsPolicy());
	}

	/**
	 * Bumping the generation invalidates in-flight polls and lookups before the cycle is
	 * re-posted; after close this does nothing.
	 */
	void start() {
		if (closed) return;
		active = true;
		generation++;
		running = false;
		eventStates = new HashMap<>();
		main.removeCallbacks(cycle);
		if (!external) main.post(cycle);
	}
	void pause() {
		active = false;
		generation++;
		running = false;
		main.removeCallbacks(cycle);
	}
	void close() {
		pause();
		closed = true;
		polls.shutdownNow();
		lookups.shutdownNow();
		presented.clear();
		eventStates.clear();
	}
	/**
	 * Work is valid only while active, not closed, and in the same generation and AppState epoch
	 * as when it was captured.
	 */
	boolean valid(long gen, long epoch) {
		return active && !closed && generation == gen && AppState.epoch() == epoch;
	}

	final Runnable cycle = new Runnable() {
		@Override public void run() {
			if (closed || !active) return;
			// Waits a second while not ready or while the previous cycle's batches are still
			// running.
			if (!ready.getAsBoolean() || running) {
				main.postDelayed(this, 1000);
				return;
			}
			try {
				long gen = generation;
				long epoch = AppState.epoch();
				JSONArray joined = rooms.get();
				List<Bucket> batches = new ArrayList<>();
				TreeMap<String, ArrayList<JSONObject>> buckets = new TreeMap<>();
				for (int i = 0; i < joined.length(); i++) {
					JSONObject room = joined.getJSONObject(i);
					// Rooms lacking a secret or role are skipped.
					if (!room.has("secret") || !room.has("role")) continue;
					String transport = Relay.transport(room.getString("endpoint"));
					buckets.computeIfAbsent(transport, ignored -> new ArrayList<>()).add(new JSONObject(room.toString()));
				}
				for (Map.Entry<String, ArrayList<JSONObject>> entry : buckets.entrySet()) {
					// Sorting by id keeps the batch identity stable across cycles, so the same
					// batch reuses its EventState.
					entry.getValue().sort(Comparator.comparing(room -> room.optString("id")));
					for (int start = 0; start < entry.getValue().size(); start += RELAY_BATCH) {
						Bucket batch = new Bucket();
						batch.endpoint = entry.getKey();
						StringBuilder identity = new StringBuilder(batch.endpoint);
						for (int i = start; i < Math.min(start + RELAY_BATCH, entry.getValue().size()); i++) {
							JSONObject room = entry.getValue().get(i);
							batch.rooms.put(room);
							identity.append('|').append(room.getString("id"));
						}
						// For transport t with rooms a and b the key is "t|a|b"; any change in
						// membership yields a fresh state.
						batch.state = eventStates.computeIfAbsent(identity.toString(), ignored -> new EventState());
						batches.add(batch);
					}
				}
				if (batches.isEmpty()) {
					main.postDelayed(this, 1500);
					return;
				}
				running = true;
				AtomicInteger pending = new AtomicInteger(batches.size());
				for (Bucket bucket : batches) polls.execute(() -> {
					try {
						if (valid(gen, epoch)) poll(bucket, gen, epoch);
					} catch (Exception ignored) {
					} finally {
						// The last batch to finish re-arms the cycle one second later; a stale
						// cycle leaves running set until start or pause clears it.
						if (pending.decrementAndGet() == 0) main.post(() -> {
							if (valid(gen, epoch)) {
								running = false;
								main.postDelayed(this, 1000);
							}
						});
					}
				});
			} catch (Exception ignored) {
				running = false;
				// Any failure while building or submitting batches retries after two seconds.
				main.postDelayed(this, 2000);
			}
		}
	};

	/**
	 * Sends one cursor per room, with its last stored version, plus the bucket's epoch and
	 * directory version once known. Versions are saved only after the response passes its checks.
	 */
	void poll(Bucket bucket, long gen, long epoch) throws Exception {
		JSONObject request = new JSONObject();
		JSONArray cursors = new JSONArray();
		HashMap<String, JSONObject> byId = new HashMap<>();
		for (int i = 0; i < bucket.rooms.length(); i++) {
			JSONObject room = bucket.rooms.getJSONObject(i);
			String id = room.getString("id");
			byId.put(id, room);
			JSONObject cursor = new JSONObject().put("id", id).put("group", false).put("token", Crypto.token(room));
			Long version = bucket.state.versions.get(id);
			if (version != null) cursor.put("version", version);
			cursors.put(cursor);
		}
		request.put("rooms", cursors);
		if (bucket.state.epoch != null)
			request.put("epoch", bucket.state.epoch).put("directoryVersion", bucket.state.directory);
		JSONObject response;
		try {
			response = new Relay().request(bucket.endpoint, "/v2/events", "POST", null, request);
		} catch (Relay.HttpError error) {
			// On 404 or 405 the poll falls back to fetching every room in the batch.
			if (error.status == 404 || error.status == 405) {
				fetchAll(new ArrayList<>(byId.values()), gen, epoch);
				return;
			}
			throw error;
		}
		if (!valid(gen, epoch)) return;
		String newEpoch = response.getString("epoch");
		CallCrypto.require(Crypto.dec(newEpoch).length == 16 && response.getLong("directoryVersion") >= 0);
		JSONArray updates = response.getJSONArray("updates");
		CallCrypto.require(updates.length() <= bucket.rooms.length());
		ArrayList<JSONObject> dirty = new ArrayList<>();
		Set<String> seen = new HashSet<>();
		HashMap<String, Long> versions = new HashMap<>();
		for (int i = 0; i < updates.length(); i++) {
			JSONObject update = updates.getJSONObject(i);
			String id = update.getString("id");
			// Each update must name a room of this batch, at most once, not a group, and with a
			// non-negative version.
			CallCrypto.require(byId.containsKey(id) && seen.add(id) && !update.getBoolean("group") && update.getLong("version") >= 0);
			versions.put(id, update.getLong("version"));
			// Closed rooms go to the closed-room callback on the main thread. Rooms with an error
			// are not fetched, but their version is still recorded.
			if (update.optBoolean("closed")) {
				JSONObject room = byId.get(id);
				main.post(() -> {
					if (valid(gen, epoch) && ready.getAsBoolean()) closedRoom.accept(room);
				});
			} else if (!update.has("error")) dirty.add(byId.get(id));
		}
		Set<String> fetched = fetchAll(dirty, gen, epoch);
		if (!valid(gen, epoch)) return;
		// A room's new version is stored only if its fetch completed.
		for (JSONObject room : dirty) if (!fetched.contains(room.getString("id")))
			versions.remove(room.getString("id"));
		// A new epoch discards all stored versions, so rooms missing from this response are next
		// polled without a version.
		if (!Objects.equals(bucket.state.epoch, newEpoch)) bucket.state.versions.clear();
		bucket.state.epoch = newEpoch;
		bucket.state.directory = response.getLong("directoryVersion");
		bucket.state.versions.putAll(versions);
	}

	/**
	 * Submits each room to the lookups pool and waits in 250 ms slices, returning early once
	 * stale. Returns the ids fetched while still valid; invites are posted to deliver on the main
	 * thread.
	 */
	Set<String> fetchAll(List<JSONObject> rooms, long gen, long epoch) throws Exception {
		ConcurrentHashMap.KeySetView<String, Boolean> fetched = ConcurrentHashMap.newKeySet();
		CountDownLatch done = new CountDownLatch(rooms.size());
		for (JSONObject room : rooms) {
			if (!valid(gen, epoch)) return fetched;
			lookups.execute(() -> {
				try {
					if (!valid(gen, epoch)) return;
					JSONArray invites = new CallSignaling().incoming(room);
					if (!valid(gen, epoch)) return;
					fetched.add(room.getString("id"));
					for (int i = 0; i < invites.length(); i++) {
						JSONObject invite = invites.getJSONObject(i);
						main.post(() -> deliver(room, invite, gen, epoch));
					}
				} catch (Exception ignored) {
				} finally {
					done.countDown();
				}
			});
		}
		while (!done.await(250, TimeUnit.MILLISECONDS)) if (!valid(gen, epoch)) return fetched;
		return fetched;
	}

	/**
	 * Presents an invite only if the room is still joined with the same secret and its message id
	 * was not shown in the last 120 seconds.
	 */
	void deliver(JSONObject room, JSONObject invite, long gen, long epoch) {
		if (!valid(gen, epoch) || !ready.getAsBoolean()) return;
		try {
			String id = room.getString("id");
			JSONArray current = rooms.get();
			boolean joined = false;
			for (int i = 0; i < current.length(); i++)
				if (id.equals(current.getJSONObject(i).optString("id")) && room.optString("secret").equals(current.getJSONObject(i).optString("secret"))) { joined = true; break; }
			if (!joined) return;
			long now = SystemClock.elapsedRealtime();
			presented.entrySet().removeIf(entry -> entry.getValue() < now);
			String messageId = invite.getString("id");
			if (presented.containsKey(messageId)) return;
			presented.put(messageId, now + 120_000);
			listener.incoming(room, invite);
		} catch (Exception ignored) {
		}
	}

	/**
	 * One events request: its transport, its rooms and the event state shared with later cycles.
	 */
	static final class Bucket {
		String endpoint;
		JSONArray rooms = new JSONArray();
		EventState state;
	}
	static final class EventState {
		String epoch;
		long directory;
		final HashMap<String, Long> versions = new HashMap<>();
	}
}
