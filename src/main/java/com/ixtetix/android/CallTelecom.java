/*
 * Runs one self-managed Android Telecom call per instance and reports its progress to a Listener.
 * start registers the phone account and checks that Telecom permits the call. It then stores the
 * session in the static sessions map under a random token and asks Telecom to add an incoming call
 * or place an outgoing one, carrying that token in the extras. When Telecom requests a connection,
 * find maps the request back to its session through the token, and accept builds the Connection
 * and marks the session admitted. Connection callbacks forward end, mute and route events to the
 * listener. close is the single teardown path. Audio focus is kept in a static field and pushed to
 * every admitted session.
 */
package com.ixtetix.android;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.OutcomeReceiver;
import android.telecom.CallAudioState;
import android.telecom.CallEndpoint;
import android.telecom.CallEndpointException;
import android.telecom.Connection;
import android.telecom.ConnectionRequest;
import android.telecom.DisconnectCause;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.telecom.VideoProfile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

final class CallTelecom {
    /**
     * Extras key that carries the session token through Telecom; start writes it and find reads it
     * back.
     */
    static final String TOKEN = "com.ixtetix.android.TELECOM_SESSION";
    /**
     * Sessions that have been started and not yet closed, keyed by token; entries are added in
     * start and removed only in close.
     */
    static final Map<String, CallTelecom> sessions = new HashMap<>();
    /**
     * Last focus value passed to serviceFocus; accept copies it, so a session admitted later still
     * starts with the current state.
     */
    static boolean serviceFocused;

    final Context context;
    final String token = UUID.randomUUID().toString();
    /**
     * Captured once; valid turns false as soon as AppState.epoch() returns a different value,
     * which ends this session.
     */
    final long epoch = AppState.epoch();
    final boolean incoming;
    final boolean video;
    final BooleanSupplier ready;
    final Listener listener;
    final Handler main = new Handler(Looper.getMainLooper());
    CallConnection connection;
    boolean admitted;
    boolean focus;
    boolean closed;
    /**
     * Makes preferVideoSpeaker act at most once per session; it is also set when the decision is
     * to leave the route alone, so later calls return early.
     */
    boolean speakerPreferenceApplied;
    /**
     * Fails a session that Telecom has not admitted through accept within 15 seconds of the
     * request.
     */
    final Runnable timeout = () -> {
        if (!closed && !admitted) fail("Android не подтвердил разрешение на звонок");
    };

    CallTelecom(Context context, boolean incoming, boolean video, BooleanSupplier ready, Listener listener) {
        this.context = context.getApplicationContext();
        this.incoming = incoming;
        this.video = video;
        this.ready = ready;
        this.listener = listener;
    }

    static PhoneAccountHandle accountHandle(Context context) {
        // Every session uses this same fixed handle, which accept compares with the handle on the
        // incoming request.
        return new PhoneAccountHandle(new ComponentName(context, CallConnectionService.class), "independent-private");
    }

