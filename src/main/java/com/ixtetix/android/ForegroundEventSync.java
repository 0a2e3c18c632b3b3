/*
 * Runs foreground long-poll event sync, with all state touched on the Android main thread. restart
 * splits host.snapshot into buckets of up to 512 sources per endpoint, and a self-rescheduling
 * pump launches ready buckets round-robin with at most two polls in flight on a two-thread pool.
 * Each reply is posted back to the main thread, validated by the bucket's EventSyncState, and
 * turned into a Batch whose steps call the host one at a time: per-update callbacks, a heartbeat
 * for untouched sources, and a directory refresh when flagged. A generation counter bumped by
 * pause, plus the app epoch and host.active, invalidates outstanding work, and failures schedule a
 * backoff and mark sources unmanaged.
 */
package com.ixtetix.android;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

final class ForegroundEventSync {
	interface Done {
		void complete(boolean ok);
	}

	interface Ack {
		void accept(boolean ok);
	}

	interface Host {
		List<Source> snapshot() throws Exception;
		boolean active();
		default void observed(Source source, long value) {}
		void changed(Source source, Done done);
		void closed(Source source) throws Exception;
		void directory(Done done);
		void heartbeat(List<Source> rooms, Done done);
		default void managed(Source source, boolean value) {}
		default void directoryManaged(boolean value) {}
	}

	interface Transport {
		JSONObject poll(String endpoint, JSONObject body) throws Exception;
	}

	static final class Source {
		final String endpoint;
		final String id;
		final String token;
		final boolean group;

		/**
		 * Relay.endpoint normalizes the endpoint; an id that does not decode to 16 bytes or a
		 * token that does not decode to 32 bytes throws.
		 */
		Source(String endpointIn, String idIn, String tokenIn, boolean groupIn) throws Exception {
			endpoint = Relay.endpoint(endpointIn);
			if (Crypto.dec(idIn).length != 16 || Crypto.dec(tokenIn).length != 32) throw new SecurityException("Invalid subscription");
			id = idIn;
			token = tokenIn;
			group = groupIn;
		}

		static Source personal(JSONObject item) throws Exception {
			return new Source(item.getString("endpoint"), item.getString("id"), Crypto.token(item), false);
		}

		static Source group(JSONObject item) throws Exception {
			return new Source(item.getString("endpoint"), item.getString("id"), item.getJSONObject("identity").getString("token"), true);
		}

		String key() {
			return EventSyncState.key(id, group);
		}
	}

	/**
	 * busy lasts from launch until the reply fails or its batch ends; ready is the elapsedRealtime
	 * from which the pump may launch it again; failures counts consecutive failures and is reset
	 * by a completed batch.
	 */
	static final class Bucket {
		String endpoint;
		List<Source> sources;
		boolean directory;
		boolean busy;
		int failures;
		long ready;
		final EventSyncState state = new EventSyncState();
	}

	/**
	 * Each step must end by completing the Done it obtained from callback, which posts back to
	 * main and runs the next step; a step that never completes is caught by the 30 s timeout.
	 */
	final class Batch {
		final Bucket bucket;
		final long generation;
		final ArrayDeque<Runnable> steps = new ArrayDeque<>();
		final Runnable timeout;
		boolean failed;
		boolean finished;

		Batch(Bucket bucket, long generation) {
			this.bucket = bucket;
			this.generation = generation;
			// The timeout acts only on an unfinished batch of the current generation and counts as
			// a transient failure.
			timeout = () -> {
				if (!finished && generation == ForegroundEventSync.this.generation) {
					cancel();
					failure(bucket, false);
				}
			};
			// Registering here lets pause cancel every live batch.
			batches.add(this);
		}

		void cancel() {
			finished = true;
			steps.clear();
			main.removeCallbacks(timeout);
			batches.remove(this);
		}

		/**
		 * An empty queue means success: the bucket is freed, failures reset, and it may poll again
		 * after 50 ms, or after 1000 ms if any step reported not ok.
		 */
		void next() {
			if (finished || generation != ForegroundEventSync.this.generation) {
				cancel();
				return;
			}
			if (!current(generation)) {
				cancel();
				failure(bucket, false);
				return;
			}
			if (steps.isEmpty()) {
				cancel();
				bucket.busy = false;
				bucket.failures = 0;
				bucket.ready = SystemClock.elapsedRealtime() + (failed ? 1000 : 50);
				return;
			}
			// Armed before every step, so each step gets its own 30 s; callback removes it before
			// calling next.
			main.postDelayed(timeout, 30_000);
			try {
				steps.removeFirst().run();
			} catch (Exception unused) {
				cancel();
				failure(bucket, false);
			}
		}

		/**
		 * The returned Done may be called from any thread and repeatedly; only the first call
		 * counts. A false result does not stop the batch, it only sets failed.
		 */
		Done callback(Ack ack) {
			AtomicBoolean once = new AtomicBoolean();
			return ok -> {
				if (!once.compareAndSet(false, true)) return;
				main.post(() -> {
					requireMain();
					// A cancelled or stale batch drops the result silently.
					if (finished || generation != ForegroundEventSync.this.generation) return;
					main.removeCallbacks(timeout);
					if (!current(generation)) {
						cancel();
						failure(bucket, false);
						return;
					}
					ack.accept(ok);
					failed |= !ok;
					next();
				});
			};
		}
	}

