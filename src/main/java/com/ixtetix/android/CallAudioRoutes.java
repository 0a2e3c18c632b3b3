/*
 * Builds and shows a dialog for choosing where call audio plays, then applies the choice. show
 * takes its choices from one of four sources, picked by platform level and call state: Telecom
 * call endpoints, the Telecom route mask, AudioManager communication devices, or the legacy
 * speakerphone and Bluetooth SCO switches. Each choice adds a label to names and a Runnable at the
 * same index in actions, so the clicked index runs the matching switch. Results and errors go to
 * the status callback. close dismisses the dialog and, when telecom supplies no call, undoes the
 * audio device change.
 */
package com.ixtetix.android;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.OutcomeReceiver;
import android.telecom.CallAudioState;
import android.telecom.CallEndpoint;
import android.telecom.CallEndpointException;
import android.telecom.Connection;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;

final class CallAudioRoutes {
    final Activity activity;
    final AudioManager audio;
    final Supplier<CallTelecom> telecom;
    final BooleanSupplier ready;
    final Consumer<String> status;
    /**
     * The dialog now shown, kept so close can dismiss it; null when none is open.
     */
    AlertDialog chooser;
    /**
     * True only after the legacy Bluetooth choice started SCO here, so later choices and close
     * stop SCO only when this class started it.
     */
    boolean scoRequested;
    CallAudioRoutes(Activity activity, Supplier<CallTelecom> telecom, BooleanSupplier ready, Consumer<String> status) {
        this.activity = activity;
        this.audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        this.telecom = telecom;
        this.ready = ready;
        this.status = status;
    }
    /**
     * Below API 31 there is no runtime BLUETOOTH_CONNECT permission to check, so Bluetooth counts
     * as allowed; from 31 on it depends on the grant.
     */
    boolean bluetoothAllowed() {
        return Build.VERSION.SDK_INT < 31 || activity.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
    }
    /**
     * Maps an AudioDeviceInfo type to a label. Wired headset and wired headphones share one label,
     * and any type not listed, such as TYPE_HEARING_AID, gets the generic device label.
     */
    static String generic(int type) {
        // Bluetooth SCO is returned as-is, without translation
        if (type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) return "Bluetooth";
        return L10n.t(type == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE ? "Phone" : type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER ? "Speaker" : type == AudioDeviceInfo.TYPE_WIRED_HEADSET || type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES ? "Wired headset" : type == AudioDeviceInfo.TYPE_USB_HEADSET ? "USB headset" : "Audio device");
    }
    void show() {
        // Does nothing while ready reports false, so no dialog is built.
        if (!ready.getAsBoolean()) return;
        ArrayList<String> names = new ArrayList<>();
        ArrayList<Runnable> actions = new ArrayList<>();
        // A null call, or one without a connection, takes the AudioManager branches below instead
        // of the Telecom ones.
        CallTelecom call = telecom.get();
        // The SecurityException handler at the end covers Bluetooth queries made while the list is
        // built and reports them as a permission problem.
        try {
            if (call != null && call.connection != null) {
                CallTelecom.CallConnection connection = call.connection;
                // Endpoints are used only on API 34 with a non-empty list. An empty list falls
                // through to the route mask, so the dialog can still offer routes.
                if (Build.VERSION.SDK_INT >= 34 && connection instanceof CallTelecom.Api34Connection api34 && !api34.endpoints.isEmpty()) {
                    for (CallEndpoint endpoint : api34.endpoints) {
                        // Bluetooth endpoints are dropped without the permission; other endpoint
                        // types stay.
                        if (endpoint.getEndpointType() == CallEndpoint.TYPE_BLUETOOTH && !bluetoothAllowed()) continue;
                        names.add(endpoint.getEndpointName().toString());
                        // The change is requested asynchronously, and the receiver reports success
                        // or failure on the main executor.
                        actions.add(() -> connection.requestCallEndpointChange(endpoint, activity.getMainExecutor(), new OutcomeReceiver<>() {
                            @Override public void onResult(Void result) { status.accept(L10n.t("Audio output changed.")); }
                            @Override public void onError(CallEndpointException error) { status.accept(L10n.t("Could not switch audio output.")); }
                        }));
                    }
                } else {
                    CallAudioState state = connection.getCallAudioState();
                    if (state != null) {
                        // A bit mask of routes. For example, EARPIECE|SPEAKER is 1|8 = 9, which
                        // lists Phone and Speaker but not Wired headset, because 9 & 4 is 0.
                        int supported = state.getSupportedRouteMask();
                        addRoute(names, actions, connection, supported, CallAudioState.ROUTE_EARPIECE, L10n.t("Phone"));
                        addRoute(names, actions, connection, supported, CallAudioState.ROUTE_SPEAKER, L10n.t("Speaker"));
                        addRoute(names, actions, connection, supported, CallAudioState.ROUTE_WIRED_HEADSET, L10n.t("Wired headset"));
                        if (bluetoothAllowed() && (supported & CallAudioState.ROUTE_BLUETOOTH) != 0) {
                            // From API 28 each supported Bluetooth device gets its own entry and
                            // is requested directly, and a device with no name is shown as
                            // Bluetooth. Older levels get one generic Bluetooth route.
                            if (Build.VERSION.SDK_INT >= 28) for (BluetoothDevice device : state.getSupportedBluetoothDevices()) {
                                String name = device.getName();
                                names.add(name == null ? "Bluetooth" : name);
                                actions.add(() -> connection.requestBluetoothAudio(device));
                            } else {
                                names.add("Bluetooth");
                                actions.add(() -> connection.setAudioRoute(CallAudioState.ROUTE_BLUETOOTH));
                            }
                        }
                    }
                }
            } else if (Build.VERSION.SDK_INT >= 31) for (AudioDeviceInfo device : audio.getAvailableCommunicationDevices()) {
                // With no Telecom connection on API 31 and later, each available communication
                // device is offered. Classic SCO and BLE headsets count as Bluetooth and are
                // skipped without the permission.
                if ((device.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO || device.getType() == AudioDeviceInfo.TYPE_BLE_HEADSET) && !bluetoothAllowed()) continue;
                // Bluetooth devices show their product name; other types get the generic label.
                String name = (device.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO || device.getType() == AudioDeviceInfo.TYPE_BLE_HEADSET) ? device.getProductName().toString() : generic(device.getType());
                names.add(name); actions.add(() -> {
                    // setCommunicationDevice returns false when the device is rejected, and that
                    // is reported instead of the success message.
                    if (!audio.setCommunicationDevice(device)) status.accept(L10n.t("This audio output is unavailable."));
                    else status.accept(L10n.f("Selected audio output: %@", name));
                });
            } else {
                // Legacy path: the Phone and Speaker choices stop SCO only if this class started
                // it, turn SCO routing off, and then set the speakerphone.
                names.add(L10n.t("Phone or wired headset")); actions.add(() -> { if (scoRequested) {audio.stopBluetoothSco(); scoRequested=false;} audio.setBluetoothScoOn(false); audio.setSpeakerphoneOn(false); });
                names.add(L10n.t("Speaker")); actions.add(() -> { if (scoRequested) {audio.stopBluetoothSco(); scoRequested=false;} audio.setBluetoothScoOn(false); audio.setSpeakerphoneOn(true); });
                // Bluetooth is offered only if SCO works off-call, the permission is granted and
                // an SCO output device is present.
                if (audio.isBluetoothScoAvailableOffCall() && bluetoothAllowed()) {
                    boolean available=false;
                    for (AudioDeviceInfo device : audio.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) if (device.getType()==AudioDeviceInfo.TYPE_BLUETOOTH_SCO) available=true;
                    // startBluetoothSco connects asynchronously, hence the connecting message.
                    // scoRequested is set so later choices or close know to stop it.
                    if (available) { names.add("Bluetooth"); actions.add(() -> { audio.setSpeakerphoneOn(false); audio.startBluetoothSco(); scoRequested=true; audio.setBluetoothScoOn(true); status.accept(L10n.t("Connecting to Bluetooth…")); }); }
                }
            }
            // An empty list is reported either as no outputs yet or, when Bluetooth is denied, as
            // a permission problem.
            if (names.isEmpty()) { status.accept(bluetoothAllowed() ? L10n.t("Audio outputs are not available yet.") : L10n.t("Bluetooth access is not allowed.")); return; }
            chooser = new AlertDialog.Builder(activity)
                .setTitle(L10n.t("Audio output"))
                .setItems(names.toArray(new String[0]), (dialog, which) -> { if (ready.getAsBoolean()) {
                    // Any exception from a switch becomes a status message instead of escaping the
                    // dialog callback.
                    try { actions.get(which).run(); } catch (Exception error) { status.accept(L10n.t("Could not switch audio output.")); }
                } })
                .setNegativeButton(L10n.t("Cancel"), null).create();
            // FLAG_SECURE keeps the dialog out of screenshots and screen recordings.
            chooser.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
            chooser.show();
        } catch (SecurityException error) { status.accept(L10n.t("Bluetooth access is not allowed.")); }
    }
    /**
     * Adds a route only when its bit is set in supported. The lambda captures route, so each entry
     * later sets its own route.
     */
    static void addRoute(List<String> names, List<Runnable> actions, Connection connection, int supported, int route, String name) {
        if ((supported & route) != 0) { names.add(name); actions.add(() -> connection.setAudioRoute(route)); }
    }
    void close() {
        if (chooser != null) {
            chooser.dismiss();
            chooser = null;
        }
        // Device changes are undone only when telecom supplies no call. API 31 and later clear the
        // communication device, and earlier levels stop SCO only if this class started it.
        if (telecom.get() == null) {
            if (Build.VERSION.SDK_INT >= 31) audio.clearCommunicationDevice();
            else if (scoRequested) {
                audio.stopBluetoothSco();
                audio.setBluetoothScoOn(false);
                scoRequested = false;
            }
        }
    }
}
