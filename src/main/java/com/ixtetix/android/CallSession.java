/*
 * Runs one call between the two roles of a room. It fetches relay capabilities, optionally hands
 * audio routing to CallTelecom, builds a CallTransport for media, and exchanges sealed signaling
 * packets with the relay. Relay work runs one request at a time on a single-thread executor
 * guarded by netBusy, and each outcome is posted back to the main handler, where session state is
 * read and written. A one-second tick re-checks the epoch, the service flag, permissions and the
 * recovery lease, then pumps queued signals or polls and heartbeats. finish() is the one teardown
 * path: closed makes it run once, and it releases every resource before optionally sending an end
 * packet. serviceRunning must already be true when start() is called.
 */
package com.ixtetix.android;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.webrtc.IceCandidate;
import org.webrtc.VideoTrack;

class CallSession implements CallTransport.Listener {
    interface Work<T> {
        T run() throws Exception;
    }

    interface Done<T> {
        void accept(T value) throws Exception;
    }

    interface UI {
        void changed(CallSession session);

        void ended(CallSession session, String reason, String message);
    }

    final Context context;
    /**
     * Epoch captured at creation; once AppState.epoch() moves on, live() turns false and the tick
     * ends the session with "erased".
     */
    final long epoch = AppState.epoch();
    final String token = UUID.randomUUID().toString();
    final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A single worker plus netBusy keeps relay requests strictly one at a time; finish() shuts it
     * down only after queueing the end packet, so that task still runs.
     */
    final ExecutorService network = Executors.newSingleThreadExecutor();
    final CallSignaling signaling = new CallSignaling();
    final CallRecoveryPolicy recovery = new CallRecoveryPolicy(SystemClock.elapsedRealtime());
    /**
     * Sealed outgoing packets; the head is sent next. The offer goes in with addFirst so it
     * precedes any candidates queued before it, and queue() caps the deque at 128.
     */
    final ArrayDeque<JSONObject> signals = new ArrayDeque<>();
    final JSONObject room;
    AudioManager audioManager;
    AudioFocusRequest focus;
    PowerManager.WakeLock wake;
    /**
     * Held weakly so the session does not keep a detached screen alive.
     */
    WeakReference<UI> ui = new WeakReference<>(null);
    CallSounds sounds;
    CallTransport transport;
    CallTelecom telecom;
    boolean outgoing;
    boolean video;
    String callID;
    String offer;
    JSONObject incoming;
    /**
     * True once the call exists on the relay; an incoming call starts true because the caller
     * already created it.
     */
    boolean created;
    boolean answered;
    boolean connected;
    boolean everConnected;
    boolean muted;
    boolean systemMuted;
    boolean focusOwned;
    boolean oldSpeaker;
    boolean closed;
    boolean cameraWanted;
    boolean foreground = true;
    /**
     * Set by request() before work is submitted and cleared on main in both the success and error
     * paths; pump() and request() do nothing while it is set.
     */
    boolean netBusy;
    boolean serviceRunning;
    /**
     * Highest event sequence handled so far; sent as the poll's after value, and events at or
     * below it are skipped.
     */
    int sequence;
    /**
     * oldMode and oldSpeaker are restored in finish() only when this session took audio focus
     * itself.
     */
    int oldMode;
    long connectedAt;
    long lastBeat;
    long wakeRenewed;
    /**
     * Run once at the end of finish(); it is swapped for a no-op first so a repeated finish()
     * cannot fire it again.
     */
    Runnable onClosed = () -> {
    };
    String statusText = "";
    VideoTrack localTrack;
    VideoTrack remoteTrack;
    final Runnable tick = new Runnable() {
        public void run() {
            // Order matters: the epoch check comes first so an erase ends with "erased" rather
            // than "timeout", and finish() clears pending callbacks so the tick stops rescheduling
            // itself.
            if (closed) return;
            if (epoch != AppState.epoch()) {
                finish("erased", false);
                return;
            }
            if (!serviceRunning || !permission(android.Manifest.permission.RECORD_AUDIO)
                    || !CallForegroundService.notificationAllowed(context)
                    || recovery.expired(SystemClock.elapsedRealtime())) {
                finish("timeout", true);
                return;
            }
            // The camera is forced off on every tick while in the background, even if the
            // transport switched it back on.
            if (!foreground && transport != null) transport.camera(false);
            updateWake();
            pump();
            changed();
            main.postDelayed(this, 1000);
        }
    };

