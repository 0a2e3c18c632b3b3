/*
 * Limits voice playback speed to four fixed steps, cycling through them for a rate control and
 * applying them to a MediaPlayer at normal pitch.
 */
package com.ixtetix.android;

import android.media.MediaPlayer;
import android.media.PlaybackParams;

/** Bounded playback-rate policy for voice playback. */
final class VoicePlaybackRate {
    static final float[] VALUES = { 1.0f, 1.5f, 2.0f, 2.5f };

    /**
     * Any value not exactly in VALUES, including NaN, becomes 1.0.
     */
    static float validated(float value) {
        for (float candidate : VALUES) {
            if (candidate == value) return value;
        }
        return 1.0f;
    }

    static float next(float current) {
        float value = validated(current);
        for (int index = 0; index < VALUES.length; index++) {
            // The modulo wraps 2.5 back to 1.0.
            if (VALUES[index] == value) return VALUES[(index + 1) % VALUES.length];
        }
        return 1.0f;
    }

    static String label(float value) {
        value = validated(value);
        return value == 1.0f ? "1×" : value == 1.5f ? "1.5×" : value == 2.0f ? "2×" : "2.5×";
    }

    static void apply(MediaPlayer player, float requested) {
        boolean wasPlaying = player.isPlaying();
        try {
            player.setPlaybackParams(new PlaybackParams()
                    .allowDefaults().setPitch(1.0f).setSpeed(validated(requested)));
        } finally {
            // Changing the params can start a paused player, so one that was not playing before is
            // paused again.
            if (!wasPlaying && player.isPlaying()) player.pause();
        }
    }
}
