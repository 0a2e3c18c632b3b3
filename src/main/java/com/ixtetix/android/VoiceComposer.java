/*
 * Drives voice-message recording from one button: touch events feed VoiceGestureState, and its
 * actions start a MediaRecorder writing to a cache temp file, cancel it, move it to a hands-free
 * dialog, or stop it for review. A tap instead asks the host to open an accessible dialog that
 * starts and stops the same recorder. While recording, the composer holds audio focus, a
 * noisy-route receiver and a device callback, and losing any of them cancels. Stopping reads the
 * file on a single background thread, and a review dialog then lets the user play it or give the
 * host a copy. cancel() is the shared teardown that failures, losses, pause and dialog dismissal
 * all call.
 */
package com.ixtetix.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

/** Press, lock, cancel and review flow for recording voice messages. */
final class VoiceComposer {
    /**
     * Callbacks into the owning screen: the composer reports status text and errors, asks for the
     * record permission, and hands over an accepted recording with its file name, kind and
     * duration in seconds.
     */
    interface Host {
        void accessibleRecorder();
        /**
         * Called at the top of start(), before audio focus is requested; hosts may keep the empty
         * default.
         */
        default void beforeRecording() {}
        void requestPermission();
        void draft(byte[] bytes, String name, String kind, double seconds);
        void status(String value);
        void error(String value);
    }

    final Activity activity;
    final BooleanSupplier enabled;
    final Host host;
    final Handler main = new Handler(Looper.getMainLooper());
    /**
     * One worker thread reads finished recordings, so reads run one at a time and their results
     * are posted back to main.
     */
    final ExecutorService io = Executors.newSingleThreadExecutor();
    final VoiceGestureState gesture = new VoiceGestureState();
    AudioManager audio;
    MediaRecorder recorder;
    File file;
    long started;
    /**
     * Bumped by cancel() and by each stop, so a background read that carries an older token is
     * dropped and its bytes zeroed.
     */
    int generation;
    /**
     * Set only by close(), after which valid() stays false.
     */
    boolean closed;
    AlertDialog accessibleDialog;
    AlertDialog reviewDialog;
    AlertDialog lockedDialog;
    MediaPlayback playback;
    Button button;
    BroadcastReceiver routeReceiver;
    AudioFocusRequest focus;
    AudioDeviceCallback deviceCallback;
    /**
     * Recorded audio waiting in review; cancel() zeroes it before clearing it.
     */
    byte[] reviewBytes;
    double reviewSeconds;
    /**
     * Raw screen coordinates at ACTION_DOWN, so slide offsets do not depend on where the button
     * sits.
     */
    float startX;
    float startY;
    /**
     * Posted 200 ms after a press; if the gesture is still pressing it becomes holding and START
     * begins recording.
     */
    final Runnable hold = () -> apply(gesture.threshold(SystemClock.elapsedRealtime()));
    /**
     * Reposts itself every 200 ms while a recorder exists, refreshing the elapsed time and
     * cancelling as soon as valid() turns false; it stops by itself once recorder is null.
     */
    final Runnable tick = new Runnable() {
        @Override public void run() {
            if (recorder == null) return;
            if (!valid()) { cancel(); return; }
            status();
            main.postDelayed(this, 200);
        }
    };

    VoiceComposer(Activity activity, BooleanSupplier enabled, Host host) {
        this.activity = activity;
        this.enabled = enabled;
        this.host = host;
        audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Builds the record button; touches drive the gesture, and clicks (from accessibility services
     * or from a press released before the hold fired) ask the host for the accessible recorder.
     */
    Button button() {
        button = new RecordButton(activity);
        UiSizing.button(button, 48);
        button.setText("🎙");
        button.setContentDescription(L10n.t("Voice message") + "\n" + L10n.t("Hold to record"));
        button.setAllCaps(false);
        button.setOnClickListener(view -> {
            if (valid()) host.accessibleRecorder();
        });
        button.setOnTouchListener((view, event) -> {
            // Touches while disabled or closed are consumed and tear down anything in progress.
            if (!valid()) {
                cancel();
                return true;
            }
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // A new press while a gesture, lock or review is active is ignored.
                    if (gesture.state != VoiceGestureState.State.IDLE) return true;
                    startX = event.getRawX();
                    startY = event.getRawY();
                    gesture.down(SystemClock.elapsedRealtime());
                    main.postDelayed(hold, 200L);
                    return true;
                case MotionEvent.ACTION_MOVE:
                    // Pixel offsets become dp so the 70 dp thresholds match across screens; at
                    // density 2.0, a 160 px slide left is -80 dp and switches to cancelling.
                    float density = activity.getResources().getDisplayMetrics().density;
                    gesture.move((event.getRawX() - startX) / density,
                            (event.getRawY() - startY) / density);
                    status();
                    return true;
                case MotionEvent.ACTION_UP:
                    main.removeCallbacks(hold);
                    // PRESSING (released before the hold) yields OPEN_RECORDER and runs the click
                    // path; LOCKED returns NONE and stays locked, so the hands-free dialog takes
                    // over; HOLDING stops for review and CANCELLING cancels.
                    VoiceGestureState.Action action = gesture.up();
                    if (action == VoiceGestureState.Action.OPEN_RECORDER) view.performClick();
                    else if (gesture.state == VoiceGestureState.State.LOCKED) locked();
                    else apply(action);
                    return true;
                case MotionEvent.ACTION_CANCEL:
                    cancel();
                    return true;
                default:
                    return true;
            }
        });
        return button;
    }

