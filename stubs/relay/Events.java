// Part of the relay server stand-in (see RelayServer): POST /v3/events, the long poll behind ForegroundEventSync.
// {rooms[{id, token, group, version?}] <= 512, epoch?, directoryVersion?}: answers at once with every listed room whose
// version differs from the one sent (all of them when the epoch is not this server's), else waits up to 15 s (the app
// reads for 20 s) for a change. Personal rooms and groups hand in their state through WATCH.
package relay;

import static relay.RelayServer.*;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class Events {
 static final String EPOCH=rand(16);
 static final long WAIT=15_000;
 /** The channel directory's version; its module bumps it (and calls RelayServer.changed()). */
 static long directory=1;
 /** A source's state for the poll: {version, closed?, error?}, given its id and the hash of the token sent. */
 interface Watch{JSONObject state(String id,String tokenHash)throws Exception;}
 static final Map<Boolean,Watch> WATCH=new HashMap<>();
 static void register(){ROUTES.put("v3/events",Events::poll);}
 static Object poll(Call c)throws Exception{
  require(c.is("POST",2),405,"method_not_allowed");JSONObject b=c.json();
  require(b.opt("rooms") instanceof JSONArray,400,"invalid_request");JSONArray rooms=b.getJSONArray("rooms");require(rooms.length()<=512,400,"too_many_rooms");
  boolean fresh=!EPOCH.equals(b.opt("epoch"));Long dir=b.has("directoryVersion")?integer(b,"directoryVersion","invalid_request"):null;
  List<Object[]> sources=new ArrayList<>();Set<String> seen=new HashSet<>();
  for(int i=0;i<rooms.length();i++){
   require(rooms.opt(i) instanceof JSONObject,400,"invalid_request");JSONObject r=rooms.getJSONObject(i);
   String id=id(string(r,"id","invalid_id"));require(r.opt("group") instanceof Boolean,400,"invalid_request");boolean group=r.getBoolean("group");
   String hash=tokenHash(bytes(string(r,"token","invalid_token"),32,"invalid_token"));Long version=r.has("version")?integer(r,"version","invalid_request"):null;
   require(seen.add((group?"g:":"r:")+id),400,"duplicate_room");sources.add(new Object[]{id,group,hash,version});
  }
  long start=System.nanoTime();
  for(;;){
   JSONArray updates=new JSONArray();
   for(Object[] s:sources){
    Watch w=WATCH.get((Boolean)s[1]);JSONObject state=w==null?new JSONObject().put("version",0).put("error","not_found"):w.state((String)s[0],(String)s[2]);
    long v=state.getLong("version");if(!fresh&&s[3]!=null&&(Long)s[3]==v)continue;
    JSONObject u=new JSONObject().put("id",s[0]).put("group",s[1]).put("version",v);if(state.optBoolean("closed"))u.put("closed",true);if(state.has("error"))u.put("error",state.getString("error"));updates.put(u);
   }
   boolean changed=dir!=null&&(fresh||dir!=directory);long waited=(System.nanoTime()-start)/1_000_000L,left=WAIT-waited;
   if(updates.length()>0||changed||left<=0)return new JSONObject().put("epoch",EPOCH).put("directoryVersion",directory).put("directoryChanged",changed).put("updates",updates).put("serverWaitMs",waited);
   LOCK.wait(left);
  }
 }
}
