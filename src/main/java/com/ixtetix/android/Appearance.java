/*
 * Maps a theme name to one of three fixed palettes and returns each colour role as an opaque ARGB
 * int. load normalizes the stored value and sets theme and dark, and every getter reads theme on
 * each call, so colours follow the latest load.
 */
package com.ixtetix.android;

import android.content.Context;

final class Appearance {
    static boolean dark = true;
    static String theme = "noir";
    /**
     * Listed in the same order as the COLORS rows that color selects with indexes 0, 1 and 2.
     */
    static final String[] THEMES = {
        "noir", "grove", "cobalt"
    };
    /*               bg       surface   surface2  ink       muted     accent    onAccent  incoming  outgoing  onOutgoing wallpaper separator */
    private static final int[][] COLORS = {
        {0x0C1110, 0x18201C, 0x242D27, 0xF1F5F1, 0xA1ADA5, 0xB5EDBD, 0x132719, 0x1D2721, 0xB5EDBD, 0x102917, 0x0C1410, 0x344137},
        {0xF4F4F7, 0xFFFFFF, 0xE8E9ED, 0x222328, 0x636570, 0x137535, 0xFFFFFF, 0xE4E5EA, 0xD8F2D5, 0x243529, 0xF4F4F7, 0xDADBE2},
        {0xFFFFFF, 0xF1F2F6, 0xE9EDFA, 0x1B1C20, 0x656B77, 0x3463E5, 0xFFFFFF, 0xF0F1F5, 0x3463E5, 0xFFFFFF, 0xFFFFFF, 0xDFE2EA}
    };

    /**
     * Null or unknown values fall back to "noir", and "light" maps to "cobalt".
     */
    static String canonical(String value) {
        return "grove".equals(value)
                ? "grove"
                : "cobalt".equals(value)
                        || "light".equals(value)
                        ? "cobalt" : "noir";
    }

    static void load(Context context, String value) {
        theme = canonical(value);
        dark = theme.equals("noir");
    }
    private static int color(int role) {
        int palette = theme.equals("grove") ? 1 : theme.equals("cobalt") ? 2 : 0;
        // Palette entries hold RGB only; the OR adds full alpha, so 0x0C1110 becomes 0xFF0C1110.
        return COLORS[palette][role] | 0xff000000;
    }
    static int bg() { return color(0); }
    static int surface() { return color(1); }
    static int surface2() { return color(2); }
    static int accent() { return color(5); }
    static int ink() { return color(3); }
    static int muted() { return color(4); }
    static int onAccent() { return color(6); }
    static int incoming() { return color(7); }
    static int onOutgoing() { return color(9); }
    static int outgoing() { return color(8); }
    static int separator() { return color(11); }
    static int wallpaper() { return color(10); }
    static int cornerRadius() { return theme.equals("grove") ? 11 : theme.equals("cobalt") ? 22 : 19; }
    /**
     * Capitalizes the canonical id, so "light" is shown as "Cobalt".
     */
    static String title(String value) {
        String id = canonical(value);
        return Character.toUpperCase(id.charAt(0)) + id.substring(1);
    }
    static int avatarRadius() { return 100; }
}