    CallSession(Context context, JSONObject room, boolean outgoing, boolean video, String callID,
                String offer, JSONObject incoming) throws Exception {
        // room and incoming are copied through a JSON round trip so later changes by the caller do
        // not reach the session.
        this.context = context.getApplicationContext();
        this.room = new JSONObject(room.toString());
        this.outgoing = outgoing;
        this.video = video;
        this.callID = callID;
        this.offer = offer;
        this.incoming = incoming == null ? null : new JSONObject(incoming.toString());
        created = !outgoing;
        cameraWanted = video && permission(android.Manifest.permission.CAMERA);
        // Sounds may play only while the session is live and on screen.
        sounds = new CallSounds(this.context, () -> live() && foreground);
        // Makes the session relay throw CancellationException in any operation once the session
        // closes or the epoch changes.
        signaling.relay.operationCheck = () -> {
            if (epoch != AppState.epoch() || closed) throw new CancellationException();
        };
    }

    boolean permission(String value) {
        return context.checkSelfPermission(value)
                == android.content.pm.PackageManager.PERMISSION_GRANTED;
    }

    boolean live() {
        return !closed && epoch == AppState.epoch();
    }

    /**
     * With telecom in use, media also waits until the system reports its audio as ready.
     */
    boolean audioAllowed() {
        return live() && serviceRunning
                && permission(android.Manifest.permission.RECORD_AUDIO)
                && (telecom == null || telecom.audioReady());
    }

    /**
     * Attaching a screen makes the session foreground again, so the background wake lock is
     * dropped.
     */
    void attach(UI value) {
        ui = new WeakReference<>(value);
        foreground = true;
        releaseWake();
        changed();
    }

    /**
     * A call that never connected is cancelled when the screen goes away; a connected call keeps
     * running in the background under the wake lock.
     */
    void detach() {
        foreground = false;
        ui.clear();
        cameraWanted = false;
        if (transport != null) transport.camera(false);
        sounds.stop();
        updateWake();
        if (!everConnected) finish("cancelled", true);
    }

    void releaseWake() {
        PowerManager.WakeLock held = wake;
        wake = null;
        wakeRenewed = 0;
        if (held != null && held.isHeld()) held.release();
    }

    void updateWake() {
        // The lock is held only in the background after the call has connected.
        if (foreground || !everConnected || !serviceRunning || !live()) {
            releaseWake();
            return;
        }
        long now = SystemClock.elapsedRealtime();
        // The lock is taken for 60 s and renewed once 30 s have passed; with one-second ticks, a
        // lock acquired at 0 is renewed at about 30000, so it never lapses while ticks run and
        // expires within 60 s if they stop.
        if (wake != null && wake.isHeld() && now - wakeRenewed < 30_000) return;
        try {
            if (wake == null) {
                PowerManager power = context.getSystemService(PowerManager.class);
                wake = power.newWakeLock(
                        PowerManager.PARTIAL_WAKE_LOCK, "Independent:ongoingCall");
                // Not reference counted, so repeated acquire calls need no matching releases and
                // one release frees it.
                wake.setReferenceCounted(false);
            }
            wake.acquire(60_000);
            wakeRenewed = now;
        } catch (RuntimeException error) {
            failure(error);
        }
    }

    void changed() {
        UI current = ui.get();
        if (current == null || !foreground) return;
        try {
            current.changed(this);
        } catch (RuntimeException error) {
            finish("failed", true);
        }
    }

    void status(String value) {
        statusText = value;
        changed();
    }

    void start() {
        if (!live() || !foreground || !serviceRunning) {
            finish("failed", false);
            return;
        }
        status(L10n.t("Connecting…"));
        // The capabilities result is unused here, but fetching it also installs the relay's STUN
        // URLs. With telecom, the transport is built only once the system admits the call.
        request(() -> signaling.capabilities(room), ignored -> {
            if (!live() || !foreground) {
                finish("cancelled", true);
                return;
            }
            if (CallTelecom.supported(context)) {
                telecom = new CallTelecom(
                        context, !outgoing, video, this::live, new CallTelecom.Listener() {
                    @Override
                    public void admitted() {
                        startTransport();
                    }

                    @Override
                    public void ended() {
                        finish("ended", true);
                    }

                    @Override
                    public void failed(String message) {
                        failure(new Exception(message));
                    }

                    @Override
                    public void focus(boolean value) {
                        // Losing telecom focus ends the call; regaining it reopens the transport
                        // gate.
                        if (!value) {
                            finish("ended", true);
                            return;
                        }
                        if (transport != null) transport.gate();
                    }

                    @Override
                    public void muted(boolean value) {
                        systemMuted = value;
                        if (transport != null) transport.muted(muted || systemMuted);
                        changed();
                    }

                    @Override
                    public void routesChanged() {
                        if (telecom != null) telecom.preferVideoSpeaker();
                    }
                });
                telecom.start();
            } else startTransport();
        });
        main.postDelayed(tick, 1000);
    }

