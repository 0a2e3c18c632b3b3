/*
 * Runs the attachment flows for one Activity: picking documents, taking camera photos, recording
 * voice through VoiceComposer, previewing media, exporting to Files or Photos, and sharing a
 * location. Results go back through Host as draft bytes, location JSON or error text. Blocking
 * reads and writes run on the single-thread `io` executor and post back to the main Handler.
 * There, results are kept only while `closed` is false and the captured `epoch` token still
 * matches; otherwise the bytes are zero-filled. The activity must forward onActivityResult and
 * onRequestPermissionsResult with the request codes declared here. onPause ends transient
 * recording, preview and location work, and close invalidates everything and shuts the executor
 * down.
 */
package com.ixtetix.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.widget.Button;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.LongSupplier;

import org.json.JSONObject;

final class MediaController {
    /**
     * Request codes for startActivityForResult and requestPermissions; onActivityResult and
     * onRequestPermissionsResult branch on them, so each value must stay distinct.
     */
    static final int PICK = 4101, EXPORT = 4102, AUDIO_PERMISSION = 4103,
            LOCATION_PERMISSION = 4104, CAMERA = 4105, CAMERA_PERMISSION = 4106;

    interface Host {
        /**
         * kind is null for picked files and camera photos and "voice" for recordings from
         * finishRecording; duration is 0 unless the data is a recording.
         */
        void draft(byte[] data, String name, String kind, double duration);
        void location(JSONObject location);
        void error(String message);
    }

    final Activity activity;
    final Host host;
    /**
     * One worker thread, so reads of picked files, camera captures and recordings, and export
     * writes, run one after another in submission order; close calls shutdownNow on it.
     */
    final ExecutorService io = Executors.newSingleThreadExecutor();
    final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Created lazily by composer(); close closes it and sets it back to null.
     */
    VoiceComposer voiceComposer;
    AlertDialog recordDialog, playDialog, imageDialog, fileDialog, exportDialog,
            locationDialog;
    MediaRecorder recorder;
    /**
     * Handles to callbacks posted on `main`, kept so stopLocation and dismissPreviews can remove
     * them before they fire.
     */
    Runnable locationTimeout, previewExpiry, beforeVoice;
    Consumer<String> voiceStatus;
    BooleanSupplier voiceEnabled = () -> true;
    /**
     * Temporary files owned by the current recording or capture; the code that finishes or
     * abandons that work deletes them.
     */
    File voiceFile, cameraFile;
    Uri cameraUri;
    /**
     * Recording start time in SystemClock.elapsedRealtime milliseconds; finishRecording derives
     * the duration from it.
     */
    long started;
    /**
     * Volatile because the authorization suppliers built in export and savePhoto read it on the io
     * thread during PhotoExport calls.
     */
    volatile boolean closed;
    /**
     * Plaintext copy held between launching the document picker and the EXPORT result; cleared and
     * zeroed by wipeExportBytes.
     */
    byte[] exportBytes;
    /**
     * Generation counters captured by export leases and photo-save suppliers. clearExport
     * increments exportGeneration and onPause increments photoGeneration, which turns off any
     * lease or supplier created earlier. They are volatile because the io thread evaluates them.
     */
    volatile int photoGeneration, exportGeneration;
    /**
     * Incremented only by close. Async work captures it as a token, and its main-thread post
     * compares the token and discards the result if it has changed.
     */
    int epoch;
    /**
     * Authorization for the pending EXPORT result. clearExport sets it to always-false;
     * onActivityResult takes it and resets the field.
     */
    BooleanSupplier exportAllowed = () -> true;
    MediaPlayback playback;
    MediaPlayer player;
    LocationManager locations;
    LocationListener listener;

    /**
     * Deletes temporary files that earlier runs may have left in the cache: "voice-" and "play-"
     * files in the cache root, and capture files in cache/camera. Only names that match the
     * pattern camera() generates are removed.
     */
    MediaController(Activity activity, Host host) {
        this.activity = activity;
        this.host = host;
        // Drop leftover voice, playback and camera temporary files.
        File[] leftovers = activity.getCacheDir().listFiles();
        // listFiles returns null when the directory is missing or cannot be read, so the loop is
        // skipped.
        if (leftovers != null) for (File file : leftovers)
            if (file.isFile() && (file.getName().startsWith("voice-")
                    || file.getName().startsWith("play-"))) file.delete();
        File[] camera = new File(activity.getCacheDir(), "camera").listFiles();
        if (camera != null) for (File file : camera)
            if (file.isFile() && file.getName().matches("capture-[0-9a-f-]{36}\\.jpg")) file.delete();
    }

