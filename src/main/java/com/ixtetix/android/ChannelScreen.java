/*
 * Runs the channels screen of an Android app. It shows a directory of the user's own and
 * discoverable channels, one channel's feed, and dialogs for creating channels and writing posts,
 * all built in code on the main thread. Network and crypto work goes through run, which executes a
 * Work on AppState.worker and hands the result to a Done on the UI thread, dropping it when the
 * app epoch has changed. Channel records live in the shared state JSON under "channels" and are
 * written back through persist. Owner edits are signed, queued in a per-channel outbox and sent
 * one at a time by flush, while a one-second viewTick records views and refreshes photos and view
 * counts for rows that are on screen.
 */
package com.ixtetix.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fields are read and written from main-thread callbacks; only the volatile active and navigation
 * are also read on a worker thread, in refreshCounts.
 */
final class ChannelScreen {
    /**
     * Work runs on the worker thread and may throw; Done receives its result back on the UI
     * thread, and anything it throws is shown through error.
     */
    interface Work<T> { T run() throws Exception; }
    interface Done<T> { void run(T value) throws Exception; }
    /**
     * persist writes the whole state object, and back leaves the screen, called from close.
     */
    final Activity activity; final JSONObject state; final Runnable persist, back; final ChannelRepository repo = new ChannelRepository();
    /**
     * navigation is bumped on every screen change and on pause; async callbacks capture it and
     * ignore their result once it differs. busy makes run single-flight and disables every button
     * made by button, while countsBusy guards view-count requests separately. onLayout runs after
     * each layout call.
     */
    final Handler handler = new Handler(Looper.getMainLooper()); volatile boolean active = true; boolean busy = false, countsBusy = false; volatile int navigation = 0; Runnable onLayout = () -> {};
    /**
     * draftPhoto holds the base64 JPEG chosen in the open profile or editor dialog, draftLogo
     * picks logo sizing in preparePhoto, and photoChanged refreshes that dialog's photo label.
     */
    LinearLayout body, directoryRows; ScrollView scroll; TextView status; JSONArray directory = new JSONArray(); JSONObject current, feed; boolean bookmarksOnly = false, draftLogo; String draftPhoto; Runnable photoChanged; static final int PHOTO_REQUEST = 8101;
    /**
     * lastCountRequest is an elapsedRealtime value in milliseconds; starting at 0 lets the first
     * count request through without throttling.
     */
    String searchQuery = ""; long lastCountRequest = 0;
    /**
     * Pairs an ImageView with its encoded image; bitmap is decoded only while the slot is on
     * screen and recycled when it leaves.
     */
    static final class PhotoSlot {
        ImageView view; String encoded; Bitmap bitmap;
        PhotoSlot(ImageView view, String encoded) { this.view = view; this.encoded = encoded; }
    }
    /**
     * Slots for every image in the current layout, in the order they were added; refreshPhotoSlots
     * walks them in this order.
     */
    final ArrayList<PhotoSlot> photoSlots = new ArrayList<>();
    /**
     * Post id to its row view, used to decide which posts are visible; cleared with countLabels
     * whenever the views are discarded.
     */
    final HashMap<String, View> visiblePosts = new HashMap<>();
    /**
     * Post id to the label that shows its view count, so count updates can change the text without
     * a full render.
     */
    final HashMap<String, TextView> countLabels = new HashMap<>();
    ChannelPhotoViewer photoViewer;
    /**
     * Once a second while active: loads or releases photos, records at most one view, and
     * schedules a count fetch when 10 s have passed since the last one. It stops reposting itself
     * as soon as active is false.
     */
    final Runnable viewTick = new Runnable() { public void run() {
        if (!active) return; refreshPhotoSlots(); captureViews();
        if (SystemClock.elapsedRealtime() - lastCountRequest >= 10_000) scheduleCounts(); handler.postDelayed(this, 1_000);
    } };
    /**
     * dialogs lists presented dialogs so pause can hide them and resume can show them again.
     * viewed holds "channelId:postId" keys recorded in this session, so each post is counted once.
     */
    final ArrayList<AlertDialog> dialogs = new ArrayList<>(); HashSet<String> viewed = new HashSet<>();
    /**
     * Kept as fields because removeCallbacks matches by identity; a new lambda each time could
     * never be cancelled.
     */
    final Runnable countRefresh = () -> refreshCounts();
    final Runnable photoRefresh = () -> refreshPhotoSlots();
    ChannelScreen(Activity a, JSONObject s, Runnable p, Runnable b) { activity=a; state=s; persist=p; back=b; }
    void save() { persist.run(); }
    /**
     * Creates the "channels" map in state on first use; it maps a channel id to its local record.
     */
    JSONObject channels() throws Exception { JSONObject c = state.optJSONObject("channels"); if (c == null) state.put("channels", c = new JSONObject()); return c; }
    /**
     * Returns the stored record for a channel, creating one with a random subscription token,
     * subscription and notifications off, and empty bookmarks and outbox. For a known channel the
     * decoded revision must be at least the saved one, so an older descriptor throws instead of
     * replacing it, while an equal one replaces it. It does not save; callers do.
     */
    JSONObject local(JSONObject descriptor) throws Exception {
        JSONObject channels=channels(), saved=channels.optJSONObject(descriptor.getString("id")), manifest=ChannelCrypto.descriptor(descriptor);
        if (saved==null) channels.put(descriptor.getString("id"), saved=new JSONObject().put("descriptor",descriptor).put("subscriptionToken",Crypto.rand(32)).put("subscribed",false).put("notifications",false).put("bookmarks",new JSONArray()).put("outbox",new JSONArray()));
        else {
            ChannelCrypto.require(manifest.getLong("revision")>=ChannelCrypto.descriptor(saved.getJSONObject("descriptor")).getLong("revision")); saved.put("descriptor",descriptor);
        } return saved;
    }
    /**
     * active is cleared first so callbacks already queued bail out, and navigation++ makes
     * in-flight results stale. Dialogs are only hidden so resume can show them again; bitmaps are
     * recycled and the views removed.
     */
    void pause() { active=false; handler.removeCallbacks(countRefresh); handler.removeCallbacks(photoRefresh); if (photoViewer != null) { photoViewer.dismiss(); photoViewer = null; } releasePhotos(); for (AlertDialog d : dialogs) d.hide(); navigation++; handler.removeCallbacks(viewTick); visiblePosts.clear(); countLabels.clear(); if (body != null) body.removeAllViews(); }
    void resume() {
        // Rebuilds the directory or the current channel, shows the hidden dialogs again, and
        // restarts a single tick chain.
        active=true; if (current==null) home(); else render();
        for (AlertDialog d : new ArrayList<>(dialogs)) d.show();
        handler.removeCallbacks(viewTick); handler.postDelayed(viewTick, 1_000);
    }
    /**
     * Iterates a copy because the dismiss listener set in present removes entries from dialogs.
     */
    void close() { pause(); for (AlertDialog d:new ArrayList<>(dialogs)) d.dismiss(); back.run(); }
    /**
     * Tracked dialogs are hidden on pause, shown on resume and block view recording in canObserve.
     * FLAG_SECURE keeps the dialog window out of screenshots and screen recordings.
     */
    void present(AlertDialog dialog) {
        dialogs.add(dialog); dialog.setOnDismissListener(d -> dialogs.remove(dialog));
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE); dialog.show();
    }
    <T> void run(Work<T> work, Done<T> done) {
        if (busy) return; busy=true; if(status!=null)status.setText(L10n.t("Loading…")); int epoch=navigation; long appEpoch=AppState.epoch();
        AppState.worker.execute(()->{ try { if (appEpoch != AppState.epoch()) throw new java.util.concurrent.CancellationException(); T result=work.run(); activity.runOnUiThread(()->{ busy=false; if (appEpoch != AppState.epoch()) return; try { done.run(result); if(active&&epoch==navigation&&status!=null)status.setText(L10n.t("")); } catch(Exception e){error(e);} }); } catch(Exception e){ activity.runOnUiThread(()->{ busy=false; if(appEpoch==AppState.epoch()) error(e); }); } });
    }
    /**
     * The exception message is passed through L10n.t as a key; a null message gets a generic text.
     * Nothing is shown while paused.
     */
    void error(Exception e){ if(active&&status!=null)status.setText(e.getMessage()==null?L10n.t("Unable to complete the operation. Try again."):L10n.t(e.getMessage())); }
    /**
     * Rounds to the nearest pixel: at density 2.75, dp(18) is 49.5 and becomes 50.
     */
    int dp(int v){ return Math.round(v*activity.getResources().getDisplayMetrics().density); }
    LinearLayout column(){ LinearLayout l=new LinearLayout(activity); l.setOrientation(LinearLayout.VERTICAL); return l; }
    /**
     * Replaces the whole content view. Pending photo and count callbacks are cancelled and bitmaps
     * recycled first because the old rows are dropped.
     */
    void layout(String title){
        handler.removeCallbacks(countRefresh); handler.removeCallbacks(photoRefresh); releasePhotos(); visiblePosts.clear(); countLabels.clear(); LinearLayout root=column(); root.setPadding(dp(18),dp(24),dp(18),dp(20)); root.setBackgroundColor(Appearance.bg());
        // Once insets arrive, the top and bottom padding become the system bar sizes plus 12 dp,
        // replacing the fixed 24/20 dp.
        root.setOnApplyWindowInsetsListener((v,i)->{ v.setPadding(dp(18),i.getSystemWindowInsetTop()+dp(12),dp(18),i.getSystemWindowInsetBottom()+dp(12)); return i; });
        TextView heading=new TextView(activity); heading.setText(title); heading.setTextSize(26); heading.setTextColor(Appearance.ink()); root.addView(heading); status=new TextView(activity); root.addView(status);
        // Height 0 with weight 1 makes the scroll area fill whatever the heading and status leave.
        scroll=new ScrollView(activity); body=column(); scroll.addView(body); root.addView(scroll,new LinearLayout.LayoutParams(-1,0,1)); activity.setContentView(root);
        onLayout.run();
        // Scrolling debounces the photo refresh to 80 ms after the last movement and reschedules
        // the count fetch.
        scroll.setOnScrollChangeListener((v,a,b,c,d)->{ handler.removeCallbacks(photoRefresh); handler.postDelayed(photoRefresh,80); scheduleCounts(); });
    }
    /**
     * Returns the view so callers can change its text later, as countLabels and the dialog photo
     * labels do.
     */
    TextView text(LinearLayout p,String s,int size){ TextView t=new TextView(activity); t.setText(s); t.setTextSize(size); t.setTextColor(Appearance.ink()); t.setPadding(0,dp(8),0,dp(8)); p.addView(t); return t; }
    /**
     * Clicks are ignored while a run is in flight, so no second action starts during a request.
     */
    void button(LinearLayout p,String s,Runnable r){ Button b=new Button(activity); b.setText(s); b.setAllCaps(false); b.setOnClickListener(v->{if(!busy)r.run();}); p.addView(b); }
    EditText input(LinearLayout p,String hint,String value,boolean multi){ EditText e=new EditText(activity); e.setHint(hint); e.setText(value); e.setSingleLine(!multi); p.addView(e); return e; }
    /**
     * Entry point: shows the directory, starts a fetch and starts one tick chain; removing it
     * first stops two chains running at once.
     */
    void show(){ home(); refreshDirectory(); handler.removeCallbacks(viewTick); handler.postDelayed(viewTick, 1_000); }
    /**
     * The typed address goes through ChannelCrypto.slug before open; a failure there or in open
     * shows in the status line.
     */
    void openLink(String value){ try{open(ChannelCrypto.slug(value));handler.removeCallbacks(viewTick);handler.postDelayed(viewTick, 1_000);}catch(Exception e){error(e);} }
    /**
     * NFKD splits accented letters into base letter and mark, the marks are removed, then the text
     * is lowercased, so "Café" becomes "cafe".
     */
    static String searchFold(String value) {
        return Normalizer.normalize(value, Normalizer.Form.NFKD).replaceAll("\\p{M}+", "").toLowerCase(Locale.ROOT);
    }
    static boolean matchesVerified(JSONObject object, String query) throws Exception {
        JSONObject d = ChannelCrypto.descriptor(object);
        String q = searchFold(query.trim());
        if (q.startsWith("@")) q = q.substring(1);
        return q.isEmpty() || searchFold(d.getString("name")).contains(q) || searchFold(d.getString("slug")).contains(q);
    }
    /**
     * Bumps navigation so a channel load still in flight is not shown over the directory. The
     * search field is restored from searchQuery.
     */
    void home(){ if(!active)return; current=null; feed=null; navigation++; layout(L10n.t("Channels")); button(body,L10n.t("Back"),this::close); text(body,L10n.t("Public posts are visible to everyone."),14);
        LinearLayout row=new LinearLayout(activity); EditText query=new EditText(activity); query.setSingleLine(true); query.setHint(L10n.t("Search")); query.setText(searchQuery); row.addView(query,new LinearLayout.LayoutParams(0,-2,1));
        Button clear=new Button(activity); clear.setText(L10n.t("Clear")); clear.setContentDescription(L10n.t("Clear search")); clear.setOnClickListener(v->query.setText("")); row.addView(clear); body.addView(row);
        button(body,L10n.t("Check again"),this::refreshDirectory); button(body,L10n.t("Channel address"),()->{ EditText e=new EditText(activity); present(new AlertDialog.Builder(activity).setTitle(L10n.t("Channel address")).setView(e).setPositiveButton(L10n.t("Open"),(d,i)->openLink(e.getText().toString())).setNegativeButton(L10n.t("Cancel"),null).create()); });
        button(body,L10n.t("Create channel"),()->profile(null)); directoryRows=column(); body.addView(directoryRows);
        // Added only after the field holds its restored text, so that setText triggers no render;
        // the final call does the first render.
        query.addTextChangedListener(new TextWatcher(){public void beforeTextChanged(CharSequence s,int a,int b,int c){}public void onTextChanged(CharSequence s,int a,int b,int c){searchQuery=s.toString();renderDirectory();}public void afterTextChanged(Editable s){}}); renderDirectory();
    }
    /**
     * Runs only while the directory is on screen. A local channel counts as the user's when it is
     * subscribed, owned (has privateKey) or has queued outbox items, and such ids are left out of
     * Discover. Any failing descriptor stops the render and shows the error.
     */
    void renderDirectory(){
        if(!active||current!=null||directoryRows==null)return; directoryRows.removeAllViews();
        try{
            HashSet<String> subscribed=new HashSet<>(); ArrayList<JSONObject> mine=new ArrayList<>(), discover=new ArrayList<>(); java.util.Iterator<String> keys=channels().keys();
            while(keys.hasNext()){ JSONObject local=channels().getJSONObject(keys.next()); JSONObject d=local.getJSONObject("descriptor"); ChannelCrypto.descriptor(d); JSONArray outbox=local.optJSONArray("outbox"); if(local.optBoolean("subscribed")||local.has("privateKey")||(outbox!=null&&outbox.length()>0)){subscribed.add(d.getString("id"));if(matchesVerified(d,searchQuery))mine.add(local);} }
            for(int i=0;i<directory.length();i++){ JSONObject d=directory.getJSONObject(i); ChannelCrypto.descriptor(d); if(!subscribed.contains(d.getString("id"))&&matchesVerified(d,searchQuery))discover.add(d); }
            // Sorts local records and bare descriptors alike by reading "descriptor" when present;
            // compares names ignoring case, and a failing entry compares equal rather than
            // breaking the sort.
            Comparator<JSONObject> byName=(first,second)->{
                try{ JSONObject one=first.has("descriptor")?first.getJSONObject("descriptor"):first; JSONObject two=second.has("descriptor")?second.getJSONObject("descriptor"):second; return ChannelCrypto.descriptor(one).getString("name").compareToIgnoreCase(ChannelCrypto.descriptor(two).getString("name")); }catch(Exception e){return 0;}
            }; mine.sort(byName); discover.sort(byName);
            text(directoryRows,L10n.t("Subscribed"),20);
            // The click captures the stored record, so openLocal can draw from local data before
            // any fetch.
            for(JSONObject local:mine){ JSONObject d=ChannelCrypto.descriptor(local.getJSONObject("descriptor")); button(directoryRows,d.getString("name")+" · @"+d.getString("slug"),()->openLocal(local)); }
            if(mine.isEmpty())text(directoryRows,L10n.t("No results"),14);
            text(directoryRows,L10n.t("Discover channels"),20);
            // Discover entries have no local record yet, so they are opened by slug through the
            // network.
            for(JSONObject entry:discover){ JSONObject d=ChannelCrypto.descriptor(entry); button(directoryRows,d.getString("name")+" · @"+d.getString("slug"),()->open(d.optString("slug"))); }
            if(discover.isEmpty())text(directoryRows,L10n.t("No results"),14);
        }catch(Exception e){error(e);}
    }
    /**
     * Returns a fresh copy of the descriptor to keep. The fetched one wins unless its revision is
     * lower, or equal with a different manifest payload; a different id throws. With old revision
     * 5: fetched 4 keeps old, fetched 5 with the same payload or fetched 6 takes fetched.
     */
    static JSONObject monotonicDescriptor(JSONObject old, JSONObject fetched) throws Exception {
        JSONObject nextDescriptor = ChannelCrypto.descriptor(fetched);
        if (old == null) return new JSONObject(fetched.toString());
        JSONObject oldDescriptor = ChannelCrypto.descriptor(old);
        ChannelCrypto.require(oldDescriptor.getString("id").equals(nextDescriptor.getString("id")));
        long prior = oldDescriptor.getLong("revision"), next = nextDescriptor.getLong("revision");
        if (next < prior || (next == prior &&
                !old.getJSONObject("manifest").getString("payload").equals(fetched.getJSONObject("manifest").getString("payload"))))
            return new JSONObject(old.toString());
        return new JSONObject(fetched.toString());
    }
    /**
     * Merges a fetched descriptor into a saved channel. While creation is pending the saved
     * descriptor is kept regardless. Each pending manifest, from pendingManifest and from outbox
     * items of kind "manifest", is checked; one that is newer than the merged result, or equal
     * with another payload, keeps the saved descriptor. A pending packet that fails the
     * ChannelCrypto checks makes the merge throw.
     */
    static JSONObject mergeDirectoryDescriptor(JSONObject saved, JSONObject fetched) throws Exception {
        JSONObject old = saved.getJSONObject("descriptor"), next = monotonicDescriptor(old, fetched);
        if (saved.optBoolean("creationPending")) return new JSONObject(old.toString());
        // Pending packets are checked against the saved public key, not one taken from the fetch.
        String publicKey = old.getString("publicKey");
        long prior = ChannelCrypto.descriptor(next).getLong("revision");
        ArrayList<JSONObject> pending = new ArrayList<>();
        if (saved.optJSONObject("pendingManifest") != null) pending.add(saved.getJSONObject("pendingManifest"));
        JSONArray queued = saved.optJSONArray("outbox");
        if (queued != null) for (int i = 0; i < queued.length(); i++) {
            JSONObject item = queued.getJSONObject(i);
            if ("manifest".equals(item.optString("kind"))) pending.add(item.getJSONObject("packet"));
        }
        for (JSONObject packet : pending) {
            JSONObject manifest = ChannelCrypto.decode(packet, publicKey, "manifest");
            ChannelCrypto.manifest(manifest, publicKey);
            long revision = manifest.getLong("revision");
            // Example: saved revision 3, outbox manifest 4, fetched 4 with the same payload: not
            // newer and payloads equal, so the fetch is accepted.
            if (revision > prior || (revision == prior &&
                    !packet.getString("payload").equals(next.getJSONObject("manifest").getString("payload")))) {
                // Never let a later fetch erase local durable intent, including an equal-sequence alternative.
                return new JSONObject(old.toString());
            }
        }
        return next;
    }
    /**
     * Must run on the main thread, since it changes state and views. Accepts at most 128 entries
     * and throws on a duplicate id. Each entry is copied, kept monotonic against the previous
     * directory and merged with any local record. All local descriptor changes are saved together;
     * if save throws, every change is rolled back and the directory stays unchanged.
     */
    void acceptDirectory(JSONArray incoming) {
        if (Looper.myLooper() != Looper.getMainLooper()) throw new IllegalStateException("acceptDirectory must run on main thread");
        try {
            ChannelCrypto.require(incoming.length() <= 128);
            HashMap<String, JSONObject> old = new HashMap<>(); for (int i=0;i<directory.length();i++){JSONObject d=directory.getJSONObject(i);ChannelCrypto.descriptor(d);old.put(d.getString("id"),d);}
            JSONArray next=new JSONArray(); JSONObject channels=channels(); HashMap<String,JSONObject> updates=new HashMap<>(), rollback=new HashMap<>(); HashSet<String> seen=new HashSet<>();
            for(int i=0;i<incoming.length();i++){ JSONObject descriptor=new JSONObject(incoming.getJSONObject(i).toString()); ChannelCrypto.descriptor(descriptor); String id=descriptor.getString("id"); ChannelCrypto.require(seen.add(id)); descriptor=monotonicDescriptor(old.get(id),descriptor); JSONObject saved=channels.optJSONObject(id); if(saved!=null){ descriptor=mergeDirectoryDescriptor(saved,descriptor); if(!descriptor.toString().equals(saved.getJSONObject("descriptor").toString())){updates.put(id,descriptor);rollback.put(id,saved.getJSONObject("descriptor"));} } next.put(descriptor); }
            if(!updates.isEmpty()){ for(Map.Entry<String,JSONObject>e:updates.entrySet()) channels.getJSONObject(e.getKey()).put("descriptor",e.getValue()); try{save();}catch(RuntimeException e){ for(Map.Entry<String,JSONObject>r:rollback.entrySet()) channels.getJSONObject(r.getKey()).put("descriptor",r.getValue()); throw e; } }
            // Re-renders only when the directory is focused with no photo viewer or dialog on top.
            // The scroll offset is restored after layout, only if the same directory screen is
            // still shown.
            directory=next; if(!(active&&current==null&&directoryRows!=null&&activity.hasWindowFocus())||(photoViewer!=null&&photoViewer.isShowing()))return; for(AlertDialog dialog:dialogs)if(dialog.isShowing())return; int y=scroll==null?0:scroll.getScrollY(); int epoch=navigation; renderDirectory(); if(scroll!=null)scroll.post(()->{ if(active&&current==null&&navigation==epoch)scroll.scrollTo(0,y); });
        }catch(Exception e){error(e);}
    }
    /**
     * Dropped without effect if another run is in flight.
     */
    void refreshDirectory(){ run(()->repo.directory(),this::acceptDirectory); }
    /**
     * Draws the channel from its stored record at once, then fetches the feed unless creation is
     * still pending, since there is nothing published to load.
     */
    void openLocal(JSONObject local){ try{current=local;feed=null;bookmarksOnly=false;navigation++;render();if(local.optBoolean("creationPending"))return;open(local.getJSONObject("descriptor").getString("id"));}catch(Exception e){error(e);} }
    /**
     * The fetched descriptor is stored and saved even after the user has moved on; the screen
     * changes only if this is still the latest navigation. local throws when the fetched revision
     * is older than the saved one.
     */
    void open(String id){ int epoch=++navigation; run(()->repo.feed(id,0),result->{ JSONObject rememberedChannel=local(result.getJSONObject("descriptor")); save(); if(!active||epoch!=navigation)return; current=rememberedChannel; feed=result; bookmarksOnly=false; render(); }); }
    /**
     * Builds the channel page from current; the website button appears only for a non-empty
     * website.
     */
    void render(){ if(!active||current==null)return; try{JSONObject d=ChannelCrypto.descriptor(current.getJSONObject("descriptor"));layout(d.getString("name"));button(body,L10n.t("Discover channels"),this::home);image(body,d.optString("logo",null),true);text(body,"@"+d.getString("slug")+" · "+L10n.subscribers(current.getJSONObject("descriptor").getLong("subscribers")),14);text(body,d.getString("summary"),16);if(!d.getString("website").isEmpty())button(body,L10n.t("Website"),()->activity.startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(d.optString("website")))));button(body,L10n.t("Share"),()->{Intent i=new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT,"https://relay.example/c/"+d.optString("slug"));activity.startActivity(Intent.createChooser(i,L10n.t("Share")));});
        // A pending creation or a non-empty outbox offers Retry; while creation is pending nothing
        // further is shown, since the channel is not yet published.
        if(current.optBoolean("creationPending")||current.getJSONArray("outbox").length()>0){text(body,L10n.t("Publication is pending. Connect and try again."),14);button(body,L10n.t("Retry"),this::flush);} if(current.optBoolean("creationPending"))return;
        button(body,L10n.t(current.optBoolean("subscribed")?"Unsubscribe":"Subscribe"),()->subscription(!current.optBoolean("subscribed"))); button(body,L10n.t("Check again"),()->open(d.optString("id"))); button(body,L10n.t(bookmarksOnly?"All":"Saved posts"),()->{bookmarksOnly=!bookmarksOnly;render();});
        // Owner controls appear only when the private key is stored locally.
        if(current.has("privateKey")){button(body,L10n.t("Channel settings"),()->profile(current));button(body,L10n.t("New publication"),()->editor(null));}
        // The pinned post is drawn first and the shown set keeps it, and any repeated id, out of
        // the list below. After building, photos load and a count fetch is scheduled.
        text(body,L10n.t("Background Android push notifications are unavailable in this build."),12); if(feed==null)return; JSONObject pinned=feed.optJSONObject("pinned"); HashSet<String> shown=new HashSet<>(); if(pinned!=null){text(body,L10n.t("Pinned post"),14);postView(pinned);shown.add(pinned.getString("id"));} JSONArray posts=feed.getJSONArray("posts");for(int i=0;i<posts.length();i++){JSONObject post=posts.getJSONObject(i);if(shown.add(post.getString("id")))postView(post);} if(!feed.isNull("next"))button(body,L10n.t("Earlier posts"),this::older); handler.post(photoRefresh); scheduleCounts();
        }catch(Exception e){error(e);}
    }
    /**
     * Linear scan of the current channel's bookmark ids.
     */
    boolean bookmarked(String id) throws Exception{ JSONArray a=current.getJSONArray("bookmarks"); for(int i=0;i<a.length();i++)if(id.equals(a.getString(i)))return true; return false; }
    /**
     * In saved-posts mode a post without a bookmark is skipped before it is registered, so it is
     * never counted as visible. The count shows the feed's value, or 0, marked approximate if the
     * id is in approximateViewIDs.
     */
    void postView(JSONObject post) throws Exception{ String id=post.getString("id"); if(bookmarksOnly&&!bookmarked(id))return; LinearLayout row=column(); row.setPadding(dp(10),dp(14),dp(10),dp(14)); body.addView(row); visiblePosts.put(id,row); image(row,post.optString("photo",null));text(row,post.getString("title"),21);text(row,post.getString("text"),17);text(row,DateFormat.getDateTimeInstance(DateFormat.MEDIUM,DateFormat.SHORT,L10n.locale).format(new Date(post.getLong("createdAt"))),12); JSONArray approx=feed.optJSONArray("approximateViewIDs"); boolean isApprox=false; if(approx!=null)for(int i=0;i<approx.length();i++)if(id.equals(approx.getString(i)))isApprox=true; countLabels.put(id,text(row,L10n.views(feed.getJSONObject("viewCounts").optLong(id,0),isApprox),12));
        // Toggles by rebuilding the array without the id and appending it only if it was absent,
        // then saves and re-renders.
        button(row,L10n.t(bookmarked(id)?"Remove bookmark":"Bookmark"),()->{ try{ JSONArray old=current.getJSONArray("bookmarks"); JSONArray next=new JSONArray(); boolean found=false; for(int i=0;i<old.length();i++)if(id.equals(old.getString(i)))found=true;else next.put(old.getString(i)); if(!found)next.put(id); current.put("bookmarks",next); save(); render(); }catch(Exception e){error(e);} });
        // Deletion queues the next revision with deleted set and title, text and photo emptied;
        // other fields such as id and createdAt are copied from the post.
        if(current.has("privateKey")){ button(row,L10n.t("Edit"),()->editor(post)); button(row,L10n.t("Pin / unpin"),()->pin(post)); button(row,L10n.t("Delete publication?"),()->present(new AlertDialog.Builder(activity).setTitle(L10n.t("Delete publication?")).setMessage(L10n.t("Saved copies outside Independent will remain.")).setNegativeButton(L10n.t("Cancel"),null).setPositiveButton(L10n.t("Delete"),(d,i)->{try{JSONObject deletion=new JSONObject(post.toString());deletion.put("revision",post.getLong("revision")+1).put("deleted",true).put("title","").put("text","").put("photo",JSONObject.NULL);queue("post",deletion);}catch(Exception e){error(e);}}).create())); } }
    /**
     * Fetches the page after feed.next. The channel and feed are captured so the result is ignored
     * if either has been replaced. New posts are appended in order, skipping ids already present,
     * and page counts overwrite old ones. The page object becomes the feed, so its next cursor and
     * approximateViewIDs replace the old ones.
     */
    void older(){ if(feed==null||feed.isNull("next"))return; try{ JSONObject channel=current; JSONObject old=feed; int before=old.getInt("next"); run(()->repo.feed(channel.getJSONObject("descriptor").getString("id"),before),page->{ local(page.getJSONObject("descriptor")); save(); if(!active||current!=channel||feed!=old)return; HashSet<String> seen=new HashSet<>(); JSONArray posts=old.getJSONArray("posts"); for(int i=0;i<posts.length();i++)seen.add(posts.getJSONObject(i).getString("id")); JSONArray nextPosts=page.getJSONArray("posts"); for(int i=0;i<nextPosts.length();i++)if(seen.add(nextPosts.getJSONObject(i).getString("id")))posts.put(nextPosts.getJSONObject(i)); page.put("posts",posts); JSONObject viewCounts=old.getJSONObject("viewCounts"), pageCounts=page.getJSONObject("viewCounts"); java.util.Iterator<String> counts=pageCounts.keys(); while(counts.hasNext()){String k=counts.next(); viewCounts.put(k,pageCounts.get(k));} page.put("viewCounts",viewCounts); feed=page; render(); }); }catch(Exception e){error(e);} }
    /**
     * Reading the id first throws before any request if the descriptor lacks one. On success
     * subscribed is set and notifications turned off, and the page is redrawn only if the same
     * channel is still shown.
     */
    void subscription(boolean subscribe){ JSONObject channel=current; try{channel.getJSONObject("descriptor").getString("id"); run(()->{repo.subscribe(channel,subscribe,!subscribe);return subscribe;},v->{channel.put("subscribed",v).put("notifications",false);save();if(active&&current==channel)render();});}catch(Exception e){error(e);} }
    /**
     * Skipped while not observable or while a request runs. Records at most one unseen, on-screen
     * post per tick; which one comes first follows HashMap order.
     */
    void captureViews(){ if(!canObserve()||busy)return; try{ String id=current.getJSONObject("descriptor").getString("id"); for(Map.Entry<String,View>entry:visiblePosts.entrySet()){ String postID=entry.getKey(),key=id+":"+postID; if(viewed.contains(key)||!entry.getValue().isShown()||!entry.getValue().getGlobalVisibleRect(new Rect()))continue; recordView(postID); return; } }catch(Exception e){error(e);} }
    /**
     * A reader secret is created once and saved in state, and a per-channel reader token is
     * derived from it. A post is marked viewed only after the server answers, so a failed request
     * is tried again on a later tick.
     */
    void recordView(String postID){ JSONObject channel=current; try{String token=state.optString("channelReaderSecret",""); if(token.isEmpty()){token=Crypto.rand(32);state.put("channelReaderSecret",token);save();} String id=channel.getJSONObject("descriptor").getString("id"); String reader=ChannelCrypto.readerToken(token,id); run(()->repo.view(id,postID,reader),result->{ viewed.add(id+":"+postID); if(!active||current!=channel||feed==null)return; feed.getJSONObject("viewCounts").put(postID,result.getLong("views")); TextView label=countLabels.get(postID); if(label!=null)label.setText(L10n.views(result.getLong("views"),result.optBoolean("approximate"))); });}catch(Exception e){error(e);} }
    /**
     * Toggles the pin: the same post clears pinnedID to null, any other post becomes pinned, with
     * the revision raised by 1.
     */
    void pin(JSONObject post){ try{JSONObject manifest=ChannelCrypto.descriptor(current.getJSONObject("descriptor"));String id=post.getString("id");manifest.put("revision",manifest.getLong("revision")+1).put("pinnedID",id.equals(manifest.optString("pinnedID"))?JSONObject.NULL:id);queue("manifest",manifest);}catch(Exception e){error(e);} }
    /**
     * Requires an owned, created channel with an empty outbox, so at most one item is ever queued.
     * The object is checked, signed and saved before sending, so a failed send leaves the signed
     * edit for Retry.
     */
    void queue(String kind,JSONObject object)throws Exception{ JSONObject channel=current; ChannelCrypto.require(channel.has("privateKey")&&!channel.optBoolean("creationPending")&&channel.getJSONArray("outbox").length()==0); if(kind.equals("post")) ChannelCrypto.post(object,channel.getJSONObject("descriptor").getString("id")); else ChannelCrypto.manifest(object,channel.getJSONObject("descriptor").getString("publicKey")); JSONObject packet=ChannelCrypto.sign(object,channel.getString("privateKey"),kind); channel.getJSONArray("outbox").put(new JSONObject().put("kind",kind).put("packet",packet)); save(); render(); flush(); }
    /**
     * Sends one request per call: the creation when pending, else the first outbox item. Success
     * clears the pending flag or removes item 0, takes the returned descriptor for creation and
     * manifest updates, saves and reloads the channel if still shown. Failure leaves everything
     * queued.
     */
    void flush(){ JSONObject channel=current; if(channel==null)return; try{JSONObject first=channel.getJSONArray("outbox").optJSONObject(0); boolean creating=channel.optBoolean("creationPending"); if(!creating&&first==null)return; run(()->{ if(creating)return repo.create(channel); if(first.getString("kind").equals("manifest"))return repo.update(channel,first.getJSONObject("packet")); repo.publish(channel,first.getJSONObject("packet")); return new JSONObject(); },d->{ if(creating){channel.put("creationPending",false).put("descriptor",d);} else {channel.getJSONArray("outbox").remove(0); if(first.getString("kind").equals("manifest"))channel.put("descriptor",d);} save(); if(active&&current==channel)open(channel.getJSONObject("descriptor").getString("id")); });}catch(Exception e){error(e);} }
    /**
     * Create or edit dialog; the slug cannot change once created. The Save listener is set on show
     * so a failed check keeps the dialog open and shows a Toast. A new channel gets fresh keys,
     * revision 1 and an id from its public key, and is saved with creationPending before flush; an
     * edit raises the revision by 1 and goes through queue.
     */
    void profile(JSONObject old){ try{final JSONObject oldDescriptor=old==null?new JSONObject():ChannelCrypto.descriptor(old.getJSONObject("descriptor")); LinearLayout f=column(); EditText name=input(f,L10n.t("Channel name"),oldDescriptor.optString("name"),false), slug=input(f,L10n.t("Address: a–z, 0–9, _"),oldDescriptor.optString("slug"),false), summary=input(f,L10n.t("Short description"),oldDescriptor.optString("summary"),true), website=input(f,L10n.t("Website"),oldDescriptor.optString("website"),false); if(old!=null)slug.setEnabled(false); draftPhoto=oldDescriptor.isNull("logo")?null:oldDescriptor.getString("logo"); draftLogo=true; TextView photoState=text(f,draftPhoto==null?L10n.t("Remove logo"):L10n.t("Logo selected"),14); photoChanged=()->photoState.setText(L10n.t(draftPhoto==null?"Remove logo":"Logo selected")); button(f,L10n.t("Choose logo"),this::pickPhoto); button(f,L10n.t("Remove logo"),()->{draftPhoto=null;photoChanged.run();}); ScrollView scroll=new ScrollView(activity); scroll.addView(f); AlertDialog d=new AlertDialog.Builder(activity).setTitle(L10n.t(old==null?"Create channel":"Channel settings")).setView(scroll).setNegativeButton(L10n.t("Cancel"),null).setPositiveButton(L10n.t("Save"),null).create(); d.setOnShowListener(x->d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v->{try{ String safeSlug=slug.getText().toString().trim().toLowerCase(Locale.ROOT); JSONObject keys=old==null?ChannelCrypto.keys():new JSONObject().put("privateKey",old.getString("privateKey")).put("publicKey",old.getJSONObject("descriptor").getString("publicKey")); JSONObject manifest=new JSONObject(oldDescriptor.toString()).put("id",ChannelCrypto.id(keys.getString("publicKey"))).put("slug",safeSlug).put("name",name.getText().toString().trim()).put("summary",summary.getText().toString()).put("website",website.getText().toString().trim()).put("logo",draftPhoto==null?JSONObject.NULL:draftPhoto).put("revision",old==null?1:oldDescriptor.getLong("revision")+1);ChannelCrypto.manifest(manifest,keys.getString("publicKey")); if(old==null){current=local(new JSONObject().put("id",manifest.getString("id")).put("publicKey",keys.getString("publicKey")).put("manifest",ChannelCrypto.sign(manifest,keys.getString("privateKey"),"manifest")).put("subscribers",0)).put("privateKey",keys.getString("privateKey")).put("creationPending",true); save(); d.dismiss(); render(); flush();} else{ current=old; queue("manifest",manifest); d.dismiss();} }catch(Exception e){ Toast.makeText(activity,L10n.t(e.getMessage()),Toast.LENGTH_LONG).show(); }})); present(d);}catch(Exception e){error(e);} }
    /**
     * A new post gets a random 16-byte id, revision 1 and createdAt from ClockRegistry for this
     * channel; an edit keeps id and createdAt and raises the revision by 1.
     */
    void editor(JSONObject old){ try{LinearLayout f=column(); EditText title=input(f,L10n.t("Headline"),old==null?"":old.optString("title"),false), text=input(f,L10n.t("Publication text"),old==null?"":old.optString("text"),true); draftPhoto=old==null||old.isNull("photo")?null:old.getString("photo"); draftLogo=false; TextView photoState=text(f,draftPhoto==null?L10n.t("Remove photo"):L10n.t("Photo selected"),14); photoChanged=()->photoState.setText(L10n.t(draftPhoto==null?"Remove photo":"Photo selected")); button(f,L10n.t("Add a photo from your library"),this::pickPhoto); button(f,L10n.t("Remove photo"),()->{draftPhoto=null;photoChanged.run();}); ScrollView scroll=new ScrollView(activity); scroll.addView(f); AlertDialog d=new AlertDialog.Builder(activity).setTitle(L10n.t(old==null?"New publication":"Edit")).setView(scroll).setNegativeButton(L10n.t("Cancel"),null).setPositiveButton(L10n.t("Publish"),null).create(); d.setOnShowListener(x->d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v->{try{JSONObject post=new JSONObject().put("channelID",current.getJSONObject("descriptor").getString("id")).put("id",old==null?Crypto.rand(16):old.getString("id")).put("revision",old==null?1:old.getLong("revision")+1).put("createdAt",old==null?ClockRegistry.SHARED.now(new ClockRegistry.Key("https://indmessenger.com","channel",current.getJSONObject("descriptor").getString("id"))):old.getLong("createdAt")).put("title",title.getText().toString()).put("text",text.getText().toString()).put("photo",draftPhoto==null?JSONObject.NULL:draftPhoto).put("deleted",false);queue("post",post);d.dismiss();}catch(Exception e){Toast.makeText(activity,L10n.t(e.getMessage()),Toast.LENGTH_LONG).show();}})); present(d);}catch(Exception e){error(e);} }
    /**
     * The chosen document comes back through onActivityResult under PHOTO_REQUEST.
     */
    void pickPhoto(){ activity.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE),PHOTO_REQUEST); }
    /**
     * Claims its own request code whatever the outcome. The stream is read into memory and throws
     * as soon as the next chunk would pass 25,000,000 bytes; the bytes are then sized for a logo
     * or a post photo according to draftLogo.
     */
    boolean onActivityResult(int request,int result,Intent data){
        if(request!=PHOTO_REQUEST)return false; if(result==Activity.RESULT_OK&&data!=null&&data.getData()!=null){try(InputStream input=activity.getContentResolver().openInputStream(data.getData())){ByteArrayOutputStream out=new ByteArrayOutputStream();byte[]buffer=new byte[8192];int n;while((n=input.read(buffer))!=-1){if(out.size()+n>25_000_000)throw new java.io.IOException(L10n.t("The photo is too large"));out.write(buffer,0,n);}draftPhoto=preparePhoto(out.toByteArray(),draftLogo);if(photoChanged!=null)photoChanged.run();}catch(Exception e){error(e);}}
        return true;
    }
    /**
     * A bounds-only decode reads the size, then the sample doubles while the longest side divided
     * by it exceeds twice the target. A 4000 px photo with target 1400 gets sample 2 (2000 px); as
     * a logo with target 240 it gets sample 16 (250 px).
     */
    static String preparePhoto(byte[] source,boolean logo)throws Exception{
        BitmapFactory.Options options=new BitmapFactory.Options(); options.inJustDecodeBounds=true; BitmapFactory.decodeByteArray(source,0,source.length,options); ChannelCrypto.require(options.outWidth>0&&options.outHeight>0);
        int target=logo?240:1400,sample=1; while(Math.max(options.outWidth,options.outHeight)/sample>target*2)sample*=2; options=new BitmapFactory.Options(); options.inSampleSize=sample; Bitmap original=BitmapFactory.decodeByteArray(source,0,source.length,options); ChannelCrypto.require(original!=null); Bitmap bitmap=original;
        // Each EXIF orientation from FLIP_HORIZONTAL to ROTATE_270 maps to a matrix; NORMAL or an
        // unknown value leaves the bitmap as is, and unreadable EXIF is ignored.
        try{ int orientation=new ExifInterface(new ByteArrayInputStream(source)).getAttributeInt(ExifInterface.TAG_ORIENTATION,ExifInterface.ORIENTATION_NORMAL); Matrix orient=new Matrix(); switch(orientation){case ExifInterface.ORIENTATION_ROTATE_90:orient.setRotate(90);break;case ExifInterface.ORIENTATION_ROTATE_180:orient.setRotate(180);break;case ExifInterface.ORIENTATION_ROTATE_270:orient.setRotate(-90);break;case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:orient.setScale(-1,1);break;case ExifInterface.ORIENTATION_FLIP_VERTICAL:orient.setRotate(180);orient.postScale(-1,1);break;case ExifInterface.ORIENTATION_TRANSPOSE:orient.setRotate(90);orient.postScale(-1,1);break;case ExifInterface.ORIENTATION_TRANSVERSE:orient.setRotate(-90);orient.postScale(-1,1);break;default:break;} if(orientation>ExifInterface.ORIENTATION_NORMAL&&orientation<=ExifInterface.ORIENTATION_ROTATE_270){bitmap=Bitmap.createBitmap(original,0,0,original.getWidth(),original.getHeight(),orient,true);}} catch(java.io.IOException ignored){}
        // Logos are center-cropped to a square; then the image is scaled so its longest side is at
        // most the target, never enlarged, e.g. 2000x1500 becomes 1400x1050. JPEG quality steps
        // through 80, 60, 40 and 20 until it fits 60,000 bytes for a logo or 450,000 for a photo,
        // else it throws. Intermediate bitmaps are recycled in finally.
        if(logo){int side=Math.min(bitmap.getWidth(),bitmap.getHeight()); Bitmap crop=Bitmap.createBitmap(bitmap,(bitmap.getWidth()-side)/2,(bitmap.getHeight()-side)/2,side,side); if(crop!=bitmap&&bitmap!=original)bitmap.recycle(); bitmap=crop;} double scale=Math.min(1d,(double)target/Math.max(bitmap.getWidth(),bitmap.getHeight())); Bitmap scaled=Bitmap.createScaledBitmap(bitmap,Math.max(1,(int)(bitmap.getWidth()*scale)),Math.max(1,(int)(bitmap.getHeight()*scale)),true); try{for(int quality:new int[]{80,60,40,20}){ByteArrayOutputStream out=new ByteArrayOutputStream();scaled.compress(Bitmap.CompressFormat.JPEG,quality,out);if(out.size()<=(logo?60_000:450_000))return Crypto.b64(out.toByteArray());}throw new java.io.IOException(L10n.t("The file is too large. The limit is 20 MB."));}finally{if(scaled!=bitmap)scaled.recycle(); if(bitmap!=original)bitmap.recycle(); original.recycle();}
    }
    /**
     * True only when a feed is shown in a focused window with no photo viewer or dialog showing;
     * it gates view recording and count fetches.
     */
    boolean canObserve(){ if(!active||current==null||feed==null||!activity.hasWindowFocus())return false; if(photoViewer!=null&&photoViewer.isShowing())return false; for(AlertDialog dialog:dialogs)if(dialog.isShowing())return false; return true; }
    /**
     * Returns the ids of on-screen rows in sorted order, capped at 120 to match the limit in
     * validateCounts.
     */
    JSONArray visibleIDs(){JSONArray result=new JSONArray(); if(!canObserve())return result; ArrayList<String>ids=new ArrayList<>(visiblePosts.keySet()); Collections.sort(ids); for(String id:ids){View row=visiblePosts.get(id);if(row==null||!row.isShown()||!row.getGlobalVisibleRect(new Rect()))continue; result.put(id); if(result.length()==120)break;} return result;}
    /**
     * Each returned key must be a requested id with a whole number from 0 to MAX_COUNT, so 3.5
     * fails because its double value differs from 3. Approximate ids must be requested, present in
     * the counts and unique. The response is returned unchanged.
     */
    static JSONObject validateCounts(JSONObject response,String channelID,JSONArray requested)throws Exception{ChannelCrypto.require(channelID.equals(response.getString("id"))&&requested.length()<=120);HashSet<String>allowed=new HashSet<>();for(int i=0;i<requested.length();i++)allowed.add(requested.getString(i));JSONObject counts=response.getJSONObject("viewCounts");java.util.Iterator<String>keys=counts.keys();while(keys.hasNext()){String key=keys.next();Object raw=counts.get(key);ChannelCrypto.require(allowed.contains(key)&&raw instanceof Number);Number value=(Number)raw;long n=value.longValue();ChannelCrypto.require(n>=0&&n<=ChannelCrypto.MAX_COUNT&&value.doubleValue()==(double)n);}JSONArray approximate=response.optJSONArray("approximateViewIDs");HashSet<String>seen=new HashSet<>();if(approximate!=null)for(int i=0;i<approximate.length();i++){String id=approximate.getString(i);ChannelCrypto.require(allowed.contains(id)&&counts.has(id)&&seen.add(id));}return response;}
    /**
     * Debounces to 750 ms after the last call.
     */
    void scheduleCounts(){ if(!active)return; handler.removeCallbacks(countRefresh); handler.postDelayed(countRefresh,750); }
    /**
     * At most one request per 5 s: if 2 s have passed, it re-posts itself 3 s later. The worker
     * checks again before the network call, and results apply only to the same channel and feed.
     * Ids not requested keep their old approximate flag, while requested ids are approximate only
     * if the server says so. Failures just clear countsBusy without showing an error.
     */
    void refreshCounts(){ if(!canObserve()||countsBusy)return; long wait=SystemClock.elapsedRealtime()-lastCountRequest; if(wait<5_000){handler.postDelayed(countRefresh,5_000-wait);return;} JSONArray ids=visibleIDs(); if(ids.length()==0)return; JSONObject channel=current; JSONObject oldFeed=feed; int epoch=navigation; long appEpoch=AppState.epoch(); try{ String id=channel.getJSONObject("descriptor").getString("id"); countsBusy=true; lastCountRequest=SystemClock.elapsedRealtime(); AppState.worker.execute(()->{ try{ if(!active||navigation!=epoch||appEpoch!=AppState.epoch()){activity.runOnUiThread(()->countsBusy=false);return;} JSONObject counts=validateCounts(repo.counts(id,ids),id,ids); activity.runOnUiThread(()->{ countsBusy=false; if(!canObserve()||navigation!=epoch||appEpoch!=AppState.epoch()||current!=channel||feed!=oldFeed)return; try{ JSONObject targetCounts=counts.getJSONObject("viewCounts"), old=feed.getJSONObject("viewCounts"); JSONArray previousApproximate=feed.optJSONArray("approximateViewIDs"); JSONArray approximate=new JSONArray(); JSONArray sent=counts.optJSONArray("approximateViewIDs"); HashSet<String>requested=new HashSet<>(); for(int i=0;i<ids.length();i++)requested.add(ids.getString(i)); if(previousApproximate!=null)for(int i=0;i<previousApproximate.length();i++){String viewID=previousApproximate.getString(i); if(!requested.contains(viewID))approximate.put(viewID);} HashSet<String>nowApproximate=new HashSet<>(); if(sent!=null)for(int i=0;i<sent.length();i++){String viewID=sent.getString(i);nowApproximate.add(viewID);approximate.put(viewID);} feed.put("approximateViewIDs",approximate); java.util.Iterator<String> keys=targetCounts.keys(); while(keys.hasNext()){String key=keys.next(); long views=targetCounts.getLong(key); old.put(key,views); TextView label=countLabels.get(key); if(label!=null)label.setText(L10n.views(views,nowApproximate.contains(key)));} }catch(Exception e){error(e);} }); }catch(Exception e){activity.runOnUiThread(()->countsBusy=false);} }); }catch(Exception e){countsBusy=false; error(e);} }
    /**
     * Clears each view before recycling so no view keeps drawing a recycled bitmap.
     */
    void releasePhotos(){ for(PhotoSlot slot:photoSlots){slot.view.setImageDrawable(null);if(slot.bitmap!=null&&!slot.bitmap.isRecycled())slot.bitmap.recycle();slot.bitmap=null;} photoSlots.clear(); }
    /**
     * Decodes at most the first 8 on-screen slots in list order and recycles the bitmaps of all
     * others. A failed decode leaves the slot empty so the next pass tries again.
     */
    void refreshPhotoSlots(){ if(!active||!activity.hasWindowFocus())return; int visible=0; for(PhotoSlot slot:photoSlots){ boolean shouldShow=false; if(slot.view.isShown()&&slot.view.getGlobalVisibleRect(new Rect())&&visible++<8)shouldShow=true; if(shouldShow&&slot.bitmap==null){try{slot.bitmap=ChannelPhotoViewer.decode(slot.encoded,640);slot.view.setImageBitmap(slot.bitmap);}catch(Exception ignored){}}else if(!shouldShow&&slot.bitmap!=null){slot.view.setImageDrawable(null);slot.bitmap.recycle();slot.bitmap=null;}} }
    void image(LinearLayout parent,String value){image(parent,value,false);}
    /**
     * Skips a null value or the text "null", which optString can return for a JSON null. Logos get
     * an 80 dp row and photos 240 dp; a tap replaces any open viewer with a full view of this
     * image.
     */
    void image(LinearLayout parent,String value,boolean logo){ if(value==null||value.equals("null"))return;
        ImageView image=new ImageView(activity); image.setScaleType(ImageView.ScaleType.FIT_CENTER); image.setContentDescription(L10n.t("Photo"));
        parent.addView(image,new LinearLayout.LayoutParams(-1,dp(logo?80:240))); photoSlots.add(new PhotoSlot(image,value));
        image.setOnClickListener(x->{ if(!active)return; try{ if(photoViewer!=null)photoViewer.dismiss(); photoViewer=new ChannelPhotoViewer(activity,value); photoViewer.show(); }catch(Exception e){error(e);} });
    }
}
