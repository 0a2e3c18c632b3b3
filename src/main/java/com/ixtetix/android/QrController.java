/*
 * Shows an invitation link as a QR code in a dialog and scans invitation QR codes with the legacy
 * Camera API, reporting results to a Host. Each dialog is built on demand, shown with FLAG_SECURE,
 * and replaced through pause(), which bumps an epoch counter, releases the camera and dismisses
 * the current dialog. A scan records the epoch when it starts. Its surface callbacks, preview
 * frames and decode results compare against that value and do nothing once the epoch has moved on.
 * Frames are decoded one at a time on a single worker thread, and results are posted back to the
 * main thread before the host sees them.
 */
package com.ixtetix.android;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.EncodeHintType;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

final class QrController {
    /**
     * Request code passed to requestPermissions; onRequestPermissionsResult handles only results
     * that carry it.
     */
    static final int CAMERA_PERMISSION = 54232;

    /**
     * The host supplies a readiness check that is consulted before each step, and receives either
     * a decoded link or a user-facing error message.
     */
    interface Host {
        boolean ready();
        void decoded(String url);
        void error(String message);
    }

    private final Activity activity;
    private final Host host;
    /**
     * Carries decode results from the worker back to the UI thread, where dialogs and host
     * callbacks run.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A single worker, so at most one decode runs at once; close() shuts it down.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Set while a frame is being decoded; frames that arrive meanwhile are dropped rather than
     * queued.
     */
    private final AtomicBoolean decoding = new AtomicBoolean();
    /**
     * The open camera, or null; stopCamera() is the only place that releases it and clears the
     * field.
     */
    private Camera camera;
    private AlertDialog dialog;
    private boolean closed = false;
    /**
     * Generation counter that pause() and a current scan dialog's dismissal increment,
     * invalidating callbacks that captured an older value.
     */
    private int epoch = 0;

    QrController(Activity activity, Host host) { this.activity = activity; this.host = host; }

    /**
     * Encodes url into a 768x768 QR bitmap and swaps any open dialog for one that shows it; every
     * failure, including an over-long link, reaches the host as one message.
     */
    void show(String url) {
        if (closed || !host.ready()) return;
        try {
            // The thrown exception lands in the catch below like any other encoding failure.
            if (url.length() > 2048) throw new IllegalArgumentException("Ссылка слишком длинная");
            Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
            hints.put(EncodeHintType.MARGIN, 3); hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            BitMatrix matrix = new QRCodeWriter().encode(url, BarcodeFormat.QR_CODE, 768, 768, hints);
            int[] pixels = new int[768 * 768];
            // Row-major copy where pixel (x, y) goes to y * 768 + x, so x=5, y=2 gives index 1541.
            for (int y = 0; y < 768; y++) for (int x = 0; x < 768; x++) pixels[y * 768 + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            Bitmap bitmap = Bitmap.createBitmap(pixels, 768, 768, Bitmap.Config.ARGB_8888);
            ImageView view = new ImageView(activity); view.setImageBitmap(bitmap); view.setAdjustViewBounds(true); view.setPadding(12, 12, 12, 12);
            // Reached only after encoding succeeds, so a failed encode leaves any existing dialog
            // open.
            pause();
            dialog = new AlertDialog.Builder(activity).setTitle(L10n.t("Independent one-time invitation QR code")).setView(view).setNegativeButton(L10n.t("Close"), null).create();
            // Clears the view and recycles the bitmap as soon as the dialog closes, freeing its
            // pixel memory.
            dialog.setOnDismissListener(d -> { view.setImageDrawable(null); bitmap.recycle(); });
            secureShow();
        } catch (Exception ignored) { host.error(L10n.t("QR code unavailable. Use the Share menu to send the link.")); }
    }

    /**
     * Opens the scanner dialog, or first asks for camera permission; once permission is granted,
     * onRequestPermissionsResult calls scan again.
     */
    void scan() {
        if (closed || !host.ready()) return;
        if (activity.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            activity.requestPermissions(new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION); return;
        }
        pause();
        // Captured after pause(), so this scan's callbacks match epoch until the next pause() or
        // until its dialog closes.
        int generation = epoch;
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView text = new TextView(activity);
        text.setText(L10n.t("Point the camera at an Independent invitation QR code"));
        text.setTextColor(Appearance.ink()); layout.setBackgroundColor(Appearance.bg()); text.setPadding(20, 16, 20, 16);
        layout.addView(text);
        SurfaceView surface = new SurfaceView(activity);
        // The preview is 360 dp tall, converted to pixels by screen density, so a density of 2.0
        // gives 720 px.
        layout.addView(surface, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int)(360 * activity.getResources().getDisplayMetrics().density)));
        dialog = new AlertDialog.Builder(activity).setTitle(L10n.t("Scan invitation")).setView(layout).setNegativeButton(L10n.t("Cancel"), null).create();
        // Closing this scan's dialog (Cancel) also ends its epoch, so a frame still decoding
        // delivers nothing.
        dialog.setOnDismissListener(d -> { stopCamera(); if (generation == epoch) epoch++; });
        // The camera opens only once the preview surface exists, because setPreviewDisplay needs a
        // live holder.
        surface.getHolder().addCallback(new SurfaceHolder.Callback() {
            public void surfaceCreated(SurfaceHolder holder) {
                // A surface created after this scan was paused, dismissed or closed must not open
                // the camera.
                if (generation != epoch || closed || !host.ready()) return;
                try {
                    camera = Camera.open(); Camera.Parameters params = camera.getParameters();
                    Camera.Size best = null;
                    for (Camera.Size candidate : params.getSupportedPreviewSizes()) {
                        // Keeps the smallest supported size of at least 480x320 to keep frames
                        // cheap to decode: among 320x240, 640x480 and 1280x720 it picks 640x480.
                        // If no size qualifies, the default stays.
                        if (candidate.width >= 480 && candidate.height >= 320 && (best == null || candidate.width * candidate.height < best.width * best.height)) best = candidate;
                    }
                    if (best != null) params.setPreviewSize(best.width, best.height);
                    if (params.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                    // NV21 puts the full luminance plane first, which is what the decoder reads
                    // from the start of each frame.
                    params.setPreviewFormat(ImageFormat.NV21);
                    camera.setParameters(params);
                    camera.setDisplayOrientation(orientation());
                    camera.setPreviewDisplay(holder);
                    // Each frame carries this scan's generation, so frame() ignores frames from a
                    // stale scan.
                    camera.setPreviewCallback((data, cam) -> frame(data, cam, generation));
                    camera.startPreview();
                } catch (Exception e) { stopCamera(); host.error(L10n.t("Camera unavailable. You can paste the link manually.")); }
            }
            public void surfaceChanged(SurfaceHolder h, int format, int width, int height) {}
            // Releases the camera only while this scan is current; after a newer scan starts, the
            // camera field may belong to that scan.
            public void surfaceDestroyed(SurfaceHolder h) { if (generation == epoch) stopCamera(); }
        });
        secureShow();
    }

