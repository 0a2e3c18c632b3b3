/*
 * Wraps a Relay for group endpoints under /v3/groups, sending the member token from the record's
 * identity. The join steps instead send the pending request's identity token and the invitation's
 * admission token. The epoch is taken when the client is built, and checkActive throws
 * CancellationException once AppState.epoch differs; it runs before every call through request and
 * around uploads. sync returns an updated group record, invite returns a signed invitation, and
 * update builds a roster commit without network access. The message methods first reserve a
 * ticket, check that its id matches, and then seal content against it.
 */
package com.ixtetix.android;

import java.util.Arrays;
import java.util.concurrent.CancellationException;

import org.json.JSONArray;
import org.json.JSONObject;

final class GroupClient {
  final Relay relay;
  /**
   * Fixed at construction, so a client built in one epoch refuses to work in the next.
   */
  final long epoch = AppState.epoch();
  GroupClient(Relay relay) { this.relay = relay; }
  void checkActive() throws Exception { if (epoch != AppState.epoch()) throw new CancellationException(); }
  /**
   * Thrown when the server reports the group closed; it carries the group id.
   */
  static final class Closed extends Exception { final String groupID; Closed(String id) { super("Группа закрыта"); groupID = id; } }

  /**
   * The path is /v3/groups/<id> plus suffix, for example /v3/groups/abc/status?after=7. The record
   * must have endpoint, id and identity.token.
   */
  JSONObject request(JSONObject record, String suffix, String method, JSONObject body) throws Exception {
    checkActive();
    return relay.request(record.getString("endpoint"), "/v3/groups/" + record.getString("id") + suffix,
      method, record.getJSONObject("identity").getString("token"), body);
  }

  /**
   * For a group still awaiting creation, it posts the first commit and adminKey to /v3/groups;
   * otherwise it asks for commits after the current roster revision. Throws Closed when the status
   * says closed. The returned commits are applied to GroupCrypto.copy of start. If a
   * pendingUpdate's commit is not among the commits after that, it is posted to /roster and the
   * reply is applied. In either case pendingUpdate is removed from the returned record.
   */
  JSONObject sync(JSONObject start) throws Exception {
    checkActive();
    JSONObject record = GroupCrypto.copy(start);
    JSONObject status = record.optBoolean("creationPending") ? relay.request(record.getString("endpoint"),
        "/v3/groups", "POST", record.getJSONObject("identity").getString("token"),
        new JSONObject().put("commit", record.getJSONArray("commits").getJSONObject(0))
          .put("adminKey", record.getString("adminKey"))) :
        request(record, "/status?after=" + GroupCrypto.roster(record).getInt("revision"), "GET", null);
    if (status.getBoolean("closed")) throw new Closed(record.getString("id"));
    ClockRegistry.observeEpoch(ClockRegistry.room(record, true), status.getLong("serverTime"), epoch);
    JSONObject next = GroupCrypto.apply(record, status.getJSONArray("commits"));
    JSONObject intent = next.optJSONObject("pendingUpdate");
    if (intent != null) {
      JSONArray commits = next.getJSONArray("commits");
      boolean published = false;
      for (int i = 0; i < commits.length(); i++)
        if (GroupCrypto.equal(commits.getJSONObject(i), intent.getJSONObject("commit"))) published = true;
      if (!published) {
        next = GroupCrypto.apply(next, request(next, "/roster", "POST", intent).getJSONArray("commits"));
      }
      next.remove("pendingUpdate");
    }
    return next;
  }

  /**
   * Admin only. The invitation id and the admission token are random. The server receives only the
   * token's hash, while the signed body carries the token itself. The server's expiry is accepted
   * only if it falls after one minute before serverTime and no more than five minutes after it:
   * with serverTime 1,000,000 ms, expiresAt must be above 940,000 and at most 1,300,000.
   */
  JSONObject invite(JSONObject record) throws Exception {
    GroupCrypto.require(GroupCrypto.admin(record));
    String id = Crypto.rand(16), admission = Crypto.rand(32);
    JSONObject created = request(record, "/invitations", "POST", new JSONObject()
      .put("id", id).put("admissionHash", Crypto.hash(admission)));
    long expiry = created.getLong("expiresAt"), now = created.getLong("serverTime");
    GroupCrypto.require(expiry > now - 60 * 1000L && expiry <= now + 5 * 60 * 1000L);
    JSONObject identity = record.getJSONObject("identity"), body = new JSONObject()
      .put("groupID", record.getString("id")).put("invitationID", id).put("admissionToken", admission)
      .put("adminKey", record.getString("adminKey"))
      .put("adminAgreementKey", GroupCrypto.member(identity).getString("agreementKey"))
      .put("rosterHash", GroupCrypto.hash(GroupCrypto.head(record)))
      .put("revision", GroupCrypto.roster(record).getInt("revision"))
      .put("expiresAt", expiry).put("endpoint", Relay.transport(record.getString("endpoint")));
    checkActive();
    // The epoch is checked just before the invitation's clock is recorded, so a stale client
    // records nothing.
    ClockRegistry.observeEpoch(ClockRegistry.invitation(body, true), now, epoch);
    return new JSONObject().put("signed", GroupCrypto.sign(body, identity, "invitation")).put("body", body);
  }

