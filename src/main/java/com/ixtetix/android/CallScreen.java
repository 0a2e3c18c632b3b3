/*
 * Runs one call's screen and, when no foreground session is used, the call itself. An outgoing or
 * incoming call passes through a consent dialog and runtime permissions. It is then either handed
 * to a CallSession launched through CallForegroundService, or run in-process with a CallTransport,
 * an optional CallTelecom and a signaling loop. In-process, request() runs one network job at a
 * time on a single-thread executor and posts its result to the main handler. A one-second tick
 * drives pump(), which sends sealed queued messages first, then alternates heartbeats and polls
 * whose replies process() checks and feeds to the transport. Flags such as closed, active,
 * minimized, netBusy and the epoch shared through live() gate nearly every path, and finish() is
 * the one teardown path.
 */
package com.ixtetix.android;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.IceCandidate;
import org.webrtc.RendererCommon;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoTrack;

/**
 * Serves as the transport listener for in-process calls and as the UI that a CallSession updates
 * through changed() and ended(). When session is non-null, most in-process paths (request results,
 * tick, pump) return early and the screen only mirrors the session.
 */
final class CallScreen implements CallTransport.Listener, CallSession.UI {
    /**
     * A job run on the network thread. Its result, or the exception it throws, is delivered back
     * on the main thread by request().
     */
    interface Work<T> {
        T run() throws Exception;
    }

    /**
     * Consumes a Work result on the main thread. An exception thrown here is routed to failure(),
     * which ends the call.
     */
    interface Done<T> {
        void accept(T value) throws Exception;
    }

    /**
     * Indirection for turning the local camera on or off and for hearing when renderers are
     * released. The field below supplies the default implementation and is not final, so it can be
     * replaced.
     */
    interface PresentationMedia {
        boolean available();
        void camera(boolean enabled);
        void renderersReleased();
    }

    /**
     * Shared by the call-start request and the camera-button request. onRequestPermissionsResult
     * tells them apart through cameraPermissionPending, not through this code.
     */
    static final int PERMISSION_REQUEST = 8201;
    /**
     * Used both as the postDelayed delay of permissionTimeout and as the offset of
     * permissionDeadline, so the two expire together.
     */
    static final long PERMISSION_WINDOW_MS = 60_000;
    /**
     * available() is true only once a transport exists, which is what minimize() and resume()
     * test. camera() prefers the session over the in-process transport, and renderersReleased()
     * does nothing here.
     */
    PresentationMedia presentationMedia = new PresentationMedia() {
        @Override
        public boolean available() {
            return transport != null;
        }

        @Override
        public void camera(boolean enabled) {
            if (CallScreen.this.session != null) {
                CallScreen.this.session.camera(enabled);
            } else if (transport != null) {
                transport.camera(enabled);
            }
        }

        @Override
        public void renderersReleased() {
        }
    };
    final CallSignaling signaling = new CallSignaling();
    /**
     * Single thread plus the netBusy flag means at most one signaling request is in flight.
     * finish() and destroyView() shut it down, and a task submitted before shutdown, such as the
     * end notice, still runs.
     */
    final ExecutorService network = Executors.newSingleThreadExecutor();
    /**
     * Network results and camera callbacks are posted here, so call state is only changed on the
     * main thread.
     */
    final Handler main = new Handler(Looper.getMainLooper());
    final Activity activity;
    /**
     * Captured once. If AppState.epoch() later differs, live() turns false and the tick ends the
     * call with reason "erased".
     */
    final long epoch;
    /**
     * Parsed from the caller's JSON text, giving this screen its own JSONObject instance.
     */
    final JSONObject room;
    /**
     * Random for an outgoing call. incoming() and attachCurrent() replace it with the server's or
     * the session's id.
     */
    String callID;
    boolean outgoing;
    JSONObject incoming;
    /**
     * Defaults to false, so buttons, media and begin() stay inert until the host calls setReady.
     */
    BooleanSupplier ready = () -> false;
    boolean video;
    boolean created;
    boolean answered;
    String offer;
    /**
     * Set when a start has to wait for the screen to become active and ready, or after permissions
     * are granted. resume() consumes it by calling begin().
     */
    boolean pendingStart;
    /**
     * Marks that the outstanding permission request came from the camera button rather than from
     * call start.
     */
    boolean cameraPermissionPending;
    /**
     * Camera permission was granted but not yet applied. applyCameraPermission() applies it once
     * the screen is active, ready and not minimized.
     */
    boolean pendingCamera;
    /**
     * True while the system permission dialog is up. It blocks media and makes resume() wait.
     */
    boolean waitingPermission;
    /**
     * The permission result has arrived but resume() has not yet run. The window still counts as
     * open until resume() clears this flag.
     */
    boolean pendingPermissionResume;
    /**
     * Absolute elapsedRealtime deadline of the permission window.
     */
    long permissionDeadline;
    /**
     * Ends the call only if the screen is still waiting on a permission result or on the resume
     * that follows it.
     */
    final Runnable permissionTimeout = () -> {
        if (live() && (waitingPermission || pendingPermissionResume)) {
            finish("timeout", true);
        }
    };
    boolean frontCamera = true;
    boolean cameraSwitching;
    AlertDialog consentDialog;
    boolean connected;
    long connectedAt;
    boolean muted;
    /**
     * The user's camera choice. For video calls startTransport resets it to whether CAMERA is
     * granted.
     */
    boolean cameraWanted;
    CallTransport transport;
    CallTelecom telecom;
    /**
     * Mute imposed through CallTelecom. The transport gets muted OR systemMuted, and the mute
     * button is disabled while this is set.
     */
    boolean systemMuted;
    /**
     * Set before each network job and cleared on the main thread when its result or error is
     * handled. request() silently drops calls while it is set.
     */
    boolean netBusy;
    boolean closed;
    /**
     * Highest event sequence already applied. It is sent with each poll and used by process() to
     * skip events already handled.
     */
    int sequence;
    /**
     * Refreshed whenever an in-process request result is handled.
     */
    long lastGood = SystemClock.elapsedRealtime();
    /**
     * Starts at zero, so the first pump after the call is created sends a heartbeat once uptime
     * exceeds eight seconds.
     */
    long lastBeat;
    long started = SystemClock.elapsedRealtime();
    CallSounds sounds;
    /**
     * Kept apart from the TextView so the status survives view rebuilds and minimizing, and so it
     * can feed the compact bar.
     */
    String statusText = "";
    TextView status;
    LinearLayout body;
    Button muteButton;
    Button cameraButton;
    Button switchButton;
    Button compactButton;
    VideoTrack localTrack;
    VideoTrack remoteTrack;
    SurfaceViewRenderer localRenderer;
    SurfaceViewRenderer remoteRenderer;
    final Runnable onClose;
    /**
     * Cleared by pause() and set again by resume(). Most UI work and the tick stop while it is
     * false.
     */
    boolean active = true;
    boolean minimized;
    Runnable onMinimized;
    Runnable onRestored;
    FrameLayout videoBox;
    TextView durationView;
    CallAudioRoutes audioRoutes;
    final CallRecoveryPolicy recovery = new CallRecoveryPolicy(SystemClock.elapsedRealtime());
    /**
     * Non-null when the call runs inside a CallSession owned by the foreground service. This
     * screen then only mirrors its state.
     */
    CallSession session;

