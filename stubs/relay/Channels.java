// Part of the relay server stand-in (see RelayServer): public channels under /v3/channels. The directory, a channel
// by id or slug with its posts 12 at a time, creation and manifest updates, posts, subscriptions (by subscription
// token) and view counts (by viewer token). Manifests and posts are the signed envelopes {payload, signature} that
// ChannelCrypto makes; each is checked with the JDK's Ed25519 against the channel's own key before it is stored.
package relay;

import static relay.RelayServer.*;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class Channels {
 static final int PAGE=12,DIRECTORY=128,COUNTS=120,MAX_PAYLOAD=700_000;
 static final String SLUG="[a-z][a-z0-9_]{3,31}";
 static final Map<String,Channel> CHANNELS=new LinkedHashMap<>();
 static final Map<String,String> SLUGS=new HashMap<>();
 static final class Channel{
  final String id,publicKey,slug;JSONObject manifest;long revision,seq;
  final Map<String,JSONObject> posts=new HashMap<>();
  final Map<String,Long> order=new HashMap<>();
  final Map<String,JSONObject> subscriptions=new HashMap<>();
  final Map<String,Set<String>> viewers=new HashMap<>();
  Channel(String id,String publicKey,String slug){this.id=id;this.publicKey=publicKey;this.slug=slug;}
  JSONObject descriptor()throws Exception{return new JSONObject().put("id",id).put("publicKey",publicKey).put("manifest",copy(manifest)).put("subscribers",subscriptions.size());}
  boolean live(String pid)throws Exception{JSONObject p=posts.get(pid);return p!=null&&!p.getBoolean("deleted");}
  long views(String pid){Set<String> v=viewers.get(pid);return v==null?0:v.size();}
 }
 static void register(){ROUTES.put("v3/channels",Channels::handle);}
 static Object handle(Call c)throws Exception{
  if(c.is("GET",2))return directory();
  if(c.is("POST",2))return create(c.json());
  require(c.size()>=3,404,"not_found");
  if(c.is("GET",3))return feed(find(c.p[2]),c);
  Channel ch=CHANNELS.get(id(c.p[2]));require(ch!=null,404,"channel_not_found");
  if(c.is("PUT",4)&&c.p[3].equals("manifest"))return manifest(ch,c.json());
  if(c.is("PUT",4)&&c.p[3].equals("posts"))return post(ch,c.json());
  if(c.size()==4&&c.p[3].equals("subscription"))return subscription(ch,c);
  if(c.is("POST",6)&&c.p[3].equals("posts")&&c.p[5].equals("view"))return view(ch,c.p[4],c.json());
  if(c.is("POST",4)&&c.p[3].equals("view-counts"))return counts(ch,c.json());
  throw fail(404,"not_found");
 }
 /** The directory's version moves on with each change a descriptor shows (manifest, subscribers); the event polls wake. */
 static void directoryChanged(){Events.directory++;changed();}
 /** GET: at most 128 descriptors, most subscribed first. */
 static JSONObject directory()throws Exception{
  List<Channel> all=new ArrayList<>(CHANNELS.values());all.sort((a,b)->Integer.compare(b.subscriptions.size(),a.subscriptions.size()));
  JSONArray out=new JSONArray();for(Channel ch:all){if(out.length()==DIRECTORY)break;out.put(ch.descriptor());}return new JSONObject().put("channels",out);
 }
 static Channel find(String key){Channel ch=null;byte[] d=dec(key);if(d!=null&&d.length==16)ch=CHANNELS.get(key);if(ch==null&&key.matches(SLUG)){String id=SLUGS.get(key);if(id!=null)ch=CHANNELS.get(id);}require(ch!=null,404,"channel_not_found");return ch;}
 /** The first 16 bytes of SHA-256 over the raw public key. */
 static String channelID(byte[] key)throws Exception{return b64(Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(key),16));}
 /** {payload, signature} signed by the channel's key under "Independent/channel-v1/{purpose}|", else 400 invalid_signature; the payload as JSON. */
 static JSONObject verify(JSONObject envelope,String publicKey,String purpose)throws Exception{
  byte[] payload=dec(string(envelope,"payload","invalid_payload")),signature=dec(string(envelope,"signature","invalid_signature"));
  require(payload!=null&&payload.length<=MAX_PAYLOAD,400,"invalid_payload");require(signature!=null&&signature.length==64,400,"invalid_signature");
  require(signed(publicKey,"Independent/channel-v1/"+purpose+"|",payload,signature),400,"invalid_signature");
  try{return new JSONObject(new String(payload,StandardCharsets.UTF_8));}catch(Exception e){throw fail(400,"invalid_payload");}
 }
 static JSONObject envelope(JSONObject b)throws Exception{return new JSONObject().put("payload",b.getString("payload")).put("signature",b.getString("signature"));}
 /** A verified manifest of this channel: its id, a slug, a positive revision. */
 static JSONObject manifest(JSONObject envelope,String id,String publicKey)throws Exception{
  JSONObject m=verify(envelope,publicKey,"manifest");require(id.equals(m.opt("id")),400,"invalid_manifest");
  require(m.opt("slug") instanceof String&&m.getString("slug").matches(SLUG),400,"invalid_slug");require(integer(m,"revision","invalid_manifest")>0,400,"invalid_manifest");return m;
 }
 /** POST {publicKey, manifest}: the id comes from the key; the slug must be free. Sending the same creation again echoes it. */
 static JSONObject create(JSONObject b)throws Exception{
  String key=bytes(string(b,"publicKey","invalid_key"),32,"invalid_key");require(b.opt("manifest") instanceof JSONObject,400,"invalid_manifest");
  String id=channelID(dec(key));JSONObject env=b.getJSONObject("manifest"),m=manifest(env,id,key);
  Channel old=CHANNELS.get(id);if(old!=null){require(old.revision==m.getLong("revision")&&old.manifest.getString("payload").equals(env.getString("payload")),409,"channel_exists");return old.descriptor();}
  String slug=m.getString("slug");require(!SLUGS.containsKey(slug),409,"slug_taken");
  Channel ch=new Channel(id,key,slug);ch.manifest=envelope(env);ch.revision=m.getLong("revision");CHANNELS.put(id,ch);SLUGS.put(slug,id);directoryChanged();return ch.descriptor();
 }
 /** PUT {id}/manifest: the next revision of the same channel and slug; a repeat of the stored one echoes it. */
 static JSONObject manifest(Channel ch,JSONObject b)throws Exception{
  JSONObject m=manifest(b,ch.id,ch.publicKey);require(ch.slug.equals(m.getString("slug")),409,"slug_fixed");long rev=m.getLong("revision");
  if(rev==ch.revision&&ch.manifest.getString("payload").equals(b.getString("payload")))return ch.descriptor();
  require(rev>ch.revision,409,"stale_revision");ch.manifest=envelope(b);ch.revision=rev;directoryChanged();return ch.descriptor();
 }
 /** PUT {id}/posts: a signed post of this channel, new or a later revision; a deleted post stays deleted. */
 static JSONObject post(Channel ch,JSONObject b)throws Exception{
  JSONObject p=verify(b,ch.publicKey,"post");require(ch.id.equals(p.opt("channelID")),400,"invalid_post");String pid=id(string(p,"id","invalid_id"));
  long rev=integer(p,"revision","invalid_post");require(rev>0&&integer(p,"createdAt","invalid_post")>0&&p.opt("deleted") instanceof Boolean,400,"invalid_post");
  JSONObject old=ch.posts.get(pid);
  if(old!=null&&old.getLong("revision")==rev&&old.getJSONObject("envelope").getString("payload").equals(b.getString("payload")))return result(old,pid);
  if(old!=null){require(!old.getBoolean("deleted"),410,"post_deleted");require(rev>old.getLong("revision"),409,"stale_revision");}
  JSONObject stored=new JSONObject().put("revision",rev).put("deleted",p.getBoolean("deleted")).put("envelope",envelope(b));
  ch.posts.put(pid,stored);if(old==null)ch.order.put(pid,++ch.seq);changed();return result(stored,pid);
 }
 static JSONObject result(JSONObject stored,String pid)throws Exception{return new JSONObject().put("id",pid).put("revision",stored.getLong("revision")).put("deleted",stored.getBoolean("deleted"));}
 /** GET {id or slug}[?before=n]: the newest 12 live posts older than cursor n, the pinned post, next (the cursor of an earlier page) and the views. */
 static JSONObject feed(Channel ch,Call c)throws Exception{
  long before=Long.MAX_VALUE;String q=c.query.get("before");
  if(q!=null)try{before=Long.parseLong(q);require(before>0,400,"invalid_cursor");}catch(NumberFormatException e){throw fail(400,"invalid_cursor");}
  List<String> live=new ArrayList<>();for(Map.Entry<String,Long> e:ch.order.entrySet())if(e.getValue()<before&&ch.live(e.getKey()))live.add(e.getKey());
  live.sort((a,b)->Long.compare(ch.order.get(b),ch.order.get(a)));
  JSONArray posts=new JSONArray();JSONObject counts=new JSONObject();
  for(String pid:live.subList(0,Math.min(PAGE,live.size()))){posts.put(copy(ch.posts.get(pid).getJSONObject("envelope")));counts.put(pid,ch.views(pid));}
  JSONObject r=ch.descriptor().put("posts",posts).put("viewCounts",counts).put("approximateViewIDs",new JSONArray());
  if(live.size()>PAGE)r.put("next",ch.order.get(live.get(PAGE-1)));
  Object pinned=new JSONObject(new String(dec(ch.manifest.getString("payload")),StandardCharsets.UTF_8)).opt("pinnedID");
  if(pinned instanceof String&&ch.live((String)pinned)){r.put("pinned",copy(ch.posts.get(pinned).getJSONObject("envelope")));counts.put((String)pinned,ch.views((String)pinned));}
  return r;
 }
 /** PUT / DELETE {id}/subscription, Bearer the subscription token: PUT {enabled, device?} keeps it, DELETE forgets it (also when there was none). */
 static JSONObject subscription(Channel ch,Call c)throws Exception{
  String who=tokenHash(c.token);int before=ch.subscriptions.size();
  if(c.method.equals("DELETE"))ch.subscriptions.remove(who);
  else{require(c.method.equals("PUT"),405,"method_not_allowed");JSONObject b=c.json();require(b.opt("enabled") instanceof Boolean,400,"invalid_request");
   JSONObject s=new JSONObject().put("enabled",b.getBoolean("enabled"));if(b.has("device")){require(b.opt("device") instanceof JSONObject,400,"invalid_push_subscription");s.put("device",Personal.device(b.getJSONObject("device")));}ch.subscriptions.put(who,s);}
  if(ch.subscriptions.size()!=before)directoryChanged();
  return new JSONObject().put("subscribed",ch.subscriptions.containsKey(who)).put("subscribers",ch.subscriptions.size());
 }
 /** POST {id}/posts/{p}/view {viewerToken}: each viewer token counts once. */
 static JSONObject view(Channel ch,String pid,JSONObject b)throws Exception{
  id(pid);String viewer=hash(bytes(string(b,"viewerToken","invalid_token"),32,"invalid_token"));require(ch.live(pid),404,"post_not_found");
  ch.viewers.computeIfAbsent(pid,k->new HashSet<>()).add(viewer);return new JSONObject().put("id",pid).put("views",ch.views(pid));
 }
 /** POST {id}/view-counts {postIDs ≤120}: the counts of those that are live posts. */
 static JSONObject counts(Channel ch,JSONObject b)throws Exception{
  require(b.opt("postIDs") instanceof JSONArray,400,"invalid_request");JSONArray ids=b.getJSONArray("postIDs");require(ids.length()<=COUNTS,400,"too_many_posts");
  JSONObject counts=new JSONObject();for(int i=0;i<ids.length();i++){require(ids.opt(i) instanceof String,400,"invalid_id");String pid=id(ids.getString(i));if(ch.live(pid))counts.put(pid,ch.views(pid));}
  return new JSONObject().put("id",ch.id).put("viewCounts",counts).put("approximateViewIDs",new JSONArray());
 }
}
