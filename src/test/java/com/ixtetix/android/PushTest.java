/*
 * Checks push delivery end to end on one paired chat. After pairing, AndroidPush must register the
 * device token with the relay for the room's message and call notification paths, and later for a
 * new group's path, each with its next attempt more than an hour away. Two pushes are then handed
 * straight to PushMessages, one for the known room and one for an unknown room. Exactly one
 * notification must result, and its content intent must open the chat.
 */
package com.ixtetix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.SystemClock;

import com.google.firebase.messaging.RemoteMessage;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** Jobs 21 and 22: the device's push token reaches the relay for each chat; a push shows a notification that opens its chat. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * The relay comes up first, then process state is reset, so AndroidPush's token, flags and
     * nextAttempt map start empty for this test.
     */
    @Before public void fresh() throws Exception { RelayProcess.ensure(); Ui.freshProcess(); }

    @Test public void theTokenIsRegisteredForTheChatAndAPushOpensIt() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        // POST_NOTIFICATIONS is a runtime permission on recent Android, so it is granted here,
        // with no request dialog.
        Shadows.shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        MainActivity app = GateTest.setUp("1234", "9876");
        PeerPhone.Remote other = Pair.chat(app); {
            String room = app.state.getJSONArray("rooms").getJSONObject(0).getString("id");
            // AndroidPush keeps, per registration, when to send it again: six hours on once the relay took it.
            Map<?, ?> next = Ui.get(AndroidPush.class, "nextAttempt", Map.class);
            for (String path : new String[] {"/notifications|en", "/call-notifications|en"}) {
                Ui.until("the registration of " + path, () -> next.containsKey("/v2/rooms/" + room + path));
                // Six hours is 21,600,000 ms, which clears this 3,600,000 ms (one hour) bound, so
                // a wait of under an hour fails here.
                assertTrue(path, (Long) next.get("/v2/rooms/" + room + path) > SystemClock.elapsedRealtime() + 3_600_000L);
            }
            // The registered token must be the one the messaging stub stored in its
            // SharedPreferences file.
            assertEquals(context.getSharedPreferences("com.google.firebase.messaging", 0).getString("token", null), Ui.get(AndroidPush.class, "token", String.class));

            // Going back to the chat list first means the notification tap below has to navigate
            // to the chat itself.
            Ui.tap(app, "‹"); Ui.until("the chat list", () -> Ui.shows(app, "Anonymous"));
            PushMessages service = Robolectric.setupService(PushMessages.class);
            // expiresAt is 600,000 ms (ten minutes) ahead, so this push is still current when
            // handled.
            service.onMessageReceived(new RemoteMessage(Map.of("roomId", room, "eventId", "AAAAAAAAAAAAAAAAAAAAAA", "kind", "message", "expiresAt", Long.toString(System.currentTimeMillis() + 600_000))));
            // A push for a room the app lacks must show nothing; the size check of one below
            // proves it.
            service.onMessageReceived(new RemoteMessage(Map.of("roomId", "unknownroom", "eventId", "BBBBBBBBBBBBBBBBBBBBBB", "kind", "message", "expiresAt", Long.toString(System.currentTimeMillis() + 600_000))));
            // Lets the work the service posted to the main looper run before notifications are
            // counted.
            Ui.settle();
            List<Notification> shown = Shadows.shadowOf(context.getSystemService(NotificationManager.class)).getAllNotifications();
            assertEquals(1, shown.size()); assertEquals("New message", Shadows.shadowOf(shown.get(0)).getContentText().toString());
            // The notification's saved intent is delivered to the running activity, as a tap on
            // the notification does.
            Ui.controller.newIntent(Shadows.shadowOf(shown.get(0).contentIntent).getSavedIntent()); Ui.settle();
            Ui.until("the chat", () -> Ui.shows(app, "Your conversation starts here"));

            Ui.tap(app, "‹"); GroupFlowTest.create(app, "Alerts");
            String group = "/v3/groups/" + app.state.getJSONArray("groups").getJSONObject(0).getString("id") + "/notifications|en";
            // Groups register under /v3/groups and must meet the same one-hour bound as the room.
            Ui.until("the group's registration", () -> next.containsKey(group) && (Long) next.get(group) > SystemClock.elapsedRealtime() + 3_600_000L);
        }
    }
}
