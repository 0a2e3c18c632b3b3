/*
 * Group flows between this phone, which creates and administers the group, and one remote
 * PeerPhone driven by text commands through peer.send. The peer is created once per class and kept
 * across tests, while this phone's process is refreshed before each test. create passes the gate
 * and opens a new group; invite shares a one-time link and makes the peer confirm the
 * administrator's code and ask to join; approve allows the request and returns the participant's
 * code. Tests chain these helpers before exercising renaming, the timer, messages, removal and
 * declining.
 */
package com.ixtetix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;

import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 14–15 between two phones: this one creates the group and administers it; a PeerPhone joins by the link. */
@RunWith(RobolectricTestRunner.class)
public class GroupFlowTest {
    /**
     * Shared with GroupAttachmentTest, which sets and closes it itself.
     */
    static PeerPhone.Remote peer;
    @BeforeClass public static void peer() throws Exception { peer = Pair.fresh(); }
    @AfterClass public static void done() { if (peer != null) peer.close(); }
    @Before public void fresh() throws Exception { Ui.freshProcess(); }

    /**
     * Returns the text listed right after label. For ["Anonymous · Administrator", "X"] and that
     * label it returns "X"; a label that is absent gives index -1 and so the first text.
     */
    static String after(List<String> texts, String label) { return texts.get(texts.indexOf(label) + 1); }

    /**
     * Passes the gate with passcodes 1234 and 9876 before creating the group.
     */
    static MainActivity create(String name) { MainActivity app = GateTest.setUp("1234", "9876"); create(app, name); return app; }
    static void create(MainActivity app, String name) {
        Ui.tapLast(app, "Groups"); Ui.tap(app, "Create group"); Ui.type(app, "Group name", name); Ui.tap(app, "Create");
        // The group is taken as open once its send button shows.
        Ui.until("the group", () -> Ui.shows(app, "Send / retry"));
    }

    /** The administrator shares a one-time link (also offered as a copy and a QR code); the peer opens it, or pastes it in Groups, compares the administrator's code and asks to join. */
    static void invite(MainActivity app, boolean paste) throws Exception {
        // The administrator's code is read from this phone's participants list, so the peer's wait
        // below checks that both sides show the same code.
        Ui.tapDescribed(app, "Participants"); String admin = after(Ui.texts(app), "Anonymous · Administrator");
        Ui.tap(app, "Create one-time invitation"); Ui.until("the invitation", () -> Ui.shows(app, "Share invitation"));
        // The link is captured from the share, and the clipboard after "Copy text" must hold
        // exactly the same text.
        Ui.tap(app, "Share invitation"); String link = Pair.shared(); Ui.tap(app, "Copy text");
        assertEquals(link, app.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());
        Ui.tap(app, "QR code"); assertTrue(Ui.shows(app, "Independent one-time invitation QR code")); Ui.closeDialogs();
        // paste chooses between entering the link in Groups and opening it directly on the peer.
        if (paste) { peer.send("tapLast", "Groups"); peer.send("tap", "I have an invitation"); peer.send("field", link); peer.send("tap", "Continue"); } else peer.send("open", link);
        peer.send("until", admin); peer.send("tap", "Codes match — confirm"); peer.send("until", "Request status: Request pending");
    }

    /** The administrator allows the request after comparing the participant's code; the peer's app completes the join, and the peer opens the group. */
    static String approve(MainActivity app, String name) throws Exception {
        Ui.tapDescribed(app, "Participants"); Ui.tap(app, "Requests to join"); Ui.until("the request", () -> Ui.shows(app, "Codes match — allow"));
        // The participant's code is the second line of the text starting "Compare the participant
        // code:".
        String code = Ui.texts(app).stream().filter(t -> t.startsWith("Compare the participant code:")).findFirst().get().split("\n")[1];
        Ui.tap(app, "Codes match — allow"); Ui.closeDialogs(); Ui.until("the roster", () -> Ui.shows(app, "Group membership updated"));
        // The peer dismisses the join result and waits for the "<name> · Group" entry before
        // opening the group.
        peer.send("tap", "Close"); peer.send("until", name + " · Group"); peer.send("tap", name + " · Group"); peer.send("until", "Send / retry");
        return code;
    }

