package com.ixtetix.android;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowLooper;

/** Drives the app as a person would: starts MainActivity, waits for background work, reads, types and taps. */
final class Ui {
    /** Robolectric keeps one class loader for many tests; the app's process-wide state starts afresh for each. */
    static void freshProcess() throws Exception {
        keystore.DeviceKeyStore.install();
        set(AppState.class, "state", null); set(AppState.class, "vault", null); set(SecurityBridge.class, "controller", null);
        // The phone is online, as a phone with a working connection reports it.
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities internet = ShadowNetworkCapabilities.newInstance(); Shadows.shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        Shadows.shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), internet);
        set(AndroidPush.class, "token", null); set(AndroidPush.class, "checkAfter", 0L); set(AndroidPush.class, "requestingToken", false); set(AndroidPush.class, "syncing", false); get(AndroidPush.class, "nextAttempt", java.util.Map.class).clear();
    }
    static <T> T get(Class<?> type, String name, Class<T> kind) throws Exception { Field field = type.getDeclaredField(name); field.setAccessible(true); return kind.cast(field.get(null)); }
    static void set(Class<?> type, String name, Object value) throws Exception { Field field = type.getDeclaredField(name); field.setAccessible(true); field.set(null, value); }

    static ActivityController<MainActivity> controller;
    static MainActivity start() { return start(new Intent(Intent.ACTION_MAIN)); }
    static MainActivity start(Intent intent) { controller = Robolectric.buildActivity(MainActivity.class, intent).setup().windowFocusChanged(true); settle(); return controller.get(); }
    /** Leaves the app and comes back, as a person switching apps does. */
    static void leaveAndReturn() { controller.pause().stop(); settle(); controller.restart().start().resume().windowFocusChanged(true); settle(); }
    /** Opens a link in the running app, as a tap on it in another app does. */
    static void open(String link) { controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link))); settle(); }

    /** Lets time pass on the main looper as it does in real time, so background jobs post back and timers fire. */
    static void settle() { for (int i = 0; i < 10; i++) step(); }
    private static long lastStep;
    /** One turn of the looper, its clock moved on by the real time since the last turn (at most a second). */
    static void step() { pause(20); long now = System.currentTimeMillis(), passed = lastStep == 0 ? 20 : Math.min(1000, Math.max(1, now - lastStep)); lastStep = now; ShadowLooper.idleMainLooper(passed, TimeUnit.MILLISECONDS); }
    static void pass(long millis) { long end = System.currentTimeMillis() + millis; while (System.currentTimeMillis() < end) step(); }
    static void until(String what, BooleanSupplier done) { long end = System.currentTimeMillis() + 60_000; while (!done.getAsBoolean()) { if (System.currentTimeMillis() > end) fail("timed out waiting for " + what); step(); } }
    static void pause(long millis) { try { Thread.sleep(millis); } catch (InterruptedException e) { throw new IllegalStateException(e); } }

    static View root(Activity activity) { Dialog dialog = ShadowDialog.getLatestDialog(); return dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView(); }
    static List<String> texts(Activity activity) { List<String> out = new ArrayList<>(); collect(root(activity), out); return out; }
    static boolean shows(Activity activity, String text) { return texts(activity).stream().anyMatch(t -> t.contains(text)); }
    static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) { CharSequence t = ((TextView) view).getText(); if (t != null && t.length() > 0) out.add(t.toString()); }
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
    }
    static <T extends View> T find(View view, Class<T> type, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (type.isInstance(view) && !(view instanceof TextView)) { if (text == null) return type.cast(view); }
        else if (type.isInstance(view)) {
            TextView t = (TextView) view; CharSequence value = view instanceof EditText ? t.getHint() : t.getText();
            if (text == null || value != null && value.toString().equals(text)) return type.cast(view);
        }
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) { T found = find(((ViewGroup) view).getChildAt(i), type, text); if (found != null) return found; }
        return null;
    }
    static void tap(Activity activity, String text) { TextView view = find(root(activity), TextView.class, text); assertNotNull("no " + text + " in " + texts(activity), view); 
        // A dialog's list item is chosen through its list, as a touch on it is.
        if (view.getParent() instanceof AdapterView) { AdapterView<?> list = (AdapterView<?>) view.getParent(); int position = list.getPositionForView(view); list.performItemClick(view, position, list.getItemIdAtPosition(position)); }
        else view.performClick();
        settle(); }
    /** Long-presses the row that shows text, as a person holds a message. */
    static void hold(Activity activity, String text) {
        View view = find(root(activity), TextView.class, text); assertNotNull("no " + text + " in " + texts(activity), view);
        while (!view.isLongClickable() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performLongClick(); settle();
    }
    static void type(Activity activity, String hint, String value) { EditText field = find(root(activity), EditText.class, hint); assertNotNull("no field " + hint + " in " + texts(activity), field); field.setText(value); }
    /** Scrolls the screen until the text is in sight, as a person scrolling to it does. */
    static void reveal(Activity activity, String text) { TextView view = find(root(activity), TextView.class, text); assertNotNull("no " + text + " in " + texts(activity), view); view.requestRectangleOnScreen(new android.graphics.Rect(0, 0, view.getWidth(), view.getHeight()), true); settle(); }
    /** The shown views with this content description (e.g. "Photo"), in screen order. */
    static List<View> described(Activity activity, String description) { List<View> out = new ArrayList<>(); describedIn(root(activity), description, out); return out; }
    static void describedIn(View view, String description, List<View> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (description.contentEquals(String.valueOf(view.getContentDescription()))) out.add(view);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) describedIn(((ViewGroup) view).getChildAt(i), description, out);
    }
    /** Taps once no "Loading…" shows: screens that ignore taps while a request runs are waited for, as a person waits. */
    static void tapAtRest(Activity activity, String text) { until("the screen at rest", () -> !shows(activity, "Loading…")); tap(activity, text); }

    /** Taps the last view showing text (the home screen's nav bar "Groups" comes after the list filter of that name). */
    static void tapLast(Activity activity, String text) { List<TextView> all = new ArrayList<>(); every(root(activity), text, all); if (all.isEmpty()) fail("no " + text + " in " + texts(activity)); all.get(all.size() - 1).performClick(); settle(); }
    static void every(View view, String text, List<TextView> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && !(view instanceof EditText) && text.contentEquals(((TextView) view).getText())) out.add((TextView) view);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) every(((ViewGroup) view).getChildAt(i), text, out);
    }
    /** Taps the icon button described as description (e.g. a toolbar's "Participants"). */
    static void tapDescribed(Activity activity, String description) { List<View> views = described(activity, description); if (views.isEmpty()) fail("no " + description + " in " + texts(activity)); views.get(0).performClick(); settle(); }
    /** Picks an entry of the list dialog in front. */
    static void choose(String item) {
        ShadowAlertDialog dialog = Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()); CharSequence[] items = dialog.getItems();
        for (int i = 0; items != null && i < items.length; i++) if (item.contentEquals(items[i])) { dialog.clickOnItem(i); settle(); return; }
        fail("no item " + item + " in " + java.util.Arrays.toString(items));
    }
    /** Types into the first field in front, as in a bare input dialog. */
    static void field(Activity activity, String value) { EditText field = field(root(activity)); assertNotNull("no field in " + texts(activity), field); field.setText(value); }
    static EditText field(View view) {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) { EditText found = field(((ViewGroup) view).getChildAt(i)); if (found != null) return found; }
        return null;
    }
    /** Closes every dialog still open, as a person tapping outside them does. */
    static void closeDialogs() { for (Dialog dialog : ShadowDialog.getShownDialogs()) if (dialog.isShowing()) dialog.dismiss(); settle(); }
    /** Answers the document picker the app opened with a document holding bytes. */
    static void pickDocument(Activity activity, byte[] bytes) {
        Uri uri = Uri.parse("content://com.example.documents/" + System.nanoTime()); Shadows.shadowOf(activity.getContentResolver()).registerInputStreamSupplier(uri, () -> new java.io.ByteArrayInputStream(bytes));
        answer(activity, uri);
    }
    /** Answers the activity the app started for a result (a picker, the camera) with RESULT_OK and uri; returns what the app asked for. */
    static Intent answer(Activity activity, Uri uri) {
        org.robolectric.shadows.ShadowActivity shadow = Shadows.shadowOf(activity); org.robolectric.shadows.ShadowActivity.IntentForResult asked = shadow.getNextStartedActivityForResult();
        assertNotNull("nothing started for a result", asked); shadow.receiveResult(asked.intent, Activity.RESULT_OK, uri == null ? null : new Intent().setData(uri)); settle(); return asked.intent;
    }
    /** Answers the app's pending permission request, if it made one, as the system's dialog does (through the activity result): grants all it asked for but the denied ones; then plays the system's part for the services the app started. Tells whether there was a request. */
    static boolean permit(Activity activity, String... denied) {
        Intent asked; do asked = org.robolectric.Shadows.shadowOf(activity).getNextStartedActivity(); while (asked != null && !"android.content.pm.action.REQUEST_PERMISSIONS".equals(asked.getAction()));
        if (asked != null) { String[] names = asked.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"); int[] results = new int[names.length];
            for (int i = 0; i < names.length; i++) { boolean no = java.util.Arrays.asList(denied).contains(names[i]); results[i] = no ? -1 : 0;
                if (no) org.robolectric.Shadows.shadowOf(activity.getApplication()).denyPermissions(names[i]); else org.robolectric.Shadows.shadowOf(activity.getApplication()).grantPermissions(names[i]); }
            org.robolectric.Shadows.shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names).putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
            settle(); }
        services(); return asked != null;
    }
    static final java.util.Map<Class<?>, org.robolectric.android.controller.ServiceController<?>> services = new java.util.HashMap<>();
    /** The system's part for services: creates each started service once, hands it every start intent, and destroys one that stopped itself. */
    static void services() {
        services.values().removeIf(c -> { if (!org.robolectric.Shadows.shadowOf(c.get()).isStoppedBySelf()) return false; c.destroy(); return true; });
        for (Intent intent; (intent = org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            Intent started = intent;
            try { Class<? extends android.app.Service> type = Class.forName(started.getComponent().getClassName()).asSubclass(android.app.Service.class);
                services.computeIfAbsent(type, t -> Robolectric.buildService(type, started).create()).withIntent(started).startCommand(0, 1); } catch (ClassNotFoundException e) { throw new IllegalStateException(e); }
        }
        settle();
    }
}