	final Host host;
	final Transport transport;
	final Handler main = new Handler(Looper.getMainLooper());
	/**
	 * Two daemon threads match the pump's limit of two in-flight polls.
	 */
	final ExecutorService workers = Executors.newFixedThreadPool(2, work -> {
		Thread thread = new Thread(work, "IndependentEvents");
		thread.setDaemon(true);
		return thread;
	});
	final Set<Batch> batches = new HashSet<>();
	final List<Bucket> buckets = new ArrayList<>();
	/**
	 * Each tick scans each bucket at most once, starting from cursor, so launches rotate fairly; a
	 * changed app epoch pauses sync instead.
	 */
	final Runnable pump = new Runnable() {
		public void run() {
			requireMain();
			if (!active || closed) return;
			if (appEpoch != AppState.epoch()) {
				pause();
				return;
			}
			if (host.active() && !buckets.isEmpty()) {
				long now = SystemClock.elapsedRealtime();
				int scanned = 0;
				while (inFlight < 2 && busyBuckets() < 2 && scanned < buckets.size()) {
					Bucket bucket = buckets.get(cursor);
					cursor = (cursor + 1) % buckets.size();
					scanned++;
					if (!bucket.busy && bucket.ready <= now) launch(bucket);
				}
			}
			// Removing before posting keeps a single pump chain even when restart has also posted
			// it.
			main.removeCallbacks(this);
			main.postDelayed(this, 250);
		}
	};

	boolean active;
	boolean closed;
	long generation;
	long appEpoch;
	int inFlight;
	int cursor;

	ForegroundEventSync(Host hostIn, Transport transportIn) {
		host = hostIn;
		transport = transportIn;
	}

	ForegroundEventSync(Host hostIn) {
		// The default transport POSTs the body to /v3/events through Relay.
		this(hostIn, (endpoint, body) -> new Relay().request(endpoint, "/v3/events", "POST", null, body));
	}

	static void requireMain() {
		if (Looper.myLooper() != Looper.getMainLooper()) throw new IllegalStateException("Event UI callbacks require main thread");
	}

	void start() {
		restart();
	}

	/**
	 * pause runs first so old buckets are released and their batches invalidated; if snapshot
	 * throws, sync stays inactive with no buckets.
	 */
	void restart() {
		requireMain();
		if (closed) return;
		pause();
		active = true;
		appEpoch = AppState.epoch();
		try {
			buckets.addAll(chunks(host.snapshot()));
		} catch (Exception unused) {
			active = false;
			return;
		}
		main.post(pump);
	}

	/**
	 * Bumping generation turns pending replies, timeouts and callbacks from earlier launches into
	 * no-ops; every source is reported unmanaged.
	 */
	void pause() {
		requireMain();
		active = false;
		generation++;
		main.removeCallbacks(pump);
		for (Batch batch : new ArrayList<>(batches)) batch.cancel();
		for (Bucket bucket : buckets) {
			for (Source source : bucket.sources) host.managed(source, false);
			if (bucket.directory) host.directoryManaged(false);
		}
		buckets.clear();
		cursor = 0;
	}

	/**
	 * Once closed, restart returns early; shutdownNow interrupts polls still running.
	 */
	void close() {
		requireMain();
		pause();
		closed = true;
		workers.shutdownNow();
	}

	boolean current(long value) {
		return active && !closed && value == generation && appEpoch == AppState.epoch() && host.active();
	}

	/**
	 * TreeMap ordering and sorting by key make the bucket layout the same for the same input.
	 * Example: 1100 sources on one endpoint give buckets of 512, 512 and 76. Duplicates are
	 * checked per endpoint, so one key may appear on two endpoints.
	 */
	static List<Bucket> chunks(List<Source> sources) throws Exception {
		TreeMap<String, List<Source>> groups = new TreeMap<>();
		Set<String> sent = new HashSet<>();
		for (Source source : sources) {
			if (!sent.add(source.endpoint + "|" + source.key())) throw new SecurityException("Duplicate subscription");
			groups.computeIfAbsent(source.endpoint, ignored -> new ArrayList<>()).add(source);
		}
		// The directory endpoint always gets an entry, so it is polled even with no sources.
		String directoryEndpoint = Relay.transport("https://relay.example");
		groups.computeIfAbsent(directoryEndpoint, ignored -> new ArrayList<>());
		List<Bucket> result = new ArrayList<>();
		for (Map.Entry<String, List<Source>> entry : groups.entrySet()) {
			entry.getValue().sort(Comparator.comparing(Source::key));
			// Every endpoint gets at least one bucket; only the first bucket of the directory endpoint carries the directory.
			for (int i = 0; i < Math.max(1, entry.getValue().size()); i += 512) {
				Bucket bucket = new Bucket();
				bucket.endpoint = entry.getKey();
				bucket.sources = Collections.unmodifiableList(new ArrayList<>(entry.getValue().subList(i, Math.min(i + 512, entry.getValue().size()))));
				bucket.directory = i == 0 && entry.getKey().equals(directoryEndpoint);
				result.add(bucket);
			}
		}
		return result;
	}

