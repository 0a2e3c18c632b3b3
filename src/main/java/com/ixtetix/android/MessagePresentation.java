/*
 * Builds and drives the chat bubble views for a list of messages: bind makes one vertical
 * LinearLayout per message, with text, a reply quote, a photo thumbnail, a voice player, a
 * location or file controls, and records a Row for it under the message id. A periodic tick drops
 * rows whose message has passed its deadline, refreshes countdowns and reply quotes, loads
 * thumbnails for rows on screen and refreshes voice progress. Attachment bytes come from the Host
 * asynchronously and photos are decoded on one background thread. Every result is posted back to
 * the main looper and checked against epoch or audioGeneration, so stale results are dropped.
 * pause wipes rows, cache and playback; close also shuts down the decoder.
 */
package com.ixtetix.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * All fields are used on the main thread; the decode executor's task only reads the byte array it
 * is given and hands its bitmap back through main.post.
 */
final class MessagePresentation {
    final Activity activity;
    final Host host;
    final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A single thread, so photo decodes run one at a time in the order they were submitted.
     */
    final ExecutorService decode = Executors.newSingleThreadExecutor();
    /**
     * Thumbnails are keyed "<id>:<hash>" and sized by their allocation byte count against the 8
     * MiB figure passed in the constructor.
     */
    final MessagePresentationState.Cache<Bitmap> thumbs;
    /**
     * Keeps bind order; holds only rows bound since the last beginRender or pause that tick has
     * not yet dropped.
     */
    final LinkedHashMap<String, Row> rows = new LinkedHashMap<>();
    /**
     * Ids with a thumbnail load in flight; loadThumb refuses to start a third while two are
     * pending.
     */
    final HashSet<String> loading = new HashSet<>();
    /**
     * Elapsed-realtime millisecond instant before which automatic thumbnail loads for an id are
     * skipped; set 30 s ahead after a failure or a cache eviction.
     */
    final HashMap<String, Long> retryAfter = new HashMap<>();
    final PlaybackAudioFocus audioFocus;
    /**
     * At most one voice message plays at a time: player and audioSource belong to playingID and
     * are released together by stopAudio.
     */
    MediaPlayer player;
    MediaBytesSource audioSource;
    String playingID;
    boolean paused = false;
    boolean closed = false;
    // Bumped on pause so that late asynchronous results are discarded.
    int epoch = 0;
    /**
     * True from the moment a voice load starts until its player reports prepared; while set, the
     * player must not be queried or seeked.
     */
    boolean preparing = false;
    /**
     * Elapsed-realtime of the last voice refresh in tick, used to limit it to once per 250 ms.
     */
    long lastTick = 0;
    // Bumped on every stop so that callbacks of a released player are ignored.
    long audioGeneration = 0;
    /**
     * One rate shared by all voice messages; it survives stopAudio and is applied on each start.
     */
    float playbackRate = 1.0F;

    /**
     * Callbacks into the owner. wire(id) is the message whose deadline decides whether it is still
     * current, body(id) supplies attachment, location and reply content, and loadAttachment
     * reports through a BytesCallback that this class always re-posts to the main looper.
     */
    interface Host {
        boolean active();
        long now();
        JSONObject body(String id);
        JSONObject wire(String id);
        void jump(String id);
        void reply(String id);
        void viewed(String id);
        void loadAttachment(String id, BytesCallback callback);
        void open(String id);
        void export(String id);
        /**
         * Does nothing unless the host overrides it.
         */
        default void savePhoto(String id) {}
        void actions(String id);
        void error(String message);
    }

    /**
     * The code tolerates data and error both being null, and zeroes data whenever it is not used.
     */
    interface BytesCallback { void complete(byte[] data, Exception error); }

    /**
     * View references for one bound message. Fields stay null when the message lacks that content,
     * so every user null-checks them. attachmentHash is empty for messages without an attachment.
     */
    static final class Row {
        final String id;
        final LinearLayout root;
        final String attachmentHash;
        String replyID;
        TextView replyLabel;
        ImageView photo;
        TextView hint;
        TextView countdown;
        TextView voiceTime;
        Button voiceButton;
        Button rateButton;
        SeekBar seek;

