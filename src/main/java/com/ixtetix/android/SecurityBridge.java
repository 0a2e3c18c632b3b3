/*
 * Connects the single SecurityController to Android: it builds the controller on first use, runs
 * the controller's host callbacks on the main thread where AppState is touched, and watches the
 * default network. Network changes are handled one at a time on the work executor and notify the
 * controller. Coming online also starts a background sync that reports closures to relays and
 * retries pending channel unsubscriptions. This class runs the optional stopUI and gateChanged
 * hooks only on the main thread.
 */
package com.ixtetix.android;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

final class SecurityBridge {
    interface Job<T> { T run() throws Exception; }

    static volatile SecurityController controller;
    static volatile Runnable stopUI;
    static volatile Runnable gateChanged;
    static final ExecutorService work = Executors.newSingleThreadExecutor();
    static final Handler main = new Handler(Looper.getMainLooper());
    private static final ExecutorService closureWork = Executors.newSingleThreadExecutor();
    private static final AtomicBoolean syncing = new AtomicBoolean();
    private static Boolean lastOnline;
    private static boolean monitoring;

    /**
     * On the main thread the job runs inline. From any other thread it is posted and the caller
     * blocks until it finishes, with job exceptions arriving wrapped by FutureTask.get, so the
     * main thread must not be waiting on the caller.
     */
    static <T> T onMain(Job<T> job) throws Exception {
        if (Looper.myLooper() == Looper.getMainLooper()) return job.run();
        FutureTask<T> task = new FutureTask<>(() -> job.run());
        main.post(task);
        return task.get();
    }

    /**
     * The controller is created once, but every call passes through ensureNetworkMonitoring, which
     * registers the callback only on its first successful run.
     */
    static synchronized SecurityController get(Context context) throws Exception {
        if (controller == null) {
            Context app = context.getApplicationContext();
            controller = new SecurityController(new SecurityStorage(app), new SecurityController.Host() {
                @Override
                public JSONObject snapshot() throws Exception {
                    // Round-trips through text to hand the controller a deep copy rather than
                    // AppState's live object.
                    return onMain(() -> new JSONObject(AppState.load(app).toString()));
                }
                @Override
                public void stopSensitiveWork() {
                    try {
                        onMain(() -> {
                            AppState.invalidate();
                            Runnable stop = stopUI;
                            if (stop != null) stop.run();
                            return null;
                        });
                    } catch (Exception exception) { throw new IllegalStateException(exception); }
                }
                @Override
                public void eraseChats() throws Exception {
                    onMain(() -> { AppState.eraseChats(); return null; });
                }
                @Override
                public void suspendSensitiveWork() {}
            });
        }
        ensureNetworkMonitoring(context.getApplicationContext());
        return controller;
    }

    static boolean networkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network network = manager == null ? null : manager.getActiveNetwork();
        NetworkCapabilities capabilities = network == null ? null : manager.getNetworkCapabilities(network);
        // False when the manager, active network or capabilities are missing, or the network lacks
        // internet capability.
        return capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    private static void ensureNetworkMonitoring(Context app) {
        // Reached only from synchronized get, so this flag is read and set under the class lock.
        if (monitoring) return;
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            throw new IllegalStateException("Не удалось проверить подключение");
        }
        manager.registerDefaultNetworkCallback(new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) { changed(app); }
            @Override
            public void onLost(Network network) { changed(app); }
            @Override
            public void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) { changed(app); }
        });
        monitoring = true;
    }

    private static void changed(Context context) {
        // The single-threaded executor means lastOnline is read and written by one event at a
        // time.
        work.execute(() -> {
            try {
                boolean online = networkAvailable(context);
                // Only transitions count: the first event always passes because lastOnline starts
                // null, and repeated callbacks with an unchanged state are ignored.
                if (lastOnline != null && lastOnline == online) return;
                lastOnline = online;
                SecurityController current = controller;
                if (current == null) return;
                // Read before the transition so the gate is refreshed whenever offline mode was
                // enabled at the change.
                boolean offline = current.offlineEnabled();
                if (online) {
                    current.networkAvailable();
                    synchronizeClosures(context);
                } else current.networkUnavailable();
                if (offline) main.post(() -> { Runnable changed = gateChanged; if (changed != null) changed.run(); });
            } catch (Exception ignored) {
                // Fail closed: stop protected UI and refresh the gate.
                main.post(() -> {
                    Runnable stop = stopUI;
                    if (stop != null) stop.run();
                    Runnable changed = gateChanged;
                    if (changed != null) changed.run();
                });
            }
        });
    }

    static void synchronizeChannelRemovals(Context context, Relay relay) throws Exception {
        // The copy lets relay calls run off the main thread while the saved list may change;
        // removals below re-read the live list.
        JSONArray pending = onMain(() -> {
            JSONArray saved = AppState.load(context).optJSONArray("pendingChannelRemovals");
            return saved == null ? new JSONArray() : new JSONArray(saved.toString());
        });
        for (int index = 0; index < pending.length(); index++) {
            JSONObject item = pending.getJSONObject(index);
            try {
                relay.request(Relay.DEFAULT, "/v3/channels/" + item.getString("id") + "/subscription", "DELETE", item.getString("token"), null);
                onMain(() -> {
                    JSONArray list = AppState.load(context).optJSONArray("pendingChannelRemovals");
                    // Walks backward so a removal does not shift entries not yet checked; every
                    // entry matching both id and token is removed.
                    if (list != null) for (int removal = list.length() - 1; removal >= 0; removal--) {
                        JSONObject candidate = list.getJSONObject(removal);
                        if (candidate.getString("id").equals(item.getString("id"))
                            && candidate.getString("token").equals(item.getString("token"))) list.remove(removal);
                    }
                    AppState.save();
                    return null;
                });
            } catch (Exception ignored) {
                // A failed removal stays pending for a later attempt.
            }
        }
    }

    static void synchronizeClosures(Context context) {
        // Only one sync runs at a time: a call made during one is dropped rather than queued, and
        // the flag is cleared in finally whatever the outcome.
        if (!syncing.compareAndSet(false, true)) return;
        Context app = context.getApplicationContext();
        closureWork.execute(() -> {
            try {
                SecurityController current = get(app);
                Relay relay = new Relay();
                current.synchronizeClosures((endpoint, path, capability) ->
                    relay.request(endpoint, path, "POST", null, new JSONObject().put("capability", capability))
                        .optBoolean("closed", false));
                synchronizeChannelRemovals(app, relay);
            } catch (Exception ignored) {} finally { syncing.set(false); }
        });
    }
}
