// Stand-in for Google Play services' Task: the real library's dependencies are not served here. Completion
// listeners run on the main thread, as the real one's default executor does.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

public class Task<TResult> {
	final ArrayList<OnCompleteListener<TResult>> listeners = new ArrayList<>();
	boolean complete;
	TResult result;
	Exception exception;

	Task() {}

	public synchronized boolean isSuccessful() { return complete && null == exception; }

	public synchronized TResult getResult() {
		if (!complete) throw new IllegalStateException("Task is not yet complete");
		if (null != exception) throw new RuntimeException(exception);
		return result;
	}

	public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
		synchronized (this) {
			if (!complete) {
				listeners.add(listener);
				return this;
			}
		}
		new Handler(Looper.getMainLooper()).post(() -> listener.onComplete(this));
		return this;
	}

	void complete(TResult value, Exception error) {
		ArrayList<OnCompleteListener<TResult>> waiting;
		synchronized (this) {
			if (complete) throw new IllegalStateException("Task is already complete");
			complete = true;
			result = value;
			exception = error;
			waiting = new ArrayList<>(listeners);
			listeners.clear();
		}
		Handler main = new Handler(Looper.getMainLooper());
		for (OnCompleteListener<TResult> listener : waiting) main.post(() -> listener.onComplete(this));
	}
}
