package com.ixtetix.android;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

/** Density-independent sizes and minimum touch heights for views built in code. */
final class UiSizing {
    static int dp(View view, int dp) { return Math.round(dp * view.getResources().getDisplayMetrics().density); }
    static void button(Button button, int dp) { int px = dp(button, dp); button.setMinHeight(px); button.setMinimumHeight(px); }
    static void input(EditText input, int dp) { int px = dp(input, dp); input.setMinHeight(px); input.setMinimumHeight(px); }
}
