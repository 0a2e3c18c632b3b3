// Part of the relay server stand-in (see RelayServer): one chat's message store, shared by personal rooms and
// groups: tickets, sealed envelopes, deletions, views (receipts), the chat timer and sealed attachments, with a change
// version for /v3/events. The caller authenticates and passes who acts ("by": a role or a member id).
package relay;

import static relay.RelayServer.*;

import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

final class Chat {
 static final long WEEK=604_800_000L;
 static final int PAGE=100,MAX_ATTACHMENT=20*1024*1024+28,MAX_CIPHERTEXT=262_144;
 static final long[] TTLS={30_000,60_000,180_000,300_000,600_000,900_000,1_800_000,3_600_000};
 final String id;
 long version=1,seq;
 boolean closed;
 JSONObject timer;
 final Map<String,JSONObject> tickets=new HashMap<>(),messages=new HashMap<>(),deletions=new HashMap<>();
 final Map<String,String> by=new HashMap<>();
 final Map<String,byte[]> blobs=new HashMap<>();
 final Map<String,Long> order=new HashMap<>();
 final TreeMap<Long,String> sequence=new TreeMap<>();
 Chat(String id){this.id=id;}
 static boolean ttl(long v){for(long t:TTLS)if(t==v)return true;return false;}
 /** Bumps the version the event poll reports and wakes the polls. */
 void changed()throws Exception{version++;RelayServer.changed();}
 /** A message keeps the place its ticket gave it (the order of createdAt): a read, a deletion or a late upload moves nothing. */
 void place(String key){if(order.containsKey(key))return;order.put(key,++seq);sequence.put(seq,key);}
 void drop(String key){Long old=order.remove(key);if(old!=null)sequence.remove(old);}
 /** Closing drops the contents; the chat stays known, closed, so both sides learn of it. */
 void close()throws Exception{closed=true;messages.clear();tickets.clear();deletions.clear();blobs.clear();by.clear();order.clear();sequence.clear();changed();}
 static long deadline(JSONObject m)throws Exception{return m.has("readExpiresAt")?m.getLong("readExpiresAt"):m.getLong("expiresAt")-m.getLong("ttlMs");}
 /** Forgets expired messages, tickets and deletions (and their attachments). */
 void purge(long now)throws Exception{
  for(Iterator<JSONObject> i=messages.values().iterator();i.hasNext();){JSONObject m=i.next();if(deadline(m)<=now){String k=m.getString("id");i.remove();blobs.remove(k);by.remove(k);tickets.remove(k);drop(k);}}
  for(Iterator<JSONObject> i=tickets.values().iterator();i.hasNext();){JSONObject t=i.next();String k=t.getString("id");if(t.getLong("expiresAt")-t.getLong("ttlMs")<=now&&!messages.containsKey(k)&&!deletions.containsKey(k)){i.remove();drop(k);}}
  for(Iterator<JSONObject> i=deletions.values().iterator();i.hasNext();){JSONObject d=i.next();if(d.getLong("expiresAt")<=now){String k=d.getString("id");i.remove();tickets.remove(k);by.remove(k);drop(k);}}
 }
 /** POST tickets {id, attachmentBytes, ttlMs, expiryMode:"afterRead", useChatTimer}: the server stamps createdAt and the expiry. */
 JSONObject ticket(JSONObject b,String who)throws Exception{
  long now=now();purge(now);String mid=id(string(b,"id","invalid_id"));long bytes=integer(b,"attachmentBytes","invalid_attachment"),ttl=integer(b,"ttlMs","invalid_ttl");
  require(bytes>=0&&bytes<=MAX_ATTACHMENT,400,"invalid_attachment");require(ttl(ttl),400,"invalid_ttl");require("afterRead".equals(b.opt("expiryMode")),400,"invalid_expiry");
  if(b.optBoolean("useChatTimer")&&timer!=null)ttl=timer.getLong("ttlMs");
  JSONObject old=tickets.get(mid);
  if(old!=null){require(old.getString("by").equals(who)&&old.getLong("attachmentBytes")==bytes,409,"ticket_conflict");require(!deletions.containsKey(mid),410,"message_deleted");return view(old);}
  require(!messages.containsKey(mid)&&!deletions.containsKey(mid),409,"ticket_conflict");
  JSONObject t=new JSONObject().put("id",mid).put("createdAt",now).put("expiresAt",now+WEEK+ttl).put("expiryMode","afterRead").put("ttlMs",ttl).put("attachmentBytes",bytes).put("by",who);
  tickets.put(mid,t);place(mid);return view(t);
 }
 static JSONObject view(JSONObject t)throws Exception{return new JSONObject().put("id",t.getString("id")).put("createdAt",t.getLong("createdAt")).put("expiresAt",t.getLong("expiresAt")).put("expiryMode",t.getString("expiryMode")).put("ttlMs",t.getLong("ttlMs"));}
 /** PUT messages/{id}: the sealed envelope must carry its ticket's timer fields; a repeat of the same envelope echoes it. */
 JSONObject put(String mid,JSONObject b,String who)throws Exception{
  long now=now();purge(now);id(mid);require(mid.equals(b.opt("id")),400,"invalid_id");require(!deletions.containsKey(mid),410,"message_deleted");
  JSONObject t=tickets.get(mid);require(t!=null,404,"ticket_not_found");require(t.getString("by").equals(who),403,"forbidden");
  for(String k:new String[]{"createdAt","expiresAt","ttlMs"})require(b.opt(k) instanceof Number&&!(b.opt(k) instanceof Double)&&b.getLong(k)==t.getLong(k),409,"ticket_mismatch");
  require(t.getString("expiryMode").equals(b.opt("expiryMode")),409,"ticket_mismatch");
  String cipher=string(b,"ciphertext","invalid_ciphertext");require(cipher.length()<=MAX_CIPHERTEXT&&dec(cipher)!=null,400,"invalid_ciphertext");string(b,"sender","invalid_sender");
  JSONObject envelope=copy(b);envelope.remove("serverTime");envelope.remove("viewedAt");envelope.remove("readExpiresAt");
  JSONObject old=messages.get(mid);
  if(old!=null){JSONObject stored=copy(old);stored.remove("viewedAt");stored.remove("readExpiresAt");require(equal(stored,envelope),409,"message_conflict");return copy(old);}
  require(t.getLong("attachmentBytes")==0||blobs.containsKey(mid),409,"attachment_incomplete");
  messages.put(mid,envelope);by.put(mid,who);changed();return copy(envelope);
 }
 /** DELETE messages/{id}: removes the message (or burns its unused ticket) and keeps a deletion until the message's own expiry. */
 JSONObject delete(String mid,String who)throws Exception{
  long now=now();purge(now);id(mid);JSONObject d=deletions.get(mid);if(d!=null)return copy(d);
  JSONObject m=messages.get(mid),t=tickets.get(mid);
  long expires=m!=null?m.getLong("expiresAt"):t!=null?t.getLong("expiresAt"):now+WEEK+TTLS[TTLS.length-1];
  d=new JSONObject().put("id",mid).put("deletedAt",now).put("expiresAt",Math.max(expires,now+1));
  messages.remove(mid);blobs.remove(mid);deletions.put(mid,d);place(mid);changed();return copy(d);
 }
 /** POST messages/{id}/view {viewedAt}: the reader's first view starts the read timer; the earliest view wins. */
 JSONObject view(String mid,JSONObject b,String who)throws Exception{
  long now=now();purge(now);id(mid);require(!deletions.containsKey(mid),410,"message_deleted");JSONObject m=messages.get(mid);require(m!=null,404,"message_not_found");
  require(!who.equals(by.get(mid)),403,"forbidden");
  long at=integer(b,"viewedAt","invalid_view"),created=m.getLong("createdAt");require(at>=created&&at<created+WEEK&&at<=now+5_000,400,"invalid_view");
  if(!m.has("viewedAt")||at<m.getLong("viewedAt")){m.put("viewedAt",at).put("readExpiresAt",at+m.getLong("ttlMs"));changed();}
  return copy(m);
 }
 /** GET messages?after=N: messages, receipts and deletions placed after cursor N, in ticket order, a page at a time. */
 JSONObject page(long after)throws Exception{
  purge(now());JSONArray ms=new JSONArray(),rs=new JSONArray(),ds=new JSONArray();long cursor=after;int n=0;
  for(Map.Entry<Long,String> e:sequence.tailMap(after,false).entrySet()){if(n++==PAGE)break;cursor=e.getKey();String k=e.getValue();JSONObject m=messages.get(k),d=deletions.get(k);
   if(m!=null){ms.put(copy(m));if(m.has("viewedAt"))rs.put(new JSONObject().put("id",k).put("viewedAt",m.getLong("viewedAt")).put("readExpiresAt",m.getLong("readExpiresAt")));}else if(d!=null)ds.put(copy(d));}
  boolean more=n>PAGE;JSONObject r=new JSONObject().put("messages",ms).put("receipts",rs).put("deletions",ds).put("hasMore",more).put("cursor",more?cursor:Math.max(after,seq));
  if(timer!=null)r.put("chatTimer",copy(timer));return r;
 }
 /** PUT timer {ttlMs}: each change gets the next revision. */
 JSONObject timer(JSONObject b)throws Exception{long ttl=integer(b,"ttlMs","invalid_ttl");require(ttl(ttl),400,"invalid_ttl");timer=new JSONObject().put("ttlMs",ttl).put("revision",timer==null?1:timer.getLong("revision")+1);changed();return copy(timer);}
 /** PUT / GET {base}/attachments/{id}: the upload must have exactly the byte count its ticket announced; a download needs the stored message. */
 Object attachment(Call c,String mid,String who)throws Exception{
  purge(now());id(mid);require(!deletions.containsKey(mid),410,"message_deleted");
  if(c.method.equals("GET")){byte[] blob=blobs.get(mid);require(blob!=null&&messages.containsKey(mid),404,"attachment_not_found");return blob.clone();}
  require(c.method.equals("PUT"),405,"method_not_allowed");JSONObject t=tickets.get(mid);require(t!=null,404,"ticket_not_found");require(t.getString("by").equals(who),403,"forbidden");
  require(t.getLong("attachmentBytes")>0&&c.body.length==t.getLong("attachmentBytes"),400,"attachment_size");
  byte[] old=blobs.get(mid);if(old!=null&&messages.containsKey(mid))require(MessageDigest.isEqual(old,c.body),409,"attachment_conflict");
  blobs.put(mid,c.body.clone());return new JSONObject().put("id",mid).put("byteCount",c.body.length);
 }
}