    boolean valid() { return !closed && enabled.getAsBoolean(); }

    /**
     * NONE and OPEN_RECORDER do nothing here.
     */
    void apply(VoiceGestureState.Action action) {
        if (action == VoiceGestureState.Action.START) start();
        else if (action == VoiceGestureState.Action.CANCEL) cancel();
        else if (action == VoiceGestureState.Action.STOP_REVIEW) stopForReview();
    }

    void showAccessible() {
        // Clears any press or recording in progress before the dialog takes over.
        cancel();
        if (!valid()) return;
        if (activity.checkSelfPermission(android.Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            host.requestPermission();
            return;
        }
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(24, 16, 24, 16);
        TextView description = new TextView(activity);
        description.setText(L10n.t("Up to 10 minutes. Listen before adding it to your message.")
                + "\n" + L10n.t("Recording is not sent automatically."));
        layout.addView(description);
        Button record = new Button(activity);
        record.setText(L10n.t("Record"));
        layout.addView(record);
        accessibleDialog = new AlertDialog.Builder(activity)
                .setTitle(L10n.t("Voice message"))
                .setView(layout)
                .setNegativeButton(L10n.t("Cancel"), (dialog, which) -> cancel())
                .create();
        accessibleDialog.setOnCancelListener(dialog -> cancel());
        // FLAG_SECURE keeps the dialog out of screenshots and non-secure displays.
        accessibleDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        record.setOnClickListener(view -> {
            if (recorder == null) {
                // Marking the gesture LOCKED first makes status() show the hands-free text and
                // makes a size or duration limit stop for review instead of cancelling.
                gesture.state = VoiceGestureState.State.LOCKED;
                start();
                // If start() failed, it already cancelled and reported the error, so the labels
                // stay as they were.
                if (recorder != null) {
                    record.setText(L10n.t("Stop recording"));
                    description.setText(L10n.t("Recording…") + "\n"
                            + L10n.t("Leaving the app cancels this recording."));
                }
            } else stopForReview();
        });
        accessibleDialog.show();
    }

    void start() {
        if (!valid()) { cancel(); return; }
        if (activity.checkSelfPermission(android.Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            cancel();
            host.requestPermission();
            return;
        }
        // Each registration is stored in a field before the next step, so when any step throws,
        // cancel() in the catch releases whatever was already acquired.
        try {
            host.beforeRecording();
            focus = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE)
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
                    .setOnAudioFocusChangeListener(change -> {
                        // Negative focus changes are losses, transient or permanent, and any of
                        // them cancels the recording.
                        if (change < 0) cancel();
                    }, main).build();
            if (audio.requestAudioFocus(focus) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
                throw new IOException(L10n.t("Recording could not start. Try again."));
            routeReceiver = new BroadcastReceiver() {
                @Override public void onReceive(Context context, Intent intent) { cancel(); }
            };
            // The noisy broadcast signals that audio output is about to change route, such as
            // headphones being unplugged.
            IntentFilter noisy = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
            // From Android 13 an export flag must be given; system broadcasts still reach a
            // not-exported receiver.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                activity.registerReceiver(routeReceiver, noisy,
                        Context.RECEIVER_NOT_EXPORTED);
            } else activity.registerReceiver(routeReceiver, noisy);
            deviceCallback = new AudioDeviceCallback() {
                @Override public void onAudioDevicesRemoved(AudioDeviceInfo[] devices) {
                    // Only the removal of an input device cancels; removed outputs are ignored.
                    for (AudioDeviceInfo device : devices) if (device.isSource()) { cancel(); break; }
                }
            };
            audio.registerAudioDeviceCallback(deviceCallback, main);
            file = File.createTempFile("voice-", ".m4a", activity.getCacheDir());
            recorder = new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setAudioSamplingRate(44100);
            recorder.setAudioEncodingBitRate(64_000);
            // 600,000 ms is ten minutes, matching the 600-second clamp in stopForReview; the size
            // cap is the same limit used when the file is read back.
            recorder.setMaxDuration(600_000);
            recorder.setMaxFileSize(AttachmentCrypto.LIMIT);
            recorder.setOutputFile(file.getAbsolutePath());
            recorder.setOnInfoListener((mediaRecorder, what, extra) -> {
                if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED
                        || what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED) {
                    // If a limit is hit while the finger is in the cancel zone, the recording is
                    // discarded; in any other state it goes to review.
                    if (gesture.state == VoiceGestureState.State.CANCELLING) cancel();
                    else stopForReview();
                }
            });
            recorder.setOnErrorListener((mediaRecorder, what, extra) -> {
                cancel();
                host.error(L10n.t("Recording was interrupted. Record again."));
            });
            recorder.prepare();
            recorder.start();
            // Taken after start() so the elapsed time excludes preparation.
            started = SystemClock.elapsedRealtime();
            main.post(tick);
        } catch (Exception error) {
            cancel();
            // A null exception message falls back to the generic start error.
            host.error(error.getMessage() == null
                    ? L10n.t("Recording could not start. Try again.")
                    : error.getMessage());
        }
    }

    /**
     * Cancelling text wins, then hands-free, then empty when nothing is recording, else the slide
     * hints with elapsed time; in HOLDING 5,300 ms after start it shows the hints followed by
     * MediaPlayback.time(5300).
     */
    void status() {
        String value = gesture.state == VoiceGestureState.State.CANCELLING
                ? L10n.t("Release to cancel")
                : (gesture.state == VoiceGestureState.State.LOCKED
                ? L10n.t("Hands-free recording")
                : (recorder == null ? ""
                : L10n.t("Slide left to cancel") + " · "
                    + L10n.t("Slide up to lock recording") + " · "
                    + MediaPlayback.time((int) (SystemClock.elapsedRealtime() - started))));
        host.status(value);
        // An empty status restores the idle description so accessibility reads the default label
        // again.
        if (button != null) button.setContentDescription(value.isEmpty()
                ? L10n.t("Voice message") + "\n" + L10n.t("Hold to record") : value);
    }

    void locked() {
        // Only one hands-free dialog at a time, and only while a recorder is running.
        if (lockedDialog != null || recorder == null) return;
        lockedDialog = new AlertDialog.Builder(activity)
                .setTitle(L10n.t("Hands-free recording"))
                .setMessage(L10n.t("Stop recording") + "\n"
                        + L10n.t("Recording is not sent automatically."))
                .setPositiveButton(L10n.t("Stop recording"), (dialog, which) -> stopForReview())
                .setNegativeButton(L10n.t("Cancel"), (dialog, which) -> cancel())
                .create();
        lockedDialog.setOnCancelListener(dialog -> cancel());
        lockedDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        lockedDialog.show();
    }

    void stopForReview() {
        if (recorder == null) return;
        if (accessibleDialog != null) { accessibleDialog.dismiss(); accessibleDialog = null; }
        main.removeCallbacks(tick);
        // Elapsed seconds capped at 600; 12,345 ms gives 12.345.
        double duration = Math.min(600.0,
                (SystemClock.elapsedRealtime() - started) / 1000.0);
        try {
            // If stop() or release() throws, recorder and file are still set, so the outer catch's
            // cancel() releases the recorder and deletes the file.
            recorder.stop();
            recorder.release();
            recorder = null;
            releaseFocus();
            // The background task takes over the temp file and deletes it in finally; clearing the
            // field stops cancel() from deleting it mid-read.
            File source = file;
            file = null;
            gesture.state = VoiceGestureState.State.REVIEW;
            int token = ++generation;
            if (lockedDialog != null) { lockedDialog.dismiss(); lockedDialog = null; }
            io.execute(() -> {
                try {
                    byte[] bytes = AttachmentTransfer.read(new FileInputStream(source),
                            AttachmentCrypto.LIMIT, null);
                    main.post(() -> {
                        // A cancel or another stop in the meantime, or a composer that is no
                        // longer valid, makes the bytes get zeroed instead of kept.
                        if (token != generation || !valid()) Arrays.fill(bytes, (byte) 0);
                        else {
                            reviewBytes = bytes;
                            // The 0.001 floor keeps the reported duration above zero.
                            reviewSeconds = Math.max(0.001, duration);
                            review();
                        }
                    });
                } catch (Exception error) {
                    main.post(() -> {
                        // Read errors are reported only for the current, still valid recording.
                        if (token == generation && valid()) {
                            cancel();
                            host.error(L10n.t("The recording could not be read. Record it again."));
                        }
                    });
                } finally {
                    source.delete();
                }
            });
        } catch (Exception error) {
            cancel();
            host.error(L10n.t("Recording was interrupted. Record again."));
        }
    }

    void review() {
        // Only reachable with bytes from stopForReview; anything else cancels.
        if (!valid() || reviewBytes == null) { cancel(); return; }
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(24, 16, 24, 16);
        TextView duration = new TextView(activity);
        duration.setText(L10n.f("Recording duration: %@",
                MediaPlayback.time((int) (reviewSeconds * 1_000))));
        layout.addView(duration);
        Button play = new Button(activity);
        play.setText(L10n.t("Play voice message"));
        layout.addView(play);
        play.setOnClickListener(view -> {
            if (!valid() || reviewBytes == null) return;
            try {
                // Pressing play again closes the previous player before opening a new one over the
                // same bytes.
                if (playback != null) playback.close();
                playback = new MediaPlayback(activity, () -> { }, host::error);
                playback.show(reviewBytes, L10n.t("Voice message"), false, Long.MAX_VALUE,
                        System::currentTimeMillis);
            } catch (Exception error) {
                host.error(L10n.t("This voice message could not be played."));
            }
        });
        reviewDialog = new AlertDialog.Builder(activity)
                .setTitle(L10n.t("Voice message"))
                .setView(layout)
                .setPositiveButton(L10n.t("Use recording"), (dialog, which) -> {
                    try {
                        if (valid() && reviewBytes != null) {
                            // The host gets a copy because cancel() in finally zeroes reviewBytes;
                            // if draft throws, the copy is zeroed too before the error is
                            // rethrown.
                            byte[] draft = reviewBytes.clone();
                            try { host.draft(draft, "Voice.m4a", "voice", reviewSeconds); }
                            catch (RuntimeException error) {
                                Arrays.fill(draft, (byte) 0); throw error;
                            }
                        }
                    } finally { cancel(); }
                })
                .setNegativeButton(L10n.t("Delete recording"), (dialog, which) -> cancel())
                .create();
        // Any dismissal, including the one after either button, runs cancel(); cancel() removes
        // this listener before dismissing so it does not re-enter itself.
        reviewDialog.setOnDismissListener(dialog -> cancel());
        reviewDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        reviewDialog.show();
        host.status(L10n.t("Up to 10 minutes. Listen before adding it to your message."));
    }

    /**
     * Each release is null-guarded and its field cleared, so repeated calls are harmless; errors
     * from unregisterReceiver are ignored.
     */
    void releaseFocus() {
        if (deviceCallback != null) {
            audio.unregisterAudioDeviceCallback(deviceCallback);
            deviceCallback = null;
        }
        if (focus != null) {
            audio.abandonAudioFocusRequest(focus);
            focus = null;
        }
        if (routeReceiver != null) {
            try { activity.unregisterReceiver(routeReceiver); } catch (Exception ignored) { }
            routeReceiver = null;
        }
    }

    void cancel() {
        // Bumping generation first invalidates any pending background read.
        generation++;
        gesture.cancel();
        main.removeCallbacks(hold);
        main.removeCallbacks(tick);
        if (recorder != null) {
            // stop() can throw when nothing usable was recorded; release() still runs afterward.
            try { recorder.stop(); } catch (Exception ignored) { }
            recorder.release();
            recorder = null;
        }
        releaseFocus();
        if (file != null) { file.delete(); file = null; }
        if (playback != null) { playback.close(); playback = null; }
        if (reviewBytes != null) { Arrays.fill(reviewBytes, (byte) 0); reviewBytes = null; }
        // Dialog fields are cleared before dismissing, so calls from dismissal callbacks find
        // nothing left to close.
        AlertDialog dialog = accessibleDialog;
        accessibleDialog = null;
        if (dialog != null) dialog.dismiss();
        AlertDialog review = reviewDialog;
        reviewDialog = null;
        if (review != null) { review.setOnDismissListener(null); review.dismiss(); }
        if (lockedDialog != null) { AlertDialog locked = lockedDialog; lockedDialog = null; locked.dismiss(); }
        host.status("");
    }

    void onPause() { cancel(); }

    /**
     * After close, valid() is false; removing all messages drops pending ticks and posted read
     * results, and shutdownNow interrupts the reader.
     */
    void close() {
        cancel();
        closed = true;
        main.removeCallbacksAndMessages(null);
        io.shutdownNow();
    }

    static final class RecordButton extends Button {
        RecordButton(Context context) { super(context); }
        @Override public boolean performClick() { return super.performClick(); }
    }
}