	int busyBuckets() {
		int count = 0;
		for (Bucket bucket : buckets) if (bucket.busy) count++;
		return count;
	}

	/**
	 * The request is built on the main thread from the bucket's current state, and value pins the
	 * generation the reply must still match.
	 */
	void launch(Bucket bucket) {
		long value = generation;
		JSONObject request;
		try {
			request = bucket.state.request(bucket.sources);
		} catch (Exception unused) {
			failure(bucket, false);
			return;
		}
		bucket.busy = true;
		inFlight++;
		try {
			workers.execute(() -> {
				JSONObject reply = null;
				Exception error = null;
				try {
					reply = transport.poll(bucket.endpoint, request);
				} catch (Exception exception) {
					error = exception;
				}
				Exception failed = error;
				JSONObject parsed = reply;
				// inFlight is decremented before the staleness check so the counter stays balanced
				// even for discarded replies.
				main.post(() -> {
					requireMain();
					inFlight--;
					if (!current(value)) {
						bucket.busy = false;
						return;
					}
					if (failed != null) {
						// HTTP 404, 405 and 426 take the fixed 60 s permanent delay; every other
						// error uses exponential backoff.
						boolean permanent = failed instanceof Relay.HttpError &&
							Arrays.asList(404, 405, 426).contains(((Relay.HttpError) failed).status);
						failure(bucket, permanent);
						return;
					}
					try {
						EventSyncState.Reply parsedReply = bucket.state.validate(parsed, bucket.sources);
						deliver(bucket, parsedReply, parsedReply.time, value);
					} catch (Exception unused) {
						failure(bucket, false);
					}
				});
			});
		} catch (RejectedExecutionException unused) {
			inFlight--;
			failure(bucket, false);
		}
	}

	/**
	 * Example: the third failure waits 4000 ms plus 0 to 500 ms of jitter.
	 */
	void failure(Bucket bucket, boolean permanent) {
		bucket.busy = false;
		bucket.failures++;
		bucket.ready = SystemClock.elapsedRealtime() + EventSyncState.retryMillis(bucket.failures, permanent) +
			ThreadLocalRandom.current().nextInt(501);
		for (Source source : bucket.sources) host.managed(source, false);
		if (bucket.directory) host.directoryManaged(false);
	}

	/**
	 * begin runs before any step so a new epoch clears old versions before acknowledge writes new
	 * ones; sources without an update form the heartbeat list.
	 */
	void deliver(Bucket bucket, EventSyncState.Reply parsed, long observedAt, long value) {
		bucket.state.begin(parsed);
		Set<String> updated = new HashSet<>();
		for (EventSyncState.Update update : parsed.updates) updated.add(update.source.key());
		List<Source> idle = new ArrayList<>();
		for (Source source : bucket.sources) if (!updated.contains(source.key())) idle.add(source);
		Batch batch = new Batch(bucket, value);
		for (EventSyncState.Update update : parsed.updates) {
			batch.steps.add(() -> {
				host.observed(update.source, observedAt);
				Done done = batch.callback(ok -> {
					// The version is stored only on success, so a failed change is polled again
					// with the old version; managed is true only for a successful, error-free,
					// open update.
					if (ok) bucket.state.acknowledge(update);
					host.managed(update.source, ok && update.error == null && !update.closed);
				});
				try {
					// A closed update calls host.closed synchronously, and an update with a
					// non-closing error does nothing; both then complete true, so their version is
					// still acknowledged.
					if (update.closed) host.closed(update.source);
					else if (update.error == null) {
						host.changed(update.source, done);
						return;
					}
					done.complete(true);
				} catch (Exception unused) {
					done.complete(false);
				}
			});
		}
		// The heartbeat step runs after the updates even if the idle list is empty; its result
		// only affects failed.
		batch.steps.add(() -> {
			Done done = batch.callback(ignored -> {});
			try {
				host.heartbeat(Collections.unmodifiableList(idle), done);
			} catch (Exception unused) {
				done.complete(false);
			}
		});
		// With a pending directory change the new version is stored only after host.directory
		// succeeds; otherwise it is taken at once.
		if (bucket.directory && parsed.directoryChanged) {
			batch.steps.add(() -> {
				Done done = batch.callback(ok -> {
					if (ok) bucket.state.directory = parsed.directory;
					host.directoryManaged(ok);
				});
				try {
					host.directory(done);
				} catch (Exception unused) {
					done.complete(false);
				}
			});
		} else {
			bucket.state.directory = parsed.directory;
			if (bucket.directory) host.directoryManaged(true);
		}
		// Starts the first step; later steps run from each callback.
		batch.next();
	}
}