  /**
   * Asks for the invitation's status using the joining identity's token. A 410 ending in
   * room_closed becomes Closed. A 404 leads, if the invitation has not expired by its own clock,
   * to a PUT of the stored request to /join with the admission token, followed by a second status
   * read. Other errors propagate.
   */
  JSONObject joinStatus(JSONObject pending) throws Exception {
    checkActive();
    JSONObject invite = pending.getJSONObject("invitation").getJSONObject("body");
    String suffix = "/v3/groups/" + invite.getString("groupID") + "/invitations/" + invite.getString("invitationID");
    try {
      checkActive();
      return relay.request(invite.getString("endpoint"), suffix + "/status", "GET",
        pending.getJSONObject("identity").getString("token"), null);
    } catch (Relay.HttpError http) {
      if (http.status == 410 && http.getMessage().endsWith(": room_closed"))
        throw new Closed(invite.getString("groupID"));
      if (http.status != 404) throw http;
      GroupCrypto.require(invite.getLong("expiresAt") > Relay.invitationNow(invite, true));
      checkActive();
      relay.request(invite.getString("endpoint"), suffix + "/join", "PUT",
        invite.getString("admissionToken"), pending.getJSONObject("request"));
      checkActive();
      return relay.request(invite.getString("endpoint"), suffix + "/status", "GET",
        pending.getJSONObject("identity").getString("token"), null);
    }
  }

  /**
   * Each pending request is converted by GroupCrypto.candidate, in the order the server returns
   * them.
   */
  JSONArray candidates(JSONObject record) throws Exception {
    JSONArray requests = request(record, "/requests", "GET", null).getJSONArray("requests");
    JSONArray result = new JSONArray();
    for (int i = 0; i < requests.length(); i++) result.put(GroupCrypto.candidate(record, requests.getJSONObject(i)));
    return result;
  }

  /**
   * Builds a roster commit from the current members, minus removedID and plus added's member if
   * given, with names edited in GroupCrypto.copy of the directory. Adding requires that the member
   * id is not already present. Removing alone requires a non-null id that is not the caller's own
   * and that matches exactly one member. When adding, the output also carries invitationID.
   */
  static JSONObject update(JSONObject record, JSONObject added, String removedID) throws Exception {
    GroupCrypto.require(GroupCrypto.admin(record));
    JSONObject directory = GroupCrypto.copy(record.getJSONObject("directory"));
    JSONObject names = directory.getJSONObject("names");
    JSONArray members = GroupCrypto.roster(record).getJSONArray("members"), next = new JSONArray();
    for (int i = 0; i < members.length(); i++) {
      JSONObject member = members.getJSONObject(i);
      if (!member.getString("id").equals(removedID)) next.put(member);
    }
    if (added != null) {
      JSONObject member = added.getJSONObject("member");
      GroupCrypto.require(GroupCrypto.find(members, "id", member.getString("id")) == null);
      next.put(member);
      names.put(member.getString("id"), added.getString("name"));
    } else {
      GroupCrypto.require(removedID != null && !removedID.equals(record.getJSONObject("identity").getString("id"))
        && next.length() == members.length() - 1);
      names.remove(removedID);
    }
    JSONObject output = new JSONObject().put("commit", GroupCrypto.makeRoster(
      record.getString("id"), record.getJSONObject("identity"), GroupCrypto.head(record), next, directory));
    if (added != null) output.put("invitationID", added.getString("invitationID"));
    return output;
  }