    void startTransport() {
        if (!live() || !foreground || !serviceRunning) {
            finish("cancelled", true);
            return;
        }
        try {
            audioManager =
                    (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            // The current mode and speaker state are saved before anything changes them.
            oldMode = audioManager.getMode();
            oldSpeaker = audioManager.isSpeakerphoneOn();
            // The session requests its own transient voice focus only when telecom is absent or
            // the API level is below 28; otherwise telecom manages focus.
            if (telecom == null || Build.VERSION.SDK_INT < 28) {
                focus = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                        .setAudioAttributes(new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                                .build())
                        .setOnAudioFocusChangeListener(change -> {
                            // Negative focus changes are the loss codes; a loss that only ducks
                            // leaves the call on. finish() is posted so that it runs on main with
                            // the rest of the session state.
                            if (change < 0 && change != AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) main.post(() -> finish("ended", true));
                        })
                        .build();
                if (audioManager.requestAudioFocus(focus) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                    throw new IllegalStateException(L10n.t("Audio focus unavailable"));
                }
                focusOwned = true;
                audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            }

            // The transport works only while the session is live and the service runs, and its
            // media waits on audioAllowed().
            transport = new CallTransport(context, video,
                    permission(android.Manifest.permission.CAMERA),
                    () -> live() && serviceRunning, this);
            transport.setMediaReady(this::audioAllowed);
            if (telecom != null) telecom.preferVideoSpeaker();
            if (outgoing) {
                transport.makeOffer(value -> {
                    try {
                        offer = value;
                        // The offer goes to the front of the queue, because pump() sends nothing
                        // else until the relay has created the call from it.
                        signals.addFirst(CallCrypto.seal(
                                new JSONObject().put("kind", "offer").put("sdp", value),
                                room, callID, Relay.now(room, false)));
                        pump();
                    } catch (Exception error) {
                        failure(error);
                    }
                });
            } else {
                transport.receiveOffer(offer, value -> {
                    try {
                        // The answer carries a hash of the offer it answers, which the caller
                        // checks before applying it.
                        queue(new JSONObject().put("kind", "answer").put("sdp", value)
                                .put("offerHash", Crypto.hash(offer)));
                        answered = true;
                        recovery.connecting(SystemClock.elapsedRealtime());
                    } catch (Exception error) {
                        failure(error);
                    }
                });
                // Replays the snapshot stored before the transport existed, so events already on
                // the relay are applied.
                process(incoming);
            }
            changed();
        } catch (Exception error) {
            failure(error);
        }
    }

    void muted(boolean value) {
        muted = value;
        if (transport != null) transport.muted(muted || systemMuted);
        changed();
    }

    void camera(boolean value) {
        cameraWanted = value && foreground
                && permission(android.Manifest.permission.CAMERA);
        if (transport != null) transport.camera(cameraWanted);
        changed();
    }

    public void state(String value) {
        if (!live()) return;
        // Values outside the three transport states are shown as status text and do not change the
        // recovery state.
        if (!Arrays.asList("connected", "connecting", "disconnected").contains(value)) {
            status(value);
            return;
        }
        recovery.transport(value, SystemClock.elapsedRealtime());
        connected = "connected".equals(value);
        if (connected) {
            everConnected = true;
            // connectedAt records only the first connection; later reconnects keep it.
            if (connectedAt == 0) connectedAt = SystemClock.elapsedRealtime();
            sounds.stop();
            if (telecom != null) telecom.active();
        }
        status(L10n.t(connected ? "Connected"
                : "disconnected".equals(value) ? "Disconnected. Retrying…" : "Connecting…"));
    }

    public void video(VideoTrack local, VideoTrack remote) {
        localTrack = local;
        remoteTrack = remote;
        changed();
    }

    public void failure(Exception error) {
        finish("failed", true, error.getMessage());
    }

    void finish(String reason, boolean notify) {
        finish(reason, notify, null);
    }

    /**
     * Swallows runtime errors so one failing teardown step does not skip the ones after it.
     */
    static void cleanup(Runnable action) {
        try {
            action.run();
        } catch (RuntimeException ignored) {
        }
    }

    void finish(String reason, boolean notify, String message) {
        if (closed) return;
        // The reason sent to the peer is derived from the caller's reason, the direction and
        // whether the call was answered.
        String local = CallEndPolicy.localReason(reason, notify, outgoing, answered);
        // closed is set before any callbacks run, so re-entrant finish() calls from the screen,
        // transport or telecom return at once.
        closed = true;
        serviceRunning = false;
        UI previous = ui.get();
        ui.clear();
        Runnable previousClose = onClosed;
        onClosed = () -> {
        };
        cleanup(this::releaseWake);
        // Removes the tick and any posted request results still waiting on main.
        cleanup(() -> main.removeCallbacksAndMessages(null));
        cleanup(sounds::stop);
        if (previous != null) {
            cleanup(() -> previous.ended(this, reason, message));
        }

        CallTransport webrtc = transport;
        transport = null;
        CallTelecom managed = telecom;
        telecom = null;
        if (webrtc != null) {
            cleanup(webrtc::close);
        }
        if (managed != null) {
            cleanup(managed::close);
        }
        // Audio state is restored only if this session took focus itself.
        if (focusOwned) {
            focusOwned = false;
            cleanup(() -> audioManager.abandonAudioFocusRequest(focus));
            cleanup(() -> audioManager.setSpeakerphoneOn(oldSpeaker));
            cleanup(() -> audioManager.setMode(oldMode));
        }
        if (audioManager != null && Build.VERSION.SDK_INT >= 31) {
            cleanup(audioManager::clearCommunicationDevice);
        }
        localTrack = null;
        remoteTrack = null;
        signals.clear();
        try {
            // The end packet is sent only when notifying, the relay already knows the call
            // (created, or an offer exists), and the epoch is unchanged. A fresh CallSignaling is
            // used because the session's relay cancels every operation once closed is set.
            if (notify && (created || offer != null)
                    && epoch == AppState.epoch()) {
                network.execute(() -> {
                    try {
                        new CallSignaling().end(room, callID, local, () -> epoch == AppState.epoch());
                    } catch (Exception ignored) {
                    }
                });
            }
        } catch (RuntimeException ignored) {
        } finally {
            cleanup(network::shutdown);
            cleanup(previousClose);
        }
    }

    <T> void request(Work<T> work, Done<T> done) {
        // Runs work on the network thread and done on main. A call is dropped when one is already
        // in flight, so callers such as pump() retry on the next tick. On failure after the call
        // exists or the transport started, the recovery policy may keep the session alive with a
        // retry status; otherwise the session fails.
        if (!live() || netBusy) return;
        netBusy = true;
        network.execute(() -> {
            try {
                if (!live()) return;
                T result = work.run();
                main.post(() -> {
                    netBusy = false;
                    if (!live()) return;
                    try {
                        done.accept(result);
                    } catch (Exception error) {
                        failure(error);
                    }
                });
            } catch (Exception error) {
                main.post(() -> {
                    netBusy = false;
                    if (!live()) return;
                    if ((created || transport != null)
                            && recovery.failure(error, SystemClock.elapsedRealtime())) {
                        status(L10n.t("Disconnected. Retrying…"));
                    } else failure(error);
                });
            }
        });
    }

    void queue(JSONObject payload) throws Exception {
        // Refuses to queue more than 128 pending packets.
        CallCrypto.require(signals.size() < 128);
        signals.add(CallCrypto.seal(payload, room, callID,
                Relay.now(room, false)));
        pump();
    }

    void pump() {
        // Priority is a pending signal first; otherwise a heartbeat if 8 s have passed since the
        // last one, else a poll for events after sequence.
        if (!live() || netBusy) return;
        if (!signals.isEmpty()) {
            JSONObject signal = signals.peek();
            // Until the call exists on the relay, only the offer may be sent.
            if (!created && !"offer".equals(signal.optString("kind"))) return;
            boolean offerToCreate = "offer".equals(signal.optString("kind")) && !created;
            request(() -> signaling.send(room, callID, signal, offerToCreate), response -> {
                // The head is removed only if it is still the packet just sent, since an addFirst
                // during the request may have changed it.
                if (signals.peek() == signal) signals.remove();
                if (offerToCreate) {
                    created = true;
                    if (telecom == null || telecom.audioReady()) sounds.ringback();
                }
                process(response);
            });
            return;
        }
        if (!created) return;
        long now = SystemClock.elapsedRealtime();
        // lastBeat starts at 0, so the first pump after creation sends a heartbeat; the following
        // ticks poll until 8 s have passed.
        if (now - lastBeat >= 8_000) {
            lastBeat = now;
            request(() -> {
                signaling.heartbeat(room, callID, connected);
                return true;
            }, ignored -> {
            });
        } else {
            request(() -> signaling.poll(room, callID, sequence), this::process);
        }
    }

    /**
     * Estimates the relay clock now as the snapshot's server time plus the milliseconds since it
     * was observed, floored at 0; for example 1_000_000 observed 2.5 s ago gives 1_002_500.
     */
    long leaseServerNow(JSONObject call) throws Exception {
        long serverTime = call.getLong("serverTime");
        long observedAt = call.getLong("observedAtNanos");
        long age = Math.max(0, (System.nanoTime() - observedAt) / 1_000_000);
        return CallRecoveryPolicy.add(serverTime, age);
    }

    void process(JSONObject call) throws Exception {
        if (!live()) return;
        // The initiator must be this device's role for an outgoing call and the other role for an
        // incoming one; a guest receiving a call expects "owner".
        CallCrypto.require(call.getString("id").equals(callID)
                && call.getString("initiator").equals(outgoing ? room.getString("role")
                : room.getString("role").equals("owner") ? "guest" : "owner"));
        recovery.snapshot(call.getLong("expiresAt"), leaseServerNow(call),
                SystemClock.elapsedRealtime());
        if (call.getString("state").equals("ended")) {
            finish(CallEndPolicy.remoteReason(call, room.getString("role")), false);
            return;
        }
        if (recovery.expired(SystemClock.elapsedRealtime())) {
            finish("timeout", true);
            return;
        }
        // Before the transport exists on the callee side, only the latest snapshot is kept, for
        // startTransport() to replay.
        if (transport == null && !outgoing) {
            incoming = call;
            return;
        }
        JSONArray events = call.getJSONArray("events");
        for (int index = 0; index < events.length(); index++) {
            JSONObject event = events.getJSONObject(index);
            int value = event.getInt("sequence");
            if (value <= sequence) continue;
            // sequence advances before the sender check, so the device's own events are also
            // skipped on later polls.
            sequence = value;
            if (event.getString("sender").equals(room.getString("role"))) continue;
            JSONObject content = event.getJSONObject("content");
            switch (content.getString("kind")) {
                // On the callee, an offer event must match the offer it is answering.
                case "offer" -> CallCrypto.require(
                        !outgoing && content.getString("sdp").equals(offer));
                case "answer" -> {
                    // An answer is accepted once, only on the caller, and only if it hashes to the
                    // offer that was sent.
                    CallCrypto.require(outgoing && !answered && offer != null
                            && Crypto.hash(offer).equals(content.getString("offerHash")));
                    answered = true;
                    recovery.connecting(SystemClock.elapsedRealtime());
                    sounds.stop();
                    if (transport == null) throw new Exception(L10n.t("Call ended"));
                    transport.receiveAnswer(content.getString("sdp"));
                }
                case "candidate" -> {
                    if (transport != null) transport.remote(new IceCandidate(
                            content.isNull("sdpMid") ? null : content.getString("sdpMid"),
                            content.getInt("sdpMLineIndex"), content.getString("sdp")));
                }
                case "end" -> {
                    finish(content.getString("reason"), false);
                    return;
                }
                default -> throw new Exception(
                        L10n.t("Could not connect the call. Try again."));
            }
        }
    }

    public void candidate(IceCandidate value) {
        if (!live()) return;
        try {
            queue(new JSONObject().put("kind", "candidate").put("sdp", value.sdp)
                    .put("sdpMid", value.sdpMid == null ? JSONObject.NULL : value.sdpMid)
                    .put("sdpMLineIndex", value.sdpMLineIndex));
        } catch (Exception error) {
            failure(error);
        }
    }
}
