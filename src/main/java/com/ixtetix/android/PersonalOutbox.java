/*
 * Keeps, inside a caller-owned JSON state, an outbox holding at most one sealed outgoing message
 * per room key, plus a map of delete tombstones, and drives both through a Transport to the relay.
 * prepare validates and seals a message into an entry and stage stores it. process PUTs the sealed
 * wire and checks the server echo, and acknowledge or observeDelivered then removes the entry. A
 * group send rejected with group_changed is resealed for the refreshed roster and returned as
 * ResealRequired, which persistReseal must store before the retry. Deletions pass through
 * queueDelete, processDelete, acknowledgeDelete and prune, and the static helpers change the
 * passed state in place.
 */
package com.ixtetix.android;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.concurrent.CancellationException;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

final class PersonalOutbox {
 /**
  * Sealed attachments up to 4 MiB (4,194,304 bytes) are stored base64 inside the queue entry so
  * they outlive the process. Larger ones exist only in Prepared.volatileAttachment.
  */
 static final int DURABLE_ATTACHMENT_LIMIT=4*1024*1024;
 /**
  * Limit of 15 MiB (15,728,640 bytes) on the UTF-8 size of the whole serialized state, enforced by
  * capacity before a change is written back.
  */
 static final int STATE_LIMIT=15*1024*1024;
 /**
  * Names of the state collections: the outbox map of pending sends, keyed by key(), and the
  * tombstone map, keyed by deletionKey().
  */
 static final String OUTBOX="personalOutbox",DELETES="personalDeletes";
 /**
  * Thrown by processWire when the relay asks for the attachment again but the entry holds no
  * stored copy and the caller passed no buffer.
  */
 static final class AttachmentRequired extends Exception{AttachmentRequired(){super("Большое вложение не сохранялось в очереди. Отправка не подтверждена: попробуйте отменить её или повторите в текущем сеансе. Не создавайте копию автоматически.");}}
 /**
  * Holds deep copies of the room and entry as they were when processing began, the refreshed group
  * and the resealed entry. It also holds the epoch captured at the start, which persistReseal
  * compares with the live state before writing anything.
  */
 static final class ResealRequired extends Exception{
  final JSONObject oldRoom,oldEntry,updatedGroup,replacementEntry;
  final long epoch;
  ResealRequired(JSONObject oldRoom,JSONObject oldEntry,JSONObject updatedGroup,JSONObject replacementEntry,long epoch)throws Exception{super("Group changed; persist refreshed encryption before retry");this.oldRoom=copy(oldRoom);this.oldEntry=copy(oldEntry);this.updatedGroup=copy(updatedGroup);this.replacementEntry=copy(replacementEntry);this.epoch=epoch;}
 }
 /**
  * Writes the state to storage. persistReseal calls it last and rolls back the in-memory change if
  * it throws.
  */
 interface Persist{void save()throws Exception;}
 /**
  * Network seam for the instance methods. check() throws to abort a stale operation, and
  * now(session,isGroup) is the room clock used for every ticket and deadline comparison.
  */
 interface Transport{
  void upload(JSONObject session,boolean isGroup,String messageID,byte[] encryptedAttachment,AttachmentTransfer.Progress progress)throws Exception;
  /** Default delegates to the plain upload, checking the handle before and after. */
  default void upload(JSONObject session,boolean isGroup,String messageID,byte[] encryptedAttachment,AttachmentTransfer.Progress progress,AttachmentTransfer.Handle handle)throws Exception{handle.check();upload(session,isGroup,messageID,encryptedAttachment,progress);handle.check();}
  JSONObject request(JSONObject session,boolean isGroup,String path,String method,JSONObject body)throws Exception;
  /**
   * Unless an implementation overrides this, the group reseal in process fails here with
   * UnsupportedOperationException.
   */
  default JSONObject synchronizeGroup(JSONObject session)throws Exception{throw new UnsupportedOperationException("Group roster synchronization unavailable");}
  long now();
  /**
   * By default the room is ignored and the global clock is used. The relay adapter below reverses
   * this and rejects the room-less clock.
   */
  default long now(JSONObject session,boolean isGroup)throws Exception{return now();}
  void check()throws Exception;
 }
 PersonalOutbox(Transport transport){this.transport=transport;}
 /**
  * Captures AppState.epoch() when the adapter is built. Every request, sync and upload calls
  * check(), so a later epoch change aborts them with CancellationException.
  */
 PersonalOutbox(final Relay relay){this(new Transport(){final long epoch=AppState.epoch();
  public void check()throws Exception{if(epoch!=AppState.epoch())throw new CancellationException();}
  // Throws so that every time read must name its room. prepare, validate and process all use the
  // two-argument form.
  @Override public long now(){throw new IllegalStateException("Room clock scope required");}
  @Override public long now(JSONObject session,boolean isGroup)throws Exception{return Relay.now(session,isGroup);}
  // Group requests go to "/v3/groups/<id>" plus the path on the session endpoint, with the
  // identity token. For example, group "g1" with "/tickets" becomes "/v3/groups/g1/tickets".
  // Personal requests are handed to relay.room.
  public JSONObject request(JSONObject s,boolean g,String p,String m,JSONObject b)throws Exception{check();return g?relay.request(s.getString("endpoint"),"/v3/groups/"+s.getString("id")+p,m,s.getJSONObject("identity").getString("token"),b):relay.room(s,p,m,b);}
  // Checks the epoch before and after the sync, so a roster fetched across an epoch change is
  // discarded.
  @Override public JSONObject synchronizeGroup(JSONObject s)throws Exception{check();JSONObject g=new GroupClient(relay).sync(s);check();return g;}
  // Routes the plain overload through the handle-aware one with a fresh Handle, so both share one
  // checking path.
  public void upload(JSONObject s,boolean g,String id,byte[] b,AttachmentTransfer.Progress p)throws Exception{upload(s,g,id,b,p,new AttachmentTransfer.Handle());}
  // Group uploads pass the group base path and identity token, while personal uploads use the
  // session-only overload. Both the epoch and the handle are checked on each side of the transfer.
  @Override public void upload(JSONObject s,boolean g,String id,byte[] b,AttachmentTransfer.Progress p,AttachmentTransfer.Handle h)throws Exception{check();h.check();if(g)AttachmentTransfer.upload(s,id,b,p,"/v3/groups/"+s.getString("id"),s.getJSONObject("identity").getString("token"),h);else AttachmentTransfer.upload(s,id,b,p,h);h.check();check();}
 });}
 final Transport transport;
 /**
  * Precondition failures surface as SecurityException carrying the given user-facing text.
  */
 static void require(boolean allowed,String message)throws Exception{if(!allowed)throw new SecurityException(message);}
 /**
  * Deep copy by round-tripping through the JSON text. It keeps staged state, stored entries and
  * exception fields from sharing mutable objects with the caller.
  */
 static JSONObject copy(JSONObject source)throws Exception{return new JSONObject(source.toString());}
 static boolean isGroup(JSONObject e){return "group".equals(e.optString("protocol"));}
 /**
  * The outbox key is the protocol prefix plus the roomID, for example "group:abc". This is why a
  * room can hold only one pending send per protocol.
  */
 static String key(JSONObject e)throws Exception{return (isGroup(e)?"group:":"personal:")+e.getString("roomID");}
 static String roomKey(JSONObject room,boolean isGroup)throws Exception{return (isGroup?"group:":"personal:")+room.getString("id");}
 /**
  * Hashes the protocol, room id, normalized endpoint and the local identity: the member signing
  * key for groups, or the role-derived author for personal rooms. validate and processDelete
  * compare this value, so an entry cannot be applied to another room or identity that reuses the
  * id.
  */
 static String binding(JSONObject r,boolean isGroup)throws Exception{return Crypto.hash((isGroup?"group|":"personal|")+r.getString("id")+"|"+Relay.endpoint(r.getString("endpoint"))+"|"+(isGroup?GroupCrypto.member(r.getJSONObject("identity")).getString("signingKey"):Crypto.author(r,r.getString("role"))));}
 /**
  * A missing collection yields a new detached object. Writers must put it back into the state, as
  * stage, acknowledge and queueDelete do.
  */
 static JSONObject collection(JSONObject state,String name)throws Exception{JSONObject value=state.optJSONObject(name);return value==null?new JSONObject():value;}
 static JSONObject get(JSONObject state,JSONObject room,boolean isGroup)throws Exception{return collection(state,OUTBOX).optJSONObject(roomKey(room,isGroup));}
 static JSONObject get(JSONObject state,JSONObject room)throws Exception{return get(state,room,false);}
 /**
  * Serializes the whole state and counts its UTF-8 bytes, throwing IllegalStateException when the
  * size is over STATE_LIMIT.
  */
 static void capacity(JSONObject state)throws Exception{if(Crypto.utf(state.toString()).length>STATE_LIMIT)throw new IllegalStateException("Недостаточно места для безопасной очереди отправки. Ничего не отправлено.");}
 /**
  * Re-staging the same id replaces the entry, while a different id for an occupied room key is
  * rejected. The change is built on a copy and the outbox is put into the live state only after
  * capacity passes, so a rejection leaves the state as it was.
  */
 static void stage(JSONObject state,JSONObject entry)throws Exception{
  String k=key(entry);JSONObject outbox=collection(state,OUTBOX);JSONObject existing=outbox.optJSONObject(k);
  if(existing!=null&&!existing.getString("id").equals(entry.getString("id")))throw new IllegalStateException("Сначала завершите или отмените предыдущую отправку");
  // The limit of 64 counts room keys and applies only when the key is new. Replacing an existing
  // entry with the same id is allowed even when the queue is full.
  JSONObject next=copy(state);JSONObject nextQueue=collection(next,OUTBOX);if(existing==null&&nextQueue.length()>=64)throw new IllegalStateException("Очередь отправки заполнена");nextQueue.put(k,copy(entry));next.put(OUTBOX,nextQueue);capacity(next);state.put(OUTBOX,nextQueue);
 }
 /**
  * Removes the entry only if the stored id matches, so a newer send staged since then survives.
  * The final put always runs, which creates an empty outbox when none existed.
  */
 static void acknowledge(JSONObject state,JSONObject entry)throws Exception{
  JSONObject outbox=collection(state,OUTBOX);JSONObject current=outbox.optJSONObject(key(entry));
  if(current!=null&&current.getString("id").equals(entry.getString("id")))outbox.remove(key(entry));state.put(OUTBOX,outbox);
 }
 /**
  * Used when delivery is seen from outside a send, for example on a later fetch. It returns false
  * when nothing is pending or the ids differ. Otherwise the server copy must match the queued
  * wire, or an exception is thrown, before the entry is removed.
  */
 static boolean observeDelivered(JSONObject state,JSONObject room,JSONObject acknowledged,boolean isGroup)throws Exception{
  JSONObject pending=get(state,room,isGroup);
  if(pending==null||!pending.getString("id").equals(acknowledged.getString("id")))return false;
  validateAcknowledgement(pending.getJSONObject("wire"),acknowledged);acknowledge(state,pending);return true;
 }
 /** Marks the exact queued send as cancel-requested and returns a copy of it. */
 static JSONObject requestCancel(JSONObject state,JSONObject requested)throws Exception{JSONObject current=collection(state,OUTBOX).optJSONObject(key(requested));require(current!=null&&current.getString("id").equals(requested.getString("id")),"Очередь изменилась");current.put("cancelRequested",true);return copy(current);}
 /** Prepares a personal send. */
 Prepared prepare(JSONObject session,JSONObject message,byte[] attachment,String file,String kind,double duration)throws Exception{return prepare(session,message,attachment,file,kind,duration,false);}
 /** Requests a ticket from the relay and seals the message and any attachment into a queue entry. */
 Prepared prepare(JSONObject session,JSONObject message,byte[] attachment,String file,String kind,double duration,boolean isGroup)throws Exception{
  transport.check();
  // Text is trimmed, then limited to 4000 code points and 8000 UTF-8 bytes, and the alias is
  // limited to 32 code points. The message needs text, an attachment or a location. An attachment
  // may be at most 20 MiB and never comes with a location. Attachment metadata may not be
  // supplied, and a reply id must decode to 16 bytes. The authorID comes from the group identity
  // or from the personal role.
  JSONObject m=copy(message);String text=m.getString("text").trim();String alias=m.getString("alias");require(text.codePointCount(0,text.length())<=4000&&Crypto.utf(text).length<=8000,"Сообщение слишком длинное");require(alias.codePointCount(0,alias.length())<=32,"Псевдоним слишком длинный");require(!text.isEmpty()||attachment!=null||m.optJSONObject("location")!=null,"Пустое сообщение");require(attachment==null||attachment.length<=20*1024*1024,"Максимальный размер файла 20 МБ");require(attachment==null||m.optJSONObject("location")==null,"Файл и геопозицию нельзя отправить вместе");require(!m.has("attachment"),"Метаданные файла создаются при шифровании");if(m.optJSONObject("location")!=null)MediaController.validateLocation(m.getJSONObject("location"));if(m.has("replyToMessageID")&&!m.isNull("replyToMessageID"))GroupCrypto.bytes(m.getString("replyToMessageID"),16);m.put("text",text).put("authorID",isGroup?session.getJSONObject("identity").getString("id"):Crypto.author(session,session.getString("role")));
  // The 16 random bytes become both the message id and the queue id. The clock must be
  // non-negative and more than 608,400,000 ms below Long.MAX_VALUE, which is the same span
  // processDelete allows between deletion and retention.
  byte[] volatileAttachment=null,durableCopy=null;try{String id=Crypto.rand(16);long now=transport.now(session,isGroup);require(now>=0&&now<Long.MAX_VALUE-608_400_000L,"Неверное время");
  // The ticket reserves the attachment length plus 28 bytes, which matches the sealed-length check
  // in processWire. The TTL comes from "ttlMs" for groups or "messageTTL" for personal rooms,
  // defaulting to 3,600,000 ms.
  JSONObject ticket=transport.request(session,isGroup,"/tickets","POST",new JSONObject().put("id",id).put("attachmentBytes",attachment==null?0:attachment.length+28).put("ttlMs",session.optLong(isGroup?"ttlMs":"messageTTL",3_600_000L)).put("expiryMode","afterRead").put("useChatTimer",true));
  // The ticket must echo the requested id, have a createdAt no more than 5000 ms ahead of the room
  // clock, and have a deadline still in the future.
  transport.check();Crypto.timing(ticket);require(id.equals(ticket.getString("id"))&&ticket.getLong("createdAt")<=transport.now(session,isGroup)+5000&&Crypto.deadline(ticket)>transport.now(session,isGroup),"Неверный билет сообщения");
  // The attachment is sealed first and its metadata placed inside the message, so the metadata
  // travels only inside the encrypted body.
  if(attachment!=null){AttachmentCrypto.Sealed sealed=AttachmentCrypto.seal(session,ticket,attachment,file,kind,duration,isGroup);volatileAttachment=sealed.bytes;m.put("attachment",sealed.metadata);}
  // The version-1 entry records the id, room, protocol, binding and sealed wire, which are the
  // fields validate checks later. hasAttachment tells processWire whether an attachment_incomplete
  // reply can be answered.
  JSONObject wire=isGroup?GroupCrypto.sealBody(session,ticket,m):sealPersonal(session,ticket,m);JSONObject preparedEntry=new JSONObject().put("version",1).put("id",id).put("roomID",session.getString("id")).put("protocol",isGroup?"group":"personal").put("binding",binding(session,isGroup)).put("wire",wire).put("preparedAt",transport.now(session,isGroup)).put("cancelRequested",false).put("hasAttachment",volatileAttachment!=null);
  // Sealed attachments within the durable limit are stored in the entry; larger ones are handed back in memory only.
  if(volatileAttachment!=null){if(volatileAttachment.length>DURABLE_ATTACHMENT_LIMIT)preparedEntry.put("durableAttachment",false);else{preparedEntry.put("encryptedAttachment",Crypto.b64(volatileAttachment)).put("durableAttachment",true);durableCopy=volatileAttachment;volatileAttachment=null;}}
  // Prepared takes ownership of the volatile buffer, and clearing the local reference first stops
  // the finally block from zeroing it. On any exception, both buffers are zeroed.
  Prepared stored=new Prepared(preparedEntry,volatileAttachment);volatileAttachment=null;return stored;}finally{if(volatileAttachment!=null)Arrays.fill(volatileAttachment,(byte)0);if(durableCopy!=null)Arrays.fill(durableCopy,(byte)0);}}
 static JSONObject sealPersonal(JSONObject session,JSONObject ticket,JSONObject message)throws Exception{String role=session.getString("role");
  // Ratchet sessions are sealed by RatchetV4.
  if(session.has("ratchet"))return RatchetV4.message(session,ticket,message,Relay.now(session,false));
  // AES-GCM with a random 12-byte IV and a 128-bit tag, using a role-specific key and AAD built
  // from the session, ticket and role. The payload is the IV followed by the ciphertext and tag,
  // base64-encoded. The wire is the ticket without serverTime, plus the sender and ciphertext.
  byte[] iv=Crypto.random(12);Cipher cipher=Cipher.getInstance("AES/GCM/NoPadding");cipher.init(Cipher.ENCRYPT_MODE,new SecretKeySpec(Crypto.key(session,"message/"+role),"AES"),new GCMParameterSpec(128,iv));cipher.updateAAD(Crypto.aad(session,ticket,role));byte[] ciphertext=cipher.doFinal(Crypto.utf(message.toString()));byte[] combined=Arrays.copyOf(iv,iv.length+ciphertext.length);System.arraycopy(ciphertext,0,combined,iv.length,ciphertext.length);JSONObject wire=copy(ticket);wire.remove("serverTime");return wire.put("sender",role).put("ciphertext",Crypto.b64(combined));
 }
 /**
  * Checks the entry version, roomID, binding, 16-byte id, wire id, timing fields and afterRead
  * mode. The deadline is checked only when allowExpired is false, which lets cancel withdraw an
  * expired send. Returns the wire.
  */
 JSONObject validate(JSONObject session,JSONObject entry,boolean allowExpired)throws Exception{require(entry.getInt("version")==1&&entry.getString("roomID").equals(session.getString("id"))&&entry.getString("binding").equals(binding(session,isGroup(entry))),"Очередь принадлежит другому чату");GroupCrypto.bytes(entry.getString("id"),16);JSONObject wire=entry.getJSONObject("wire");require(wire.getString("id").equals(entry.getString("id")),"Неверный ID очереди");Crypto.timing(wire);require("afterRead".equals(wire.getString("expiryMode")),"Неверный таймер очереди");if(!allowExpired)require(Crypto.deadline(wire)>transport.now(session,isGroup(entry)),"Срок исходной отправки истёк. Новый срок не назначен");return wire;}
 /**
  * A send already marked cancelRequested is refused. Only a 409 mentioning attachment_incomplete
  * on an entry with hasAttachment leads to a re-upload; every other error propagates. The bytes
  * come from the stored copy or a clone of the caller buffer, so zeroing them never wipes the
  * caller's buffer. Their length must equal byteCount plus 28 and their SHA-256 must match the
  * metadata decrypted from the wire, before the upload and a second PUT.
  */
 JSONObject processWire(JSONObject session,JSONObject entry,byte[] attachment,AttachmentTransfer.Progress progress,AttachmentTransfer.Handle control)throws Exception{control.check();control.check();transport.check();JSONObject wire=validate(session,entry,false);require(!entry.optBoolean("cancelRequested"),"Отправка ожидает отмены");boolean isGroup=isGroup(entry);JSONObject response;try{response=transport.request(session,isGroup,"/messages/"+entry.getString("id"),"PUT",wire);}catch(Relay.HttpError failure){if(failure.status!=409||!failure.getMessage().contains("attachment_incomplete"))throw failure;if(!entry.optBoolean("hasAttachment"))throw failure;control.check();transport.check();
   // Re-upload the queued sealed attachment after checking it against the sealed metadata.
   byte[] local=entry.has("encryptedAttachment")?Crypto.dec(entry.getString("encryptedAttachment")):attachment==null?null:attachment.clone();if(local==null)throw new AttachmentRequired();try{JSONObject innerMeta=(isGroup?GroupCrypto.open(session,wire,transport.now(session,isGroup)):Crypto.open(session,wire,transport.now(session,isGroup))).getJSONObject("attachment");AttachmentCrypto.validate(innerMeta);require(local.length==innerMeta.getInt("byteCount")+28&&MessageDigest.isEqual(MessageDigest.getInstance("SHA-256").digest(local),Crypto.dec(innerMeta.getString("sha256"))),"Повреждён файл очереди");control.check();transport.check();transport.upload(session,isGroup,entry.getString("id"),local,progress,control);control.check();transport.check();response=transport.request(session,isGroup,"/messages/"+entry.getString("id"),"PUT",wire);}finally{Arrays.fill(local,(byte)0);}control.check();transport.check();validateAcknowledgement(wire,response);return response;}
  // The send counts as done only when the server echo matches. Removing the entry from the state
  // is left to the caller through acknowledge.
  control.check();transport.check();validateAcknowledgement(wire,response);return response;}
 /** Processes the entry with a fresh transfer handle. */
 JSONObject process(JSONObject session,JSONObject entry,byte[] attachment,AttachmentTransfer.Progress progress)throws Exception{return process(session,entry,attachment,progress,new AttachmentTransfer.Handle());}
 /**
  * Records the handle epoch before sending. Only a group entry failing with 409 ending in
  * group_changed is handled; any other failure is rethrown. This method does not retry by itself.
  */
 JSONObject process(JSONObject session,JSONObject entry,byte[] attachment,AttachmentTransfer.Progress progress,AttachmentTransfer.Handle control)throws Exception{
  control.check();
  // After each network step the generation is compared with AppState.epoch(), so a reseal started
  // before an epoch change ends in CancellationException.
  long generation=control.epoch;
  try{return processWire(session,entry,attachment,progress,control);}catch(Relay.HttpError failure){
   // On a group change, resync the roster and reseal the unchanged body for the updated group.
   if(!isGroup(entry)||failure.status!=409||!failure.getMessage().endsWith(": group_changed"))throw failure;control.check();transport.check();if(generation!=AppState.epoch())throw new CancellationException();JSONObject oldWire=validate(session,entry,false);require(!entry.optBoolean("cancelRequested"),"Send was cancelled");// The body is recovered from the queued ciphertext.
   // The old body must be authored by this identity. The synced group must keep the same identity
   // and admin key and must raise the roster revision, for example from 5 to at least 6. Copying
   // id, createdAt, expiresAt, expiryMode and ttlMs into the header keeps the original ticket
   // timing, which validateAcknowledgement compares later.
   JSONObject privateMessage=GroupCrypto.open(session,oldWire,transport.now(session,true));require(privateMessage.getString("authorID").equals(session.getJSONObject("identity").getString("id")),"Outgoing author mismatch");JSONObject updated=transport.synchronizeGroup(copy(session));control.check();transport.check();if(generation!=AppState.epoch())throw new CancellationException();require(ForegroundSyncStore.same(session,updated,true)&&session.getString("adminKey").equals(updated.getString("adminKey"))&&GroupCrypto.equal(session.getJSONObject("identity"),updated.getJSONObject("identity")),"Group identity changed");require(GroupCrypto.roster(updated).getInt("revision")>GroupCrypto.roster(session).getInt("revision"),"Group roster did not advance");require(Crypto.deadline(oldWire)>transport.now(updated,true),"Original send expired");JSONObject header=new JSONObject();for(String field:new String[]{"id","createdAt","expiresAt","expiryMode","ttlMs"})header.put(field,oldWire.get(field));JSONObject replacement=copy(entry);replacement.put("wire",GroupCrypto.sealBody(updated,header,privateMessage));control.check();transport.check();
    // The caller persists the resealed entry via persistReseal before retrying.
    throw new ResealRequired(session,entry,updated,replacement,generation);}}
 /**
  * Requires an unchanged epoch and a stored group matching the old room, and a queued entry equal
  * to the one processed and not cancel-requested. The deadline must not have passed by the live
  * group's clock. If merging with the live group gives a different head than the refreshed one, a
  * newer roster has arrived and the caller must retry again. Otherwise the merged group and the
  * staged replacement are reconciled in and saved, and a failed save reconciles back to the copy
  * taken beforehand.
  */
 static void persistReseal(JSONObject storedGroup,ResealRequired pending,Persist persist)throws Exception{
  require(pending.epoch==AppState.epoch(),"Send invalidated");JSONObject live=GroupCrypto.find(storedGroup.getJSONArray("groups"),"id",pending.oldRoom.getString("id"));JSONObject entry=get(storedGroup,pending.oldRoom,true);
  // Any change to the stored group or queued entry since the refresh takes precedence over the reseal.
  require(live!=null&&ForegroundSyncStore.same(live,pending.oldRoom,true)&&entry!=null&&!entry.optBoolean("cancelRequested")&&GroupCrypto.equal(entry,pending.oldEntry),"Outgoing send changed or cancelled");require(Relay.now(live,true)<Crypto.deadline(pending.replacementEntry.getJSONObject("wire")),"Original send expired");JSONObject merged=ForegroundSyncStore.mergeGroup(live,pending.updatedGroup,pending.oldRoom);require(GroupCrypto.equal(GroupCrypto.head(merged),GroupCrypto.head(pending.updatedGroup)),"Newer roster needs another retry");JSONObject original=copy(storedGroup),next=copy(storedGroup);JSONArray groups=next.getJSONArray("groups");for(int i=0;i<groups.length();i++)if(groups.getJSONObject(i).getString("id").equals(merged.getString("id")))groups.put(i,merged);stage(next,pending.replacementEntry);capacity(next);try{ForegroundSyncStore.reconcile(storedGroup,next);persist.save();}catch(Exception failure){ForegroundSyncStore.reconcile(storedGroup,original);throw failure;}}
 /**
  * Same as process with a fresh handle, including the ResealRequired path.
  */
 JSONObject retry(JSONObject session,JSONObject entry,byte[] attachment,AttachmentTransfer.Progress progress)throws Exception{return process(session,entry,attachment,progress);}
 /**
  * The server must echo id, ciphertext, sender and expiryMode, and the three timer fields must
  * match exactly. For example, a response whose expiresAt differs by 1 ms is rejected as a changed
  * timer.
  */
 static void validateAcknowledgement(JSONObject sent,JSONObject response)throws Exception{for(String field:new String[]{"id","ciphertext","sender","expiryMode"})require(sent.getString(field).equals(response.getString(field)),"Сервер вернул другое сообщение");for(String field:new String[]{"createdAt","expiresAt","ttlMs"})require(sent.getLong(field)==response.getLong(field),"Сервер изменил исходный таймер");Crypto.timing(response);}
 /**
  * Validates with allowExpired set, then asks the relay to delete the message for this side only.
  * The state is left untouched, and the caller decides what to remove.
  */
 JSONObject cancel(JSONObject session,JSONObject entry)throws Exception{
  transport.check();validate(session,entry,true);
  // A 410 ending in room_closed or group_removed is rethrown. Any other 410, or a 404 mentioning
  // room_not_found, becomes {"absent":true}, and every other failure is rethrown.
  JSONObject response;try{response=transport.request(session,isGroup(entry),"/messages/"+entry.getString("id"),"DELETE",new JSONObject().put("deleteForEveryone",false));transport.check();}
  catch(Relay.HttpError failure){if(failure.status==410&&(failure.getMessage().endsWith(": room_closed")||failure.getMessage().endsWith(": group_removed")))throw failure;if(failure.status!=410&&(failure.status!=404||!failure.getMessage().contains("room_not_found")))throw failure;response=new JSONObject().put("absent",true);}
  return response;}
 /**
  * Adds the message id to the room key, for example "personal:r1:<id>", so one room can hold
  * several tombstones.
  */
 static String deletionKey(JSONObject entry)throws Exception{return key(entry)+":"+entry.getString("id");}
 static JSONObject queueDelete(JSONObject state,JSONObject room,JSONObject entry)throws Exception{return queueDelete(state,room,entry,false);}
 /**
  * For groups, the message is opened at the later of createdAt and viewedAt, and only an admin or
  * the author may delete it. The tombstone starts pending with the message expiresAt as its
  * retention deadline, raised to any earlier tombstone's deadline. New keys are capped at 10,000,
  * and a pending send with the same id is marked cancel-requested.
  */
 static JSONObject queueDelete(JSONObject state,JSONObject room,JSONObject entry,boolean isGroup)throws Exception{Crypto.timing(entry);if(isGroup){JSONObject body=GroupCrypto.open(room,entry,Math.max(entry.getLong("createdAt"),entry.optLong("viewedAt",entry.getLong("createdAt"))));require(GroupCrypto.admin(room)||body.getString("authorID").equals(room.getJSONObject("identity").getString("id")),"Удалять чужие сообщения может только администратор группы");}String id=entry.getString("id");GroupCrypto.bytes(id,16);JSONObject tombstone=new JSONObject().put("id",id).put("roomID",room.getString("id")).put("protocol",isGroup?"group":"personal").put("binding",binding(room,isGroup)).put("retentionDeadline",entry.getLong("expiresAt")).put("pending",true);JSONObject next=copy(state),deletes=collection(next,DELETES),previous=deletes.optJSONObject(deletionKey(tombstone));if(previous!=null)tombstone.put("retentionDeadline",Math.max(previous.getLong("retentionDeadline"),tombstone.getLong("retentionDeadline")));require(deletes.length()<10_000||previous!=null,"Очередь удаления заполнена");deletes.put(deletionKey(tombstone),tombstone);next.put(DELETES,deletes);if(!isGroup){JSONObject retained=collection(next,"deletions");retained.put(room.getString("id")+":"+id,tombstone.getLong("retentionDeadline"));next.put("deletions",retained);}else{JSONObject live=GroupCrypto.find(next.getJSONArray("groups"),"id",room.getString("id"));require(live!=null,"Группа удалена");JSONObject retained=collection(live,"deletions");retained.put(id,tombstone.getLong("retentionDeadline"));live.put("deletions",retained);}JSONObject outbox=collection(next,OUTBOX),pending=outbox.optJSONObject(roomKey(room,isGroup));if(pending!=null&&pending.getString("id").equals(id))pending.put("cancelRequested",true);// A deletion also marks a pending send with the same ID as cancel-requested, so it is not sent later.
   // The live state is written only after capacity passes on the copy. Personal retention goes
   // into the state's "deletions" map under "roomID:id", while group retention is written into the
   // passed room object.
   next.put(OUTBOX,outbox);capacity(next);state.put(OUTBOX,outbox);state.put(DELETES,deletes);if(!isGroup)state.put("deletions",next.getJSONObject("deletions"));else{JSONObject retained=collection(room,"deletions");retained.put(id,tombstone.getLong("retentionDeadline"));room.put("deletions",retained);}return copy(tombstone);}
 /**
  * Returns copies, so callers may change the results without affecting the stored tombstones.
  */
 static JSONArray pendingDeletes(JSONObject state,JSONObject room,boolean isGroup)throws Exception{JSONArray result=new JSONArray();JSONObject deletes=collection(state,DELETES);for(Iterator<String> iterator=deletes.keys();iterator.hasNext();){JSONObject tombstone=deletes.getJSONObject(iterator.next());if(tombstone.optBoolean("pending")&&key(tombstone).equals(roomKey(room,isGroup)))result.put(copy(tombstone));}return result;}
 /**
  * Deletes for everyone. The response must echo the id, and deletedAt must be non-negative and no
  * more than 5000 ms ahead of the room clock. The retention time must be after deletedAt by at
  * most 608,400,000 ms.
  */
 JSONObject processDelete(JSONObject session,JSONObject tombstone)throws Exception{transport.check();require(tombstone.getString("roomID").equals(session.getString("id"))&&tombstone.getString("binding").equals(binding(session,isGroup(tombstone))),"Удаление принадлежит другому чату");GroupCrypto.bytes(tombstone.getString("id"),16);JSONObject response;try{response=transport.request(session,isGroup(tombstone),"/messages/"+tombstone.getString("id"),"DELETE",new JSONObject().put("deleteForEveryone",true));transport.check();require(tombstone.getString("id").equals(response.getString("id")),"Неверное подтверждение удаления");long deletedAt=response.getLong("deletedAt"),retention=response.getLong("expiresAt");require(deletedAt>=0&&deletedAt<=transport.now(session,isGroup(tombstone))+5000&&retention>deletedAt&&retention-deletedAt<=608_400_000L,"Неверный срок удаления");}
  catch(Relay.HttpError failure){if(failure.status==410&&(failure.getMessage().endsWith(": room_closed")||failure.getMessage().endsWith(": group_removed")))throw failure;if(failure.status!=410&&(!isGroup(tombstone)||failure.status!=404))throw failure;response=new JSONObject().put("absent",true);}
  // Error mapping: a 410 ending in room_closed or group_removed is rethrown, and any other 410
  // counts as absent. A 404 counts as absent only for group tombstones.
  return response;
 }
 /**
  * Does nothing if the tombstone is gone. Retention takes the larger of the stored and returned
  * expiresAt, for example stored 1000 and server 1500 gives 1500, while an absent response keeps
  * the stored value. acknowledge also drops a queued send with the same id.
  */
 static void acknowledgeDelete(JSONObject state,JSONObject room,JSONObject tombstone,JSONObject response)throws Exception{JSONObject deletes=collection(state,DELETES),current=deletes.optJSONObject(deletionKey(tombstone));if(current==null)return;long retention=Math.max(current.getLong("retentionDeadline"),response.optLong("expiresAt",0));current.put("pending",false).put("retentionDeadline",retention);acknowledge(state,tombstone);if(isGroup(tombstone)){JSONObject retained=collection(room,"deletions");retained.put(tombstone.getString("id"),retention);room.put("deletions",retained);}else{JSONObject retained=collection(state,"deletions");retained.put(room.getString("id")+":"+tombstone.getString("id"),retention);state.put("deletions",retained);}state.put(DELETES,deletes);}
 /**
  * Drops only settled tombstones whose room still exists with the same binding, whose clock has
  * been observed, and whose deadline is at or before the room's clock. Keys are collected first
  * and removed after the loop, so the map is not changed while its iterator runs.
  */
 static void prune(JSONObject state)throws Exception{JSONObject deletes=collection(state,DELETES);ArrayList<String> expired=new ArrayList<>();for(Iterator<String> iterator=deletes.keys();iterator.hasNext();){String key=iterator.next();JSONObject tombstone=deletes.getJSONObject(key);if(tombstone.optBoolean("pending"))continue;boolean isGroup=isGroup(tombstone);JSONArray rooms=state.optJSONArray(isGroup?"groups":"rooms");if(rooms==null)continue;JSONObject room=GroupCrypto.find(rooms,"id",tombstone.getString("roomID"));if(room!=null&&tombstone.getString("binding").equals(binding(room,isGroup))&&Relay.observed(room,isGroup)&&tombstone.getLong("retentionDeadline")<=Relay.now(room,isGroup))expired.add(key);}for(String key:expired)deletes.remove(key);state.put(DELETES,deletes);}
 /**
  * Uses the caller's clock and skips the room and binding checks, so any settled tombstone past
  * now is dropped.
  */
 static void prune(JSONObject state,long now)throws Exception{JSONObject deletes=collection(state,DELETES);ArrayList<String> expired=new ArrayList<>();for(Iterator<String> iterator=deletes.keys();iterator.hasNext();){String key=iterator.next();JSONObject tombstone=deletes.getJSONObject(key);if(!tombstone.optBoolean("pending")&&tombstone.getLong("retentionDeadline")<=now)expired.add(key);}for(String key:expired)deletes.remove(key);state.put(DELETES,deletes);}
 /**
  * durable is true when no volatile buffer exists, either because there is no attachment or
  * because the entry holds it. clear zeroes the in-memory ciphertext once the caller is done with
  * it.
  */
 static final class Prepared{final JSONObject entry;final byte[] volatileAttachment;final boolean durable;Prepared(JSONObject entry,byte[] volatileAttachment){this.entry=entry;this.volatileAttachment=volatileAttachment;this.durable=volatileAttachment==null;}void clear(){if(volatileAttachment!=null)Arrays.fill(volatileAttachment,(byte)0);}}
}