        Row(String id, LinearLayout root, String hash) {
            this.id = id; this.root = root; attachmentHash = hash;
        }
    }

    MessagePresentation(Activity activity, Host host) {
        this.activity = activity;
        this.host = host;
        // PlaybackAudioFocus is handed stopAudio as its callback, so it can end playback through
        // the same path as everything else.
        audioFocus = new PlaybackAudioFocus(activity, this::stopAudio);
        // The lambda receives a bitmap the cache hands back: rows still showing it are blanked and
        // delayed 30 s before an automatic reload, so tick does not refetch it at once, and the
        // bitmap is then recycled.
        thumbs = new MessagePresentationState.Cache<>(
            8 * 1024 * 1024, 12, bitmap -> {
                // Matches by identity against the tag, because showThumb stores the exact bitmap
                // as the ImageView's tag.
                for (Row row : rows.values()) if (row.photo != null && row.photo.getTag() == bitmap) {
                    row.photo.setImageDrawable(null);
                    row.photo.setTag(null);
                    retryAfter.put(row.id, SystemClock.elapsedRealtime() + 30_000);
                }
                if (!bitmap.isRecycled()) bitmap.recycle();
            });
    }

    /**
     * Converts density-independent pixels to pixels, rounding; with density 2.625, dp(12) is 31.5
     * and rounds to 32.
     */
    int dp(int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }
    boolean live() { return !closed && !paused && host.active(); }
    /**
     * Returns the wire message only while its deadline is strictly after host.now(); with deadline
     * 1000 and now 1000 it is already null. Any exception counts as not current.
     */
    JSONObject current(String id) {
        try {
            if (closed || paused) return null;
            JSONObject message = host.wire(id);
            return message != null && Crypto.deadline(message) > host.now() ? message : null;
        } catch (Exception error) { return null; }
    }
    /**
     * Used before and after each async step so a result is only applied if the message is still
     * live and its attachment still carries the sha256 captured when the work began.
     */
    boolean validMedia(String id, String expectedHash) {
        if (!live() || current(id) == null) return false;
        JSONObject body = host.body(id);
        JSONObject attachment = body == null ? null : body.optJSONObject("attachment");
        return attachment != null && expectedHash.equals(attachment.optString("sha256"));
    }
    /**
     * Blanks the visible text and thumbnail before dropping the child views, so nothing remains
     * readable through the detached views.
     */
    void clearRow(Row row) {
        row.root.setContentDescription(null);
        if (row.photo != null) {
            row.photo.setImageDrawable(null);
            row.photo.setTag(null);
        }
        if (row.replyLabel != null) row.replyLabel.setText("");
        if (row.hint != null) row.hint.setText("");
        if (row.voiceTime != null) row.voiceTime.setText("");
        if (row.countdown != null) {
            row.countdown.setText("");
            row.countdown.setContentDescription(null);
            row.countdown.setVisibility(View.GONE);
        }
        row.root.removeAllViews();
    }
    /**
     * Clears every existing row so a fresh run of bind calls can fill rows from scratch.
     */
    void beginRender() {
        for (Row row : rows.values()) clearRow(row);
        rows.clear();
    }
    TextView label(LinearLayout parent, String value, int size, int color) {
        TextView view = new TextView(activity); view.setText(value);
        view.setTextSize(size); view.setTextColor(color);
        view.setPadding(0, dp(3), 0, dp(3)); parent.addView(view); return view;
    }
    /**
     * The click action only runs while the presenter is live, so buttons on a paused or closed
     * screen do nothing.
     */
    Button button(LinearLayout parent, String title, Runnable action) {
        Button button = new Button(activity); button.setText(L10n.t(title)); button.setAllCaps(false);
        parent.addView(button, new LinearLayout.LayoutParams(-1, dp(44)));
        button.setOnClickListener(ignored -> { if (live()) action.run(); });
        return button;
    }
    /**
     * Returns the bubble for the caller to add to its list, and registers its Row under id,
     * replacing any earlier Row for the same id.
     */
    View bind(String id, JSONObject message, boolean outgoing) {
        LinearLayout row = new LinearLayout(activity); row.setOrientation(LinearLayout.VERTICAL);
        row.setPadding(dp(12), dp(9), dp(12), dp(8));
        GradientDrawable background = new GradientDrawable();
        background.setColor(outgoing ? Appearance.outgoing() : Appearance.incoming());
        background.setCornerRadius(dp(Appearance.cornerRadius())); row.setBackground(background);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        // Outgoing bubbles are inset 34 dp on the left, incoming ones 34 dp on the right.
        params.setMargins(outgoing ? dp(34) : 0, dp(5), outgoing ? 0 : dp(34), dp(5));
        row.setLayoutParams(params);
        int foreground = outgoing ? Appearance.onOutgoing() : Appearance.ink();
        JSONObject preview = message.optJSONObject("attachment");
        Row state = new Row(id, row, preview == null ? "" : preview.optString("sha256"));
        rows.put(id, state);
        if (!outgoing) label(row, message.optString("alias", ""), 12, foreground).setTypeface(null, Typeface.BOLD);
        String replyID = message.optString("replyToMessageID", "");
        // An explicit "null" string is treated like a missing reply id.
        if (!replyID.isEmpty() && !replyID.equals("null")) {
            state.replyID = replyID;
            state.replyLabel = label(row, "↪ " + MessagePresentationState.summary(host.body(replyID)), 13, foreground);
            state.replyLabel.setPadding(dp(8), dp(5), dp(5), dp(5));
            state.replyLabel.setBackgroundColor(outgoing ? 0x18111111 : 0x18000000);
            state.replyLabel.setOnClickListener(ignored -> {
                // Jumps only when both this message and the quoted one are still current.
                if (current(id) != null && current(replyID) != null) host.jump(replyID);
            });
        }
        String text = message.optString("text", "");
        if (!text.isEmpty()) label(row, text, 17, foreground);
        if (preview != null) {
            String kind = preview.optString("kind", "");
            String filename = preview.optString("filename", L10n.t("File"));
            if ("voice".equals(kind)) {
                LinearLayout controls = new LinearLayout(activity);
                controls.setGravity(Gravity.CENTER_VERTICAL);
                row.addView(controls);
                state.voiceButton = new Button(activity); state.voiceButton.setAllCaps(false);
                state.voiceButton.setText(L10n.t("Play voice message"));
                controls.addView(state.voiceButton, new LinearLayout.LayoutParams(-2, dp(46)));
                state.voiceTime = new TextView(activity); state.voiceTime.setTextColor(foreground);
                state.voiceTime.setText(MessagePresentationState.duration(
                    (long) (preview.optDouble("durationSeconds", 0) * 1000)));
                controls.addView(state.voiceTime);
                state.rateButton = new Button(activity);
                state.rateButton.setText(VoicePlaybackRate.label(playbackRate));
                controls.addView(state.rateButton, new LinearLayout.LayoutParams(-2, dp(46)));
                state.rateButton.setOnClickListener(ignored -> {
                    // The rate cycles even when nothing plays; it is applied at once only to a
                    // player that is already playing, otherwise at the next start in voice. A
                    // failure to apply ends playback.
                    if (!live() || current(id) == null) return;
                    playbackRate = VoicePlaybackRate.next(playbackRate);
                    try {
                        if (player != null && !preparing && player.isPlaying()) {
                            VoicePlaybackRate.apply(player, playbackRate);
                        }
                    } catch (Exception error) {
                        stopAudio();
                    }
                    updateVoice();
                });
                // Progress runs from 0 to 1000, a per-mille of the clip duration.
                state.seek = new SeekBar(activity); state.seek.setMax(1000); row.addView(state.seek);
                state.voiceButton.setOnClickListener(ignored -> voice(id));
                state.seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && id.equals(playingID) && player != null && !preparing && current(id) != null) {
                            // Maps the per-mille back to milliseconds; progress 250 on a 40,000 ms
                            // clip seeks to 10,000 ms. Only user drags on the playing row reach
                            // here.
                            try { player.seekTo((int) (player.getDuration() * (progress / 1000.0))); }
                            catch (Exception error) { stopAudio(); }
                        }
                    }
                    @Override public void onStartTrackingTouch(SeekBar bar) {}
                    @Override public void onStopTrackingTouch(SeekBar bar) {}
                });
                // Sets this new row's labels, including the progress of a clip already playing
                // under this id.
                updateVoice();
            } else if (preview.has("imageType")) {
                state.photo = new ImageView(activity); state.photo.setAdjustViewBounds(true);
                state.photo.setScaleType(ImageView.ScaleType.FIT_CENTER);
                state.photo.setContentDescription(L10n.t("Photo"));
                row.addView(state.photo, new LinearLayout.LayoutParams(-1, dp(180)));
                state.hint = label(row, L10n.t("Photo"), 13, foreground);
                // A thumbnail cached under the same id and hash is reused without a new load.
                Bitmap cached = thumbs.get(id + ":" + state.attachmentHash, host.now());
                if (cached != null) showThumb(state, cached);
                state.photo.setOnClickListener(ignored -> {
                    if (current(id) == null) return;
                    host.viewed(id);
                    // A shown thumbnail opens the full photo; otherwise the tap starts a
                    // user-initiated load, which bypasses the retry delay.
                    if (state.photo.getTag() != null) host.open(id); else loadThumb(state, true);
                });
                state.hint.setOnClickListener(ignored -> loadThumb(state, true));
            } else {
                label(row, "📎 " + filename, 16, foreground);
                button(row, L10n.t("Unlock"), () -> { if (current(id) != null) { host.viewed(id); host.open(id); } });
            }
            // Saving to Photos is offered only for image attachments, and saving to Files for
            // every attachment except voice.
            if (preview.has("imageType")) button(row, L10n.t("Save to Photos"), () -> { if (current(id) != null) { host.viewed(id); host.savePhoto(id); } });
            label(row, MessagePresentationState.size(preview.optLong("byteCount", 0)), 11, foreground);
            if (!"voice".equals(kind)) button(row, L10n.t("Save to Files"), () -> { if (current(id) != null) { host.viewed(id); host.export(id); } });
        }
        if (message.optJSONObject("location") != null) {
            JSONObject location = message.optJSONObject("location");
            label(row, "📍 " + L10n.t("Shared location"), 16, foreground);
            // Locale.ROOT keeps a dot as decimal separator whatever the device locale.
            label(row, String.format(Locale.ROOT, "%.5f, %.5f",
                location.optDouble("latitude"), location.optDouble("longitude")), 13, foreground);
            label(row, L10n.f("Accuracy: about %@ m",
                new Object[] { L10n.number(Math.round(location.optDouble("accuracyMeters"))) }), 11, foreground);
            button(row, L10n.t("Open in Maps"), () -> openMap(id));
        }
        // Only outgoing bubbles get a countdown, refreshed on each tick.
        if (outgoing) {
            state.countdown = label(row, "", 11, foreground);
            state.countdown.setGravity(Gravity.END);
            state.countdown.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_NONE);
            updateCountdown(state);
        }
        // Returns true so the long press is consumed even when the message has expired.
        row.setOnLongClickListener(ignored -> {
            if (current(id) != null) host.actions(id);
            return true;
        });
        row.setContentDescription(MessagePresentationState.summary(message));
        return row;
    }
    /**
     * An empty countdown text hides the view; while not live the text is always empty.
     */
    void updateCountdown(Row row) {
        if (row.countdown == null) return;

        String text = live()
            ? MessagePresentationState.countdown(host.wire(row.id), host.now())
            : "";
        row.countdown.setText(text);
        row.countdown.setContentDescription(null);
        row.countdown.setVisibility(text.isEmpty() ? View.GONE : View.VISIBLE);
    }
    /**
     * The tag doubles as the marker that a thumbnail is shown, checked by tick and the photo tap,
     * and as the identity the cache callback looks for.
     */
    void showThumb(Row row, Bitmap bitmap) {
        if (row.photo == null || bitmap.isRecycled()) return;
        row.photo.setImageBitmap(bitmap); row.photo.setTag(bitmap);
        if (row.hint != null) row.hint.setText(L10n.t("Photo preview"));
    }
    void loadThumb(Row row, boolean userInitiated) {
        // Skips when paused or closed, when this id is already loading, when two loads are
        // pending, or when the attachment no longer matches the bound hash.
        if (!live() || loading.contains(row.id) || loading.size() >= 2 || !validMedia(row.id, row.attachmentHash)) return;
        // Only automatic loads respect the retry delay.
        if (!userInitiated && retryAfter.getOrDefault(row.id, 0L) > SystemClock.elapsedRealtime()) return;
        host.viewed(row.id);
        // Checked again after host.viewed, so the load starts only if the message is still valid
        // after that call.
        if (!validMedia(row.id, row.attachmentHash)) return;
        // The epoch captured here lets every later step detect an intervening pause.
        String id = row.id, hash = row.attachmentHash; int generation = epoch; loading.add(id);
        if (row.hint != null) row.hint.setText(L10n.t("…"));
        host.loadAttachment(id, (data, error) -> main.post(() -> {
            // A pause has already cleared loading, so a stale result only zeroes its bytes.
            if (generation != epoch) { if (data != null) Arrays.fill(data, (byte) 0); return; }
            if (error != null || data == null) {
                // On failure the bytes are zeroed, the id is freed for another load, the automatic
                // retry waits 30 s and the hint offers a retry; only user-initiated loads report
                // the error.
                if (data != null) Arrays.fill(data, (byte) 0); loading.remove(id);
                retryAfter.put(id, SystemClock.elapsedRealtime() + 30_000);
                Row failed = rows.get(id); if (failed != null && failed.hint != null) failed.hint.setText(L10n.t("Retry"));
                if (userInitiated && error != null && live()) host.error(error.getMessage()); return;
            }
            if (generation != epoch || !validMedia(id, hash)) { Arrays.fill(data, (byte) 0); loading.remove(id); return; }
            decode.execute(() -> {
                Bitmap bitmap = null; Exception decodeError = null;
                try {
                    // The first pass reads only the dimensions; images with a side of 0 or above
                    // 100,000 px are rejected before any pixels are allocated.
                    BitmapFactory.Options bounds = new BitmapFactory.Options(); bounds.inJustDecodeBounds = true;
                    BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
                    if (bounds.outWidth <= 0 || bounds.outHeight <= 0 || bounds.outWidth > 100_000 || bounds.outHeight > 100_000)
                        throw new IllegalArgumentException(L10n.t("Unable to read this photo. Choose another photo."));
                    BitmapFactory.Options decode = new BitmapFactory.Options(); decode.inSampleSize = 1;
                    while (bounds.outWidth / decode.inSampleSize > 512 || bounds.outHeight / decode.inSampleSize > 512) decode.inSampleSize *= 2;
                    bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, decode);
                    if (bitmap == null) throw new IllegalArgumentException(L10n.t("Unable to read this photo. Choose another photo."));
                } catch (Exception e) { decodeError = e; }
                finally { Arrays.fill(data, (byte) 0); }
                Bitmap decoded = bitmap; Exception failure = decodeError;
                main.post(() -> {
                    // A stale decode is recycled; loading is left alone because pause already
                    // cleared it.
                    if (generation != epoch) { if (decoded != null) decoded.recycle(); return; } loading.remove(id);
                    if (decoded == null) {
                        retryAfter.put(id, SystemClock.elapsedRealtime() + 30_000);
                        Row failed = rows.get(id); if (failed != null && failed.hint != null) failed.hint.setText(L10n.t("Unable to read this photo. Choose another photo."));
                        if (userInitiated && failure != null && live()) host.error(failure.getMessage()); return;
                    }
                    if (generation != epoch || !validMedia(id, hash)) { decoded.recycle(); return; }
                    try {
                        // The thumbnail is cached with its byte cost until the message's deadline;
                        // the row is looked up again since it may have been re-bound meanwhile. If
                        // the put throws, the bitmap is recycled instead of shown.
                        thumbs.put(id + ":" + hash, decoded, decoded.getAllocationByteCount(), Crypto.deadline(host.wire(id)));
                        Row shown = rows.get(id);
                        if (shown != null && hash.equals(shown.attachmentHash)) showThumb(shown, decoded);
                    }
                    catch (Exception oversized) { decoded.recycle(); }
                });
            });
        }));
    }
    /**
     * Tapping the playing clip pauses or resumes it; tapping another stops the current one and
     * loads the new one. Taps while the same clip is still preparing are ignored.
     */
    void voice(String id) {
        if (!live() || current(id) == null) return; host.viewed(id);
        if (id.equals(playingID) && preparing) return;
        if (id.equals(playingID) && player != null) {
            try {
                if (player.isPlaying()) {
                    player.pause();
                    audioFocus.release();
                } else {
                    // Resuming without audio focus ends playback rather than playing unfocused.
                    if (!audioFocus.acquire()) {
                        stopAudio();
                        return;
                    }
                    VoicePlaybackRate.apply(player, playbackRate);
                    player.start();
                }
                updateVoice();
            } catch (Exception error) { stopAudio(); }
            return;
        }
        stopAudio();
        JSONObject body = host.body(id); JSONObject attachment = body == null ? null : body.optJSONObject("attachment");
        if (attachment == null) return;
        String attachmentHash = attachment.optString("sha256");
        // The epoch and audioGeneration captured here are compared in every callback; any
        // stopAudio, including one from a later tap, makes this load stale.
        int voiceEpoch = epoch; long start = audioGeneration; playingID = id; preparing = true; updateVoice();
        host.loadAttachment(id, (data, error) -> main.post(() -> {
            if (voiceEpoch != epoch || start != audioGeneration) {
                if (data != null) Arrays.fill(data, (byte) 0); return;
            }
            if (error != null || data == null || !id.equals(playingID) || !validMedia(id, attachmentHash)) {
                if (data != null) Arrays.fill(data, (byte) 0); stopAudio();
                if (error != null && live()) host.error(error.getMessage()); return;
            }
            try {
                // The raw array is zeroed right after the source is built from it.
                MediaBytesSource source = new MediaBytesSource(data); Arrays.fill(data, (byte) 0);
                // The player is stored before preparing so that stopAudio can release it while
                // preparation is still pending.
                MediaPlayer next = new MediaPlayer(); audioSource = source; player = next;
                next.setAudioAttributes(
                    new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build());
                next.setDataSource(source);
                next.setOnPreparedListener(mp -> {
                    // A player that is no longer current releases itself and closes its own
                    // source, since stopAudio only frees the current pair.
                    if (start != audioGeneration || mp != player) { mp.release(); source.close(); return; }
                    if (!validMedia(id, attachmentHash) || !id.equals(playingID)) { stopAudio(); return; }
                    try {
                        // Cleared before focus is requested so stopAudio and updateVoice see a
                        // prepared player.
                        preparing = false;
                        if (!audioFocus.acquire()) {
                            stopAudio();
                            return;
                        }
                        VoicePlaybackRate.apply(mp, playbackRate);
                        mp.start();
                        updateVoice();
                    }
                    catch (Exception prepareError) { stopAudio(); if (live()) host.error(prepareError.getMessage()); }
                });
                // At the end the clip rewinds to 0 and keeps its player, so the next tap restarts
                // it without reloading.
                next.setOnCompletionListener(mp -> {
                    if (start != audioGeneration || mp != player) { mp.release(); source.close(); return; }
                    audioFocus.release();
                    try { mp.seekTo(0); } catch (Exception ignored) {} updateVoice();
                });
                // Returning true marks the error handled, so MediaPlayer does not also call the
                // completion listener.
                next.setOnErrorListener((mp, what, extra) -> {
                    if (start != audioGeneration || mp != player) { mp.release(); source.close(); return true; }
                    stopAudio(); if (live()) host.error(L10n.t("This voice message could not be played."));
                    return true;
                });
                next.prepareAsync();
            } catch (Exception playbackError) {
                Arrays.fill(data, (byte) 0);
                // Only an attempt that is still current stops audio, so a stale failure cannot end
                // newer playback.
                if (start == audioGeneration) stopAudio();
                if (live()) host.error(playbackError.getMessage());
            }
        }));
    }
    /**
     * Rebuilds each voice row's labels; the playing row also gets position, total and a per-mille
     * seek value, so 15,000 ms of 60,000 ms sets progress 250.
     */
    void updateVoice() {
        for (Row row : rows.values()) if (row.voiceButton != null) {
            boolean current = row.id.equals(playingID);
            row.voiceButton.setText(L10n.t(current && preparing ? "…" :
                L10n.t(current && player != null && player.isPlaying() ? "Pause voice message" : "Play voice message")));
            if (row.rateButton != null) row.rateButton.setText(VoicePlaybackRate.label(playbackRate));
            if (current && player != null && !preparing) try {
                int total = player.getDuration(), position = player.getCurrentPosition();
                row.voiceTime.setText(MessagePresentationState.duration(position) + " / " + MessagePresentationState.duration(total));
                row.seek.setProgress(total > 0 ? (int) (1000L * position / total) : 0);
            } catch (Exception ignored) {}
        }
    }
    /**
     * Increments audioGeneration first so every pending callback of the old player sees itself as
     * stale. Each step checks for null, so it works when nothing is playing.
     */
    void stopAudio() {
        audioGeneration++;
        audioFocus.release();
        if (player != null) { player.release(); player = null; }
        if (audioSource != null) { audioSource.close(); audioSource = null; }
        playingID = null; preparing = false; updateVoice();
    }
    /**
     * The location is validated before use and the geo URI uses seven decimals with a dot
     * separator; any failure, including no app to handle the intent, shows a single error.
     */
    void openMap(String id) {
        if (!live() || current(id) == null) return;
        JSONObject body = host.body(id); JSONObject location = body == null ? null : body.optJSONObject("location");
        if (location == null) return;
        try {
            MediaController.validateLocation(location); host.viewed(id);
            String coordinates = String.format(Locale.ROOT, "%.7f,%.7f",
                location.getDouble("latitude"), location.getDouble("longitude"));
            activity.startActivity(
                new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + coordinates + "?q=" + coordinates)));
        } catch (Exception error) { host.error(L10n.t("Maps could not be opened.")); }
    }
    /**
     * Called repeatedly by the owner; expired thumbnails are dropped before rows, and voice labels
     * are refreshed at most every 250 ms.
     */
    void tick() {
        if (closed || paused) return; long now = host.now();
        // Cache keys are "<message id>:<attachment hash>".
        for (String key : new ArrayList<>(thumbs.values.keySet()))
            if (current(key.substring(0, key.indexOf(':'))) == null) thumbs.remove(key);
        thumbs.prune(now);
        // Playback stops when the host goes inactive or the playing message expires.
        if (playingID != null && (!host.active() || current(playingID) == null)) stopAudio();
        for (Row row : new ArrayList<>(rows.values())) {
            // An expired message loses its views, its Row and its cached thumbnail in the same
            // pass.
            if (current(row.id) == null) { clearRow(row); rows.remove(row.id); thumbs.remove(row.id + ":" + row.attachmentHash); continue; }
            updateCountdown(row);
            if (row.replyLabel != null) row.replyLabel.setText("↪ " + MessagePresentationState.summary(current(row.replyID) == null ? null : host.body(row.replyID)));
            // Only rows with a missing thumbnail that are actually on screen load automatically,
            // subject to the retry delay.
            if (row.photo != null && row.photo.getTag() == null && row.root.getGlobalVisibleRect(new Rect())) loadThumb(row, false);
        }
        if (SystemClock.elapsedRealtime() - lastTick >= 250) {
            lastTick = SystemClock.elapsedRealtime();
            updateVoice();
        }
    }
    /**
     * Incrementing epoch makes every pending thumbnail and voice result stale; everything held for
     * the shown messages is then wiped.
     */
    void pause() { paused = true; epoch++; loading.clear(); retryAfter.clear(); stopAudio();
        for (Row row : rows.values()) clearRow(row);
        rows.clear();
        thumbs.clear();
    }
    /**
     * Rows were cleared by pause, so nothing shows again until bind is called; a closed presenter
     * stays paused.
     */
    void resume() { if (!closed) paused = false; }
    /**
     * pause runs first so pending work is already stale; tasks still queued on the decoder may
     * finish, but their posted results fail the epoch check.
     */
    void close() {
        pause();
        closed = true;
        audioFocus.close();
        decode.shutdown();
    }
}
