/*
 * Checks the relay's group rules by driving GroupClient and PersonalOutbox in process against the
 * relay that RelayProcess.ensure starts, with no screen involved. Each test starts from a group
 * Ann creates in fresh(); admit() brings in a newcomer through invite, join and Ann's approval,
 * and texts() reads back what a member can open. Every sync returns the group's newer record, so
 * `ann` is reassigned after each one and later calls use that record. Refusals are compared as
 * "status code" strings built by refusal().
 */
package com.ixtetix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The relay's group rules that jobs 14–15 rest on, driven through GroupClient and PersonalOutbox as the app calls them. */
@RunWith(RobolectricTestRunner.class)
public class GroupRelayTest {
    final Relay relay = new Relay();
    final GroupClient client = new GroupClient(relay);
    /**
     * Ann's group record as the last sync returned it; it is replaced after each roster change.
     */
    JSONObject ann;
    @Before public void fresh() throws Exception { RelayProcess.ensure(); Ui.freshProcess(); ann = client.sync(GroupCrypto.create("Team", "Ann", "https://relay.example")); }

    /**
     * Passes only if the call throws Relay.HttpError: no exception or another type fails the test.
     * A refused read of a missing request gives "404 request_not_found".
     */
    static String refusal(ThrowingRunnable call) { Relay.HttpError error = assertThrows(Relay.HttpError.class, call::run); return error.status + " " + error.code; }
    /**
     * Lets the lambdas throw checked exceptions; call::run hands them to assertThrows.
     */
    interface ThrowingRunnable { void run() throws Exception; }

    /** Someone asks to join by a fresh link and Ann approves, as GroupScreen's requests dialog does; returns the newcomer's record. */
    JSONObject admit(String name) throws Exception {
        // The invitation goes through its link form and back before the newcomer joins, so the
        // link round trip is part of every admission; `pending` holds the invitation body and the
        // newcomer's identity and token.
        JSONObject pending = GroupCrypto.join(GroupCrypto.parseInvitation(GroupCrypto.link(client.invite(ann))), name), body = pending.getJSONObject("invitation").getJSONObject("body");
        // Before approval the raw status endpoint refuses the newcomer's token, while joinStatus
        // on the next line reports "pending".
        assertEquals("404 request_not_found", refusal(() -> relay.request("https://relay.example", "/v3/groups/" + ann.getString("id") + "/invitations/" + body.getString("invitationID") + "/status", "GET", pending.getJSONObject("identity").getString("token"), null)));
        assertEquals("pending", client.joinStatus(pending).getString("status"));
        // Approval takes the first and only candidate, with null for the member to remove, and
        // sync pushes it as the group's pending update.
        ann.put("pendingUpdate", GroupClient.update(ann, client.candidates(ann).getJSONObject(0), null)); ann = client.sync(ann);
        // joined builds the newcomer's own group record from the pending join and the status that
        // follows approval.
        return GroupCrypto.joined(pending, client.joinStatus(pending));
    }
    JSONArray texts(JSONObject group) throws Exception {
        JSONArray out = new JSONArray(), messages = client.messages(group).getJSONArray("messages");
        // Opens each message at the relay's current time for the group, keeping the relay's order.
        for (int i = 0; i < messages.length(); i++) out.put(GroupCrypto.open(group, messages.getJSONObject(i), Relay.now(group, true)).getString("text"));
        return out;
    }

    @Test public void membersReadFromTheirAdmissionAndARemovedOneIsTurnedAway() throws Exception {
        client.send(ann, "before Bob", "text"); JSONObject bob = admit("Bob"); client.send(ann, "after Bob", "text");
        // Bob sees only what was sent after his admission, while Ann sees both messages.
        assertEquals("[\"after Bob\"]", texts(bob).toString()); assertEquals(2, texts(ann).length());
        // The same update call removes a member when the candidate is null and Bob's identity id
        // is given.
        ann.put("pendingUpdate", GroupClient.update(ann, null, bob.getJSONObject("identity").getString("id"))); ann = client.sync(ann);
        assertEquals("410 group_removed", refusal(() -> client.sync(bob))); assertEquals("410 group_removed", refusal(() -> client.messages(bob)));
    }

    /**
     * Each admission moves the group's revision on by one: Bob seals at 2, and Carol's admission
     * makes it 3.
     */
    @Test public void aSendSealedBeforeARosterChangeIsResealedAndOnlyTheAdminDeletesOthersMessages() throws Exception {
        JSONObject bob = admit("Bob"); PersonalOutbox outbox = new PersonalOutbox(relay);
        JSONObject entry = outbox.prepare(bob, new JSONObject().put("alias", "Bob").put("text", "sealed at 2"), null, null, null, 0, true).entry;
        admit("Carol");
        // Processing the entry against the old roster throws ResealRequired, whose replacement is
        // sealed for the roster that includes Carol.
        PersonalOutbox.ResealRequired reseal = assertThrows(PersonalOutbox.ResealRequired.class, () -> outbox.process(bob, entry, null, null));
        assertEquals(3, reseal.replacementEntry.getJSONObject("wire").getInt("revision"));
        // The replacement goes out with the updated group the exception carries, not Bob's stale
        // record.
        outbox.process(reseal.updatedGroup, reseal.replacementEntry, null, null);
        assertTrue(texts(ann).toString().contains("sealed at 2"));
        String annMessage = client.send(ann, "from Ann", "text").getString("id"), bobMessage = entry.getString("id");
        // A member who is not the admin is refused 403 when deleting someone else's message for
        // everyone.
        assertEquals("403 forbidden", refusal(() -> client.request(reseal.updatedGroup, "/messages/" + annMessage, "DELETE", new JSONObject().put("deleteForEveryone", true))));
        client.request(ann, "/messages/" + bobMessage, "DELETE", new JSONObject().put("deleteForEveryone", true));
        // Only Ann's message is left, because Carol's admission added no text.
        assertEquals("[\"from Ann\"]", texts(ann).toString());
    }
}