  JSONObject messages(JSONObject record) throws Exception {
    JSONArray messages = new JSONArray(), deletions = new JSONArray();
    long cursor = 0;
    JSONObject last = null;
    // Reads up to 32 pages starting from cursor 0, collecting messages and deletions. It stops on
    // a page with neither, or when the returned cursor does not move forward. If the 32nd page
    // still advances, it throws instead of returning a partial list. chatTimer comes from the last
    // page read.
    for (int pages = 0; pages < 32; pages++) {
      last = request(record, "/messages?after=" + cursor, "GET", null);
      JSONArray page = last.getJSONArray("messages");
      JSONArray removed = last.getJSONArray("deletions");
      for (int i = 0; i < page.length(); i++) messages.put(page.getJSONObject(i));
      for (int i = 0; i < removed.length(); i++) deletions.put(removed.getJSONObject(i));
      long next = last.getLong("cursor");
      if ((page.length() == 0 && removed.length() == 0) || next <= cursor) break;
      if (pages == 31) throw new Exception("Слишком много сообщений");
      cursor = next;
    }
    return new JSONObject().put("messages", messages).put("deletions", deletions).put("chatTimer", last.getJSONObject("chatTimer"));
  }

  /**
   * Reserves a ticket with no attachment bytes, using the record's ttlMs or one hour (3,600,000
   * ms). A reply whose id differs from the requested one is rejected before the text is sealed.
   */
  JSONObject send(JSONObject record, String text, String type) throws Exception {
    String ticketID = Crypto.rand(16);
    JSONObject ticket = request(record, "/tickets", "POST", new JSONObject()
      .put("id", ticketID).put("attachmentBytes", 0).put("ttlMs", record.optLong("ttlMs", 60 * 60 * 1000))
      .put("expiryMode", "afterRead").put("useChatTimer", true));
    GroupCrypto.require(ticketID.equals(ticket.getString("id")));
    JSONObject message = GroupCrypto.seal(record, ticket, text, type);
    return request(record, "/messages/" + ticketID, "PUT", message);
  }

  JSONObject upload(JSONObject record, String ticketID, byte[] sealed, AttachmentTransfer.Progress progress) throws Exception {
    return upload(record, ticketID, sealed, progress, new AttachmentTransfer.Handle());
  }

  /**
   * control and the epoch are checked both before and after the transfer, so a cancellation that
   * happens during it is raised once the upload returns.
   */
  JSONObject upload(JSONObject record, String ticketID, byte[] sealed, AttachmentTransfer.Progress progress,
      AttachmentTransfer.Handle control) throws Exception {
    control.check();
    checkActive();
    JSONObject result = AttachmentTransfer.upload(record, ticketID, sealed,
      progress, "/v3/groups/" + record.getString("id"), record.getJSONObject("identity").getString("token"), control);
    control.check();
    checkActive();
    return result;
  }

  JSONObject sendBody(JSONObject record, JSONObject body, byte[] attachment, String fileName,
      String mime, double duration) throws Exception {
    return sendBody(record, body, attachment, fileName, mime, duration, null, new AttachmentTransfer.Handle());
  }

  /**
   * Like send, but the ticket reserves the attachment length plus 28 bytes, so 1,000 bytes reserve
   * 1,028. The attachment is sealed, its metadata is written into body, and it is uploaded before
   * the message is put; body is changed in place.
   */
  JSONObject sendBody(JSONObject record, JSONObject body, byte[] attachment, String fileName,
      String mime, double duration, AttachmentTransfer.Progress progress, AttachmentTransfer.Handle control) throws Exception {
    control.check();
    String id = Crypto.rand(16);
    JSONObject ticket = request(record, "/tickets", "POST", new JSONObject()
      .put("id", id).put("attachmentBytes", attachment == null ? 0 : attachment.length + 28)
      .put("ttlMs", record.optLong("ttlMs", 60 * 60 * 1000))
      .put("expiryMode", "afterRead").put("useChatTimer", true));
    GroupCrypto.require(id.equals(ticket.getString("id")));
    if (attachment != null) {
      AttachmentCrypto.Sealed sealed = AttachmentCrypto.seal(record, ticket, attachment, fileName, mime, duration, true);
      body.put("attachment", sealed.metadata);
      checkActive();
      // The sealed bytes are zeroed whether the upload succeeds or throws.
      try { upload(record, id, sealed.bytes, progress, control); }
      finally { Arrays.fill(sealed.bytes, (byte) 0); }
    }
    control.check();
    return request(record, "/messages/" + id, "PUT", GroupCrypto.sealBody(record, ticket, body));
  }
}
