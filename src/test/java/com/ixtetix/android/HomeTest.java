package com.ixtetix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;
import android.view.WindowManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 12 and 13: the chat list (search, filters, a contact's name and deletion, a contact closed far away) and Settings. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    @Before public void fresh() throws Exception { RelayProcess.ensure(); Ui.freshProcess(); }

    @Test public void chatListSearchesFiltersRenamesDeletesAndDropsAContactClosedByTheOtherSide() throws Exception {
        MainActivity app = GateTest.setUp("1234", "9876");
        PeerPhone.Remote other = Pair.chat(app); {
            // This phone leaves the chat first: a message that comes while the chat is open is read at once.
            Ui.tap(app, "‹"); other.send("type", "Message", "hello there"); other.send("tap", "Send / retry");
            Ui.until("the unread message", () -> Ui.shows(app, "Anonymous · 1\nhello there"));
            Ui.tap(app, "Groups"); assertTrue(Ui.shows(app, "No results")); assertFalse(Ui.shows(app, "Anonymous"));
            Ui.tap(app, "All"); Ui.type(app, "Search", "zeta"); assertTrue(Ui.shows(app, "No results"));
            Ui.type(app, "Search", "ÁNON"); assertTrue(Ui.shows(app, "Anonymous · 1"));
            Ui.type(app, "Search", "");

            Ui.hold(app, "Anonymous · 1\nhello there"); Ui.tap(app, "Name on my device");
            Ui.field(app, "Alice"); Ui.tap(app, "Save");
            Ui.until("the new name", () -> Ui.shows(app, "Alice · 1"));

            // A second chat with the same phone; deleting the first leaves the second.
            Pair.chat(app, other); Ui.tap(app, "‹");
            Ui.until("both contacts", () -> Ui.shows(app, "Alice") && Ui.shows(app, "Anonymous"));
            Ui.tap(app, "Unread"); assertTrue(Ui.shows(app, "Alice · 1")); assertFalse(Ui.shows(app, "Anonymous")); Ui.tap(app, "All");
            Ui.hold(app, "Alice · 1\nhello there"); Ui.tap(app, "Delete contact from device"); Ui.tap(app, "Delete");
            assertFalse(Ui.shows(app, "Alice")); assertTrue(Ui.shows(app, "Anonymous")); assertEquals(1, app.state.getJSONArray("rooms").length());

            // The other phone opens with its emergency passcode: its chats close on the relay, and this list learns it.
            other.send("leave"); other.send("type", "Enter passcode", "2222"); other.send("tap", "Unlock"); other.send("until", "Chats");
            Ui.until("the closed contact to go", () -> Ui.shows(app, "No results"));
            assertEquals(0, app.state.getJSONArray("rooms").length());
        }
    }

    @Test public void settingsKeepTheAliasSwitchLanguageAndThemeAndExplainPrivacy() throws Exception {
        MainActivity app = GateTest.setUp("1234", "9876");
        Ui.tap(app, "Settings"); Ui.tap(app, "Profile"); Ui.type(app, "Alias", " "); Ui.tap(app, "Save");
        assertTrue(Ui.shows(app, "Your alias must contain 1 to 32 characters.")); Ui.tap(app, "OK");
        Ui.tap(app, "Settings"); Ui.tap(app, "Profile"); Ui.type(app, "Alias", "Bob 🦊"); Ui.tap(app, "Save");
        assertEquals("Bob 🦊", app.state.getString("alias"));

        // ru.json holds only the texts the code has in Russian; the passcode settings show one of them.
        Ui.tap(app, "Settings"); Ui.tap(app, "Language"); Ui.tap(app, "русский");
        Ui.tap(app, "Settings"); Ui.tap(app, "App passwords"); Ui.until("Russian", () -> Ui.shows(app, "PIN при входе включён"));
        Ui.tap(app, "Back"); Ui.until("the chats", () -> Ui.shows(app, "Chats"));
        Ui.tap(app, "Settings"); Ui.tap(app, "Language"); Ui.tap(app, "Device language");
        Ui.tap(app, "Settings"); Ui.tap(app, "App passwords"); Ui.until("English", () -> Ui.shows(app, "PIN on entry is on"));
        Ui.tap(app, "Back"); Ui.until("the chats", () -> Ui.shows(app, "Chats"));

        Ui.tap(app, "Settings"); Ui.tap(app, "Privacy"); assertTrue(Ui.shows(app, "end-to-end encrypted on this device")); Ui.tap(app, "Close");
        Ui.tap(app, "Settings"); Ui.tap(app, "Screen privacy"); assertTrue(Ui.shows(app, "Screenshots and screen recording are blocked")); Ui.tap(app, "Close");
        assertNotEquals(0, app.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);

        int noir = ((ColorDrawable) app.root.getBackground()).getColor();
        Ui.tap(app, "Settings"); Ui.tap(app, "Appearance"); Ui.tap(app, "Cobalt");
        // The new look rebuilds the screen, which locks as leaving the app does.
        MainActivity again = Ui.controller.get(); Ui.type(again, "Enter passcode", "1234"); Ui.tap(again, "Unlock");
        Ui.until("the chats", () -> Ui.shows(again, "Chats"));
        assertEquals(0xFFFFFFFF, ((ColorDrawable) again.root.getBackground()).getColor()); assertNotEquals(noir, 0xFFFFFFFF);
    }
}