    /**
     * May throw if the room JSON cannot be parsed again or Crypto.rand fails. Sounds only play
     * while the call is live, active and ready.
     */
    CallScreen(final Activity activity, final JSONObject originalRoom, final Runnable done) throws Exception {
        this.activity = activity;
        room = new JSONObject(originalRoom.toString());
        onClose = done;
        epoch = AppState.epoch();
        callID = Crypto.rand(16);
        sounds = new CallSounds(activity, () -> live() && active && ready.getAsBoolean());
    }

    /**
     * Supplies the host's readiness check, read on nearly every path that touches media or the UI.
     */
    void setReady(final BooleanSupplier value) {
        ready = value;
    }

    /**
     * Host callbacks that swap the call view out and back. minimize() does nothing while
     * onMinimized is null, and controls() only offers "Back to chats" when it is set.
     */
    void setNavigation(final Runnable minimize, final Runnable restore) {
        onMinimized = minimize;
        onRestored = restore;
    }

    /**
     * Removing before posting keeps a single timeout pending even when a second request starts a
     * new window. Gating the transport afterwards lets it see the updated flags.
     */
    void beginPermissionWindow() {
        waitingPermission = true;
        pendingPermissionResume = false;
        permissionDeadline = SystemClock.elapsedRealtime() + PERMISSION_WINDOW_MS;
        main.removeCallbacks(permissionTimeout);
        main.postDelayed(permissionTimeout, PERMISSION_WINDOW_MS);
        if (transport != null) {
            transport.gate();
        }
    }

    /**
     * Example: a window begun at elapsedRealtime 1000 has a deadline of 61000, so it is open at
     * 60999 and closed at 61000, even if a flag is still set.
     */
    boolean permissionWindow() {
        return (waitingPermission || pendingPermissionResume)
                && SystemClock.elapsedRealtime() < permissionDeadline;
    }

    /**
     * Passed to CallTransport as its lifetime check. It keeps the transport allowed during the
     * permission window, even though pause() has cleared active.
     */
    boolean transportLifetime() {
        return live() && (permissionWindow() || active && ready.getAsBoolean());
    }

    /**
     * Stricter than transportLifetime. Media stays off during the whole permission window and
     * until CallTelecom, when used, reports audio ready.
     */
    boolean mediaAllowed() {
        return live() && active && ready.getAsBoolean()
                && !waitingPermission && !pendingPermissionResume
                && (telecom == null || telecom.audioReady());
    }

    /**
     * Moves from waiting on the dialog to waiting on resume(). The deadline keeps running.
     */
    void permissionResultArrived() {
        waitingPermission = false;
        pendingPermissionResume = true;
    }

    /**
     * Combines local closure with the global epoch, so an app-wide reset invalidates callbacks
     * that are still queued.
     */
    boolean live() {
        return !closed && epoch == AppState.epoch();
    }

    <T> void request(final Work<T> work, final Done<T> done) {
        if (!live() || netBusy) {
            return;
        }
        netBusy = true;
        network.execute(() -> {
            try {
                if (!live()) {
                    return;
                }
                final T result = work.run();
                main.post(() -> {
                    netBusy = false;
                    if (live() && session == null) {
                        lastGood = SystemClock.elapsedRealtime();
                        try {
                            done.accept(result);
                        } catch (final Exception error) {
                            failure(error);
                        }
                    }
                });
            } catch (final Exception error) {
                main.post(() -> {
                    netBusy = false;
                    if (!live() || session != null) {
                        return;
                    }
                    // Only an established call, known to the server or with a transport, is
                    // offered to recovery. A retryable error just updates the label and the tick
                    // keeps polling. Errors before creation, or ones recovery rejects, end the
                    // call.
                    if ((created || transport != null)
                            && recovery.failure(error, SystemClock.elapsedRealtime())) {
                        label(L10n.t("Disconnected. Retrying…"));
                    } else {
                        failure(error);
                    }
                });
            }
        });
    }

    /**
     * A video call starts with the camera wanted. show() puts up the call layout before the
     * consent dialog appears over it.
     */
    void outgoing(final boolean isVideo) {
        outgoing = true;
        video = isVideo;
        cameraWanted = isVideo;
        show();
        consent();
    }

    /**
     * Takes the server's call record, finds the single offer sent by the other party, and shows
     * Answer and Decline. Any JSON or validation error ends the call through failure().
     */
    void incoming(final JSONObject callValue) {
        try {
            outgoing = false;
            incoming = callValue;
            callID = callValue.getString("id");
            for (int i = 0; i < callValue.getJSONArray("events").length(); i++) {
                final JSONObject event = callValue.getJSONArray("events").getJSONObject(i);
                // Only offers from the peer's role count. An offer sent under this side's role is
                // ignored.
                if (event.getJSONObject("content").getString("kind").equals("offer")
                        && !event.getString("sender").equals(room.getString("role"))) {
                    // A second peer offer fails the require, and the call ends.
                    CallCrypto.require(offer == null);
                    offer = event.getJSONObject("content").getString("sdp");
                }
            }
            // No peer offer at all is also treated as a failure.
            CallCrypto.require(offer != null);
            video = CallPolicy.hasVideo(offer);
            // created is set because the call already exists on the server, which lets pump() poll
            // and lets finish() send an end notice.
            recovery.snapshot(callValue.getLong("expiresAt"), leaseServerNow(callValue),
                    SystemClock.elapsedRealtime());
            created = true;
            show();
            sounds.incoming();
            label(L10n.t("Incoming call"));
            // Answering first goes through consent and permissions. The transport and answer are
            // only built afterwards in startTransport.
            button(L10n.t("Answer"), () -> {
                cameraWanted = video;
                consent();
            });
            button(L10n.t("Decline"), () -> finish("declined", true));
            // Starts the tick so the incoming call is polled for cancellation and lease expiry
            // while it rings.
            main.postDelayed(tick, 1000);
        } catch (final Exception error) {
            failure(error);
        }
    }

