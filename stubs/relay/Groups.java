// Part of the relay server stand-in (see RelayServer): groups, /v3/groups and /v3/groups/{id}/... The server keeps the
// admin-signed roster commits as sent ({payload, signature}: payload = base64url JSON {groupID, previous?, roster {revision,
// members [{id, ...}], adminID}, keys, directory}; Ed25519 under adminKey over "Independent/group-v1/commit|" + payload), each
// the next revision after the head, and knows members by the hash of their token: the creator's from the creation, a
// joiner's from its join request once a commit adds the member that request names. One-time invitations carry one join
// request each. The messages live in a Chat (tickets, envelopes, deletions, views, timer, attachments) by member id; a
// member reads those sealed at or after the revision that added it.
package relay;

import static relay.RelayServer.*;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class Groups {
 static final long INVITE=300_000L;
 static final Map<String,Group> GROUPS=new HashMap<>();
 static void register(){ROUTES.put("v3/groups",Groups::route);Events.WATCH.put(true,Groups::watch);}
 static final class Group{
  final String id,adminKey,admin;final Chat chat;final List<JSONObject> commits=new ArrayList<>();
  /** token hash → member id, for the members the head lists; removed holds the token hashes of those it no longer lists. */
  final Map<String,String> members=new HashMap<>();final Set<String> removed=new HashSet<>();
  /** member id → the revision that added it. */
  final Map<String,Integer> since=new HashMap<>();
  final Map<String,Invitation> invitations=new LinkedHashMap<>();final Map<String,JSONObject> push=new HashMap<>();
  Group(String id,String adminKey,String admin){this.id=id;this.adminKey=adminKey;this.admin=admin;chat=new Chat(id);}
  int revision()throws Exception{return roster(unsigned(commits.get(commits.size()-1))).getInt("revision");}
  JSONObject commits(long after)throws Exception{JSONArray out=new JSONArray();for(JSONObject c:commits)if(roster(unsigned(c)).getInt("revision")>after)out.put(copy(c));return new JSONObject().put("closed",chat.closed).put("commits",out);}
  /** The member id of the bearer; 410 group_removed for a member no longer listed. */
  String member(Call c){String h=tokenHash(c.token),m=members.get(h);require(m!=null||!removed.contains(h),410,"group_removed");require(m!=null,401,"unauthorized");return m;}
  boolean visible(String member,JSONObject m){return m.optLong("revision",0)>=since.getOrDefault(member,Integer.MAX_VALUE);}
 }
 static final class Invitation{
  final String id,admissionHash;final long expiresAt;String status="open";JSONObject request;
  Invitation(String id,String admissionHash,long expiresAt){this.id=id;this.admissionHash=admissionHash;this.expiresAt=expiresAt;}
  JSONObject view()throws Exception{return new JSONObject().put("id",id).put("invitationID",id).put("expiresAt",expiresAt).put("status",status);}
 }
 static JSONObject unsigned(JSONObject commit)throws Exception{return new JSONObject(new String(dec(commit.getString("payload")),StandardCharsets.UTF_8));}
 static JSONObject roster(JSONObject payload)throws Exception{return payload.getJSONObject("roster");}
 /** The commit's payload once its signature under adminKey holds; 400 otherwise. */
 static JSONObject payload(Object value,String adminKey)throws Exception{
  require(value instanceof JSONObject,400,"invalid_commit");JSONObject commit=(JSONObject)value;
  byte[] p=dec(string(commit,"payload","invalid_commit")),s=dec(string(commit,"signature","invalid_commit"));require(commit.length()==2&&p!=null&&s!=null&&s.length==64,400,"invalid_commit");
  require(signed(adminKey,"Independent/group-v1/commit|",p,s),400,"invalid_signature");
  JSONObject payload;try{payload=new JSONObject(new String(p,StandardCharsets.UTF_8));}catch(Exception e){throw fail(400,"invalid_commit");}
  require(payload.optJSONObject("roster")!=null&&payload.getJSONObject("roster").opt("revision") instanceof Integer&&payload.getJSONObject("roster").optJSONArray("members")!=null,400,"invalid_commit");
  string(payload.getJSONObject("roster"),"adminID","invalid_commit");return payload;
 }
 static Set<String> ids(JSONObject roster)throws Exception{Set<String> out=new HashSet<>();JSONArray m=roster.getJSONArray("members");for(int i=0;i<m.length();i++)require(m.optJSONObject(i)!=null&&out.add(id(string(m.getJSONObject(i),"id","invalid_commit"))),400,"invalid_commit");return out;}
 static Object route(Call c)throws Exception{
  if(c.is("POST",2))return create(c);
  require(c.size()>=4,404,"not_found");Group g=GROUPS.get(id(c.p[2]));String name=c.p[3];
  if(c.is("POST",4)&&name.equals("close")){String cap=bytes(string(c.json(),"capability","invalid_capability"),32,"invalid_capability");require(g!=null,404,"room_not_found");boolean ok=false;for(String h:g.members.keySet())ok|=same(cap,hash("independent-close-v1:"+h));require(ok,403,"forbidden");close(g);return new JSONObject().put("closed",true);}
  require(g!=null,404,"room_not_found");Chat chat=g.chat;
  if(name.equals("invitations")&&c.size()==6&&!c.p[5].equals("reject"))return invitation(c,g);
  String me=g.member(c);
  if(c.is("GET",4)&&name.equals("status"))return g.chat.closed?new JSONObject().put("closed",true).put("commits",new JSONArray()):g.commits(c.after());
  require(!chat.closed,410,"room_closed");boolean admin=me.equals(g.admin);
  if(c.is("POST",4)&&name.equals("roster")){require(admin,403,"forbidden");return roster(c.json(),g);}
  if(c.is("POST",4)&&name.equals("invitations")){
   require(admin,403,"forbidden");JSONObject b=c.json();String iid=id(string(b,"id","invalid_id")),h=bytes(string(b,"admissionHash","invalid_hash"),32,"invalid_hash");Invitation old=g.invitations.get(iid);
   if(old!=null){require(old.admissionHash.equals(h),409,"invite_exists");return old.view();}
   Invitation inv=new Invitation(iid,h,now()+INVITE);g.invitations.put(iid,inv);return inv.view();
  }
  if(c.is("POST",6)&&name.equals("invitations")&&c.p[5].equals("reject")){require(admin,403,"forbidden");Invitation inv=g.invitations.get(id(c.p[4]));require(inv!=null,404,"invite_not_found");require(!inv.status.equals("approved"),409,"invite_completed");inv.status="rejected";chat.changed();return inv.view();}
  if(c.is("GET",4)&&name.equals("requests")){
   require(admin,403,"forbidden");JSONArray out=new JSONArray();
   for(Invitation inv:g.invitations.values())if(inv.status.equals("pending"))out.put(copy(inv.request).put("invitationID",inv.id));
   return new JSONObject().put("requests",out);
  }
  if(c.is("POST",4)&&name.equals("tickets"))return chat.ticket(c.json(),me);
  if(name.equals("messages")){
   if(c.is("GET",4)){
    JSONObject page=chat.page(c.after());JSONArray ms=new JSONArray(),rs=new JSONArray();Set<String> shown=new HashSet<>();
    for(int i=0;i<page.getJSONArray("messages").length();i++){JSONObject m=page.getJSONArray("messages").getJSONObject(i);if(g.visible(me,m)){ms.put(m);shown.add(m.getString("id"));}}
    for(int i=0;i<page.getJSONArray("receipts").length();i++){JSONObject r=page.getJSONArray("receipts").getJSONObject(i);if(shown.contains(r.getString("id")))rs.put(r);}
    page.put("messages",ms).put("receipts",rs);if(!page.has("chatTimer"))page.put("chatTimer",new JSONObject().put("ttlMs",3_600_000L).put("revision",0));return page;
   }
   if(c.is("PUT",5)){
    JSONObject b=c.json();require(me.equals(b.opt("sender")),403,"invalid_sender");long revision=integer(b,"revision","invalid_revision");
    if(!chat.messages.containsKey(c.p[4])){require(revision>=g.revision(),409,"group_changed");require(revision==g.revision(),400,"invalid_revision");}
    return chat.put(c.p[4],b,me);
   }
   if(c.is("DELETE",5)){String mid=id(c.p[4]),owner=chat.by.get(mid);JSONObject t=chat.tickets.get(mid);if(owner==null&&t!=null)owner=t.getString("by");require(admin||owner==null||owner.equals(me),403,"forbidden");return chat.delete(mid,me);}
   if(c.is("POST",6)&&c.p[5].equals("view"))return chat.view(c.p[4],c.json(),me);
  }
  if(c.is("PUT",4)&&name.equals("timer"))return chat.timer(c.json());
  if(c.size()==5&&name.equals("attachments")){JSONObject m=chat.messages.get(c.p[4]);require(m==null||g.visible(me,m),404,"attachment_not_found");return chat.attachment(c,c.p[4],me);}
  if(c.is("PUT",4)&&name.equals("notifications")){g.push.put(me,Personal.device(c.json()));return new JSONObject().put("registered",true);}
  throw fail(404,"not_found");
 }
 /** POST /v3/groups {commit, adminKey}, Bearer the creator's token: the genesis (revision 1, no previous, the admin alone); a repeat is idempotent. */
 static JSONObject create(Call c)throws Exception{
  String owner=tokenHash(c.token);JSONObject b=c.json();String key=bytes(string(b,"adminKey","invalid_key"),32,"invalid_key");
  JSONObject payload=payload(b.opt("commit"),key),roster=roster(payload);String gid=id(string(payload,"groupID","invalid_commit")),admin=roster.getString("adminID");
  require(roster.getInt("revision")==1&&!payload.has("previous")&&ids(roster).equals(Set.of(admin)),400,"invalid_commit");
  Group g=GROUPS.get(gid);
  if(g!=null){require(g.adminKey.equals(key)&&equal(g.commits.get(0),b.getJSONObject("commit"))&&admin.equals(g.members.get(owner)),409,"group_exists");return g.commits(0);}
  g=new Group(gid,key,admin);g.commits.add(copy(b.getJSONObject("commit")));g.members.put(owner,admin);g.since.put(admin,1);GROUPS.put(gid,g);return g.commits(0);
 }
 /** POST roster {commit, invitationID?}: the next revision after the head; a member it adds must be the one the invitation's join request names. */
 static JSONObject roster(JSONObject b,Group g)throws Exception{
  for(JSONObject held:g.commits)if(equal(held,b.opt("commit")))return new JSONObject().put("commits",g.commits(0).getJSONArray("commits"));
  JSONObject payload=payload(b.opt("commit"),g.adminKey),roster=roster(payload),head=g.commits.get(g.commits.size()-1);int revision=roster.getInt("revision");
  require(g.id.equals(payload.opt("groupID"))&&g.admin.equals(roster.getString("adminID")),400,"invalid_commit");
  require(revision==g.revision()+1,409,"roster_conflict");require(hash(head.getString("payload")+"."+head.getString("signature")).equals(payload.opt("previous")),409,"roster_conflict");
  Set<String> listed=ids(roster),before=new HashSet<>(g.members.values());require(listed.contains(g.admin),400,"invalid_commit");
  Invitation inv=b.has("invitationID")?g.invitations.get(id(string(b,"invitationID","invalid_id"))):null;String added=null;
  for(String m:listed)if(!before.contains(m)){require(added==null&&inv!=null&&inv.status.equals("pending")&&m.equals(inv.request.getString("memberID")),409,"unknown_member");added=m;}
  g.commits.add(copy(b.getJSONObject("commit")));
  for(Map.Entry<String,String> e:new ArrayList<>(g.members.entrySet()))if(!listed.contains(e.getValue())){g.members.remove(e.getKey());g.removed.add(e.getKey());}
  if(added!=null){g.members.put(inv.request.getString("tokenHash"),added);g.since.put(added,revision);inv.status="approved";}
  g.chat.changed();return new JSONObject().put("commits",g.commits(0).getJSONArray("commits"));
 }
 /** PUT invitations/{i}/join (Bearer the admission token) and GET invitations/{i}/status (Bearer the token its join request announced). */
 static JSONObject invitation(Call c,Group g)throws Exception{
  Invitation inv=g.invitations.get(id(c.p[4]));require(inv!=null,404,"invite_not_found");
  if(c.is("PUT",6)&&c.p[5].equals("join")){
   require(same(tokenHash(c.token),inv.admissionHash),401,"unauthorized");require(!g.chat.closed,410,"room_closed");JSONObject b=c.json();
   byte[] cipher=dec(string(b,"ciphertext","invalid_request"));require(cipher!=null&&cipher.length<=4096,400,"invalid_request");
   JSONObject r=new JSONObject().put("memberID",id(string(b,"memberID","invalid_id"))).put("tokenHash",bytes(string(b,"tokenHash","invalid_hash"),32,"invalid_hash"))
    .put("encapsulatedKey",bytes(string(b,"encapsulatedKey","invalid_request"),32,"invalid_request")).put("ciphertext",b.getString("ciphertext"));
   if(inv.request!=null){require(equal(inv.request,r),409,"invite_used");return inv.view();}
   require(inv.status.equals("open")&&now()<inv.expiresAt,410,"invite_expired");require(!g.members.containsValue(r.getString("memberID")),409,"member_exists");
   inv.request=r;inv.status="pending";g.chat.changed();return inv.view();
  }
  if(c.is("GET",6)&&c.p[5].equals("status")){
   require(inv.request!=null&&same(tokenHash(c.token),inv.request.getString("tokenHash")),404,"request_not_found");require(!g.chat.closed,410,"room_closed");
   JSONObject v=inv.view();return inv.status.equals("approved")?v.put("commits",g.commits(0).getJSONArray("commits")):v;
  }
  throw fail(404,"not_found");
 }
 /** Closing drops the messages and registrations; the group stays known so every member learns of the closure. */
 static void close(Group g)throws Exception{if(g.chat.closed)return;g.push.clear();g.chat.close();}
 /** The event poll's view of a group: its version, closed, or an error. */
 static JSONObject watch(String id,String tokenHash)throws Exception{
  Group g=GROUPS.get(id);if(g==null)return new JSONObject().put("version",0).put("error","room_not_found");
  if(!g.members.containsKey(tokenHash))return new JSONObject().put("version",0).put("error",g.removed.contains(tokenHash)?"group_removed":"unauthorized");
  JSONObject s=new JSONObject().put("version",g.chat.version);return g.chat.closed?s.put("closed",true):s;
 }
}
