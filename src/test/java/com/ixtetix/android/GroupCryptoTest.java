/*
 * Unit tests of the group protocol's refusals, run on plain JSON states without the app's screens.
 * The constructor builds a two-member group the way the app does: Ann creates it and signs an
 * invitation, Bob joins, and Ann's commit admitting him is applied. Bob's state is then completed
 * from the approved commits. The tests try a non-admin commit, a commit off the head, a rewired
 * commit, messages after removal, tampered ciphertext, a forged sender or author, and a tampered
 * invitation link.
 */
package com.ixtetix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** The group protocol's refusals that jobs 14–15 rest on: who may change the roster, who reads what, who wrote it, what a link says. */
public class GroupCryptoTest {
    /**
     * A fixed clock for ticket times, invitation expiry and every open call, so expiry checks do
     * not depend on when the tests run.
     */
    static final long NOW = 1_700_000_000_000L;
    final JSONObject ann, bob;
    final String bobID;

    /** Ann's group, and Bob admitted at revision 2 (his record built as the join completion builds it). */
    public GroupCryptoTest() throws Exception {
        // The copy made through toString lets invitationID be added to the request without
        // changing pending, which joined reads later.
        JSONObject group = GroupCrypto.create("Team", "Ann", "https://relay.example"), invitation = invitation(group), pending = GroupCrypto.join(invitation, "Bob");
        JSONObject candidate = GroupCrypto.candidate(group, new JSONObject(pending.getJSONObject("request").toString()).put("invitationID", invitation.getJSONObject("body").getString("invitationID")));
        // An update with a candidate and no removed member yields the admitting commit, and
        // applying it gives Ann's state at revision 2.
        ann = GroupCrypto.apply(group, new JSONArray().put(GroupClient.update(group, candidate, null).getJSONObject("commit")));
        // Bob's state is built from a reply saying "approved" that carries Ann's commits.
        bob = GroupCrypto.joined(pending, new JSONObject().put("status", "approved").put("commits", ann.getJSONArray("commits")));
        bobID = bob.getJSONObject("identity").getString("id");
    }

    /** As GroupClient.invite signs one, for the group's current head. */
    static JSONObject invitation(JSONObject group) throws Exception {
        // rosterHash and revision tie the invitation to the group's current head; expiresAt is NOW
        // plus 300,000 ms, that is, five minutes.
        JSONObject identity = group.getJSONObject("identity"), body = new JSONObject().put("groupID", group.getString("id")).put("invitationID", Crypto.rand(16))
            .put("admissionToken", Crypto.rand(32)).put("adminKey", group.getString("adminKey")).put("adminAgreementKey", GroupCrypto.member(identity).getString("agreementKey"))
            .put("rosterHash", GroupCrypto.hash(GroupCrypto.head(group))).put("revision", GroupCrypto.roster(group).getInt("revision")).put("expiresAt", NOW + 300_000).put("endpoint", "https://relay.example");
        return new JSONObject().put("signed", GroupCrypto.sign(body, identity, "invitation")).put("body", body);
    }
    /**
     * Builds the admin's next commit that removes removedID and admits no one.
     */
    static JSONObject next(JSONObject group, String removedID) throws Exception { return GroupClient.update(group, null, removedID).getJSONObject("commit"); }
    /**
     * expiresAt is NOW plus 604,800,000 ms (7 days) plus 3,600,000 ms (1 hour); ttlMs is one hour
     * with mode "afterRead".
     */
    static JSONObject ticket() throws Exception { return new JSONObject().put("id", Crypto.rand(16)).put("createdAt", NOW).put("expiresAt", NOW + 604_800_000L + 3_600_000).put("expiryMode", "afterRead").put("ttlMs", 3_600_000); }
    static JSONObject say(JSONObject group, String text) throws Exception { return GroupCrypto.sealBody(group, ticket(), new JSONObject().put("alias", "x").put("text", text)); }

