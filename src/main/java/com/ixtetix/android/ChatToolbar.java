/*
 * Builds a one-row chat header: a back glyph that follows layout direction, a deletion-timer
 * button filling the leftover width, and a menu glyph, each running the Runnable given for it.
 */
package com.ixtetix.android;

import android.content.Context;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;

final class ChatToolbar extends LinearLayout {
    final Button back, timer, more;
    ChatToolbar(Context context, String backDescription, String chatDescription, long initialTimer, Runnable backAction, Runnable timerAction, Runnable chatAction) {
        super(context);
        setOrientation(HORIZONTAL); setGravity(Gravity.CENTER_VERTICAL);
        // The side buttons are 48 dp wide, and the timer takes all the leftover width through
        // weight 1.
        back = icon("‹", backDescription, backAction); addView(back, new LayoutParams(UiSizing.dp(back,48), LayoutParams.WRAP_CONTENT));
        timer = new Button(context); UiSizing.button(timer,48); timer.setMinWidth(0); timer.setMinimumWidth(0); timer.setAllCaps(false); timer.setOnClickListener(v -> timerAction.run());
        updateTimer(timer, initialTimer); addView(timer, new LayoutParams(0, LayoutParams.WRAP_CONTENT,1));
        more = icon("⋮", chatDescription, chatAction); addView(more, new LayoutParams(UiSizing.dp(more,48), LayoutParams.WRAP_CONTENT));
        updateBackDirection(getLayoutDirection());
    }

    @Override public void onRtlPropertiesChanged(int direction) { super.onRtlPropertiesChanged(direction); updateBackDirection(direction); }
    /**
     * In right-to-left layouts the back arrow points right. The null check covers direction
     * callbacks that arrive before back is assigned.
     */
    void updateBackDirection(int direction) { if (back != null) back.setText(direction == LAYOUT_DIRECTION_RTL ? "›" : "‹"); }
    Button icon(String glyph, String description, Runnable action) {
        Button button = new Button(getContext()); UiSizing.button(button,48); button.setMinWidth(0); button.setMinimumWidth(0); button.setPadding(0,0,0,0); button.setText(glyph); button.setTextSize(24); button.setContentDescription(description);
        button.setOnClickListener(v -> action.run()); return button;
    }
    /**
     * The visible label and the spoken description come from the same timer value, and a null
     * button is ignored.
     */
    static void updateTimer(Button button, long value) {
        if (button == null) return; button.setText(L10n.timerLabel(value)); button.setContentDescription(L10n.f("Deletion timer — %@", L10n.timerLabel(value)));
    }
}
