package com.ixtetix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 6–10 and 23: one-time invitations, joining, and text messages between two phones. */
@RunWith(RobolectricTestRunner.class)
public class PersonalChatTest {
    @Before public void fresh() throws Exception { RelayProcess.ensure(); Ui.freshProcess(); }

    @Test public void messagesGoBothWaysWithReplyCopyAndDelete() throws Exception {
        MainActivity app = GateTest.setUp("1234", "9876");
        try (PeerPhone.Remote other = Pair.chat(app)) {
            Ui.type(app, "Message", "hello there"); Ui.tap(app, "Send / retry");
            other.send("until", "hello there");
            System.out.println("B " + other.send("texts"));
            other.send("hold", "hello there"); System.out.println("B2 " + other.send("texts"));
            other.send("tap", "Answer"); other.send("type", "Message", "hi back"); other.send("tap", "Send / retry");
            Ui.until("the answer", () -> Ui.shows(app, "hi back"));
            System.out.println("A " + Ui.texts(app));
            Ui.hold(app, "hi back"); Ui.tap(app, "Copy text");
            Ui.hold(app, "hello there"); Ui.tap(app, "Delete for both"); Ui.tap(app, "Delete");
            assertTrue(!Ui.shows(app, "hello there"));
            other.send("gone", "hello there");
        }
    }
}