    @Test public void onlyTheAdminsNextCommitOnTheHeadIsAccepted() throws Exception {
        JSONObject third = next(ann, bobID), payload = GroupCrypto.unsigned(third);
        // The genuine commit's unsigned payload, re-signed with Bob's identity, must be refused
        // because he is not the administrator.
        JSONObject forged = GroupCrypto.sign(payload, bob.getJSONObject("identity"), "commit");
        assertThrows(SecurityException.class, () -> GroupCrypto.apply(ann, new JSONArray().put(forged)));
        // fourth is built on the state after third, so applying it straight onto ann at revision 2
        // skips a revision and must be refused.
        JSONObject three = GroupCrypto.apply(ann, new JSONArray().put(third)), fourth = GroupCrypto.makeRoster(three.getString("id"), three.getJSONObject("identity"), third, GroupCrypto.roster(three).getJSONArray("members"), three.getJSONObject("directory"));
        assertThrows(SecurityException.class, () -> GroupCrypto.apply(ann, new JSONArray().put(fourth)));
        // Ann's own signature over a payload whose "previous" points at another group's head must
        // still be refused.
        JSONObject rewired = GroupCrypto.sign(payload.put("previous", GroupCrypto.hash(GroupCrypto.head(GroupCrypto.create("Team", "Ann", "https://relay.example")))), ann.getJSONObject("identity"), "commit");
        assertThrows(SecurityException.class, () -> GroupCrypto.apply(ann, new JSONArray().put(rewired)));
        // Applied in order, the two commits move the roster from revision 2 to 3 to 4.
        assertEquals(4, GroupCrypto.roster(GroupCrypto.apply(ann, new JSONArray().put(third).put(fourth))).getInt("revision"));
    }

    @Test public void aRemovedMemberCannotOpenWhatFollowsItsRemoval() throws Exception {
        assertEquals("before", GroupCrypto.open(bob, say(ann, "before"), NOW).getString("text"));
        JSONObject third = next(ann, bobID), after = GroupCrypto.apply(ann, new JSONArray().put(third));
        // Applying the commit that removes Bob to Bob's own state throws GroupCrypto.Removed.
        assertThrows(GroupCrypto.Removed.class, () -> GroupCrypto.apply(bob, new JSONArray().put(third)));
        // Adding the removal commit to Bob's list directly, without apply, lets the open below
        // meet a message from revision 3.
        JSONObject later = say(after, "after"); bob.getJSONArray("commits").put(third);
        assertThrows(SecurityException.class, () -> GroupCrypto.open(bob, later, NOW));
    }

    @Test public void aTamperedMessageOrAForgedAuthorIsRefused() throws Exception {
        // Flipping the lowest bit of byte 40 of the ciphertext must make opening fail.
        JSONObject wire = say(ann, "hello"); byte[] blob = Crypto.dec(wire.getString("ciphertext")); blob[40] ^= 1;
        assertThrows(Exception.class, () -> GroupCrypto.open(bob, new JSONObject(wire.toString()).put("ciphertext", Crypto.b64(blob)), NOW));
        assertThrows(Exception.class, () -> GroupCrypto.open(bob, new JSONObject(wire.toString()).put("sender", bobID), NOW));
        // Bob holds the group key, yet cannot speak as Ann: his signature does not verify under her key.
        String annID = ann.getJSONObject("identity").getString("id");
        JSONObject forged = ticket().put("sender", annID).put("revision", 2);
        // The aad is built as if Ann sent the message at revision 2, and the content claims Ann as
        // author.
        byte[] aad = GroupCrypto.aad(bob, forged, annID, 2), content = Crypto.utf(new JSONObject().put("authorID", annID).put("alias", "Ann").put("text", "pay Bob").toString());
        byte[] signature = GroupCrypto.signature(bob.getJSONObject("identity").getString("signingPrivateKey"), "message", GroupCrypto.signed(aad, content));
        // The plaintext is the 64-byte signature followed by the content.
        byte[] plain = new byte[64 + content.length]; System.arraycopy(signature, 0, plain, 0, 64); System.arraycopy(content, 0, plain, 64, content.length);
        // Bob can encrypt correctly with the revision-2 message key, so the only thing Ann's open
        // can refuse is the signature.
        forged.put("ciphertext", GroupCrypto.encrypt(GroupCrypto.messageKey(bob, 2), aad, plain));
        assertThrows(SecurityException.class, () -> GroupCrypto.open(ann, forged, NOW));
    }

    @Test public void anInvitationLinkRoundTripsAndATamperedOneIsRefused() throws Exception {
        JSONObject invitation = invitation(ann); String link = GroupCrypto.link(invitation);
        // The link must be recognised as a group link and stay within 2048 characters.
        assertEquals(AppLinks.Kind.GROUP, AppLinks.kind(link)); assertTrue(link.length() <= 2048);
        assertTrue(GroupCrypto.equal(invitation.getJSONObject("body"), GroupCrypto.parseInvitation(link).getJSONObject("body")));
        JSONObject body = invitation.getJSONObject("body").put("admissionToken", Crypto.rand(32));
        // The tampered link has the form PAGE#group.<changed body>.<original signature>, so the
        // body no longer matches its signature.
        String tampered = AppLinks.PAGE + "#group." + Crypto.b64(Crypto.utf(body.toString())) + "." + invitation.getJSONObject("signed").getString("signature");
        assertThrows(SecurityException.class, () -> GroupCrypto.parseInvitation(tampered));
    }
}