    static PhoneAccount account(Context context) {
        Bundle extras = new Bundle();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            extras.putBoolean("android.telecom.extra.LOG_SELF_MANAGED_CALLS", false);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            extras.putBoolean("android.telecom.extra.ADD_SELF_MANAGED_CALLS_TO_INCALLSERVICE", false);
            extras.putBoolean("android.telecom.extra.ALWAYS_USE_VOIP_AUDIO_MODE", true);
        }
        return new PhoneAccount.Builder(accountHandle(context), "Independent")
                .setCapabilities(PhoneAccount.CAPABILITY_SELF_MANAGED | PhoneAccount.CAPABILITY_VIDEO_CALLING)
                .setSupportedUriSchemes(Collections.singletonList("independent"))
                .setExtras(extras)
                .build();
    }

    static boolean supported(Context context) {
        // Below Tiramisu the presence of the TelecomManager service decides support; from Tiramisu
        // on, the package manager's telecom feature flag decides it.
        boolean telecom = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                ? context.getSystemService(TelecomManager.class) != null
                : context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELECOM);
        return telecom && context.checkSelfPermission(Manifest.permission.MANAGE_OWN_CALLS) == PackageManager.PERMISSION_GRANTED;
    }

    boolean valid() { return !closed && epoch == AppState.epoch() && ready.getAsBoolean(); }
    /**
     * Below Android P focus is not required, so readiness depends only on validity and admission.
     */
    boolean audioReady() { return valid() && admitted && (Build.VERSION.SDK_INT < Build.VERSION_CODES.P || focus); }

    void start() {
        if (!valid()) { fail("Приложение заблокировано"); return; }
        // This default is kept when a SecurityException is caught, because that catch branch
        // leaves it unchanged.
        String problem = "Android не разрешил системный звонок";
        try {
            TelecomManager manager = context.getSystemService(TelecomManager.class);
            if (manager == null) throw new IllegalStateException("Telecom недоступен");
            manager.registerPhoneAccount(account(context));
            boolean allowed = incoming ? manager.isIncomingCallPermitted(accountHandle(context))
                    : manager.isOutgoingCallPermitted(accountHandle(context));
            if (!allowed) throw new IllegalStateException("Другой звонок не позволяет начать этот");
            // The session is stored before the Telecom request so that find can resolve it when
            // the connection callback arrives.
            sessions.put(token, this);
            Bundle connectionExtras = new Bundle();
            connectionExtras.putString(TOKEN, token);
            main.postDelayed(timeout, 15000);
            if (incoming) {
                connectionExtras.putParcelable(TelecomManager.EXTRA_INCOMING_CALL_ADDRESS, Uri.parse("independent:private"));
                manager.addNewIncomingCall(accountHandle(context), connectionExtras);
            } else {
                Bundle request = new Bundle();
                request.putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, accountHandle(context));
                request.putBundle(TelecomManager.EXTRA_OUTGOING_CALL_EXTRAS, connectionExtras);
                manager.placeCall(Uri.parse("independent:private"), request);
            }
            // Success returns here; if addNewIncomingCall or placeCall throws after the put, fail
            // runs close, which removes the map entry and cancels the timeout.
            return;
        } catch (SecurityException ignored) {
        } catch (Exception error) {
            // An exception without a message falls back to a generic text, so the listener never
            // receives null.
            problem = error.getMessage() == null ? "Android отклонил звонок" : error.getMessage();
        }
        fail(problem);
    }

    /**
     * Looks for the token at the top level of the request extras first, then inside the nested
     * outgoing-call bundle built in start; it returns null when there are no extras, no token, or
     * the session is already closed.
     */
    static CallTelecom find(ConnectionRequest request) {
        Bundle extras = request.getExtras();
        if (extras == null) return null;
        String token = extras.getString(TOKEN);
        if (token == null) {
            Bundle outgoing = extras.getBundle(TelecomManager.EXTRA_OUTGOING_CALL_EXTRAS);
            if (outgoing != null) token = outgoing.getString(TOKEN);
        }
        return token == null ? null : sessions.get(token);
    }

    Connection accept(ConnectionRequest request, boolean incomingConnection) {
        // Rejects a second request for a session that already has a connection, a request in the
        // wrong direction, a request for another account, and a session that is no longer valid.
        if (!valid() || connection != null || incoming != incomingConnection
                || !accountHandle(context).equals(request.getAccountHandle())) {
            return Connection.createFailedConnection(new DisconnectCause(DisconnectCause.ERROR));
        }
        // On API 34 and later a subclass is used that tracks call endpoints for
        // preferVideoSpeaker.
        connection = Build.VERSION.SDK_INT >= 34
                ? new Api34Connection(this) : new CallConnection(this);
        admitted = true;
        focus = serviceFocused;
        main.removeCallbacks(timeout);
        // Incoming calls go straight to active; outgoing calls stay dialing until active() is
        // called.
        if (incoming) connection.setActive(); else connection.setDialing();
        // The listener hears about admission on a later main-loop turn, after this connection has
        // been returned; if the session became invalid in between, it is closed instead.
        main.post(() -> {
            if (valid()) {
                listener.admitted();
            } else {
                close();
            }
        });
        return connection;
    }

    void active() { if (valid() && connection != null) connection.setActive(); }

    void preferVideoSpeaker() {
        if (!video || !valid() || connection == null || speakerPreferenceApplied) return;
        try {
            if (Build.VERSION.SDK_INT >= 34 && connection instanceof Api34Connection api34) {
                // No endpoints have been reported yet; the flag stays false so that a later call
                // can try again.
                if (api34.endpoints.isEmpty()) return;
                // Маршрут меняется, только если доступны лишь earpiece и speaker.
                for (CallEndpoint endpoint : api34.endpoints) {
                    int type = endpoint.getEndpointType();
                    // Any other endpoint type, such as Bluetooth or a wired headset, means the
                    // route is left as Telecom chose it.
                    if (type != CallEndpoint.TYPE_EARPIECE && type != CallEndpoint.TYPE_SPEAKER) {
                        speakerPreferenceApplied = true;
                        return;
                    }
                }
                // Example: endpoints [earpiece, speaker] give a speaker request; [earpiece,
                // Bluetooth, speaker] stop at the first loop with no change.
                for (CallEndpoint endpoint : api34.endpoints) {
                    if (endpoint.getEndpointType() == CallEndpoint.TYPE_SPEAKER) {
                        speakerPreferenceApplied = true;
                        connection.requestCallEndpointChange(endpoint, context.getMainExecutor(),
                                new OutcomeReceiver<>() {
                                    @Override public void onResult(Void ignored) {}
                                    @Override public void onError(CallEndpointException ignored) {}
                                });
                        return;
                    }
                }
                // An earpiece-only list reaches this line without setting the flag, so a later
                // call checks the endpoints again.
                return;
            }
            // Below API 34 the decision uses CallAudioState; while it is still null, the method
            // returns without setting the flag.
            CallAudioState state = connection.getCallAudioState();
            if (state == null) return;
            speakerPreferenceApplied = true;
            // Example: a route mask of earpiece and speaker switches to the speaker; a mask that
            // includes Bluetooth or a wired headset leaves the route unchanged.
            if ((state.getSupportedRouteMask() & (CallAudioState.ROUTE_WIRED_HEADSET
                    | CallAudioState.ROUTE_BLUETOOTH)) == 0
                    && (state.getSupportedRouteMask() & CallAudioState.ROUTE_SPEAKER) != 0) {
                connection.setAudioRoute(CallAudioState.ROUTE_SPEAKER);
            }
        } catch (SecurityException ignored) {
            // A SecurityException also sets the flag, so the route change is not attempted again.
            speakerPreferenceApplied = true;
        }
    }

    void focus(boolean acquired) {
        // Focus changes that arrive after close are dropped and never reach the listener.
        if (closed) return;
        focus = acquired;
        listener.focus(acquired);
    }

    void fail(String message) {
        // Runs at most once per session; close happens before the listener is told, so the
        // listener already sees a closed session.
        if (closed) return;
        close();
        listener.failed(message);
    }

    /**
     * Idempotent teardown; it disconnects with cause LOCAL and destroys the connection, but it
     * does not notify the listener.
     */
    void close() {
        if (closed) return;
        closed = true;
        main.removeCallbacks(timeout);
        sessions.remove(token);
        if (connection != null) {
            connection.setDisconnected(new DisconnectCause(DisconnectCause.LOCAL));
            connection.destroy();
            connection = null;
        }
    }

    interface Listener {
        void admitted();
        void ended();
        void muted(boolean muted);
        void routesChanged();
        void focus(boolean acquired);
        void failed(String message);
    }

    static class CallConnection extends Connection {
        final CallTelecom owner;

        CallConnection(CallTelecom owner) {
            this.owner = owner;
            // Self-managed, mute-capable VoIP connection with a restricted placeholder address and
            // name; accept later moves it out of the initializing state.
            setConnectionProperties(PROPERTY_SELF_MANAGED);
            setConnectionCapabilities(CAPABILITY_MUTE);
            setAudioModeIsVoip(true);
            setAddress(Uri.parse("independent:private"), TelecomManager.PRESENTATION_RESTRICTED);
            setCallerDisplayName("Independent", TelecomManager.PRESENTATION_RESTRICTED);
            if (owner.video) setVideoState(VideoProfile.STATE_BIDIRECTIONAL);
            setInitializing();
        }

        /**
         * Every Telecom-side end, including hold, is reported to the listener as ended.
         */
        @Override public void onDisconnect() { owner.listener.ended(); }
        @Override public void onAbort() { owner.listener.ended(); }
        @Override public void onReject() { owner.listener.ended(); }
        @Override public void onReject(int rejectReason) { owner.listener.ended(); }
        @Override public void onAnswer() {
            // Answering activates the connection only while the session is valid; otherwise the
            // session is closed.
            if (owner.valid()) setActive(); else owner.close();
        }
        @Override public void onAnswer(int videoState) { onAnswer(); }
        @Override public void onHold() { owner.listener.ended(); }
        /**
         * Below API 34 mute and route changes both arrive here, so any change reports both to the
         * listener.
         */
        @Override public void onCallAudioStateChanged(CallAudioState state) {
            if (owner.closed) return;
            owner.listener.muted(state.isMuted());
            owner.listener.routesChanged();
        }
    }

    static final class Api34Connection extends CallConnection {
        /**
         * Replaced with a fresh copy on each availability callback; preferVideoSpeaker reads it.
         */
        List<CallEndpoint> endpoints = new ArrayList<>();

        Api34Connection(CallTelecom owner) { super(owner); }

        @Override public void onMuteStateChanged(boolean muted) {
            if (!owner.closed) owner.listener.muted(muted);
        }

        @Override public void onAvailableCallEndpointsChanged(List<CallEndpoint> available) {
            endpoints = new ArrayList<>(available);
            if (!owner.closed) owner.listener.routesChanged();
        }

        @Override public void onCallEndpointChanged(CallEndpoint current) {
            if (!owner.closed) owner.listener.routesChanged();
        }
    }

    static void serviceFocus(boolean acquired) {
        serviceFocused = acquired;
        // The loop runs over a copy of the values, so a listener that closes a session cannot
        // change the map during iteration; sessions not yet admitted pick up the state in accept.
        for (CallTelecom session : new ArrayList<>(sessions.values())) if (session.admitted) session.focus(acquired);
    }
}
