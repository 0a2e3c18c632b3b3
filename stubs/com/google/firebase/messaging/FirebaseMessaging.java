// Stand-in for Firebase Cloud Messaging's FirebaseMessaging: the real library's dependencies are not served here and
// it needs Google's push servers. The token is made once on the device (random) and kept in the app's
// SharedPreferences, so it stays the same across starts; getToken completes on the main thread.
package com.google.firebase.messaging;

import android.app.ActivityThread;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.security.SecureRandom;
import java.util.Base64;

public class FirebaseMessaging {
	static FirebaseMessaging instance;

	FirebaseMessaging() {}

	public static synchronized FirebaseMessaging getInstance() {
		if (null == instance) instance = new FirebaseMessaging();
		return instance;
	}

	public Task<String> getToken() {
		TaskCompletionSource<String> source = new TaskCompletionSource<>();
		new Handler(Looper.getMainLooper()).post(() -> {
			String token;
			try {
				token = token(ActivityThread.currentApplication());
			} catch (Exception error) {
				source.setException(error);
				return;
			}
			source.setResult(token);
		});
		return source.getTask();
	}

	static synchronized String token(Context context) {
		SharedPreferences preferences = context.getSharedPreferences("com.google.firebase.messaging", Context.MODE_PRIVATE);
		String token = preferences.getString("token", null);
		if (null == token) {
			byte[] value = new byte[32];
			new SecureRandom().nextBytes(value);
			token = Base64.getUrlEncoder().withoutPadding().encodeToString(value);
			preferences.edit().putString("token", token).commit();
		}
		return token;
	}
}
