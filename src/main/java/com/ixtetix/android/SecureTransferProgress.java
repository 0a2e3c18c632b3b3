/*
 * Shows a screenshot-protected modal progress dialog for one attachment transfer and ties its
 * lifetime to the transfer's handle. It is built and closed on the main thread; the transfer
 * reports through progress() from any thread and hands over its outcome through deliver. The
 * dialog stays live only while valid() holds, and closing it by Cancel, back or an invalid state
 * cancels the handle.
 */
package com.ixtetix.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.text.NumberFormat;
import java.util.function.BooleanSupplier;

final class SecureTransferProgress implements AutoCloseable {
    final AttachmentTransfer.Handle handle = new AttachmentTransfer.Handle();
    private final BooleanSupplier ready;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A second handler on the same looper keeps completions posted by deliver out of reach of
     * main.removeCallbacksAndMessages, so closing drops pending progress updates but never a
     * queued outcome.
     */
    private final Handler completions = new Handler(Looper.getMainLooper());
    private final ProgressBar bar;
    private final TextView label;
    private final AlertDialog dialog;
    private boolean closed;

    SecureTransferProgress(Activity activity, String title, BooleanSupplier ready) {
        requireMain();
        this.ready = ready;
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(32, 24, 32, 24);
        bar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        bar.setMax(1000);
        label = new TextView(activity);
        label.setText("0%");
        layout.addView(bar);
        layout.addView(label);
        dialog = new AlertDialog.Builder(activity)
            .setTitle(title)
            .setView(layout)
            .setNegativeButton(L10n.t("Cancel"), (d, w) -> close())
            .create();
        dialog.setOnCancelListener(d -> close());
        if (dialog.getWindow() != null) dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        // If the transfer is already stale or not ready, the dialog is never shown and the handle
        // is cancelled at once.
        if (!valid()) {
            close();
            return;
        }
        dialog.show();
        if (dialog.getWindow() != null) dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
    }

    private static void requireMain() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Main thread required");
        }
    }

    private boolean valid() {
        return !closed && !handle.cancelled && handle.epoch == AppState.epoch() && ready.getAsBoolean();
    }

    AttachmentTransfer.Progress progress() {
        return (completed, total) -> {
            // Checked before posting so a stale transfer stops queueing UI work; valid() is
            // checked again on the main thread.
            if (handle.cancelled || handle.epoch != AppState.epoch()) return;
            main.post(() -> {
                if (!valid()) {
                    close();
                    return;
                }
                // Scales to tenths of a percent, clamped to 0..1000: completed 512 of total 2048
                // gives 250, shown as 25%; a zero or negative total shows 0.
                int progress = total <= 0 ? 0 : (int) Math.min(1000, Math.max(0, completed * 1000 / total));
                bar.setProgress(progress);
                label.setText(NumberFormat.getPercentInstance(L10n.locale).format(progress / 1000d));
            });
        };
    }

    void deliver(Runnable success) {
        deliver(success, () -> {});
    }

    void deliver(Runnable success, Runnable invalid) {
        completions.post(() -> {
            if (!valid()) {
                close();
                invalid.run();
                return;
            }
            // Marks closed without cancelling the handle because the transfer finished, so later
            // close calls do nothing.
            closed = true;
            main.removeCallbacksAndMessages(null);
            dialog.dismiss();
            success.run();
        });
    }

    @Override
    public void close() {
        requireMain();
        if (closed) return;
        closed = true;
        main.removeCallbacksAndMessages(null);
        dialog.dismiss();
        handle.cancel();
    }
}
