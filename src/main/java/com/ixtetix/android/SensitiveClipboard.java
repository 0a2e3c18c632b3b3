package com.ixtetix.android;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.PersistableBundle;

/**
 * Copies text marked sensitive, so the system hides it in clipboard previews, and clears it after
 * millis if the clipboard still holds it. Zero or less clears at once.
 */
final class SensitiveClipboard {
    static void copy(Context context, String text, long millis) {
        ClipboardManager clipboard = context.getSystemService(ClipboardManager.class);
        ClipData clip = ClipData.newPlainText("", text);
        PersistableBundle extras = new PersistableBundle(); extras.putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true);
        clip.getDescription().setExtras(extras); clipboard.setPrimaryClip(clip);
        Runnable clear = () -> {
            ClipData current = clipboard.getPrimaryClip();
            if (current != null && current.getItemCount() > 0 && text.contentEquals(current.getItemAt(0).coerceToText(context))) clipboard.clearPrimaryClip();
        };
        if (millis <= 0) clear.run(); else new Handler(Looper.getMainLooper()).postDelayed(clear, millis);
    }
}
