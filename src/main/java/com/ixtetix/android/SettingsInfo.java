package com.ixtetix.android;

import android.app.Activity;
import android.app.AlertDialog;

/** The Privacy and Screen privacy dialogs of Settings: what the app does with messages and the screen. */
final class SettingsInfo {
    static AlertDialog create(Activity activity, boolean screenPrivacy) {
        return new AlertDialog.Builder(activity).setTitle(L10n.t(screenPrivacy ? "Screen privacy" : "Privacy"))
                .setMessage(L10n.t(screenPrivacy
                        ? "Screenshots and screen recording are blocked in the app, and its content is hidden from the recent apps screen while it is in the background."
                        : "Messages and attachments are end-to-end encrypted on this device before they reach the relay, which stores them only until they expire. Your chats are kept encrypted on this device and are excluded from backups and device transfers."))
                .setPositiveButton(L10n.t("Close"), null).create();
    }
}
