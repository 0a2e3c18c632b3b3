/*
 * Builds the lock, PIN setup and security settings screens in code on an Activity and sends each
 * action to SecurityController on the shared SecurityBridge executor. base replaces the whole
 * content view and bumps a screen counter; run captures that counter so a result arriving after
 * navigation or dispose is dropped. The busy flag lets only one job run at a time, and on success
 * the opened callback decides what the app shows next. Status and errors appear in a text view
 * under each title.
 */
package com.ixtetix.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.concurrent.ExecutorService;

final class SecurityScreen {
    interface Job { void run() throws Exception; }

    private final Activity activity;
    private final SecurityController security;
    private final Runnable opened;
    private LinearLayout panel;
    private TextView error;
    /**
     * Set and cleared on the UI thread; while true, every button click is ignored.
     */
    private boolean busy = false;
    private boolean alive = true;
    /**
     * Generation counter compared by run's callback to detect that the screen it started from is
     * gone.
     */
    private long screen = 0;
    private static final ExecutorService work = SecurityBridge.work;

    SecurityScreen(Activity activity, SecurityController security, Runnable opened) {
        this.activity = activity;
        this.security = security;
        this.opened = opened;
    }

    /** Stops further jobs and invalidates callbacks that may have been queued by a job
     * that started earlier. */
    void dispose() {
        alive = false;
        screen += 1L;
    }

    private void base(String title) {
        // The previous screen's views are discarded, so pending results for them must no longer
        // match.
        screen += 1L;
        panel = new LinearLayout(activity);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setBackgroundColor(Appearance.bg());
        int padding = (int) (24 * activity.getResources().getDisplayMetrics().density);
        panel.setPadding(padding, padding, padding, padding);
        final int side = padding;
        // Adds the system bar insets to the fixed padding; for example at density 2.0 padding is
        // 48 px, and a 60 px top inset gives 108 px at the top.
        panel.setOnApplyWindowInsetsListener((v, insets) -> {
            v.setPadding(side, insets.getSystemWindowInsetTop() + side, side,
                insets.getSystemWindowInsetBottom() + side);
            return insets;
        });
        ScrollView root = new ScrollView(activity);
        root.setFillViewport(true);
        root.addView(panel);
        activity.setContentView(root);
        text(title, 26);
        // Empty line reused for the progress text, error messages and clearing after success.
        error = text("", 15);
    }

    private TextView text(String value, int size) {
        TextView view = new TextView(activity);
        view.setText(L10n.t(value));
        view.setTextColor(Appearance.ink());
        view.setTextSize(size);
        view.setPadding(0, 10, 0, 10);
        panel.addView(view);
        return view;
    }

