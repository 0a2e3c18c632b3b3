/*
 * Plays the call's audible cues: the device's default ringtone for an incoming call, and a looping
 * bundled ringback clip for an outgoing one. Both only start while the ready supplier returns
 * true. Each start method calls stop first, so at most one of the two sounds plays at a time. A
 * guard runnable runs every 500 ms on the main looper while a sound is active. It stops everything
 * once ready turns false, and it restarts the ringtone if it has gone quiet.
 */
package com.ixtetix.android;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.util.function.BooleanSupplier;

final class CallSounds {
    final Context context;
    final BooleanSupplier ready;
    /**
     * Every guard post and removal goes through this one main-looper handler, so removeCallbacks
     * in stop cancels any pending check.
     */
    final Handler main = new Handler(Looper.getMainLooper());
    Ringtone ringtone;
    MediaPlayer ringback;
    /**
     * True only while the ringtone is meant to keep ringing; the guard reads it to decide whether
     * to replay the ringtone and whether to re-post itself.
     */
    boolean incoming;

    final Runnable guard = new Runnable() {
        @Override
        public void run() {
            // Once the app is no longer ready, any sound is torn down within about 500 ms, even
            // without an explicit stop call.
            if (!ready.getAsBoolean()) { stop(); return; }
            // Below Android P setLooping is never called, so the ringtone ends after one pass;
            // this replays it on the next tick.
            if (incoming && ringtone != null && !ringtone.isPlaying()) ringtone.play();
            // The loop ends by itself when neither sound is active, because nothing re-posts the
            // guard.
            if (incoming || ringback != null) main.postDelayed(this, 500);
        }
    };

    CallSounds(Context context, BooleanSupplier ready) {
        this.context = context.getApplicationContext();
        this.ready = ready;
    }

    void incoming() {
        // Clearing first drops any ringback or earlier ringtone and cancels the pending guard, so
        // two guard loops never run at once.
        stop();
        if (!ready.getAsBoolean()) return;
        // Silent and vibrate ringer modes produce no ringtone at all; the early return leaves the
        // flag false and posts no guard.
        if (((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).getRingerMode() != AudioManager.RINGER_MODE_NORMAL) return;
        try {
            ringtone = RingtoneManager.getRingtone(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
            if (ringtone == null) return;
            ringtone.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) ringtone.setLooping(true);
            // The flag is set before play so that the guard, once posted, treats the ringtone as
            // one that must keep sounding.
            incoming = true;
            ringtone.play();
            main.postDelayed(guard, 500);
        } catch (Exception ignored) {
            stop();
        }
    }

    void ringback() {
        // A repeat call while ringback is already playing is ignored, so the clip does not restart
        // from the beginning.
        if (ringback != null || !ready.getAsBoolean()) return;
        stop();
        try {
            ringback = new MediaPlayer();
            ringback.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION_SIGNALLING)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
            // The asset descriptor is closed by try-with-resources as soon as the data source has
            // been set.
            try (AssetFileDescriptor file = context.getResources().openRawResourceFd(R.raw.outgoing_ringback)) {
                ringback.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            }
            ringback.setLooping(true);
            ringback.prepare();
            ringback.start();
            main.postDelayed(guard, 500);
        } catch (Exception ignored) {
            // Any failure while building, preparing or starting the player releases the half-built
            // player through stop.
            stop();
        }
    }

    void stop() {
        main.removeCallbacks(guard);
        incoming = false;
        if (ringtone != null) {
            ringtone.stop();
            ringtone = null;
        }
        if (ringback != null) {
            // stop can throw on a player that never reached a prepared state; the exception is
            // swallowed so release and the null reset still run.
            try { ringback.stop(); } catch (Exception ignored) {}
            ringback.release();
            ringback = null;
        }
    }
}
