// Stand-in for Firebase Cloud Messaging's RemoteMessage: the real library's dependencies are not served here; a
// message carries the data map of its delivery.
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
	final Map<String, String> data;

	public RemoteMessage(Map<String, String> data) { this.data = Collections.unmodifiableMap(new HashMap<>(data)); }

	public Map<String, String> getData() { return data; }
}
