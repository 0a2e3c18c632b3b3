// Part of the relay server stand-in (see RelayServer): calls between the two sides of a personal room.
// GET /v2/info gives the call capabilities (version 1, the STUN URL the app accepts). /v2/rooms/{id}/calls (the room
// token is checked by Personal before it hands the request here): the caller's sealed offer creates a call (PUT), which
// is listed to the other side while it rings; signals are kept as the sealed envelopes sent, each with the next sequence,
// and handed out until they expire (60 s); heartbeats move the lease (expiresAt) on within hardExpiresAt = createdAt + 4 h;
// the end packet is kept as an event and the call ends. A lapsed lease ends the call too. Creating, answering and ending
// a call bump the room's version, so the event polls (/v3/events, and /v2/events, the poll behind the app's call discovery) report it.
package relay;

import static relay.RelayServer.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class Calls {
 static final long EVENT=60_000,LEASE=60_000,HARD=4*3_600_000L;
 static final int MAX_EVENTS=128,MAX_CIPHERTEXT=24_576;
 static final String STUN="stun:stun.calls.example:3478";
 /** Calls by room id, then by call id. */
 static final Map<String,Map<String,Ring>> CALLS=new HashMap<>();
 static void register(){ROUTES.put("v2/info",Calls::info);ROUTES.put("v2/events",Events::poll);Personal.SUBS.put("calls",Calls::calls);}
 static final class Ring{
  final String id,roomId,initiator;final long createdAt,hardExpiresAt;long expiresAt;String state="ringing";int sequence;
  final List<JSONObject> events=new ArrayList<>();
  Ring(String id,String roomId,String initiator,long now){this.id=id;this.roomId=roomId;this.initiator=initiator;createdAt=now;expiresAt=now+LEASE;hardExpiresAt=now+HARD;}
  /** Drops expired events; a lease that ran out ends the call. */
  void purge(long now){events.removeIf(e->e.optLong("expiresAt")<=now);if(!state.equals("ended")&&now>=expiresAt)state="ended";}
  JSONObject view(long after)throws Exception{JSONArray es=new JSONArray();for(JSONObject e:events)if(e.getLong("sequence")>after)es.put(copy(e));
   return new JSONObject().put("id",id).put("roomId",roomId).put("initiator",initiator).put("state",state).put("createdAt",createdAt).put("expiresAt",expiresAt).put("hardExpiresAt",hardExpiresAt).put("sequence",sequence).put("events",es);}
  boolean has(String eid){for(JSONObject e:events)if(e.optString("id").equals(eid))return true;return false;}
 }
 static Object info(Call c)throws Exception{require(c.is("GET",2),405,"method_not_allowed");return new JSONObject().put("calls",new JSONObject().put("version",1).put("stunURLs",new JSONArray().put(STUN)));}
 static Object calls(Call c,Personal.Room room,String role)throws Exception{
  long now=now();Map<String,Ring> rings=CALLS.computeIfAbsent(room.chat.id,k->new LinkedHashMap<>());rings.values().removeIf(r->now>=r.hardExpiresAt);for(Ring r:rings.values())r.purge(now);
  if(c.is("GET",4)){JSONArray list=new JSONArray();for(Ring r:rings.values())if(r.state.equals("ringing")&&!r.initiator.equals(role))list.put(r.view(0));return new JSONObject().put("calls",list);}
  require(c.size()>=5,404,"not_found");String cid=id(c.p[4]);Ring ring=rings.get(cid);
  if(c.is("PUT",5)){
   JSONObject e=envelope(c.json(),role,now);require("offer".equals(e.getString("kind")),400,"invalid_signal");
   if(ring!=null){require(ring.initiator.equals(role)&&ring.has(e.getString("id")),409,"call_exists");return answer(ring,0);}
   ring=new Ring(cid,room.chat.id,role,now);add(ring,e);rings.put(cid,ring);room.chat.changed();return answer(ring,0);
  }
  require(ring!=null,404,"call_not_found");
  if(c.is("GET",5))return answer(ring,c.after());
  if(c.is("POST",6))switch(c.p[5]){
   case "signals":{
    JSONObject e=envelope(c.json(),role,now);String kind=e.getString("kind");require(kind.equals("answer")||kind.equals("candidate"),400,"invalid_signal");
    // A repeat, or a signal to a call that has ended, gets the call as it is: its state tells the sender why it ended.
    if(ring.has(e.getString("id"))||ring.state.equals("ended"))return answer(ring,0);
    // One slot is kept free for the end packet.
    require(ring.events.size()<MAX_EVENTS-1,409,"too_many_signals");
    if(kind.equals("answer")){require(!role.equals(ring.initiator)&&ring.state.equals("ringing"),409,"invalid_state");ring.state="connecting";room.chat.changed();}
    add(ring,e);return answer(ring,0);
   }
   case "heartbeat":{
    Object connected=c.json().opt("connected");require(connected instanceof Boolean,400,"invalid_request");
    if(!ring.state.equals("ended")){ring.expiresAt=Math.min(now+LEASE,ring.hardExpiresAt);if((Boolean)connected&&ring.state.equals("connecting"))ring.state="active";}
    return answer(ring,0);
   }
   case "end":{
    Object packet=c.json().opt("packet");require(packet instanceof JSONObject,400,"invalid_request");JSONObject e=envelope((JSONObject)packet,role,now);require("end".equals(e.getString("kind")),400,"invalid_signal");
    if(!ring.state.equals("ended")){add(ring,e);ring.state="ended";room.chat.changed();}
    return answer(ring,0);
   }
  }
  throw fail(404,"not_found");
 }
 static JSONObject answer(Ring ring,long after)throws Exception{return new JSONObject().put("call",ring.view(after));}
 static void add(Ring ring,JSONObject e)throws Exception{ring.events.add(e.put("sequence",++ring.sequence));}
 /** A sealed envelope {id, kind, sender, createdAt, expiresAt = createdAt + 60 s, ciphertext} from this side, not expired, kept as sent. */
 static JSONObject envelope(JSONObject b,String role,long now)throws Exception{
  String eid=id(string(b,"id","invalid_signal")),kind=string(b,"kind","invalid_signal");require(Arrays.asList("offer","answer","candidate","end").contains(kind),400,"invalid_signal");
  require(role.equals(b.opt("sender")),403,"invalid_sender");long created=integer(b,"createdAt","invalid_signal"),expires=integer(b,"expiresAt","invalid_signal");
  require(created>=0&&expires==created+EVENT&&created<=now+5_000,400,"invalid_signal");require(expires>now,400,"signal_expired");
  byte[] cipher=dec(string(b,"ciphertext","invalid_signal"));require(cipher!=null&&cipher.length>=29&&cipher.length<=MAX_CIPHERTEXT,400,"invalid_signal");
  return new JSONObject().put("id",eid).put("kind",kind).put("sender",role).put("createdAt",created).put("expiresAt",expires).put("ciphertext",b.getString("ciphertext"));
 }
}
