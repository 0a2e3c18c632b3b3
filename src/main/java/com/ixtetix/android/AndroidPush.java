/*
 * Keeps the server's push registrations for rooms, groups and subscribed channels in step with
 * this device's FCM token. Each update call throttles itself through checkAfter, asks once for the
 * notification permission, and fetches a token asynchronously if there is none. It then queues up
 * to 12 PUT registrations that are due and sends them in order on a single background thread.
 * Results return on the UI thread, where nextAttempt schedules each key for a retry or a later
 * refresh. A new token in changed resets all schedules, and the captured AppState epoch plus the
 * captured token make stale batches stop and leave their results unrecorded.
 */
package com.ixtetix.android;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.SystemClock;

import com.google.firebase.messaging.FirebaseMessaging;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class AndroidPush {
    /**
     * Request code sent with the POST_NOTIFICATIONS request in update.
     */
    static final int PERMISSION = 7829;
    /**
     * A single thread means registration batches never overlap and their requests run in list
     * order.
     */
    private static final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Volatile because the background operationCheck reads it while changed writes it under the
     * class lock.
     */
    private static volatile String token;
    private static boolean requestingToken;
    private static boolean syncing;
    /**
     * elapsedRealtime milliseconds before which update returns immediately.
     */
    private static long checkAfter;
    /**
     * Maps "path|language" to the elapsedRealtime milliseconds when that registration is next due;
     * a missing key counts as due now (0).
     */
    private static final Map<String, Long> nextAttempt = new HashMap<>();

    /**
     * Below API 33 there is no runtime notification permission, so only the app-level notification
     * switch decides.
     */
    static boolean allowed(Context context) {
        return (Build.VERSION.SDK_INT < 33 || context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED)
                && context.getSystemService(NotificationManager.class).areNotificationsEnabled();
    }

    /**
     * Passing the current token again does nothing; a different token clears every schedule so the
     * next update resends all registrations with it.
     */
    static synchronized void changed(String value) {
        if (!Objects.equals(value, token)) {
            token = value;
            nextAttempt.clear();
            checkAfter = 0;
        }
    }

    /**
     * Returns null while no token is known.
     */
    static synchronized JSONObject device(String language) throws JSONException {
        return token == null ? null
                : new JSONObject().put("environment", "fcm")
                        .put("deviceToken", token).put("language", language);
    }

    static void update(MainActivity activity) {
        long now = SystemClock.elapsedRealtime();
        // Several guards stop the method: throttle time not reached, a batch still in flight, or
        // an activity that is not resumed, not past its gate, or finishing.
        if (now < checkAfter || syncing || !activity.resumed
                || !activity.gateOpen || activity.isFinishing()) return;
        // Set before anything else, so even permission prompts and token fetches happen at most
        // once per 10 s.
        checkAfter = now + 10_000;
        if (!allowed(activity)) {
            if (Build.VERSION.SDK_INT >= 33 && activity.hasWindowFocus()
                    && activity.callScreen == null && activity.dialogCount == 0
                    && hasContacts(activity.state)
                    && !activity.getPreferences(Context.MODE_PRIVATE)
                            .getBoolean("askedPushPermission", false)) {
                // The flag is stored before the request, so a denied or dismissed prompt is never
                // shown again.
                activity.getPreferences(Context.MODE_PRIVATE).edit()
                        .putBoolean("askedPushPermission", true).apply();
                activity.requestPermissions(new String[] {
                        Manifest.permission.POST_NOTIFICATIONS
                }, PERMISSION);
            }
            return;
        }
        if (token == null) {
            // Only one getToken call is in flight; its listener clears the flag, and a successful
            // result reaches the next update through changed.
            if (requestingToken) return;
            requestingToken = true;
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
                requestingToken = false;
                if (task.isSuccessful()) changed(task.getResult());
            });
            return;
        }
        try {
            // Read once so every body and schedule key in this pass uses the same language.
            final String language = L10n.resolved;
            JSONObject device = device(language);
            ArrayList<Registration> work = new ArrayList<>();
            HashSet<String> valid = new HashSet<>();
            for (String field : new String[] {
                "rooms", "groups"
            }) {
                JSONArray rooms = activity.state.optJSONArray(field);
                if (rooms == null) continue;
                boolean group = "groups".equals(field);
                for (int i = 0; i < rooms.length(); i++) {
                    JSONObject room = rooms.getJSONObject(i);
                    // Skips rooms whose endpoint transport is not the messenger host and rooms
                    // still waiting to be created.
                    if (!"https://messenger.example".equals(Relay.transport(room.getString("endpoint")))
                            || room.optBoolean("creationPending")) {
                        continue;
                    }
                    String roomId = room.getString("id");
                    // Groups authenticate with their identity token, personal rooms with a token
                    // derived by Crypto.token.
                    String auth = group ? room.getJSONObject("identity").getString("token") : Crypto.token(room);
                    String path = (group ? "/v3/groups/" : "/v2/rooms/") + roomId;
                    // Copied through a string so perMessageAlerts stays out of the shared device
                    // object used for call and channel bodies.
                    JSONObject notificationDevice = new JSONObject(device.toString())
                            .put("perMessageAlerts", true);
                    add(work, valid, path + "/notifications", auth,
                            notificationDevice, language, now);
                    // Personal rooms also register for calls, so room "abc" yields
                    // /v2/rooms/abc/notifications and /v2/rooms/abc/call-notifications.
                    if (!group) {
                        add(work, valid, path + "/call-notifications", auth,
                                device, language, now);
                    }
                }
            }
            JSONObject channels = activity.state.optJSONObject("channels");
            if (channels != null) {
                for (Iterator<String> ids = channels.keys(); ids.hasNext(); ) {
                    String id = ids.next();
                    JSONObject channel = channels.getJSONObject(id);
                    // A channel is registered only when both subscribed and notifications are
                    // true, with the device nested inside the body.
                    if (channel.optBoolean("subscribed") && channel.optBoolean("notifications")) {
                        add(work, valid, "/v3/channels/" + id + "/subscription",
                                channel.getString("subscriptionToken"), new JSONObject()
                                        .put("enabled", true).put("device", device),
                                language, now);
                    }
                }
            }
            // Drops schedules for keys not seen in this pass, such as rooms that were left or keys
            // carrying an old language.
            nextAttempt.keySet().retainAll(valid);
            if (work.isEmpty()) return;
            // Cleared only in the UI-thread callback below, so no second batch starts while this
            // one runs.
            syncing = true;
            // Epoch and token are captured so both the sender and the result handler can tell when
            // the state was erased or the token changed.
            final long epoch = AppState.epoch();
            final String operationToken = token;
            io.execute(() -> {
                ArrayList<Registration> done = new ArrayList<>();
                try {
                    Relay relay = new Relay();
                    // A CancellationException thrown from this check ends the loop at its catch
                    // below, leaving the remaining items unsent.
                    relay.operationCheck = () -> {
                        if (AppState.epoch() != epoch || !operationToken.equals(token)
                                || !allowed(activity))
                            throw new java.util.concurrent.CancellationException();
                    };
                    for (Registration item : work) {
                        try {
                            try {
                                relay.request("https://messenger.example", item.path, "PUT",
                                        item.auth, item.body);
                            } catch (Relay.HttpError error) {
                                // Retries without "language" only when the server reports
                                // invalid_push_subscription for a non-English language. For
                                // example, "de" is rejected and the body is resent without a
                                // language. A channel body keeps it in its device object.
                                JSONObject fallback = new JSONObject(item.body.toString());
                                JSONObject languageHolder = fallback.has("device") ? fallback.getJSONObject("device") : fallback;
                                if (!"invalid_push_subscription".equals(error.code)
                                        || !languageHolder.has("language")
                                        || "en".equals(languageHolder.optString("language")))
                                    throw error;
                                languageHolder.remove("language");
                                relay.request("https://messenger.example", item.path, "PUT",
                                        item.auth, fallback);
                            }
                            // Reached only when the first request or its language-free fallback
                            // returns without throwing.
                            done.add(item);
                        } catch (java.util.concurrent.CancellationException error) {
                            // Cancellation ends the whole batch, while any other failure skips
                            // only that item, which keeps its short retry delay.
                            break;
                        } catch (Exception ignored) {
                        }
                    }
                } finally {
                    // Runs from finally, so syncing is cleared even when the sender fails.
                    activity.runOnUiThread(() -> {
                        syncing = false;
                        // A stale batch clears syncing but records no schedules.
                        if (AppState.epoch() != epoch || !operationToken.equals(token))
                            return;
                        long finished = SystemClock.elapsedRealtime();
                        // Every attempted item first gets a 2 min retry, then successful ones are
                        // overwritten with 6 h; with 3 items and 2 done, one is due at
                        // finished+120000 and two at finished+21600000.
                        for (Registration item : work) {
                            nextAttempt.put(item.key, finished + 2 * 60_000L);
                        }
                        for (Registration item : done) {
                            nextAttempt.put(item.key, finished + 6 * 60 * 60_000L);
                        }
                        // Checks again after 1 s so due items beyond the 12-item cap follow
                        // quickly.
                        checkAfter = finished + 1000;
                    });
                }
            });
        } catch (Exception ignored) {
            // Any failure while building or handing off the batch, such as a missing JSON field,
            // backs off for 60 s.
            checkAfter = now + 60_000L;
        }
    }

    /**
     * True when any of rooms, groups or channels is non-empty; only then is the permission prompt
     * worth showing.
     */
    private static boolean hasContacts(JSONObject state) {
        JSONArray rooms = state.optJSONArray("rooms");
        JSONArray groups = state.optJSONArray("groups");
        JSONObject channels = state.optJSONObject("channels");
        return rooms != null && rooms.length() > 0
                || groups != null && groups.length() > 0
                || channels != null && channels.length() > 0;
    }

    /**
     * Each key is marked valid even when it is not queued, so retainAll keeps its schedule; it is
     * queued only while fewer than 12 items are queued and its due time has passed.
     */
    private static void add(List<Registration> work, Set<String> valid,
                            String path, String auth, JSONObject body,
                            String language, long now) {
        String key = path + "|" + language;
        valid.add(key);
        if (work.size() < 12
                && now >= nextAttempt.getOrDefault(key, 0L)) {
            work.add(new Registration(key, path, auth, body));
        }
    }

    /**
     * One queued PUT: the schedule key, request path, auth token and JSON body.
     */
    static final class Registration {
        final String key, path, auth;
        final JSONObject body;

        Registration(String key, String path, String auth, JSONObject body) {
            this.key = key;
            this.path = path;
            this.auth = auth;
            this.body = body;
        }
    }
}