    private EditText pin(String hint) {
        EditText field = new EditText(activity);
        field.setHint(L10n.t(hint));
        field.setTextColor(Appearance.ink()); field.setHintTextColor(Appearance.muted());
        field.setSingleLine(true); field.setInputType(android.text.InputType.TYPE_CLASS_NUMBER
            | android.text.InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        field.setTransformationMethod(android.text.method.PasswordTransformationMethod.getInstance());
        // The four-character limit matches validPIN; autofill is turned off for PIN fields.
        field.setFilters(new android.text.InputFilter[]{new android.text.InputFilter.LengthFilter(4)});
        field.setImportantForAutofill(android.view.View.IMPORTANT_FOR_AUTOFILL_NO);
        panel.addView(field); return field;
    }

    private void button(String label, Runnable action) {
        Button button = new Button(activity); button.setText(L10n.t(label));
        button.setTextColor(Appearance.accent()); button.setAllCaps(false);
        button.setOnClickListener(v -> { if (!busy) action.run(); });
        panel.addView(button);
    }

    /**
     * The job runs on the worker thread and the outcome is applied on the UI thread. busy is
     * cleared before the staleness check, so even a dropped result frees the screen for new jobs.
     * On failure the exception message is shown, or a generic one when it is null, and done is
     * skipped.
     */
    private void run(Job job, Runnable done) {
        if (busy || !alive) return;
        busy = true; error.setText(L10n.t("Checking…"));
        final long shown = screen;
        work.execute(() -> {
            Exception failure = null;
            try { job.run(); } catch (Exception exception) { failure = exception; }
            final Exception result = failure;
            activity.runOnUiThread(() -> {
                busy = false;
                if (!alive || activity.isFinishing() || activity.isDestroyed() || shown != screen) return;
                error.setText(result == null ? L10n.t("") : L10n.t(
                    result.getMessage() == null ? L10n.t("Unable to complete the operation. Try again.") : result.getMessage()));
                if (result == null) done.run();
            });
        });
    }

    void showGate(boolean setup) {
        // With no PIN stored the gate becomes first-time setup.
        if (setup) { setup(true); return; }
        base(L10n.t("Enter passcode"));
        EditText input = pin(L10n.t("Enter passcode"));
        button(L10n.t("Unlock"), () -> {
            String value = input.getText().toString();
            // The field is emptied before the job runs so the PIN does not stay on screen; WRONG
            // is turned into an exception so run shows it and skips opened.
            input.setText(L10n.t(""));
            run(() -> { if (security.submit(value) == SecurityController.Result.WRONG) throw new SecurityException(L10n.t("Incorrect password.")); }, opened);
        });
    }

    void setup(boolean first) {
        base(L10n.t(first ? "App passwords" : "Change passwords"));
        text("The normal password opens your chats. The emergency password permanently deletes your chats on this device and requests deletion for both participants. Offline requests are sent when the app can reconnect. Both participants need an updated app. Copies saved outside Independent remain.", 15);
        // Only a change asks for the current PIN; first setup passes an empty string that
        // configure does not check.
        EditText current = first ? null : pin(L10n.t("Current password"));
        EditText normal = pin(L10n.t("Normal password")); EditText normalAgain = pin(L10n.t("Repeat normal password"));
        EditText emergency = pin(L10n.t("Emergency password")); EditText emergencyAgain = pin(L10n.t("Repeat emergency password"));
        button(L10n.t("Save"), () -> {
            String normalPin = normal.getText().toString(); String emergencyPin = emergency.getText().toString(); String old = current == null ? "" : current.getText().toString();
            // Repeat mismatches are caught here before any field is cleared, so the user can
            // correct them; digit and distinctness rules are checked by configure.
            if (!normalPin.equals(normalAgain.getText().toString()) || !emergencyPin.equals(emergencyAgain.getText().toString())) { error.setText(L10n.t("Повторённые PIN не совпадают")); return; }
            normal.setText(L10n.t("")); normalAgain.setText(L10n.t("")); emergency.setText(L10n.t("")); emergencyAgain.setText(L10n.t(""));
            if (current != null) current.setText(L10n.t(""));
            run(() -> security.configure(normalPin, emergencyPin, old), opened);
        });
        if (!first) button(L10n.t("Back"), opened);
    }

    void settings(boolean entrySecurity, boolean offline) {
        base(L10n.t("App passwords")); button(L10n.t("Change passwords"), () -> setup(false));
        // Shows the current state; the button below switches to the opposite.
        text(entrySecurity ? "PIN при входе включён" : "PIN при входе выключен", 16);
        button(L10n.t(entrySecurity ? "Disable PIN on entry" : "Enable PIN on entry"), () -> {
            // Opens a separate screen asking for the current PIN, then calls setEntryRequired with
            // the inverted current state.
            base(L10n.t("Current password")); EditText current = pin(L10n.t("Current password"));
            button(L10n.t("Continue"), () -> { String password = current.getText().toString(); current.setText(L10n.t("")); run(() -> security.setEntryRequired(!entrySecurity, password), opened); });
            button(L10n.t("Back"), opened);
        });
        text(offline ? "Удаление при потере сети включено" : "Удаление при потере сети выключено", 16);
        button(L10n.t(offline ? "Disable deletion on network loss" : "Enable deletion on network loss"), () -> {
            // Disabling runs directly, while enabling happens only from the dialog's positive
            // button, which is the only path passing confirmed for enabling.
            if (offline) run(() -> security.setOfflineEnabled(false, true), opened);
            else new AlertDialog.Builder(activity).setTitle(L10n.t("Enable offline deletion?"))
                .setMessage(L10n.t("При потере подключения, в авиарежиме или запуске без сети чаты и ключи на этом устройстве будут удалены без возможности восстановления. Это произойдёт и в метро или туннеле. Внешние копии и публичные публикации останутся. Если приложение приостановлено, проверка выполняется при возвращении."))
                .setNegativeButton(L10n.t("Cancel"), null).setPositiveButton(L10n.t("Enable"), (d, w) -> run(() -> security.setOfflineEnabled(true, true), opened)).show();
        });
        button(L10n.t("Back"), opened);
    }
}
