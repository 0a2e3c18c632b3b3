// Part of the relay server stand-in (see RelayServer): personal chats. /v2/invitations (one-time invitations, guests'
// requests, the owner's approval and the guest's confirmation, which together create the room) and /v2/rooms/{id}
// (tickets, messages, views, timer, close, attachments, push registrations), each checked against the stored token hashes.
// Other room resources (e.g. "calls") are added by their own modules through SUBS.
package relay;

import static relay.RelayServer.*;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class Personal {
 static final long SHORT=300_000L,DAY=86_400_000L;
 static final Map<String,Invite> INVITES=new HashMap<>();
 static final Map<String,Room> ROOMS=new HashMap<>();
 interface Sub{Object handle(Call c,Room room,String role)throws Exception;}
 /** More /v2/rooms/{id}/{name}/... resources, by name, from other modules (Calls). */
 static final Map<String,Sub> SUBS=new HashMap<>();
 static void register(){ROUTES.put("v2/invitations",Personal::invitations);ROUTES.put("v2/rooms",Personal::rooms);Events.WATCH.put(false,Personal::watch);}
 static final class Invite{
  final String id,publicKey,admissionHash,ownerHash;final long createdAt,expiresAt;boolean cancelled,completed;JSONObject approval;
  final Map<String,JSONObject> requests=new LinkedHashMap<>();
  Invite(String id,String publicKey,String admissionHash,String ownerHash,long createdAt,long lifetime){this.id=id;this.publicKey=publicKey;this.admissionHash=admissionHash;this.ownerHash=ownerHash;this.createdAt=createdAt;expiresAt=createdAt+lifetime;}
  String status()throws Exception{return completed?"completed":cancelled?"cancelled":now()>=expiresAt?"expired":approval!=null?"selected":"open";}
  /** Still taking requests, approvals and confirmations. */
  void live(){require(!completed&&!cancelled&&now()<expiresAt,410,"invite_expired");}
  boolean selected(String rid)throws Exception{return approval!=null&&approval.getString("requestID").equals(rid);}
  JSONObject view()throws Exception{return new JSONObject().put("id",id).put("publicKey",publicKey).put("createdAt",createdAt).put("expiresAt",expiresAt).put("status",status());}
  JSONObject approval(JSONObject v)throws Exception{if(approval!=null)v.put("approval",new JSONObject().put("roomId",approval.getString("roomId")).put("ownerProof",approval.getString("ownerProof")).put("ownerTokenHash",approval.getString("ownerTokenHash")).put("guestTokenHash",approval.getString("guestTokenHash"))).put("selectedRequestID",approval.getString("requestID"));return v;}
  JSONObject owner()throws Exception{JSONArray rs=new JSONArray();for(JSONObject r:requests.values())rs.put(request(r));return approval(view().put("requests",rs));}
  JSONObject guest(String rid)throws Exception{JSONObject v=view().put("requests",new JSONArray().put(request(requests.get(rid))));return selected(rid)?approval(v):v;}
  static JSONObject request(JSONObject r)throws Exception{JSONObject v=new JSONObject();for(String k:new String[]{"id","encapsulatedKey","ciphertext","status","roomId","guestProof"})if(r.has(k))v.put(k,r.get(k));return v;}
  /** The owner's approval and the selected guest's confirmation, naming the same room, complete the invitation and open the room. */
  void complete()throws Exception{
   if(completed||approval==null)return;JSONObject r=requests.get(approval.getString("requestID"));
   if(r==null||!r.has("guestProof")||!r.getString("roomId").equals(approval.getString("roomId")))return;
   String rid=approval.getString("roomId");require(!ROOMS.containsKey(rid),409,"room_exists");
   ROOMS.put(rid,new Room(rid,approval.getString("ownerTokenHash"),approval.getString("guestTokenHash")));completed=true;RelayServer.changed();
  }
 }
 static final class Room{
  final Chat chat;final String ownerHash,guestHash;final Map<String,JSONObject> push=new HashMap<>();
  Room(String id,String ownerHash,String guestHash){chat=new Chat(id);this.ownerHash=ownerHash;this.guestHash=guestHash;}
  String role(String hash){return same(hash,ownerHash)?"owner":same(hash,guestHash)?"guest":null;}
  boolean capability(String value){return same(value,hash("independent-close-v1:"+ownerHash))||same(value,hash("independent-close-v1:"+guestHash));}
 }
 static Object invitations(Call c)throws Exception{
  long now=now();INVITES.values().removeIf(i->now>i.expiresAt+DAY);
  if(c.is("POST",2))return create(c);
  require(c.size()>=3,404,"not_found");Invite inv=INVITES.get(id(c.p[2]));require(inv!=null,404,"invite_not_found");
  if(c.is("GET",3)){require(same(tokenHash(c.token),inv.admissionHash),401,"unauthorized");return inv.view();}
  if(c.size()==4){
   owner(c,inv);
   if(c.is("GET",4)&&c.p[3].equals("owner"))return inv.owner();
   if(c.is("POST",4)&&c.p[3].equals("approve"))return approve(c.json(),inv);
   if(c.is("POST",4)&&c.p[3].equals("cancel")){if(!inv.completed)inv.cancelled=true;return inv.owner();}
  }
  if(c.size()>=5&&c.p[3].equals("requests")){
   String rid=id(c.p[4]);JSONObject r=inv.requests.get(rid);
   if(c.is("PUT",5))return submit(c,inv,rid,r);
   if(c.is("POST",6)&&c.p[5].equals("reject")){owner(c,inv);require(r!=null,404,"request_not_found");require(!(inv.completed&&inv.selected(rid)),409,"invite_completed");r.put("status","rejected");if(inv.selected(rid))inv.approval=null;return inv.owner();}
   require(r!=null,404,"request_not_found");require(same(tokenHash(c.token),r.getString("guestAuthHash")),401,"unauthorized");
   if(c.is("GET",5)){require(r.getString("status").equals("pending")&&(!inv.completed||inv.selected(rid)),410,"request_rejected");return inv.guest(rid);}
   if(c.is("POST",6)&&c.p[5].equals("confirm"))return confirm(c.json(),inv,rid,r);
   if(c.is("POST",6)&&c.p[5].equals("cancel")){require(!(inv.completed&&inv.selected(rid)),409,"invite_completed");r.put("status","cancelled");if(inv.selected(rid))inv.approval=null;return inv.guest(rid);}
  }
  throw fail(404,"not_found");
 }
 static void owner(Call c,Invite inv){require(same(tokenHash(c.token),inv.ownerHash),401,"unauthorized");}
 /** POST /v2/invitations {id, publicKey, admissionHash}, Bearer the owner's token: lives 24 h for a client announcing day-invitations-v1, else 5 min. */
 static JSONObject create(Call c)throws Exception{
  String owner=tokenHash(c.token);JSONObject b=c.json();String iid=id(string(b,"id","invalid_id")),key=bytes(string(b,"publicKey","invalid_key"),32,"invalid_key"),admission=bytes(string(b,"admissionHash","invalid_hash"),32,"invalid_hash");
  Invite old=INVITES.get(iid);
  if(old!=null){require(same(old.ownerHash,owner)&&old.publicKey.equals(key)&&old.admissionHash.equals(admission),409,"invite_exists");return old.view();}
  Invite inv=new Invite(iid,key,admission,owner,now(),c.features("day-invitations-v1")?DAY:SHORT);INVITES.put(iid,inv);return inv.view();
 }
 /** PUT requests/{rid} {id, encapsulatedKey, ciphertext, guestAuthHash}, Bearer the invitation's admission token; a repeat is idempotent. */
 static JSONObject submit(Call c,Invite inv,String rid,JSONObject r)throws Exception{
  require(same(tokenHash(c.token),inv.admissionHash),401,"unauthorized");inv.live();JSONObject b=c.json();
  require(rid.equals(b.opt("id")),400,"invalid_id");bytes(string(b,"encapsulatedKey","invalid_request"),32,"invalid_request");bytes(string(b,"guestAuthHash","invalid_hash"),32,"invalid_hash");
  byte[] cipher=dec(string(b,"ciphertext","invalid_request"));require(cipher!=null&&cipher.length<=4096,400,"invalid_request");
  JSONObject fresh=new JSONObject().put("id",rid).put("encapsulatedKey",b.getString("encapsulatedKey")).put("ciphertext",b.getString("ciphertext")).put("guestAuthHash",b.getString("guestAuthHash"));
  if(r!=null){for(String k:new String[]{"encapsulatedKey","ciphertext","guestAuthHash"})require(r.getString(k).equals(fresh.getString(k)),409,"request_conflict");require(r.getString("status").equals("pending"),410,"request_rejected");return inv.guest(rid);}
  inv.requests.put(rid,fresh.put("status","pending"));return inv.guest(rid);
 }
 /** POST approve {requestID, roomId, ownerProof, ownerTokenHash, guestTokenHash}: the owner selects a pending request. */
 static JSONObject approve(JSONObject b,Invite inv)throws Exception{
  String rid=id(string(b,"requestID","invalid_id")),room=id(string(b,"roomId","invalid_id"));
  JSONObject a=new JSONObject().put("requestID",rid).put("roomId",room).put("ownerProof",bytes(string(b,"ownerProof","invalid_proof"),32,"invalid_proof")).put("ownerTokenHash",bytes(string(b,"ownerTokenHash","invalid_hash"),32,"invalid_hash")).put("guestTokenHash",bytes(string(b,"guestTokenHash","invalid_hash"),32,"invalid_hash"));
  if(inv.completed){require(equal(a,inv.approval),409,"invite_completed");return inv.owner();}
  inv.live();JSONObject r=inv.requests.get(rid);require(r!=null,404,"request_not_found");require(r.getString("status").equals("pending"),410,"request_rejected");
  require(!r.has("roomId")||r.getString("roomId").equals(room),409,"room_mismatch");require(!ROOMS.containsKey(room),409,"room_exists");
  inv.approval=a;inv.complete();return inv.owner();
 }
 /** POST requests/{rid}/confirm {roomId, proof}, Bearer the guest's token. */
 static JSONObject confirm(JSONObject b,Invite inv,String rid,JSONObject r)throws Exception{
  String room=id(string(b,"roomId","invalid_id")),proof=bytes(string(b,"proof","invalid_proof"),32,"invalid_proof");
  if(inv.completed){require(inv.selected(rid)&&room.equals(r.getString("roomId"))&&proof.equals(r.getString("guestProof")),410,"request_rejected");return inv.guest(rid);}
  inv.live();require(r.getString("status").equals("pending"),410,"request_rejected");
  if(r.has("guestProof"))require(room.equals(r.getString("roomId"))&&proof.equals(r.getString("guestProof")),409,"request_conflict");
  require(!inv.selected(rid)||inv.approval.getString("roomId").equals(room),409,"room_mismatch");
  r.put("roomId",room).put("guestProof",proof);inv.complete();return inv.guest(rid);
 }
 static Object rooms(Call c)throws Exception{
  require(c.size()>=4,404,"not_found");Room room=ROOMS.get(id(c.p[2]));String name=c.p[3];
  if(c.is("POST",4)&&name.equals("close")){String cap=bytes(string(c.json(),"capability","invalid_capability"),32,"invalid_capability");require(room!=null,404,"room_not_found");require(room.capability(cap),403,"forbidden");close(room);return new JSONObject().put("closed",true);}
  require(room!=null,404,"room_not_found");String role=room.role(tokenHash(c.token));require(role!=null,401,"unauthorized");require(!room.chat.closed,410,"room_closed");Chat chat=room.chat;
  if(c.is("POST",4)&&name.equals("tickets"))return chat.ticket(c.json(),role);
  if(name.equals("messages")){
   if(c.is("GET",4))return chat.page(c.after());
   if(c.is("PUT",5)){JSONObject b=c.json();require(role.equals(b.opt("sender")),403,"invalid_sender");return chat.put(c.p[4],b,role);}
   if(c.is("DELETE",5))return chat.delete(c.p[4],role);
   if(c.is("POST",6)&&c.p[5].equals("view"))return chat.view(c.p[4],c.json(),role);
  }
  if(c.is("PUT",4)&&name.equals("timer"))return chat.timer(c.json());
  if(c.size()==5&&name.equals("attachments"))return chat.attachment(c,c.p[4],role);
  if(c.is("PUT",4)&&(name.equals("notifications")||name.equals("call-notifications"))){room.push.put(role+"|"+name,device(c.json()));return new JSONObject().put("registered",true);}
  Sub sub=SUBS.get(name);if(sub!=null)return sub.handle(c,room,role);
  throw fail(404,"not_found");
 }
 /** Closing drops the room's contents; its id stays known so both sides learn of the closure. */
 static void close(Room room)throws Exception{if(room.chat.closed)return;room.push.clear();room.chat.close();}
 /** A push registration {environment, deviceToken, language?, perMessageAlerts?}, stored as given; no push service is reachable from here. */
 static JSONObject device(JSONObject b)throws Exception{
  String env=string(b,"environment","invalid_push_subscription"),token=string(b,"deviceToken","invalid_push_subscription");
  require(!env.isEmpty()&&env.length()<=32&&!token.isEmpty()&&token.length()<=4096,400,"invalid_push_subscription");
  require(!b.has("language")||b.opt("language") instanceof String&&b.getString("language").matches("[A-Za-z]{2,8}(-[A-Za-z0-9]{1,8})*"),400,"invalid_push_subscription");
  require(!b.has("perMessageAlerts")||b.opt("perMessageAlerts") instanceof Boolean,400,"invalid_push_subscription");
  JSONObject d=copy(b);d.remove("serverTime");return d.put("registeredAt",now());
 }
 /** The event poll's view of a room: its version, closed, or an error. */
 static JSONObject watch(String id,String tokenHash)throws Exception{
  Room room=ROOMS.get(id);if(room==null)return new JSONObject().put("version",0).put("error","room_not_found");
  if(room.role(tokenHash)==null)return new JSONObject().put("version",0).put("error","unauthorized");
  JSONObject s=new JSONObject().put("version",room.chat.version);return room.chat.closed?s.put("closed",true):s;
 }
}
