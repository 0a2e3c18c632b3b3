// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService: the real library's dependencies are not served
// here and it needs Google's push servers; a delivery is handed to onMessageReceived directly.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
	public void onNewToken(String token) {
	}

	public void onMessageReceived(RemoteMessage message) {
	}

	@Override public final IBinder onBind(Intent intent) { return null; }
}