    @Test public void createInviteJoinApproveRenameTimerAndCloseForEveryone() throws Exception {
        MainActivity app = create("Team"); invite(app, false); String code = approve(app, "Team");
        peer.send("described", "Participants"); String members = peer.send("texts"); peer.send("closeDialogs");
        // The peer's participants list must show the administrator label and the code the
        // administrator compared.
        assertTrue(members, members.contains("Anonymous · Administrator") && members.contains(code));
        Ui.tapDescribed(app, "Participants"); Ui.tap(app, "Name on my device"); Ui.field(app, "Friends"); Ui.tap(app, "Save");
        // The rename applies only on this device, so the peer still shows "Team".
        assertTrue(Ui.shows(app, "Friends")); assertTrue(peer.send("texts").contains("Team"));
        // Changing the timer from 60 to 5 minutes must also appear on the peer.
        Ui.tap(app, "60 min"); Ui.choose("5 min"); Ui.until("the timer", () -> Ui.shows(app, "5 min")); peer.send("until", "5 min");
        Ui.tapDescribed(app, "Participants"); Ui.tap(app, "Close group for everyone"); Ui.tap(app, "Close group");
        Ui.until("the chat list", () -> Ui.shows(app, "Chats")); assertFalse(Ui.shows(app, "Friends"));
        peer.send("gone", "Send / retry"); assertFalse(peer.send("texts").contains("Team"));
        // Creating a group with the name left empty must be refused with the length message.
        Ui.tapLast(app, "Groups"); Ui.tap(app, "Create group"); Ui.tap(app, "Create"); assertTrue(Ui.shows(app, "Enter a name of up to 100 characters"));
    }

    @Test public void messagesBothWaysWithReplyReceiptDeleteAndAttachment() throws Exception {
        MainActivity app = create("Chat"); invite(app, false); approve(app, "Chat");
        Ui.type(app, "Message", "Hello team"); Ui.tap(app, "Send / retry"); Ui.until("the sent message", () -> Ui.shows(app, "Hello team"));
        peer.send("until", "Hello team");
        // The receipt marker appears once the peer has shown the message.
        Ui.until("the read receipt", () -> Ui.shows(app, "\u2060:\u2060"));
        Ui.controller.windowFocusChanged(false); // looking away, this phone leaves the reply unread until a later message is sent
        peer.send("hold", "Hello team"); peer.send("choose", "Answer"); peer.send("type", "Message", "Hi admin"); peer.send("tap", "Send / retry");
        Ui.until("the reply", () -> Ui.shows(app, "Hi admin") && Ui.shows(app, "↪ Hello team"));
        Ui.type(app, "Message", "Thanks"); Ui.tap(app, "Send / retry"); peer.send("until", "Thanks");
        // Regaining focus lets this phone read the reply, so the peer then sees the receipt
        // marker.
        Ui.controller.windowFocusChanged(true); peer.send("until", "\u2060:\u2060");
        // The peer must list "Hi admin" before "Thanks", and the reply must be present at all.
        List<String> order = ChannelsTest.texts(peer); assertTrue(order.toString(), order.indexOf("Hi admin") >= 0 && order.indexOf("Hi admin") < order.indexOf("Thanks"));
        Ui.hold(app, "Hi admin"); Ui.choose("Delete for both"); Ui.tap(app, "Delete"); assertFalse(Ui.shows(app, "Hi admin"));
        peer.send("gone", "Hi admin");
        // The peer attaches a document through the file picker, and this phone then opens it as a
        // file attachment.
        peer.send("tap", "Add a photo, file, voice message or location"); peer.send("choose", "Attach a file up to 20 MB"); peer.send("pickDocument", "minutes of the meeting");
        peer.send("until", "Tap Send"); peer.send("tap", "Send / retry");
        Ui.until("the attachment", () -> Ui.shows(app, "📎 File")); Ui.tap(app, "Unlock");
        Ui.until("the opened file", () -> Ui.shows(app, "Preview is unavailable for this format. You can save a copy separately."));
    }

    @Test public void aRemovedParticipantLosesTheGroupAndADeclinedRequestIsRefused() throws Exception {
        MainActivity app = create("Club"); invite(app, false); approve(app, "Club");
        // Removing the participant must take the group off the peer's screen.
        Ui.tapDescribed(app, "Participants"); Ui.tap(app, "Remove participant"); Ui.tap(app, "Delete"); Ui.closeDialogs();
        Ui.until("the roster", () -> Ui.shows(app, "Group membership updated"));
        peer.send("gone", "Send / retry"); assertFalse(peer.send("texts").contains("Club"));
        // The second invitation takes the paste route, covering the entry path the first one
        // skipped.
        invite(app, true);
        Ui.tapDescribed(app, "Participants"); Ui.tap(app, "Requests to join"); Ui.until("the request", () -> Ui.shows(app, "Decline"));
        // After the decline, the requests list shows "No results".
        Ui.tap(app, "Decline"); Ui.until("the refusal", () -> Ui.shows(app, "No results")); Ui.closeDialogs();
        peer.send("tap", "Check group request"); peer.send("until", "Request status: Request rejected");
    }
}
