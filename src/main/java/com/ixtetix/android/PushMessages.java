/*
 * Handles Firebase push messages on the main thread and posts a notification only when pushes are
 * allowed and the ids match their patterns. The message must also be unexpired, of a known kind,
 * and for a room or subscribed channel known locally. Each notification is tagged by a URI built
 * from kind, room and event, and it times out when the message expires. Any exception drops the
 * message silently.
 */
package com.ixtetix.android;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import org.json.JSONObject;

public final class PushMessages extends FirebaseMessagingService {
	static final String CALLS = "independent.calls.v1";
	static final String MESSAGES = "independent.messages.v1";
	static final String ACTION = "com.ixtetix.android.OPEN_NOTIFICATION";

	@Override public void onNewToken(String token) {
		// Token changes are forwarded on the main thread, like messages.
		new Handler(Looper.getMainLooper()).post(() -> AndroidPush.changed(token));
	}

	@Override public void onMessageReceived(RemoteMessage message) {
		var values = message.getData();
		new Handler(Looper.getMainLooper()).post(() -> show(values));
	}

	private void show(Map<String, String> values) {
		if(!AndroidPush.allowed(this))
			return;
		try {
			var roomId = values.get("roomId");
			var eventId = values.get("eventId");
			var kind = values.get("kind");
			// A room id must be 4 to 43 URL-safe characters, and an event id exactly 22.
			if(roomId == null || !roomId.matches("[A-Za-z0-9_-]{4,43}")
				|| eventId == null || !eventId.matches("[A-Za-z0-9_-]{22}"))
				return;
			// A missing or non-numeric expiresAt throws, which drops the message.
			var expires = Long.parseLong(values.get("expiresAt")) - System.currentTimeMillis();
			if(expires <= 0)
				return;
			var call = "call".equals(kind);
			var publication = "publication".equals(kind);
			if(!call && !publication && !"message".equals(kind))
				return;
			var state = AppState.load(this);
			if(publication) {
				var channels = state.optJSONObject("channels");
				var subscription = channels == null ? null : channels.optJSONObject(roomId);
				// A publication needs a channel subscription with notifications enabled.
				if(subscription == null || !subscription.optBoolean("subscribed") || !subscription.optBoolean("notifications"))
					return;
			} else if(ForegroundSyncStore.find(state, roomId, false) == null
				&& (call || ForegroundSyncStore.find(state, roomId, true) == null))
				return;
			L10n.load(this, state.optString("language", "auto"));
			var manager = getSystemService(NotificationManager.class);
			var channelId = call ? CALLS : MESSAGES;
			var channel = new NotificationChannel(channelId,
				L10n.t(call ? "Incoming call" : "New message"),
				NotificationManager.IMPORTANCE_HIGH);
			if(call)
				channel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
					new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).build());
			manager.createNotificationChannel(channel);
			// The same URI serves as intent data and as notification tag, so a repeat of one event
			// replaces its notification while other events stack.
			var identity = new Uri.Builder().scheme("independent-notification").authority(kind)
				.appendPath(roomId).appendPath(eventId).build();
			var intent = PendingIntent.getActivity(this, 0,
				new Intent(this, MainActivity.class).setAction(ACTION).setData(identity)
					.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP),
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			var notification = new Notification.Builder(this, channelId)
				.setSmallIcon(android.R.drawable.stat_notify_chat)
				.setContentTitle("Independent")
				.setContentText(L10n.t(call ? "Incoming call"
					: publication ? "New publication" : "New message"))
				.setContentIntent(intent).setAutoCancel(true).setOnlyAlertOnce(true)
				.setVisibility(Notification.VISIBILITY_PRIVATE)
				.setTimeoutAfter(expires)
				.setCategory(call ? Notification.CATEGORY_CALL
					: Notification.CATEGORY_MESSAGE).build();
			manager.notify(identity.toString(), 1, notification);
		} catch(Exception ignored) {}
	}
}