    /**
     * Stops ringing so the dialog is shown in silence. Cancel and dismissing the dialog both end
     * the call, as "cancelled" when outgoing and "declined" when incoming.
     */
    void consent() {
        if (!live()) {
            return;
        }
        sounds.stop();
        consentDialog = new AlertDialog.Builder(activity)
                .setTitle(L10n.t(video ? "Video call" : "Direct encrypted call"))
                .setMessage(L10n.t("Your peer may see your IP address.") + "\n\n"
                        + L10n.t("Microphone and camera activate only after a secure connection is established.")
                        + "\n\n"
                        + L10n.t("After connecting, audio can continue in the background with a notification. The camera turns off when you leave the app. If notifications are blocked, leaving ends the call."))
                .setPositiveButton(L10n.t("Continue"), (dialog, which) -> permissions())
                .setNegativeButton(L10n.t("Cancel"), (dialog, which) -> finish(outgoing ? "cancelled" : "declined", true))
                .setOnCancelListener(dialog -> finish(outgoing ? "cancelled" : "declined", true))
                .create();
        // FLAG_SECURE keeps the dialog out of screenshots and the recents preview, matching the
        // secure flag on the call window.
        consentDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        consentDialog.show();
    }

    /**
     * Asks only for what is missing. Notifications are requested on API 33+, Bluetooth connect on
     * 31+, camera only for video, and the microphone always. When nothing is missing the call
     * begins at once.
     */
    void permissions() {
        final ArrayList<String> needed = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= 33
                && activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            needed.add(Manifest.permission.POST_NOTIFICATIONS);
        }
        if (activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            needed.add(Manifest.permission.RECORD_AUDIO);
        }
        if (video && activity.checkSelfPermission(Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            needed.add(Manifest.permission.CAMERA);
        }
        if (Build.VERSION.SDK_INT >= 31
                && activity.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT)
                != PackageManager.PERMISSION_GRANTED) {
            needed.add(Manifest.permission.BLUETOOTH_CONNECT);
        }
        if (!needed.isEmpty()) {
            // The window opens before the system dialog so that the pause caused by the dialog
            // keeps the call instead of ending it.
            beginPermissionWindow();
            activity.requestPermissions(needed.toArray(new String[0]), PERMISSION_REQUEST);
        } else {
            begin();
        }
    }

    /**
     * Returns false for other request codes so the host can route them elsewhere. The results
     * array is not read, and each permission is checked again with checkSelfPermission.
     */
    boolean onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] results) {
        if (requestCode != PERMISSION_REQUEST) {
            return false;
        }
        permissionResultArrived();
        if (!live()) {
            return true;
        }
        // Camera-button path: only the camera grant matters here, and the call keeps running
        // whether or not it was granted.
        if (cameraPermissionPending) {
            cameraPermissionPending = false;
            pendingCamera = activity.checkSelfPermission(Manifest.permission.CAMERA)
                    == PackageManager.PERMISSION_GRANTED;
            // Applied at once only for in-process calls. A session call gets the camera from
            // resume(), which checks pendingCamera after reattaching.
            if (active && ready.getAsBoolean() && session == null) {
                applyCameraPermission();
            }
            if (!pendingCamera && activity.checkSelfPermission(Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED) {
                label(L10n.t("Camera access is off. You can still hear and see the other person."));
            }
            if (active && ready.getAsBoolean()) {
                resume();
            }
            // Lets the transport recheck its gates now that the permission flags have changed.
            if (transport != null) {
                transport.gate();
            }
            return true;
        }
        // Without the microphone the call cannot start, so it ends with a message pointing to
        // settings.
        if (activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            failure(new Exception(L10n.t("Allow microphone access in device settings to make calls.")));
            return true;
        }
        // The actual start waits for resume(), which also closes the permission window.
        pendingStart = true;
        if (active && ready.getAsBoolean()) {
            resume();
        }
        return true;
    }

    /**
     * Set once a start is underway so begin() cannot run twice. It is cleared only when the start
     * is deferred at the capabilities step.
     */
    boolean starting;

    /**
     * Starts the call once, after consent and permissions. If notifications may be shown, the call
     * is handed to a CallSession under the foreground service. Otherwise capabilities are fetched
     * and the call runs here, through CallTelecom when supported and through startTransport
     * directly when not.
     */
    void begin() {
        if (!live() || starting || transport != null || session != null) {
            return;
        }
        if (!active || !ready.getAsBoolean()) {
            pendingStart = true;
            return;
        }
        // Retried every 100 ms because request() would drop the capabilities call while another
        // request is outstanding.
        if (netBusy) { main.postDelayed(this::begin, 100); return; }
        starting = true;
        show();
        label(L10n.t("Connecting…"));
        if (CallForegroundService.notificationAllowed(activity)) {
            try {
                session = new CallSession(activity, room, outgoing, video, callID, offer, incoming);
                session.attach(this);
                // The session runs its own polling, so this screen's tick is stopped.
                main.removeCallbacks(tick);
                CallForegroundService.launch(activity, session);
            } catch (final Exception error) {
                // A session built before the failure is finished without notifying the peer, and
                // cleared so finish() takes the local path.
                if (session != null) {
                    session.finish("failed", false);
                    session = null;
                }
                failure(error);
            }
            return;
        }
        request(() -> signaling.capabilities(room), ignored -> {
            // The host may have become inactive during the request. The start is then deferred to
            // resume() and may run again.
            if (!active || !ready.getAsBoolean()) {
                starting = false;
                pendingStart = true;
                return;
            }
            if (CallTelecom.supported(activity)) {
                telecom = new CallTelecom(activity, !outgoing, video, () -> live() && active && ready.getAsBoolean(), new CallTelecom.Listener() {
                    @Override
                    public void admitted() {
                        if (live() && active && ready.getAsBoolean()) {
                            startTransport();
                        } else {
                            finish("ended", true);
                        }
                    }

                    @Override
                    public void failed(final String message) {
                        CallScreen.this.failure(new Exception(message));
                    }

                    @Override
                    public void ended() {
                        finish("ended", true);
                    }

                    // Reapplies the combined mute so the system's state and the user's own toggle
                    // are both kept.
                    @Override
                    public void muted(final boolean value) {
                        systemMuted = value;
                        if (transport != null) {
                            transport.muted(muted || systemMuted);
                        }
                        updateCallUI();
                    }

                    // Losing the lead ends the call. Regaining it re-gates the transport and
                    // resumes ringback if an outgoing call is still unanswered.
                    @Override
                    public void focus(final boolean lead) {
                        if (!lead) {
                            finish("ended", true);
                            return;
                        }
                        if (transport != null) {
                            transport.gate();
                        }
                        if (outgoing && created && !answered) {
                            sounds.ringback();
                        }
                    }

                    // Route changes reapply the speaker preference through CallTelecom.
                    @Override
                    public void routesChanged() {
                        if (telecom != null) {
                            telecom.preferVideoSpeaker();
                        }
                    }
                });
                telecom.start();
            } else {
                startTransport();
            }
        });
    }

    /**
     * Audio state saved by startTransport so that finish() can put the mode and speakerphone back.
     */
    AudioManager audioManager;
    boolean focusOwned;
    boolean speaker;
    boolean oldSpeaker;
    int oldMode;
    AudioFocusRequest focus;

    /**
     * Builds the in-process media path: audio focus and communication mode when needed, audio
     * routes, the transport, camera facing and speaker choice, and controls. It then sends an
     * offer or answers the stored one, and restarts the tick. Any failure ends the call.
     */
    void startTransport() {
        if (!live() || !active || !ready.getAsBoolean()) {
            return;
        }
        try {
            audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
            oldMode = audioManager.getMode();
            oldSpeaker = audioManager.isSpeakerphoneOn();
            // Focus is requested here only without CallTelecom, or on API levels below 28.
            // Otherwise CallTelecom is left to handle audio.
            if (telecom == null || Build.VERSION.SDK_INT < 28) {
                focus = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                        .setAudioAttributes(new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                                .build())
                        .setOnAudioFocusChangeListener(change -> {
                            // Any focus loss (negative change) but one that only ducks ends the
                            // call. The end is posted so that finish runs on the main handler.
                            if (change < 0 && change != AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
                                main.post(() -> finish("ended", true));
                            }
                        })
                        .build();
                // Refused focus ends the call before any media starts.
                if (audioManager.requestAudioFocus(focus) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                    throw new Exception(L10n.t("Call unavailable"));
                }
                focusOwned = true;
                audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            }
            audioRoutes = new CallAudioRoutes(activity, () -> telecom,
                    () -> live() && active && ready.getAsBoolean(), this::label);
            // The transport is told whether local video may be sent. Without the camera grant the
            // user can still receive video.
            final boolean canSend = activity.checkSelfPermission(Manifest.permission.CAMERA)
                    == PackageManager.PERMISSION_GRANTED;
            cameraWanted = video && canSend;
            transport = new CallTransport(activity, video, canSend,
                    CallScreen.this::transportLifetime, CallScreen.this);
            transport.setMediaReady(CallScreen.this::mediaAllowed);
            // frontCamera ends up true only if some camera reports itself as front-facing. It
            // later sets mirroring of the local preview.
            if (video) {
                frontCamera = false;
                final Camera2Enumerator cameras = new Camera2Enumerator(activity);
                for (final String name : cameras.getDeviceNames()) {
                    if (cameras.isFrontFacing(name)) {
                        frontCamera = true;
                    }
                }
            }
            preferVideoSpeaker();
            controls();
            if (outgoing) {
                // pump() only ever sends the head of the queue, and before the call is created
                // only an offer at the head can go out. Candidates queued before the offer would
                // otherwise block it.
                transport.makeOffer(value -> {
                    try {
                        offer = value;
                        // The offer goes ahead of anything already queued.
                        signals.addFirst(CallCrypto.seal(new JSONObject().put("kind", "offer").put("sdp", value),
                                room, callID, Relay.now(room, false)));
                        pump();
                    } catch (final Exception error) {
                        failure(error);
                    }
                });
            } else {
                // The answer carries a hash of the offer, which the caller's process() checks
                // against its own offer before accepting.
                transport.receiveOffer(offer, answer -> {
                    try {
                        queue(new JSONObject().put("kind", "answer").put("sdp", answer)
                                .put("offerHash", Crypto.hash(offer)));
                        answered = true;
                        recovery.connecting(SystemClock.elapsedRealtime());
                    } catch (final Exception error) {
                        failure(error);
                    }
                });
                // Replays the poll stored while the transport did not exist, which applies
                // candidates that arrived before answering.
                process(incoming);
            }
            main.removeCallbacks(tick);
            main.postDelayed(tick, 1000);
        } catch (final Exception error) {
            failure(error);
        }
    }

    /**
     * The queue is capped at 128 messages, and the 129th fails the require and ends the call. Each
     * message is sealed with the room, call id and current relay time before a send is tried.
     */
    void queue(final JSONObject message) throws Exception {
        CallCrypto.require(signals.size() < 128);
        signals.add(CallCrypto.seal(message, room, callID, Relay.now(room, false)));
        pump();
    }

    final ArrayDeque<JSONObject> signals = new ArrayDeque<>();

    /**
     * Order matters. A session owns polling, an epoch change ends the call as erased, and an
     * inactive screen stops ticking until resume() reposts. An expired lease ends the call as a
     * timeout. Otherwise it pumps, refreshes the UI and reschedules itself one second later.
     */
    final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (closed || session != null) {
                return;
            }
            if (epoch != AppState.epoch()) {
                finish("erased", false);
                return;
            }
            if (!active) {
                return;
            }
            if (recovery.expired(SystemClock.elapsedRealtime())) {
                finish("timeout", true);
                return;
            }
            pump();
            updateCallUI();
            main.postDelayed(this, 1000);
        }
    };

    /**
     * Issues at most one request per call. Queued messages go before anything else. After
     * creation, a heartbeat goes out when at least eight seconds have passed since the last one,
     * and otherwise a poll from the current sequence.
     */
    void pump() {
        if (!live() || session != null || !active || netBusy) {
            return;
        }
        if (!signals.isEmpty()) {
            final JSONObject queued = signals.peek();
            // Before the call exists on the server only the creating offer can be sent. Any other
            // head message waits, and nothing is polled meanwhile.
            if (created || queued.optString("kind").equals("offer")) {
                final boolean creating = queued.optString("kind").equals("offer") && !created;
                request(() -> signaling.send(room, callID, queued, creating), response -> {
                    // The head is removed only if it is still the message just sent, because an
                    // offer may have been added in front while the request was running.
                    if (signals.peek() == queued) {
                        signals.remove();
                    }
                    // The first successful offer send marks the call created. Ringback plays only
                    // when CallTelecom, if used, reports audio ready.
                    if (creating) {
                        created = true;
                        if (telecom == null || telecom.audioReady()) {
                            sounds.ringback();
                        }
                    }
                    process(response);
                });
            }
            return;
        }
        if (!created) {
            return;
        }
        final long now = SystemClock.elapsedRealtime();
        // Example: with lastBeat 10000, a tick at 17999 polls and a tick at 18000 sends a
        // heartbeat. That tick then skips its poll.
        if (now - lastBeat >= 8000) {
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
     * Estimates the server's current time as serverTime plus the milliseconds since the reply was
     * observed, measured against System.nanoTime. Example: serverTime 5000 observed 250 ms ago
     * gives 5250, and a negative gap counts as zero.
     */
    long leaseServerNow(final JSONObject reply) throws Exception {
        final long serverNow = reply.getLong("serverTime");
        final long observedNanos = reply.getLong("observedAtNanos");
        return CallRecoveryPolicy.add(serverNow,
                Math.max(0, (System.nanoTime() - observedNanos) / 1_000_000));
    }

    /**
     * Validates a server reply for this call, refreshes the lease, handles a remote end or expiry,
     * and applies new events in sequence order. A failed check throws, and the caller ends the
     * call.
     */
    void process(final JSONObject poll) throws Exception {
        if (!live()) {
            return;
        }
        // The initiator must be this side's role for outgoing calls and the other role, owner or
        // guest, for incoming ones.
        CallCrypto.require(poll.getString("id").equals(callID)
                && poll.getString("initiator").equals(outgoing
                        ? room.getString("role")
                        : room.getString("role").equals("owner") ? "guest" : "owner"));
        recovery.snapshot(poll.getLong("expiresAt"), leaseServerNow(poll),
                SystemClock.elapsedRealtime());
        if (poll.getString("state").equals("ended")) {
            finish(CallEndPolicy.remoteReason(poll, room.getString("role")), false);
            return;
        }
        if (recovery.expired(SystemClock.elapsedRealtime())) {
            finish("timeout", true);
            return;
        }
        // Before an incoming call is answered, only the latest reply is kept. sequence is not
        // advanced, so startTransport can replay these events.
        if (transport == null && !outgoing) {
            incoming = poll;
            return;
        }
        final JSONArray events = poll.getJSONArray("events");
        for (int i = 0; i < events.length(); i++) {
            final JSONObject event = events.getJSONObject(i);
            final int eventSequence = event.getInt("sequence");
            // Events at or below the cursor were already handled, so a reply that repeats them
            // changes nothing.
            if (eventSequence <= sequence) {
                continue;
            }
            // The cursor advances before the sender check, so this side's own events are also
            // skipped on later polls.
            sequence = eventSequence;
            if (event.getString("sender").equals(room.getString("role"))) {
                continue;
            }
            final JSONObject content = event.getJSONObject("content");
            final String kind = content.getString("kind");
            switch (kind) {
                // An incoming call may see its own offer again, but it must match the one already
                // answered.
                case "offer":
                    CallCrypto.require(!outgoing && content.getString("sdp").equals(offer));
                    break;
                case "answer":
                    // Accepted once, only on the calling side, and only for an answer to the offer
                    // this side sent.
                    CallCrypto.require(outgoing && !answered && offer != null
                            && Crypto.hash(offer).equals(content.getString("offerHash")));
                    answered = true;
                    recovery.connecting(SystemClock.elapsedRealtime());
                    sounds.stop();
                    // An answer that arrives after the transport was dropped ends the call.
                    if (transport == null) {
                        throw new Exception(L10n.t("Call ended"));
                    }
                    transport.receiveAnswer(content.getString("sdp"));
                    break;
                // Candidates that arrive without a transport are dropped.
                case "candidate":
                    if (transport != null) {
                        transport.remote(new IceCandidate(content.isNull("sdpMid") ? null : content.getString("sdpMid"),
                                content.getInt("sdpMLineIndex"), content.getString("sdp")));
                    }
                    break;
                case "end":
                    finish(content.getString("reason"), false);
                    return;
                // An unknown event kind ends the call.
                default:
                    throw new Exception(L10n.t("Could not connect the call. Try again."));
            }
        }
    }

    /**
     * Local ICE candidates from the transport are queued for the peer. An empty sdpMid is sent as
     * JSON null, which process() turns back into null.
     */
    @Override
    public void candidate(final IceCandidate candidate) {
        if (!live()) {
            return;
        }
        try {
            queue(new JSONObject().put("kind", "candidate").put("sdp", candidate.sdp)
                    .put("sdpMid", candidate.sdpMid == null ? JSONObject.NULL : candidate.sdpMid)
                    .put("sdpMLineIndex", candidate.sdpMLineIndex));
        } catch (final Exception error) {
            failure(error);
        }
    }

    /**
     * Connection states go to recovery and set the label. connectedAt is set only on the first
     * connect, so a reconnect keeps the call duration. Any other state string is shown as it is.
     */
    @Override
    public void state(final String value) {
        if (!live()) {
            return;
        }
        if (Arrays.asList("connected", "connecting", "disconnected").contains(value)) {
            recovery.transport(value, SystemClock.elapsedRealtime());
            connected = value.equals("connected");
            if (connected) {
                if (connectedAt == 0) {
                    connectedAt = SystemClock.elapsedRealtime();
                }
                sounds.stop();
                if (telecom != null) {
                    telecom.active();
                }
            }
            label(connected ? L10n.t("Connected")
                    : value.equals("disconnected") ? L10n.t("Disconnected. Retrying…")
                            : value.equals("connecting") ? L10n.t("Connecting…") : value);
        } else {
            label(value);
        }
    }

    /**
     * The message is read before finish() so the toast can follow the teardown. A null message
     * shows a generic retry text.
     */
    @Override
    public void failure(final Exception error) {
        if (closed) {
            return;
        }
        final String message = error.getMessage();
        finish("failed", true);
        Toast.makeText(activity, message == null
                ? L10n.t("Could not connect the call. Try again.") : L10n.t(message), Toast.LENGTH_LONG).show();
    }

    /**
     * Example: at density 2.75, 16 dp rounds to 44 px.
     */
    int dp(final int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    /**
     * Adds the control buttons below any video. It does nothing without a body, while inactive, or
     * while minimized, so callers run it again after show() rebuilds the layout.
     */
    void controls() {
        if (body == null || !active || minimized) {
            return;
        }
        if (onMinimized != null) {
            button(L10n.t("Back to chats"), this::minimize);
        }
        muteButton = button(L10n.t("Mute"), () -> {
            // The user toggle is ignored while the system holds the mute.
            if (systemMuted) {
                return;
            }
            muted = !muted;
            if (session != null) {
                session.muted(muted);
            } else if (transport != null) {
                transport.muted(muted || systemMuted);
            }
            updateCallUI();
        });
        button(L10n.t("Audio output"), () -> {
            if (audioRoutes != null) {
                audioRoutes.show();
            }
        });
        if (video) {
            // Without the camera grant, a click starts the permission window and request and
            // leaves the toggle as it is. Otherwise it flips cameraWanted, and the camera is kept
            // off while minimized.
            cameraButton = button(L10n.t("Camera off"), () -> {
                if (activity.checkSelfPermission(Manifest.permission.CAMERA)
                        != PackageManager.PERMISSION_GRANTED) {
                    cameraPermissionPending = true;
                    beginPermissionWindow();
                    activity.requestPermissions(new String[] {Manifest.permission.CAMERA},
                            PERMISSION_REQUEST);
                    return;
                }
                cameraWanted = !cameraWanted;
                presentationMedia.camera(cameraWanted && !minimized);
                if (localRenderer != null) {
                    localRenderer.setVisibility(cameraWanted
                            ? View.VISIBLE : View.INVISIBLE);
                }
                updateCallUI();
            });
            switchButton = button(L10n.t("Switch camera"), () -> switchCamera());
        }
        button(L10n.t("End call"), () -> finish("ended", true));
        updateCallUI();
    }

    /**
     * Switches between cameras once. The button is disabled until the switch reports back, and
     * both callbacks post to the main thread because they run on a camera thread.
     */
    void switchCamera() {
        if (!live() || !active || minimized || !ready.getAsBoolean() || !cameraWanted
                || cameraSwitching || transport == null || transport.camera == null) {
            return;
        }
        cameraSwitching = true;
        switchButton.setEnabled(false);
        transport.camera.switchCamera(new CameraVideoCapturer.CameraSwitchHandler() {
            @Override
            public void onCameraSwitchDone(final boolean front) {
                main.post(() -> {
                    if (!live()) {
                        return;
                    }
                    cameraSwitching = false;
                    // Mirroring follows the facing reported by the switch, so only the front
                    // camera preview is mirrored.
                    frontCamera = front;
                    if (localRenderer != null) {
                        localRenderer.setMirror(frontCamera);
                    }
                    updateCallUI();
                });
            }

            @Override
            public void onCameraSwitchError(final String reason) {
                main.post(() -> {
                    if (!live()) {
                        return;
                    }
                    cameraSwitching = false;
                    label(L10n.t("Camera unavailable"));
                    updateCallUI();
                });
            }
        });
    }

    /**
     * Rebuilds the call layout from scratch: secure window, title, status, duration and a
     * scrolling body. Renderers are released first because their old views are discarded. videoBox
     * is reset so renderVideo builds a fresh one in the new body.
     */
    void show() {
        if (!active || closed || minimized) {
            return;
        }
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        releaseRenderers();
        final LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(dp(16), dp(16), dp(16), dp(16));
        // Padding follows the system bars, so content stays clear of the status and navigation
        // bars.
        layout.setOnApplyWindowInsetsListener((view, insets) -> {
            view.setPadding(dp(16), insets.getSystemWindowInsetTop() + dp(12), dp(16),
                    insets.getSystemWindowInsetBottom() + dp(12));
            return insets;
        });
        final TextView title = new TextView(activity);
        title.setText(room.optString("name", "Independent"));
        title.setTextSize(25);
        layout.addView(title);
        status = new TextView(activity);
        status.setText(statusText);
        layout.addView(status);
        durationView = new TextView(activity);
        layout.addView(durationView);
        final ScrollView scroll = new ScrollView(activity);
        body = new LinearLayout(activity);
        body.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(body);
        // Width -1 with height 0 and weight 1 lets the scroll area fill the space below the
        // header.
        layout.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        activity.setContentView(layout);
        videoBox = null;
        renderVideo();
        updateCallUI();
    }

    /**
     * The text is translated and stored even when no view exists, so a later show() or the compact
     * bar can display it.
     */
    void label(final String text) {
        statusText = L10n.t(text);
        if (active && !minimized && status != null) {
            status.setText(statusText);
        }
        updateCallUI();
    }

    /**
     * Clicks are ignored unless the call is live and the screen active and ready. It needs a
     * non-null body, which callers check first.
     */
    Button button(final String text, final Runnable action) {
        final Button created = new Button(activity);
        created.setText(text);
        created.setAllCaps(false);
        created.setOnClickListener(ignored -> {
            if (!live() || !active || !ready.getAsBoolean()) {
                return;
            }
            action.run();
        });
        UiSizing.button(created, 52);
        body.addView(created, new LinearLayout.LayoutParams(-1, -2));
        return created;
    }

    /**
     * Example: 125 seconds since connecting gives total 125 and "2:05". It shows 0:00 before any
     * connection.
     */
    String elapsed() {
        final long total = connectedAt == 0 ? 0
                : Math.max(0, (SystemClock.elapsedRealtime() - connectedAt) / 1000);
        return String.format(Locale.ROOT, "%d:%02d", total / 60, total % 60);
    }

    /**
     * Refreshes whatever views currently exist, and null views are skipped. It is called after
     * nearly every state change.
     */
    void updateCallUI() {
        if (closed) {
            return;
        }
        if (durationView != null) {
            durationView.setText(connectedAt > 0 ? elapsed() : "");
        }
        if (muteButton != null) {
            muteButton.setText(L10n.t(systemMuted ? "Microphone muted by system"
                    : muted ? "Unmute" : "Mute"));
            muteButton.setEnabled(!systemMuted);
        }
        if (cameraButton != null) {
            cameraButton.setText(L10n.t(cameraWanted ? "Camera off" : "Camera on"));
        }
        if (switchButton != null) {
            // Enabled only when a camera exists and no switch is already running.
            switchButton.setEnabled(cameraWanted && !minimized && !cameraSwitching
                    && transport != null && transport.camera != null);
        }
        // The minimized bar shows the call duration once connected and the status before that, and
        // notes the paused camera on video calls.
        if (compactButton != null) {
            compactButton.setText(L10n.t("Return to call") + " · "
                    + room.optString("name", "Independent") + " · "
                    + (connectedAt > 0 ? elapsed() : statusText)
                    + (video ? " · " + L10n.t("Camera paused") : ""));
        }
    }

    /**
     * Requires a transport and a host minimize callback. It turns the camera off, releases
     * renderers and drops view references, so later updates skip the old views. A host failure
     * ends the call.
     */
    void minimize() {
        if (minimized || !live() || !active || !ready.getAsBoolean()
                || !presentationMedia.available() || onMinimized == null) {
            return;
        }
        minimized = true;
        if (audioRoutes != null) {
            audioRoutes.close();
        }
        presentationMedia.camera(false);
        releaseRenderers();
        status = null;
        durationView = null;
        body = null;
        muteButton = cameraButton = switchButton = null;
        videoBox = null;
        try {
            onMinimized.run();
        } catch (final RuntimeException error) {
            finish("failed", true);
        }
    }

    /**
     * The host restores its view first, then the call layout, controls and camera are rebuilt. A
     * host failure ends the call.
     */
    void restore() {
        if (!minimized || !live() || !active || !ready.getAsBoolean()) {
            return;
        }
        minimized = false;
        try {
            if (onRestored != null) {
                onRestored.run();
            }
        } catch (final RuntimeException error) {
            finish("failed", true);
            return;
        }
        show();
        controls();
        presentationMedia.camera(cameraWanted);
    }

    /**
     * Built for the host to show while minimized. Tapping the main button restores the call, and
     * End ends it.
     */
    View compactBar() {
        final LinearLayout row = new LinearLayout(activity);
        row.setGravity(android.view.Gravity.CENTER_VERTICAL);
        compactButton = new Button(activity);
        compactButton.setAllCaps(false);
        compactButton.setOnClickListener(ignored -> restore());
        compactButton.setContentDescription(L10n.t("Return to call"));
        updateCallUI();
        UiSizing.button(compactButton, 56);
        row.addView(compactButton, new LinearLayout.LayoutParams(0, -2, 1));
        final Button end = new Button(activity);
        end.setText(L10n.t("End call"));
        end.setContentDescription(L10n.t("End call"));
        end.setOnClickListener(ignored -> {
            if (live()) {
                finish("ended", true);
            }
        });
        UiSizing.button(end, 56);
        row.addView(end, new LinearLayout.LayoutParams(-2, -2));
        return row;
    }

    boolean isMinimized() {
        return minimized && !closed;
    }

    /**
     * Sinks are removed before the renderers are released, so tracks stop delivering frames to
     * released surfaces.
     */
    void releaseRenderers() {
        if (localTrack != null && localRenderer != null) {
            localTrack.removeSink(localRenderer);
        }
        if (remoteTrack != null && remoteRenderer != null) {
            remoteTrack.removeSink(remoteRenderer);
        }
        if (localRenderer != null) {
            localRenderer.release();
            localRenderer = null;
        }
        if (remoteRenderer != null) {
            remoteRenderer.release();
            remoteRenderer = null;
        }
        presentationMedia.renderersReleased();
    }

    /**
     * Only for video calls with a transport, whose EGL context the renderers share. Renderers are
     * created only for tracks that lack one, so repeated calls do not duplicate them.
     */
    void renderVideo() {
        if (!video || !active || closed || minimized || transport == null || body == null) {
            return;
        }
        if (videoBox == null) {
            videoBox = new FrameLayout(activity);
            // The box is half the screen height, clamped between 180 and 380 dp. Example: 2400 px
            // at density 3 gives min(1140, 1200) then max(540, 1140), so 1140 px.
            final int height = Math.max(dp(180), Math.min(dp(380), activity.getResources().getDisplayMetrics().heightPixels / 2));
            body.addView(videoBox, 0, new LinearLayout.LayoutParams(-1, height));
        }
        if (remoteTrack != null && remoteRenderer == null) {
            remoteRenderer = new SurfaceViewRenderer(activity);
            remoteRenderer.setSecure(true);
            remoteRenderer.init(transport.egl.getEglBaseContext(), null);
            remoteRenderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
            videoBox.addView(remoteRenderer, new FrameLayout.LayoutParams(-1, -1));
            remoteTrack.addSink(remoteRenderer);
        }
        if (localTrack != null && localRenderer == null) {
            localRenderer = new SurfaceViewRenderer(activity);
            localRenderer.setSecure(true);
            localRenderer.init(transport.egl.getEglBaseContext(), null);
            localRenderer.setMirror(frontCamera);
            // The preview is a 104 by 148 dp overlay in the bottom-end corner, placed on the media
            // overlay layer so it draws above the remote surface.
            localRenderer.setZOrderMediaOverlay(true);
            final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    dp(104), dp(148), android.view.Gravity.END | android.view.Gravity.BOTTOM);
            params.setMargins(dp(8), dp(8), dp(8), dp(8));
            videoBox.addView(localRenderer, params);
            localTrack.addSink(localRenderer);
            localRenderer.setVisibility(cameraWanted
                    ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * New tracks replace the old ones. Renderers and box contents are cleared first so renderVideo
     * attaches fresh renderers.
     */
    @Override
    public void video(final VideoTrack local, final VideoTrack remote) {
        releaseRenderers();
        if (videoBox != null) {
            videoBox.removeAllViews();
        }
        localTrack = local;
        remoteTrack = remote;
        renderVideo();
    }

    /**
     * A session call is only detached and keeps running. During the permission window an
     * in-process call is gated and its camera turned off. Otherwise leaving the screen ends the
     * call.
     */
    void pause() {
        active = false;
        if (session != null) {
            releaseRenderers();
            if (audioRoutes != null) {
                audioRoutes.close();
            }
            session.detach();
        } else if (permissionWindow()) {
            if (transport != null) {
                transport.gate();
            }
            presentationMedia.camera(false);
            releaseRenderers();
        } else {
            finish("ended", true);
        }
    }

    /**
     * active is set even when returning early, so a later ready change is not missed. A session is
     * reattached after a permission result once the window is checked, and an in-process call
     * resumes its views, camera, gates and tick. A start deferred earlier finally runs.
     */
    void resume() {
        active = true;
        if (closed || !ready.getAsBoolean()) {
            return;
        }
        if (session != null) {
            if (!session.live()) {
                ended(session, "ended", null);
                return;
            }
            if (waitingPermission) {
                return;
            }
            // A resume after the deadline ends the call as a timeout. Otherwise the window closes
            // and its timer is cancelled.
            if (pendingPermissionResume) {
                if (!permissionWindow()) {
                    finish("timeout", true);
                    return;
                }
                pendingPermissionResume = false;
                main.removeCallbacks(permissionTimeout);
            }
            session.attach(this);
            if (!minimized) {
                show();
                controls();
            }
            if (pendingCamera) {
                applyCameraPermission();
            }
            return;
        }
        if (waitingPermission) {
            return;
        }
        if (pendingPermissionResume) {
            if (!permissionWindow()) {
                finish("timeout", true);
                return;
            }
            pendingPermissionResume = false;
            main.removeCallbacks(permissionTimeout);
        }
        if (presentationMedia.available() && !minimized) {
            show();
            controls();
        }
        if (pendingCamera) {
            applyCameraPermission();
        } else if (presentationMedia.available() && !minimized) {
            presentationMedia.camera(cameraWanted);
        }
        if (transport != null) {
            transport.gate();
        }
        main.removeCallbacks(tick);
        main.postDelayed(tick, 1000);
        if (pendingStart) {
            pendingStart = false;
            begin();
        }
    }

    /**
     * Runs once per grant, because pendingCamera is cleared before the camera is turned on.
     */
    void applyCameraPermission() {
        if (!pendingCamera || !live() || !active || minimized || !ready.getAsBoolean()) {
            return;
        }
        pendingCamera = false;
        cameraWanted = true;
        presentationMedia.camera(true);
        if (localRenderer != null) {
            localRenderer.setVisibility(View.VISIBLE);
        }
        updateCallUI();
    }

    /**
     * Video calls prefer the loudspeaker unless an external output such as a headset is present.
     * CallTelecom takes the choice when used, API 31+ selects the built-in speaker as
     * communication device, and older levels turn on speakerphone.
     */
    void preferVideoSpeaker() {
        if (!video) {
            return;
        }
        if (telecom != null) {
            telecom.preferVideoSpeaker();
            return;
        }
        try {
            boolean externalRoute = false;
            for (final AudioDeviceInfo device : audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
                externalRoute = externalRoute || PlaybackAudioFocus.externalRoute(device.getType());
            }
            if (externalRoute) {
                return;
            }
            if (Build.VERSION.SDK_INT >= 31) {
                for (final AudioDeviceInfo device : audioManager.getAvailableCommunicationDevices()) {
                    if (device.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) {
                        audioManager.setCommunicationDevice(device);
                        break;
                    }
                }
            } else {
                audioManager.setSpeakerphoneOn(true);
            }
        } catch (final SecurityException ignored) {
            // Route preference is best effort.
        }
    }

    /**
     * Without a session this ends the call. With one, the screen detaches and marks itself closed
     * without finish(), so the session keeps the call going in the service.
     */
    void destroyView() {
        if (session == null) {
            close();
            return;
        }
        releaseRenderers();
        if (audioRoutes != null) {
            audioRoutes.close();
        }
        main.removeCallbacksAndMessages(null);
        sounds.stop();
        session.detach();
        session = null;
        transport = null;
        telecom = null;
        localTrack = null;
        remoteTrack = null;
        network.shutdown();
        closed = true;
    }

    /**
     * Returns null when no live session exists. Otherwise it builds a screen bound to that
     * session, replacing the random call id with the session's.
     */
    static CallScreen attachCurrent(final Activity activity, final Runnable close) throws Exception {
        final CallSession active = CallForegroundService.current();
        if (active == null || !active.live()) {
            return null;
        }
        final CallScreen screen = new CallScreen(activity, active.room, close);
        screen.session = active;
        screen.outgoing = active.outgoing;
        screen.video = active.video;
        screen.callID = active.callID;
        return screen;
    }

    /**
     * Mirrors the session's state into this screen. The layout is rebuilt only when the transport
     * instance changes. While minimized cameraWanted is left alone, so restore() reapplies the
     * user's choice.
     */
    @Override
    public void changed(final CallSession service) {
        if (session != service || closed || !active || !ready.getAsBoolean()) {
            return;
        }
        final boolean rebuild = transport != service.transport;
        transport = service.transport;
        telecom = service.telecom;
        created = service.created;
        answered = service.answered;
        connected = service.connected;
        connectedAt = service.connectedAt;
        muted = service.muted;
        systemMuted = service.systemMuted;
        if (!minimized) cameraWanted = service.cameraWanted;
        statusText = service.statusText;
        if (audioRoutes == null && transport != null) {
            audioRoutes = new CallAudioRoutes(activity, () -> telecom,
                    () -> live() && active && ready.getAsBoolean(), this::label);
        }
        if (localTrack != service.localTrack || remoteTrack != service.remoteTrack) {
            video(service.localTrack, service.remoteTrack);
        }
        if (rebuild && !minimized) {
            show();
            controls();
        }
        if (status != null) {
            status.setText(statusText);
        }
        updateCallUI();
    }

    /**
     * Clearing session before finish() makes it take the local teardown path instead of calling
     * into the session again. notify is false, so no end notice is sent from here.
     */
    @Override
    public void ended(final CallSession service, final String reason, final String message) {
        if (session != service) {
            return;
        }
        releaseRenderers();
        session = null;
        transport = null;
        telecom = null;
        localTrack = null;
        remoteTrack = null;
        created = false;
        offer = null;
        finish(reason, false);
        if (message != null && active) {
            Toast.makeText(activity, L10n.t(message), Toast.LENGTH_LONG).show();
        }
    }

    void close() {
        finish("ended", true);
    }

    /**
     * The single teardown path. With a session it asks the session to finish, and forces ended()
     * if no callback closed this screen. Locally it stops sounds, routes, telecom, the dialog, all
     * handler callbacks, renderers, transport and audio focus, sends an end notice if needed, then
     * tells the host.
     */
    void finish(final String reason, final boolean notify) {
        if (closed) {
            return;
        }
        if (session != null) {
            session.finish(reason, notify);
            if (!closed) {
                ended(session, reason, null);
            }
            return;
        }
        // Computed before any state is cleared, while outgoing and answered still describe the
        // call.
        final String localReason = CallEndPolicy.localReason(reason, notify, outgoing, answered);
        closed = true;
        minimized = false;
        if (compactButton != null) {
            compactButton.setText("");
            compactButton.setContentDescription(null);
        }
        sounds.stop();
        if (audioRoutes != null) {
            audioRoutes.close();
        }
        if (telecom != null) {
            telecom.close();
        }
        if (consentDialog != null) {
            consentDialog.dismiss();
        }
        // Clears the tick, the permission timeout and any pending begin retries in one call.
        main.removeCallbacksAndMessages(null);
        if (localTrack != null && localRenderer != null) {
            localTrack.removeSink(localRenderer);
        }
        if (remoteTrack != null && remoteRenderer != null) {
            remoteTrack.removeSink(remoteRenderer);
        }
        if (transport != null) {
            transport.close();
            transport = null;
        }
        if (localRenderer != null) {
            localRenderer.release();
            localRenderer = null;
        }
        if (remoteRenderer != null) {
            remoteRenderer.release();
            remoteRenderer = null;
        }
        // Only audio focus requested here is abandoned. The saved speaker state and mode are
        // restored with it.
        if (focusOwned) {
            audioManager.abandonAudioFocusRequest(focus);
            audioManager.setSpeakerphoneOn(oldSpeaker);
            audioManager.setMode(oldMode);
            focusOwned = false;
        }
        // The end notice goes out only when the server knows the call and the epoch is unchanged.
        // It is submitted before shutdown, so it still runs, and errors are ignored.
        if (notify && (created || offer != null) && epoch == AppState.epoch()) {
            network.execute(() -> {
                try {
                    if (epoch == AppState.epoch()) {
                        signaling.end(room, callID, localReason, () -> epoch == AppState.epoch());
                    }
                } catch (final Exception ignored) {
                    // Ending the call remotely is best effort.
                }
            });
        }
        network.shutdown();
        signals.clear();
        onClose.run();
        // Remote busy or decline, which arrive with notify false, get a short toast after the host
        // has closed the screen.
        if (!notify && (reason.equals("busy") || reason.equals("declined"))) {
            Toast.makeText(activity, L10n.t(reason.equals("busy")
                    ? "Contact is busy" : "Call declined"), Toast.LENGTH_LONG).show();
        }
    }
}
