/*
 * Checks two relay refusals through the app's Relay client after a real pairing. A room request
 * carrying a random token gets 401 unauthorized. An invitation used after the relay's clock moves
 * on a day and a millisecond gets 410 invite_expired.
 */
package com.ixtetix.android;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The relay replacement's checks that personal chats rest on, through the app's own Relay client. */
@RunWith(RobolectricTestRunner.class)
public class RelayChecksTest {
    @Before public void fresh() throws Exception { RelayProcess.ensure(); Ui.freshProcess(); }

    @Test public void aWrongTokenIsRefusedAndAnExpiredInvitationAnswersExpired() throws Exception {
        MainActivity app = GateTest.setUp("1234", "9876");
        Pair.chat(app);
        JSONObject room = AppState.load(app).getJSONArray("rooms").getJSONObject(0);
        Relay relay = new Relay();
        // This request must succeed, so the 401 below comes from the random token and not from the
        // room.
        relay.room(room, "/messages?after=0", "GET", null);
        assertEquals("401 unauthorized", GroupRelayTest.refusal(() -> relay.request(room.getString("endpoint"), "/v2/rooms/" + room.getString("id") + "/messages?after=0", "GET", Crypto.rand(32), null)));
        // Back presses repeat, one per step, until the home screen's "Invite a contact" shows.
        Ui.until("the home list", () -> { app.onBackPressed(); return Ui.shows(app, "Invite a contact"); });
        JSONObject invitation = Relay.parse(Pair.invitation(app));
        // 86,400,001 ms is one day plus one millisecond on the relay's clock.
        RelayProcess.command("advance 86400001");
        // The clock is moved back in finally because the relay is shared by every test in this
        // JVM.
        try {
            assertEquals("410 invite_expired", GroupRelayTest.refusal(() -> relay.request(invitation.getString("endpoint"), "/v2/invitations/" + invitation.getString("id") + "/requests/" + Crypto.rand(16), "PUT", invitation.getString("admissionToken"),
                    new JSONObject().put("id", Crypto.rand(16)).put("encapsulatedKey", Crypto.rand(32)).put("ciphertext", Crypto.rand(64)).put("guestAuthHash", Crypto.rand(32)))));
        } finally { RelayProcess.command("advance -86400001"); }
    }
}
