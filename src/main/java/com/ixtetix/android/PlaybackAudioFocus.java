/*
 * Holds transient media focus for speech playback and runs interrupted when focus is lost, the
 * output becomes noisy, or an external output device is removed. acquire registers the focus
 * listener, the noisy receiver and the device callback, all tagged with a generation token.
 * release bumps the generation, so callbacks left from an earlier acquire are ignored. After
 * close, acquire always returns false. Focus and device callbacks run on the main looper.
 */
package com.ixtetix.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioAttributes;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

final class PlaybackAudioFocus implements AutoCloseable {
	final Context context;
	final AudioManager audio;
	final Runnable interrupted;
	final Handler main = new Handler(Looper.getMainLooper());
	AudioFocusRequest request;
	AudioManager.OnAudioFocusChangeListener listener;
	BroadcastReceiver noisy;
	AudioDeviceCallback devices;
	/**
	 * The token captured by each acquire's callbacks; any mismatch marks them stale.
	 */
	long generation;
	boolean held, closed;

	PlaybackAudioFocus(Context context, Runnable interrupted) {
		this.context = context.getApplicationContext();
		audio = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		this.interrupted = interrupted;
	}

	boolean acquire() {
		if(closed)
			return false;
		if(held)
			return true;
		// Clears anything left by an earlier failed acquire before registering again.
		release();
		var token = ++generation;
		try {
			listener = change -> {
				// Negative focus changes are the loss kinds, including loss while ducking.
				if(change < 0)
					interrupt(token);
			};
			request = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
				.setAudioAttributes(new AudioAttributes.Builder()
					.setUsage(AudioAttributes.USAGE_MEDIA)
					.setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
				.setAcceptsDelayedFocusGain(false)
				.setWillPauseWhenDucked(true)
				.setOnAudioFocusChangeListener(listener, main).build();
			noisy = new BroadcastReceiver() {
				@Override public void onReceive(Context ignored, Intent intent) {
					if(AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction()))
						interrupt(token);
				}
			};
			var noisyFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
			if(Build.VERSION.SDK_INT >= 33)
				context.registerReceiver(noisy, noisyFilter, Context.RECEIVER_NOT_EXPORTED);
			else
				context.registerReceiver(noisy, noisyFilter);
			devices = new AudioDeviceCallback() {
				@Override public void onAudioDevicesRemoved(AudioDeviceInfo[] removed) {
					for(var device : removed)
						if(device.isSink() && PlaybackAudioFocus.externalRoute(device.getType())) {
							interrupt(token);
							break;
						}
				}
			};
			audio.registerAudioDeviceCallback(devices, main);
			if(audio.requestAudioFocus(request) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
				// Denied focus unregisters the receiver and the callback just added.
				release();
				return false;
			}
			// A callback fired during the request may already have released, which bumps the
			// generation.
			if(closed || token != generation || request == null)
				return false;
			held = true;
			return true;
		} catch(RuntimeException ignored) {
			release();
			return false;
		}
	}

	/**
	 * Releases before notifying, so the handler sees focus already dropped.
	 */
	void interrupt(long token) {
		if(closed || token != generation)
			return;
		release();
		interrupted.run();
	}

	void release() {
		++generation;
		held = false;
		var activeRequest = request;
		request = null;
		listener = null;
		if(activeRequest != null) try {
			audio.abandonAudioFocusRequest(activeRequest);
		} catch(RuntimeException ignored) {}
		if(noisy != null) { try { context.unregisterReceiver(noisy); } catch(RuntimeException ignored) {} noisy = null; }
		if(devices != null) { try { audio.unregisterAudioDeviceCallback(devices); } catch(RuntimeException ignored) {} devices = null; }
	}

	@Override public void close() {
		if(closed)
			return;
		release();
		closed = true;
	}

	/**
	 * Every sink other than the built-in speaker, the earpiece or an unknown type counts as
	 * external, for example wired or Bluetooth headsets.
	 */
	static boolean externalRoute(int type) {
		return type != AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
			&& type != AudioDeviceInfo.TYPE_BUILTIN_EARPIECE
			&& type != AudioDeviceInfo.TYPE_UNKNOWN;
	}
}