    void secureShow(AlertDialog dialog) {
        // Apply FLAG_SECURE before, while and after the dialog is shown.
        if (dialog.getWindow() != null) dialog.getWindow()
                .addFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE);
        dialog.setOnShowListener(shown -> {
            if (dialog.getWindow() != null) dialog.getWindow()
                    .addFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE);
        });
        dialog.show();
        if (dialog.getWindow() != null) dialog.getWindow()
                .addFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE);
    }

    /**
     * Uses a generic localized message when the exception has none. After close nothing is
     * reported, so late failures from background work never reach the host.
     */
    void error(Exception exception) {
        if (!closed) host.error(exception.getMessage() == null ? L10n.t("Unable to prepare the attachment.") : exception.getMessage());
    }

    void choose() {
        new AlertDialog.Builder(activity).setTitle(L10n.t("Add attachment"))
                .setItems(new String[]{L10n.t("Attach a file up to 20 MB"), L10n.t("Add a photo from your library"),
                        L10n.t("Take a photo"), L10n.t("Voice message"), L10n.t("Shared location")}, (dialog, choice) -> {
                    // Item indices map as follows: 0 is any file, 1 is an image from the library
                    // (pick(true)), 2 is the camera, 3 is voice and 4 is location.
                    if (choice < 2) pick(choice == 1);
                    else if (choice == 2) camera();
                    else if (choice == 3) voice();
                    else location();
                })
                .setNegativeButton(L10n.t("Cancel"), null).show();
    }

    void pick(boolean photo) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT).setType(photo ? "image/*" : "*/*")
                .addCategory(Intent.CATEGORY_OPENABLE);
        activity.startActivityForResult(intent, PICK);
    }

    void camera() {
        // Without permission this asks for it and returns; onRequestPermissionsResult calls
        // camera() again once the permission is granted.
        if (activity.checkSelfPermission(android.Manifest.permission.CAMERA) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            activity.requestPermissions(new String[]{android.Manifest.permission.CAMERA},
                    CAMERA_PERMISSION);
            return;
        }
        // Drops any earlier capture's URI grant and file first, so only one pending capture exists
        // at a time.
        clearCamera();
        try {
            File directory = new File(activity.getCacheDir(), "camera");
            if (!directory.exists() && !directory.mkdirs()) throw new IOException(
                    L10n.t("The camera could not take a photo. Try again."));
            // A random name keeps captures from colliding and matches the cleanup pattern in the
            // constructor.
            cameraFile = new File(directory, "capture-" + UUID.randomUUID() + ".jpg");
            // createNewFile returns false if the name already exists, which is treated as a
            // failure rather than reusing the file.
            if (!cameraFile.createNewFile()) throw new IOException(
                    L10n.t("The camera could not take a photo. Try again."));
            // The capture app receives this content URI, with authority "<package>.media" and the
            // file name as its path, instead of a raw file path; the read and write grants below
            // apply to it.
            cameraUri = Uri.parse("content://" + activity.getPackageName() + ".media/" + cameraFile.getName());
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                    .putExtra(MediaStore.EXTRA_OUTPUT, cameraUri)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                            | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            // Pass the output URI as ClipData too, so the grant flags apply to it.
            intent.setClipData(ClipData.newRawUri("camera", cameraUri));
            activity.startActivityForResult(intent, CAMERA);
        } catch (Exception exception) {
            // Revokes the grant and deletes the empty file created above, so a failed launch
            // leaves nothing behind.
            clearCamera();
            error(exception);
        }
    }

    /**
     * Idempotent: with no pending capture it only resets the already-null fields. Called before a
     * new capture, on launch failure and from close.
     */
    void clearCamera() {
        if (cameraUri != null) activity.revokeUriPermission(cameraUri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        cameraUri = null;
        if (cameraFile != null) cameraFile.delete();
        cameraFile = null;
    }

    void finishCamera(int result) {
        // Revoke the capture app's access, then read and delete the capture file.
        File file = cameraFile;
        Uri uri = cameraUri;
        if (uri != null) activity.revokeUriPermission(uri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        cameraUri = null;
        cameraFile = null;
        // No pending capture, e.g. after close has cleared it, means there is nothing to read.
        if (file == null) return;
        if (result != Activity.RESULT_OK) {
            file.delete();
            return;
        }
        // Captured so that a close() happening during the read causes the result to be dropped and
        // zeroed instead of drafted.
        int token = epoch;
        io.execute(() -> {
            try {
                byte[] data = AttachmentTransfer.read(new FileInputStream(file),
                        AttachmentCrypto.LIMIT, null);
                // Rejects content that is not recognized as an image, such as a file the camera
                // app left empty.
                if (AttachmentCrypto.imageType(data) == null) throw new IOException(
                        L10n.t("The camera could not take a photo. Try again."));
                main.post(() -> {
                    if (!closed && token == epoch) host.draft(data, "Photo.jpg", null, 0);
                    else Arrays.fill(data, (byte) 0);
                });
            } catch (Exception exception) {
                main.post(() -> error(exception));
            } finally {
                // The capture file is deleted whether the read succeeds, fails or its result is
                // discarded.
                file.delete();
            }
        });
    }

    void onActivityResult(int request, int result, Intent data) {
        // Handled before the data check because a capture launched with EXTRA_OUTPUT can return a
        // null Intent; finishCamera reads the file it created instead.
        if (request == CAMERA) {
            finishCamera(result);
            return;
        }
        if (result != Activity.RESULT_OK || data == null || data.getData() == null) {
            // A cancelled or failed save must still wipe the held export bytes and revoke the
            // export authorization.
            if (request == EXPORT) clearExport();
            return;
        }
        Uri uri = data.getData();
        if (request == PICK) {
            // PICK results are read off the main thread and only drafted if the controller was not
            // closed in the meantime.
            int token = epoch;
            io.execute(() -> {
                try {
                    // Fallback name used when the provider returns no display name.
                    String name = "File";
                    // Reject files whose reported size is over the limit before reading them.
                    try (Cursor cursor = activity.getContentResolver().query(uri,
                            new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE},
                            null, null, null)) {
                        if (cursor != null && cursor.moveToFirst()) {
                            int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
                            // The early size check applies only when the provider reports a
                            // non-null SIZE. Otherwise nothing is rejected here, and the read
                            // below gets the same LIMIT.
                            if (sizeIndex >= 0 && !cursor.isNull(sizeIndex)
                                    && cursor.getLong(sizeIndex) > AttachmentCrypto.LIMIT)
                                throw new IOException(L10n.t("The maximum file size is 20 MB."));
                            int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                            if (nameIndex >= 0) name = cursor.getString(nameIndex);
                        }
                    }
                    byte[] bytes = AttachmentTransfer.read(activity.getContentResolver().openInputStream(uri),
                            AttachmentCrypto.LIMIT, null);
                    // A null DISPLAY_NAME value falls back to "File" before being made into a safe
                    // filename.
                    String safe = AttachmentCrypto.safeFilename(name == null ? "File" : name);
                    main.post(() -> {
                        // Drafted only if still open and the epoch is unchanged; otherwise the
                        // read bytes are zeroed.
                        if (!closed && token == epoch) host.draft(bytes, safe, null, 0);
                        else Arrays.fill(bytes, (byte) 0);
                    });
                } catch (Exception exception) {
                    main.post(() -> error(exception));
                }
            });
        } else if (request == EXPORT) {
            // Taking and clearing the field means a second EXPORT result finds null and writes
            // nothing.
            byte[] bytes = exportBytes;
            exportBytes = null;
            if (bytes == null) return;
            // The authorization travels with this write; the io task and its result posts use this
            // captured value, not the field.
            BooleanSupplier authorization = exportAllowed;
            exportAllowed = () -> true;
            io.execute(() -> {
                try {
                    // The sink opens the chosen document with mode "wt", which truncates any
                    // existing content. Its commit rechecks the authorization while holding the
                    // AppState class lock, and its rollback deletes the created document.
                    PhotoExport.write(bytes, new PhotoExport.Sink() {
                        @Override
                        public OutputStream create() throws Exception {
                            return activity.getContentResolver().openOutputStream(uri, "wt");
                        }

                        @Override
                        public void commit() throws Exception {
                            synchronized (AppState.class) {
                                PhotoExport.check(authorization);
                            }
                        }

                        @Override
                        public void rollback() throws Exception {
                            DocumentsContract.deleteDocument(activity.getContentResolver(), uri);
                        }
                    }, authorization);
                    main.post(() -> {
                        // The success toast and the error below are shown only while the
                        // authorization still holds, so a revoked or expired export stays silent.
                        if (authorization.getAsBoolean()) Toast.makeText(activity,
                                L10n.t("File saved to the selected folder."),
                                Toast.LENGTH_SHORT).show();
                    });
                } catch (Exception exception) {
                    main.post(() -> {
                        if (authorization.getAsBoolean()) error(exception);
                    });
                } finally {
                    // The export copy is zeroed whatever the outcome.
                    Arrays.fill(bytes, (byte) 0);
                }
            });
        }
    }

    // Export without an expiration deadline.
    void export(byte[] source, String filename) {
        export(source, filename, Long.MAX_VALUE, System::currentTimeMillis);
    }

    void export(byte[] source, String filename, long expiresAt, LongSupplier clock) {
        // An expired message is reported only while open; after close the call just returns.
        if (closed || clock.getAsLong() >= expiresAt) {
            if (!closed) host.error(L10n.t("This message has expired."));
            return;
        }
        if (source.length > AttachmentCrypto.LIMIT) {
            host.error(L10n.t("The file is too large. The limit is 20 MB."));
            return;
        }
        // Cancel any earlier export before starting a new one.
        if (exportDialog != null) exportDialog.dismiss();
        // Bumps exportGeneration, which turns off the lease of any earlier export dialog and wipes
        // bytes awaiting an earlier picker result.
        clearExport();
        int lifecycle = this.exportGeneration;
        // The lease combines the app epoch, the deadline and clock, and a check that this
        // controller is open and no later export or clearExport has happened.
        MediaExportLease lease = new MediaExportLease(AppState::epoch, expiresAt, clock,
                () -> !closed && lifecycle == this.exportGeneration);
        // The dialog keeps its own copy, so the caller's array is not touched by the zeroing on
        // dismiss.
        byte[] copy = source.clone();
        exportDialog = new AlertDialog.Builder(activity).setTitle(L10n.t("Save to Files"))
                .setMessage(L10n.t("Saved copies outside Independent will remain."))
                .setNegativeButton(L10n.t("Cancel"), null)
                .setPositiveButton(L10n.t("Save"), (confirmation, choice) -> {
                    // A stale click, after a newer export, a clearExport, close or expiry, does
                    // nothing.
                    if (!lease.getAsBoolean()) return;
                    wipeExportBytes(); // Repeated confirmations must not orphan copies.
                    // A fresh clone is needed because the dismiss listener zeroes `copy` once the
                    // dialog closes after this click.
                    exportBytes = copy.clone();
                    exportAllowed = lease;
                    Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                            .setType("application/octet-stream").addCategory(Intent.CATEGORY_OPENABLE)
                            .putExtra(Intent.EXTRA_TITLE, AttachmentCrypto.safeFilename(filename));
                    try {
                        activity.startActivityForResult(intent, EXPORT);
                    } catch (Exception exception) {
                        // If no activity can handle the picker, the held bytes are wiped again and
                        // the error is reported.
                        clearExport();
                        error(exception);
                    }
                }).create();
        // Wipe the dialog's copy whenever the dialog is dismissed.
        exportDialog.setOnDismissListener(dialog -> Arrays.fill(copy, (byte) 0));
        secureShow(exportDialog);
    }

    /**
     * On API 29+ the photo is written straight to MediaStore as a pending
     * entry; older versions save it through the document picker.
     */
    void savePhoto(byte[] source, String filename, long expiresAt, LongSupplier clock) {
        // Unlike export, the expired error is also sent when the controller is closed.
        if (closed || clock.getAsLong() >= expiresAt) {
            host.error(L10n.t("This message has expired."));
            return;
        }
        // imageType is null when the bytes are not a recognized image, and such data is refused
        // before any dialog appears.
        String imageType = AttachmentCrypto.imageType(source);
        if (imageType == null || source.length > AttachmentCrypto.LIMIT) {
            host.error(L10n.t("Unable to read this photo. Choose another photo."));
            return;
        }
        if (exportDialog != null) exportDialog.dismiss();
        clearExport();
        byte[] copy = source.clone();
        long identity = AppState.epoch();
        // The supplier stays true only while the controller is open, no onPause has run since, the
        // app epoch is unchanged and the deadline has not passed. It is evaluated again at each
        // step of the MediaStore write.
        int token = this.photoGeneration;
        BooleanSupplier allowed = () -> !closed && token == this.photoGeneration
                && identity == AppState.epoch() && clock.getAsLong() < expiresAt;
        // Build.VERSION_CODES.Q is API 29, the level from which the MediaStore path below is used.
        String title = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                ? "Save to Photos" : "Save to Files";
        String warning = L10n.t("Saved copies outside Independent will remain.")
                + (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                    ? "\n" + L10n.t("On this Android version, choose a folder in Files. This does not add the photo to your gallery.")
                    : "");
        exportDialog = new AlertDialog.Builder(activity).setTitle(L10n.t(title))
                .setMessage(warning).setNegativeButton(L10n.t("Cancel"), null)
                .setPositiveButton(L10n.t("Save"), (dialog, choice) -> {
                    if (!allowed.getAsBoolean()) return;
                    // Before API 29 the save goes through the EXPORT picker flow. Its
                    // authorization leaves out photoGeneration, so pausing the activity to show
                    // the picker does not cancel it.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                        clearExport();
                        // Cloned because `copy` is zeroed when this dialog dismisses after the
                        // click.
                        exportBytes = copy.clone();
                        exportAllowed = () -> !closed && identity == AppState.epoch()
                                && clock.getAsLong() < expiresAt;
                        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                                .setType(photoMime(imageType)).addCategory(Intent.CATEGORY_OPENABLE)
                                .putExtra(Intent.EXTRA_TITLE, AttachmentCrypto.safeFilename(filename));
                        try {
                            activity.startActivityForResult(intent, EXPORT);
                        } catch (Exception exception) {
                            clearExport();
                            error(exception);
                        }
                        return;
                    }
                    // The io task gets its own clone, zeroed in its finally block, since `copy` is
                    // wiped on dismiss while the write may still be running.
                    byte[] destinationCopy = copy.clone();
                    io.execute(() -> {
                        try {
                            PhotoExport.write(destinationCopy, new PhotoExport.Sink() {
                                Uri pending;

                                @Override
                                public OutputStream create() throws Exception {
                                    // Checked before inserting the MediaStore row and again before
                                    // opening the stream, so a revocation in between stops the
                                    // write early.
                                    PhotoExport.check(allowed);
                                    ContentValues values = new ContentValues();
                                    values.put(MediaStore.Images.Media.DISPLAY_NAME,
                                            AttachmentCrypto.safeFilename(filename));
                                    values.put(MediaStore.Images.Media.MIME_TYPE,
                                            photoMime(imageType));
                                    values.put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/Independent");
                                    // IS_PENDING 1 keeps the new image entry hidden from other
                                    // apps until commit clears it.
                                    values.put(MediaStore.Images.Media.IS_PENDING, 1);
                                    pending = activity.getContentResolver().insert(
                                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                                    if (pending == null) throw new IOException("Unable to create photo");
                                    PhotoExport.check(allowed);
                                    return activity.getContentResolver().openOutputStream(pending, "w");
                                }

                                @Override
                                public void commit() throws Exception {
                                    // Publishing happens under the same AppState lock as the
                                    // check, so the authorization cannot change between the check
                                    // and the update; anything other than exactly one updated row
                                    // is an error.
                                    synchronized (AppState.class) {
                                        PhotoExport.check(allowed);
                                        ContentValues values = new ContentValues();
                                        values.put(MediaStore.Images.Media.IS_PENDING, 0);
                                        if (activity.getContentResolver().update(pending, values, null, null) != 1)
                                            throw new IOException("Unable to publish photo");
                                    }
                                }

                                @Override
                                public void rollback() throws Exception {
                                    // Remove the pending entry.
                                    if (pending != null) activity.getContentResolver().delete(pending, null, null);
                                }
                            }, allowed);
                            main.post(() -> {
                                if (allowed.getAsBoolean()) Toast.makeText(activity,
                                        L10n.t("Photo saved to your library."),
                                        Toast.LENGTH_SHORT).show();
                            });
                        } catch (Exception exception) {
                            main.post(() -> {
                                if (allowed.getAsBoolean()) error(exception);
                            });
                        } finally {
                            Arrays.fill(destinationCopy, (byte) 0);
                        }
                    });
                }).create();
        exportDialog.setOnDismissListener(dialog -> Arrays.fill(copy, (byte) 0));
        secureShow(exportDialog);
    }

    /**
     * Maps the detected type by substring after lowercasing, and anything unmatched becomes JPEG.
     * For example, "PNG" becomes "png" and maps to image/png, while "jpg" or an unknown label maps
     * to image/jpeg.
     */
    static String photoMime(String detectedType) {
        String type = detectedType.toLowerCase(Locale.ROOT);
        return type.contains("png") ? "image/png" : type.contains("gif") ? "image/gif"
                : type.contains("webp") ? "image/webp" : type.contains("heic") ? "image/heic" : "image/jpeg";
    }

    /**
     * Zeroes the held export copy before dropping the reference.
     */
    void wipeExportBytes() {
        if (exportBytes != null) {
            Arrays.fill(exportBytes, (byte) 0);
            exportBytes = null;
        }
    }

    void clearExport() {
        // The increment turns off leases from earlier export dialogs, and the always-false
        // supplier blocks any EXPORT result that is still outstanding.
        exportGeneration++;
        wipeExportBytes();
        exportAllowed = () -> false;
    }

    void voice() {
        // Without microphone permission this only asks for it; onRequestPermissionsResult opens
        // the recorder once the permission is granted.
        if (activity.checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            activity.requestPermissions(new String[]{android.Manifest.permission.RECORD_AUDIO}, AUDIO_PERMISSION);
            return;
        }
        showRecorder();
    }

    /** Resumes actions deferred by the system permission dialog. */
    void onRequestPermissionsResult(int request, String[] names, int[] results) {
        // Checks the current permission state rather than the results array, and does nothing
        // after close.
        if (closed) return;
        if (request == CAMERA_PERMISSION) {
            if (activity.checkSelfPermission(android.Manifest.permission.CAMERA)
                    == android.content.pm.PackageManager.PERMISSION_GRANTED) camera();
            else host.error(L10n.t("Allow camera access in device settings to take a photo."));
        } else if (request == AUDIO_PERMISSION) {
            if (activity.checkSelfPermission(android.Manifest.permission.RECORD_AUDIO)
                    == android.content.pm.PackageManager.PERMISSION_GRANTED) showRecorder();
            else host.error(L10n.t("Allow microphone access in device settings to record a voice message."));
        } else if (request == LOCATION_PERMISSION) {
            if (hasLocation()) startLocation();
            else host.error(L10n.t("Allow location access in device settings to share your location."));
        }
    }

    VoiceComposer composer() {
        // The composer is enabled only while this controller is open and the supplier from
        // holdButton returns true. That field is read on every check, so a later holdButton call
        // changes its behaviour.
        if (voiceComposer == null) voiceComposer = new VoiceComposer(activity,
                () -> !closed && voiceEnabled.getAsBoolean(), new VoiceComposer.Host() {
            @Override
            public void status(String value) {
                if (voiceStatus != null) voiceStatus.accept(value);
            }

            @Override
            public void beforeRecording() {
                // Starting a recording first closes any preview or playback, then runs the
                // beforeVoice hook if one is set.
                dismissPreviews();
                if (beforeVoice != null) beforeVoice.run();
            }

            @Override
            public void draft(byte[] data, String name, String kind, double seconds) {
                host.draft(data, name, kind, seconds);
            }

            @Override
            public void accessibleRecorder() {
                voiceComposer.showAccessible();
            }

            @Override
            public void requestPermission() {
                // Uses AUDIO_PERMISSION so the answer reaches onRequestPermissionsResult, which
                // then opens the accessible recorder.
                activity.requestPermissions(new String[]{android.Manifest.permission.RECORD_AUDIO}, AUDIO_PERMISSION);
            }

            @Override
            public void error(String message) {
                host.error(message);
            }
        });
        return voiceComposer;
    }

    Button holdButton(BooleanSupplier enabled, Consumer<String> status) {
        // Stored before the composer is created, because the composer's callbacks read these
        // fields.
        this.voiceStatus = status;
        this.voiceEnabled = enabled;
        return composer().button();
    }

    void showRecorder() { composer().showAccessible(); }

    void finishRecording() {
        if (recorder == null) return;
        // Elapsed seconds capped at 600. For example, a start at 5,000 ms with a stop at 12,500 ms
        // gives 7.5 s.
        double duration = Math.min(600, (SystemClock.elapsedRealtime() - started) / 1000.0);
        try {
            recorder.stop();
            recorder.release();
            recorder = null;
            File file = voiceFile;
            voiceFile = null;
            // Each exit path clears recorder and voiceFile before the async read, so stopVoice
            // cannot delete the file that is being read.
            int token = epoch;
            io.execute(() -> {
                try {
                    byte[] data = AttachmentTransfer.read(new FileInputStream(file),
                            AttachmentCrypto.LIMIT, null);
                    main.post(() -> {
                        // Math.max keeps the duration above zero, e.g. an immediate stop still
                        // drafts 0.001 s.
                        if (!closed && token == epoch) host.draft(data, "Voice.m4a", "voice", Math.max(0.001, duration));
                        else Arrays.fill(data, (byte) 0);
                    });
                } catch (Exception exception) {
                    main.post(() -> error(exception));
                } finally {
                    file.delete();
                }
            });
            if (recordDialog != null) recordDialog.dismiss();
        } catch (Exception exception) {
            // If stop or release throws, stopVoice releases whatever recorder is left and deletes
            // the recording file.
            error(exception);
            stopVoice();
        }
    }

    void stopVoice() {
        if (recorder != null) {
            // stop can throw, e.g. when nothing was recorded; the exception is ignored so release
            // and file deletion still run.
            try { recorder.stop(); } catch (Exception ignored) {}
            recorder.release();
            recorder = null;
        }
        if (voiceFile != null) {
            voiceFile.delete();
            voiceFile = null;
        }
    }

    static boolean isVideo(JSONObject attachment) {
        // Matches the lowercased filename's extension, so "Clip.MOV" counts as video. A missing
        // filename becomes "" and is not a video.
        return attachment.optString("filename", "").toLowerCase(Locale.ROOT)
                .matches(".*\\.(mp4|m4v|mov|webm|3gp|mkv)$");
    }

    static boolean isAudio(JSONObject attachment) {
        String filename = attachment.optString("filename", "").toLowerCase(Locale.ROOT);
        // Voice messages count as audio because of their kind, whatever their filename.
        return "voice".equals(attachment.optString("kind"))
                || filename.matches(".*\\.(m4a|aac|mp3|wav|ogg|flac)$");
    }

    void preview(byte[] bytes, JSONObject attachment, long expiresAt, LongSupplier clock) {
        if (closed || clock.getAsLong() >= expiresAt) {
            host.error(L10n.t("This message has expired."));
            return;
        }
        // Closes any earlier preview first, since each of them holds decrypted data in a dialog or
        // player.
        dismissPreviews();
        try {
            AttachmentCrypto.validate(attachment);
            String name = attachment.getString("filename");
            // Video and audio go to MediaPlayback, attachments with an imageType go to the photo
            // viewer, and everything else gets an informational dialog.
            if (isVideo(attachment) || isAudio(attachment)) {
                playback = new MediaPlayback(activity, () -> {}, host::error);
                playback.show(bytes, name, isVideo(attachment), expiresAt, clock);
            } else if (attachment.has("imageType")) previewPhoto(bytes, expiresAt, clock);
            else {
                fileDialog = new AlertDialog.Builder(activity).setTitle(name)
                        .setMessage(L10n.t("Preview is unavailable for this format. You can save a copy separately."))
                        .setNegativeButton(L10n.t("Close"), null).create();
                secureShow(fileDialog);
            }
            // Close the preview once the controller closes or the deadline passes.
            previewExpiry = new Runnable() {
                @Override
                public void run() {
                    // Polls every 200 ms by rescheduling itself; after close or the deadline it
                    // closes all previews instead.
                    if (!closed && clock.getAsLong() < expiresAt) main.postDelayed(this, 200);
                    else dismissPreviews();
                }
            };
            main.postDelayed(previewExpiry, 200);
        } catch (Exception exception) {
            dismissPreviews();
            error(exception);
        }
    }

    void play(byte[] data) {
        dismissPreviews();
        try {
            playback = new MediaPlayback(activity, () -> {}, host::error);
            // A voice message plays with no deadline, using the system clock.
            playback.show(data, L10n.t("Voice message"), false, Long.MAX_VALUE, System::currentTimeMillis);
        } catch (Exception exception) {
            stopPlayback();
            error(exception);
        }
    }

    void dismissPreviews() {
        // Cancels the expiry poll before closing playback and dialogs, so the poll does not run
        // against previews that are already gone.
        if (previewExpiry != null) main.removeCallbacks(previewExpiry);
        previewExpiry = null;
        stopPlayback();
        if (imageDialog != null) imageDialog.dismiss();
        if (fileDialog != null) fileDialog.dismiss();
    }

    void previewPhoto(byte[] data, long expiresAt, LongSupplier clock) {
        // Declared outside the try so the catch can recycle a bitmap that was decoded before the
        // failure.
        Bitmap bitmap = null;
        try {
            bitmap = PrivatePhotoBitmap.decode(data);
            // Checked again after decoding, since decoding may take long enough for the message to
            // expire or the controller to close.
            if (closed || clock.getAsLong() >= expiresAt) {
                bitmap.recycle();
                return;
            }
            ChannelPhotoViewer.ZoomImage image = new ChannelPhotoViewer.ZoomImage(activity, bitmap);
            // Minimum height is 70% of the screen height, e.g. 2,400 px gives 1,680 px.
            image.setMinimumHeight((int) (activity.getResources().getDisplayMetrics().heightPixels * 0.7));
            // Release the viewer and recycle the bitmap when the dialog is dismissed.
            Bitmap decoded = bitmap;
            imageDialog = new AlertDialog.Builder(activity).setView(image)
                    .setNegativeButton(L10n.t("Close"), null).create();
            imageDialog.setOnDismissListener(dialog -> {
                image.release();
                if (!decoded.isRecycled()) decoded.recycle();
            });
            secureShow(imageDialog);
        } catch (Exception exception) {
            if (bitmap != null && !bitmap.isRecycled()) bitmap.recycle();
            error(exception);
        }
    }
    /**
     * Closes the MediaPlayback preview and releases any raw MediaPlayer; calling it with nothing
     * active has no effect.
     */
    void stopPlayback() {
        if (playback != null) {
            playback.close();
            playback = null;
        }
        if (player != null) {
            player.release();
            player = null;
        }
    }

    boolean hasLocation() {
        // Either coarse or fine location permission is enough to start updates.
        return activity.checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) == android.content.pm.PackageManager.PERMISSION_GRANTED
                || activity.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) == android.content.pm.PackageManager.PERMISSION_GRANTED;
    }

    void location() {
        new AlertDialog.Builder(activity).setTitle(L10n.t("Share location"))
                .setMessage(L10n.t("Check your location before sending it. This does not enable live location sharing."))
                .setNegativeButton(L10n.t("Cancel"), null)
                .setPositiveButton(L10n.t("Get current location"), (dialog, choice) -> {
                    // The location is requested only after the user confirms this dialog; if
                    // permission is missing, the result resumes through LOCATION_PERMISSION.
                    if (hasLocation()) startLocation();
                    else activity.requestPermissions(new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION,
                            android.Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_PERMISSION);
                }).show();
    }

    void startLocation() {
        // Removes any previous listener and timeout so that only one request is active.
        stopLocation();
        try {
            locations = (LocationManager) activity.getSystemService(Activity.LOCATION_SERVICE);
            listener = new LocationListener() {
                @Override public void onLocationChanged(Location location) {
                    // Ignores fixes with no accuracy or older than 30 s, measured on the
                    // elapsed-realtime clock in nanoseconds. A cached fix from 45 s ago differs by
                    // 45,000,000,000 ns and is skipped.
                    if (location == null || !location.hasAccuracy()
                            || SystemClock.elapsedRealtimeNanos() - location.getElapsedRealtimeNanos()
                            > 30_000_000_000L) return;
                    // The first acceptable fix stops further updates and cancels the timeout, so
                    // only one dialog appears.
                    stopLocation();
                    try {
                        JSONObject value = new JSONObject()
                                .put("latitude", location.getLatitude())
                                .put("longitude", location.getLongitude())
                                .put("accuracyMeters", location.getAccuracy())
                                .put("capturedAt", Math.max(0L, location.getTime()));
                        validateLocation(value);
                        locationDialog = new AlertDialog.Builder(activity).setTitle(L10n.t("Shared location"))
                                .setMessage(String.format(L10n.locale, "%.5f, %.5f", location.getLatitude(),
                                        location.getLongitude()) + "\n"
                                        + L10n.f("Accuracy: about %@ m", L10n.number(Math.round(location.getAccuracy()))))
                                .setNegativeButton(L10n.t("Cancel"), null)
                                .setPositiveButton(L10n.t("Use location"), (dialog, choice) -> host.location(value))
                                .create();
                        secureShow(locationDialog);
                    } catch (Exception exception) { error(exception); }
                }
                @Override public void onStatusChanged(String provider, int status, Bundle extras) {}
                @Override public void onProviderEnabled(String provider) {}
                @Override public void onProviderDisabled(String provider) {}
            };
            boolean requested = false;
            // Registers each enabled provider among GPS and network. A SecurityException skips
            // just that provider.
            for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                if (!locations.isProviderEnabled(provider)) continue;
                try {
                    // Requests updates at most every 1,000 ms with no minimum distance, delivered
                    // on the main looper, so the listener and the dialog run on the UI thread.
                    locations.requestLocationUpdates(provider, 1000, 0, listener, Looper.getMainLooper());
                    requested = true;
                } catch (SecurityException ignored) {}
            }
            // If no provider could be registered, the catch below cleans up and reports this
            // message.
            if (!requested) throw new IOException("Enable location in device settings.");
            locationTimeout = () -> {
                stopLocation();
                host.error(L10n.t("Your location could not be found. Try again outdoors or near a window."));
            };
            // Gives up after 30 s, removing the listener and telling the host.
            main.postDelayed(locationTimeout, 30_000);
        } catch (Exception exception) {
            stopLocation();
            error(exception);
        }
    }

    static void validateLocation(JSONObject value) throws Exception {
        double latitude = value.getDouble("latitude");
        double longitude = value.getDouble("longitude");
        double accuracy = value.getDouble("accuracyMeters");
        // Rejects non-finite values, latitude outside ±90, longitude outside ±180, accuracy below
        // 0 or above 10,000,000 m, and a negative capture time. For example, latitude 91 throws.
        if (!Double.isFinite(latitude) || !Double.isFinite(longitude)
                || !Double.isFinite(accuracy) || latitude < -90 || latitude > 90
                || longitude < -180 || longitude > 180 || accuracy < 0 || accuracy > 10_000_000
                || value.getLong("capturedAt") < 0)
            throw new SecurityException(L10n.t("The shared location is invalid."));
    }

    void stopLocation() {
        // Idempotent: it cancels the timeout and removes the listener only when they exist.
        if (locationTimeout != null) main.removeCallbacks(locationTimeout);
        locationTimeout = null;
        if (locations != null && listener != null) locations.removeUpdates(listener);
        locations = null;
        listener = null;
    }

    void onPause() {
        // Turns off any savePhoto authorization created before this call. Export bytes and
        // authorization and the camera capture are left in place, so a picker or camera result can
        // still complete; close clears them.
        photoGeneration++;
        if (voiceComposer != null) voiceComposer.onPause();
        stopVoice();
        dismissPreviews();
        stopLocation();
        if (recordDialog != null) recordDialog.dismiss();
        if (playDialog != null) playDialog.dismiss();
        if (imageDialog != null) imageDialog.dismiss();
        // Dismissing the export dialog zeroes its copy through its dismiss listener.
        if (exportDialog != null) exportDialog.dismiss();
        if (locationDialog != null) locationDialog.dismiss();
    }

    void close() {
        if (voiceComposer != null) {
            voiceComposer.close();
            voiceComposer = null;
        }
        // Setting closed and bumping epoch before teardown makes any result that is still pending
        // discard its data instead of drafting it.
        closed = true;
        epoch++;
        onPause();
        clearExport();
        clearCamera();
        // shutdownNow interrupts the running io task and drops queued ones. The following call
        // then removes every callback and message still queued on the main handler.
        io.shutdownNow();
        main.removeCallbacksAndMessages(null);
    }
}
