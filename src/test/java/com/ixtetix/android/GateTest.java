/*
 * Tests that drive the app's passcode gate through its screens in Robolectric. They cover the
 * first start with a normal and an emergency passcode, locking on return with a refused and then
 * throttled unlock, the emergency passcode erasing chats and closing their rooms on the relay, and
 * changing passcodes and entry settings. They also check that damaged storage is reported. setUp
 * is the common path past the gate, and GroupFlowTest.create also uses it; every test starts after
 * Ui.freshProcess.
 */
package com.ixtetix.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Jobs 1–5: the start, the passcodes, unlocking, and the security settings. */
@RunWith(RobolectricTestRunner.class)
public class GateTest {
    /**
     * Runs before each test, so a test starts from the state Ui.freshProcess gives rather than
     * what the previous test left.
     */
    @Before public void fresh() throws Exception { Ui.freshProcess(); }

    /**
     * Fills in each passcode and its repeat, saves, and waits for "Chats", so callers receive an
     * activity already past the gate.
     */
    static MainActivity setUp(String normal, String emergency) {
        MainActivity app = Ui.start();
        Ui.type(app, "Normal password", normal); Ui.type(app, "Repeat normal password", normal);
        Ui.type(app, "Emergency password", emergency); Ui.type(app, "Repeat emergency password", emergency);
        Ui.tap(app, "Save"); Ui.until("the chat list", () -> Ui.shows(app, "Chats"));
        return app;
    }

    @Test public void firstStartAsksForBothPasscodesAndOpensTheChats() {
        MainActivity app = Ui.start();
        assertTrue(Ui.texts(app).toString(), Ui.shows(app, "App passwords"));
        // The repeat differs in its last two digits (1234 against 1243) while the emergency pair
        // matches, so only the normal-passcode mismatch can produce the message checked next.
        Ui.type(app, "Normal password", "1234"); Ui.type(app, "Repeat normal password", "1243");
        Ui.type(app, "Emergency password", "9876"); Ui.type(app, "Repeat emergency password", "9876");
        Ui.tap(app, "Save");
        assertTrue(Ui.shows(app, "The repeated PINs do not match"));
        // The full valid entry then has to succeed and reach the chat list.
        setUp("1234", "9876");
    }

    static void unlock(MainActivity app, String passcode) { Ui.type(app, "Enter passcode", passcode); Ui.tap(app, "Unlock"); }

    @Test public void leavingLocksAndAWrongPasscodeIsRefusedAndThrottled() throws Exception {
        MainActivity app = setUp("1234", "9876");
        Ui.leaveAndReturn();
        assertTrue(Ui.texts(app).toString(), Ui.shows(app, "Enter passcode"));
        // The correct passcode typed right after a wrong one is still refused with "Try again
        // later", so the throttle applies to any attempt, not only wrong ones.
        unlock(app, "1111"); Ui.until("the refusal", () -> Ui.shows(app, "Incorrect password."));
        unlock(app, "1234"); Ui.until("the throttle", () -> Ui.shows(app, "Try again later"));
        // Letting 2100 ms pass is enough here for the next attempt with the same passcode to
        // succeed.
        Ui.pass(2100);
        unlock(app, "1234"); Ui.until("the chat list", () -> Ui.shows(app, "Chats"));
    }

    @Test public void theEmergencyPasscodeClosesAndErasesTheChats() throws Exception {
        RelayProcess.ensure();
        MainActivity app = setUp("1234", "9876");
        Pair.chat(app);
        // The room record is captured before unlocking, because the emergency passcode empties
        // "rooms" and the relay check below needs this room's details.
        JSONObject room = AppState.load(app).getJSONArray("rooms").getJSONObject(0);
        Ui.leaveAndReturn();
        unlock(app, "9876");
        Ui.until("the empty chat list", () -> Ui.shows(app, "I have an invitation"));
        assertEquals(0, AppState.load(app).getJSONArray("rooms").length());
        // A successful fetch returns false and the wait goes on; it ends only when the relay
        // refuses with an error whose message contains "room_closed".
        Ui.until("the closure on the relay", () -> { try { new Relay().room(room, "/messages?after=0", "GET", null); return false; } catch (Exception e) { return e.getMessage().contains("room_closed"); } });
        // Waits until the stored "commands" array is absent or empty; a failure to read secure
        // storage fails the test at once.
        Ui.until("the closure queue to empty", () -> { try { JSONArray queued = new SecurityStorage(app).read().optJSONArray("commands"); return queued == null || queued.length() == 0; } catch (Exception e) { throw new AssertionError(e); } });
    }

    @Test public void securitySettingsChangeThePasscodesAndWhatEntryAsks() {
        MainActivity app = setUp("1234", "9876");
        Ui.tap(app, "Settings"); Ui.tap(app, "App passwords"); Ui.until("the settings", () -> Ui.shows(app, "PIN on entry is on"));
        Ui.tap(app, "Change passwords");
        Ui.type(app, "Current password", "1234"); Ui.type(app, "Normal password", "2468"); Ui.type(app, "Repeat normal password", "2468");
        Ui.type(app, "Emergency password", "1357"); Ui.type(app, "Repeat emergency password", "1357"); Ui.tap(app, "Save");
        Ui.until("the chat list", () -> Ui.shows(app, "Chats"));
        Ui.tap(app, "Settings"); Ui.tap(app, "App passwords"); Ui.until("the settings", () -> Ui.shows(app, "Disable PIN on entry"));
        Ui.tap(app, "Disable PIN on entry"); Ui.type(app, "Current password", "1234"); Ui.tap(app, "Continue");
        // After the change the old passcode 1234 no longer counts as current.
        Ui.until("the refusal of the old passcode", () -> Ui.shows(app, "Incorrect password."));
        // The refusal triggers the throttle, so 2100 ms pass before the new passcode 2468 is
        // accepted.
        Ui.pass(2100); Ui.type(app, "Current password", "2468"); Ui.tap(app, "Continue");
        Ui.until("the chat list", () -> Ui.shows(app, "Chats"));
        Ui.leaveAndReturn();
        // With PIN on entry disabled, leaving and returning lands straight on the chat list
        // without a passcode prompt.
        assertTrue(Ui.shows(app, "Chats"));
        Ui.tap(app, "Settings"); Ui.tap(app, "App passwords"); Ui.until("the settings", () -> Ui.shows(app, "PIN on entry is off"));
        Ui.tap(app, "Enable deletion on network loss"); Ui.tap(app, "Enable");
        Ui.until("the chat list", () -> Ui.shows(app, "Chats"));
        Ui.tap(app, "Settings"); Ui.tap(app, "App passwords"); Ui.until("the settings", () -> Ui.shows(app, "Deletion on network loss is on"));
        Ui.tap(app, "Disable deletion on network loss");
        Ui.until("the chat list", () -> Ui.shows(app, "Chats"));
    }

    @Test public void unreadableStorageIsReportedAndKept() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File file = new File(context.getNoBackupFilesDir(), "state.bin"); file.getParentFile().mkdirs();
        // A 64-byte file is put where the app keeps its state before the first start, so the app
        // finds storage it cannot open.
        byte[] damaged = new byte[64]; Files.write(file.toPath(), damaged);
        MainActivity app = Ui.start();
        assertTrue(Ui.texts(app).toString(), Ui.shows(app, "Unable to open secure storage"));
        // The unreadable file must be left byte for byte as it was, not overwritten or removed.
        assertArrayEquals(damaged, Files.readAllBytes(file.toPath()));
        assertFalse(Ui.shows(app, "Chats"));
    }
}
