package com.ixtetix.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Jobs 1–5: the start, the passcodes, unlocking, and the security settings. */
@RunWith(RobolectricTestRunner.class)
public class GateTest {
    @Before public void fresh() throws Exception { Ui.freshProcess(); }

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
        Ui.type(app, "Normal password", "1234"); Ui.type(app, "Repeat normal password", "1243");
        Ui.type(app, "Emergency password", "9876"); Ui.type(app, "Repeat emergency password", "9876");
        Ui.tap(app, "Save");
        assertTrue(Ui.shows(app, "The repeated PINs do not match"));
        setUp("1234", "9876");
    }

    @Test public void unlockRefusesAWrongPasscodeAndThrottles() throws Exception {
        MainActivity app = setUp("1234", "9876");
        Ui.start();
        MainActivity again = Ui.start();
        assertTrue(Ui.texts(again).toString(), Ui.shows(again, "Enter passcode"));
        Ui.type(again, "Enter passcode", "1111"); Ui.tap(again, "Unlock");
        Ui.until("the refusal", () -> Ui.shows(again, "Incorrect password."));
        Ui.type(again, "Enter passcode", "1234"); Ui.tap(again, "Unlock");
        Ui.until("the throttle", () -> Ui.shows(again, "Try again later"));
        Ui.pause(2100);
        Ui.type(again, "Enter passcode", "1234"); Ui.tap(again, "Unlock");
        Ui.until("the chat list", () -> Ui.shows(again, "Chats"));
    }

    @Test public void unreadableStorageIsReportedAndKept() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File file = new File(context.getNoBackupFilesDir(), "state.bin"); file.getParentFile().mkdirs();
        byte[] damaged = new byte[64]; Files.write(file.toPath(), damaged);
        MainActivity app = Ui.start();
        assertTrue(Ui.texts(app).toString(), Ui.shows(app, "Unable to open secure storage"));
        assertArrayEquals(damaged, Files.readAllBytes(file.toPath()));
        assertFalse(Ui.shows(app, "Chats"));
    }
}
