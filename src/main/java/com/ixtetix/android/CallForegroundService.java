/*
 * Keeps a call session alive in the background by running it inside a foreground service that
 * shows an ongoing-call notification. launch puts the session in the static pending slot and
 * starts the service with the session token. onStartCommand moves the session from pending to
 * session and running only when the action, token, liveness and foreground flag all match, then
 * posts the notification and starts the call. Each session's onClosed callback clears whichever
 * slot holds it, and an END intent with the same token or destruction of the service finishes the
 * session.
 */
package com.ixtetix.android;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

public final class CallForegroundService extends Service {
    static final String START = "call.start", END = "call.end";
    static final String CHANNEL = "independent_ongoing_call";
    static final int NOTIFICATION = 7301;
    /**
     * Session handed over by launch but not yet claimed by onStartCommand; there is at most one,
     * because launch refuses while this is set.
     */
    static CallSession pending;
    /**
     * Service instance that currently owns a session, read by current; it is cleared only when it
     * still points at the instance being torn down.
     */
    static CallForegroundService running;
    CallSession session;

    /**
     * Returns false when notifications are off for the app, when POST_NOTIFICATIONS is not granted
     * on API 33 and later, or when the channel is set to IMPORTANCE_NONE; a channel that does not
     * exist yet counts as allowed, because onStartCommand creates it.
     */
    static boolean notificationAllowed(Context c) {
        NotificationManager m = c.getSystemService(NotificationManager.class);
        if (m == null || !m.areNotificationsEnabled())
            return false;
        if (Build.VERSION.SDK_INT >= 33 && c.checkSelfPermission("android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED)
            return false;
        NotificationChannel channel = m.getNotificationChannel(CHANNEL);
        return channel == null || channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
    }
    /**
     * Prefers the service's session over the pending one, and reports null for any session that is
     * no longer live.
     */
    static CallSession current() {
        CallSession serviceSession = running == null ? null : running.session;
        if (serviceSession != null && serviceSession.live())
            return serviceSession;
        return pending != null && pending.live() ? pending : null;
    }

    static void launch(Activity activity, CallSession call) throws Exception {
        if (activity.isFinishing() || activity.isDestroyed() || !call.foreground || !call.live() ||
                !notificationAllowed(activity) || pending != null || current() != null)
            throw new IllegalStateException(L10n.t("Background call unavailable"));
        // onClosed is set before the service starts, so a session that closes while still pending
        // frees the slot; the service replaces this callback once it claims the session.
        pending = call;
        call.onClosed = () -> { if (pending == call) pending = null; };
        try {
            activity.startForegroundService(new Intent(activity, CallForegroundService.class).setAction(START)
                    .putExtra("token", call.token));
            // If the service has not claimed the session within 10 seconds, the call is finished
            // with "timeout"; after a claim, pending no longer equals call, so the timer does
            // nothing.
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                if (pending == call) { pending = null; call.finish("timeout", false); }
            }, 10_000);
        } catch (RuntimeException e) { pending = null; throw e; }
    }

    @Override public int onStartCommand(Intent intent, int flags, int id) {
        String token = intent == null ? null : intent.getStringExtra("token");
        // Finishes only the session whose token matches; with no session there is nothing to keep,
        // so the service stops, and a mismatched token leaves the current call running.
        if (intent != null && END.equals(intent.getAction())) {
            if (session != null && session.token.equals(token)) session.finish("ended", true);
            else if (session == null) stopSelf();
            return START_NOT_STICKY;
        }
        // A session that is already running blocks any further START, so a second start request is
        // ignored.
        if (session != null) return START_NOT_STICKY;
        CallSession call = pending;
        if (intent == null || !START.equals(intent.getAction()) || call == null ||
                !call.token.equals(token) || !call.live() || !call.foreground) {
            stopSelf(); return START_NOT_STICKY;
        }
        // Claiming clears pending first, which also disarms the timeout that launch posted.
        pending = null; session = call; running = this;
        try {
            getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(CHANNEL,
                    "Independent · " + L10n.t("Calls"), NotificationManager.IMPORTANCE_LOW));
            if (!notificationAllowed(this)) throw new SecurityException(L10n.t("Call notifications are disabled"));
            // The per-token data URI keeps end intents for different calls distinct, because
            // PendingIntent matching compares data but ignores extras.
            PendingIntent end = PendingIntent.getService(this, 0, new Intent(this, CallForegroundService.class)
                    .setAction(END).setData(Uri.parse("independent-internal:end/" + call.token))
                    .putExtra("token", call.token), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            PendingIntent open = PendingIntent.getActivity(this, 0, getPackageManager()
                            .getLaunchIntentForPackage(getPackageName()),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            Notification.Builder b = new Notification.Builder(this, CHANNEL)
                    .setSmallIcon(android.R.drawable.sym_call_incoming).setContentTitle("Independent")
                    .setContentText(L10n.t("Ongoing call")).setCategory(Notification.CATEGORY_CALL)
                    .setVisibility(Notification.VISIBILITY_PUBLIC).setOngoing(true).setOnlyAlertOnce(true)
                    .setContentIntent(open)
                    .addAction(new Notification.Action.Builder(null, L10n.t("End call"), end).build());
            if (Build.VERSION.SDK_INT >= 31) b.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE);
            Notification n = b.build();
            if (Build.VERSION.SDK_INT >= 29)
                startForeground(NOTIFICATION, n, Build.VERSION.SDK_INT >= 30 ?
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL | ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE :
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL);
            else startForeground(NOTIFICATION, n);
            // Replaces the callback from launch; closing the call now removes the notification and
            // stops the service.
            call.onClosed = () -> {
                if (session == call) { session = null; if (running == this) running = null;
                    stopForeground(STOP_FOREGROUND_REMOVE); stopSelf(); }
            };
            call.serviceRunning = true; call.start();
        } catch (Exception e) {
            // Any failure before the call starts is reported to the session, and the service tears
            // itself down so no notification is left behind.
            call.failure(e); session = null; if (running == this) running = null;
            stopForeground(STOP_FOREGROUND_REMOVE); stopSelf();
        }
        return START_NOT_STICKY;
    }

    @Override public void onDestroy() {
        // session is cleared before finish, so the onClosed check session == call fails and does
        // not call stopSelf again during destruction.
        CallSession ending = session; session = null; if (running == this) running = null;
        if (ending != null) ending.finish("ended", true);
        super.onDestroy();
    }

    @Override public IBinder onBind(Intent intent) { return null; }
}