    /**
     * Returns the rotation for setDisplayOrientation: the back camera's sensor orientation minus
     * the display rotation.
     */
    private int orientation() {
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        int degrees = rotation == android.view.Surface.ROTATION_90 ? 90 : rotation == android.view.Surface.ROTATION_180 ? 180 : rotation == android.view.Surface.ROTATION_270 ? 270 : 0;
        // Camera.open() opens the first back-facing camera, whose id need not be 0.
        Camera.CameraInfo info = new Camera.CameraInfo();
        // Walks ids downward, so the lowest-id back camera is the one kept; with no back camera,
        // orientation stays 0.
        for (int id = Camera.getNumberOfCameras() - 1; id >= 0; id--) { Camera.CameraInfo each = new Camera.CameraInfo(); Camera.getCameraInfo(id, each); if (each.facing == Camera.CameraInfo.CAMERA_FACING_BACK) info = each; }
        // Adding 360 keeps the result non-negative: sensor 90 with display 270 gives (90 - 270 +
        // 360) % 360 = 180, and sensor 90 with display 0 gives 90.
        return (info.orientation - degrees + 360) % 360;
    }

    private void frame(byte[] data, Camera frameCamera, int generation) {
        // compareAndSet claims the single decode slot; if another frame is still decoding, this
        // one is dropped.
        if (closed || generation != epoch || !host.ready() || !decoding.compareAndSet(false, true)) return;
        try {
            // The worker gets its own clone of the frame, which the finally block below zeroes
            // before freeing the decode slot.
            Camera.Size size = frameCamera.getParameters().getPreviewSize(); byte[] copy = data.clone();
            io.execute(() -> {
                try {
                    Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class); hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
                    Result result = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new PlanarYUVLuminanceSource(copy, size.width, size.height, 0, 0, size.width, size.height, false))), hints);
                    // Over-long text throws and is swallowed like a failed decode, so scanning
                    // simply continues with later frames.
                    String url = result.getText(); if (url.length() > 2048) throw new IllegalArgumentException();
                    main.post(() -> {
                        // Checked again on the main thread, because the scan may have been
                        // cancelled or replaced while decoding ran.
                        if (closed || generation != epoch || !host.ready()) return;
                        // Ends the scan before the host acts, so results from any frames still
                        // queued are discarded.
                        pause();
                        AppLinks.Kind kind = AppLinks.kind(url);
                        // Only personal or group invitation links reach decoded; any other text
                        // ends the scan with an error.
                        if (kind == AppLinks.Kind.PERSONAL || kind == AppLinks.Kind.GROUP) host.decoded(url);
                        else host.error(L10n.t("Invalid invitation link."));
                    });
                } catch (Exception ignored) {
                } finally { Arrays.fill(copy, (byte) 0); decoding.set(false); }
            });
        } catch (Exception e) { decoding.set(false); }
    }

    /**
     * Returns true only for this controller's request code, so the caller can route other results
     * elsewhere.
     */
    boolean onRequestPermissionsResult(int requestCode, int[] grants) {
        if (requestCode != CAMERA_PERMISSION) return false;
        // An empty grants array is treated as a denial.
        if (grants.length > 0 && grants[0] == PackageManager.PERMISSION_GRANTED) { if (host.ready()) scan(); }
        else host.error(L10n.t("Allow camera access in device settings or paste the link manually."));
        return true;
    }

    /**
     * The flag is added after show(), when the dialog's window exists; FLAG_SECURE keeps the QR
     * code and the preview out of screenshots.
     */
    private void secureShow() {
        dialog.show();
        if (dialog.getWindow() != null) dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
    }

    /**
     * Can be called repeatedly: stopping the preview is best-effort, then the camera is released
     * and the field is cleared.
     */
    private void stopCamera() {
        if (camera != null) {
            try { camera.setPreviewCallback(null); camera.stopPreview(); } catch (Exception ignored) {}
            camera.release(); camera = null;
        }
    }

    void pause() {
        epoch++; stopCamera();
        // The field is cleared before dismiss(), so the scan listener finds the epoch already
        // advanced and does not bump it a second time.
        if (dialog != null) { AlertDialog current = dialog; dialog = null; current.dismiss(); }
    }

    /**
     * Permanent: every entry point returns early afterwards, queued decode tasks are discarded and
     * results already posted are removed.
     */
    void close() { closed = true; pause(); io.shutdownNow(); main.removeCallbacksAndMessages(null); }
}
