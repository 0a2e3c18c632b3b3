/*
 * Runs the whole phone UI of an end-to-end encrypted messenger from one activity: it builds every
 * screen in code, hides content until a security controller opens the gate, and hosts personal
 * invitations, one-to-one chats with expiring messages, attachments, calls and foreground sync.
 * The persisted JSON document in state is loaded once in onCreate, changed by screens and dialogs,
 * and written through save(). Network and crypto work runs on a shared worker, through async or
 * dedicated tasks, and results are applied on the UI thread only if the generation, the gate and
 * the storage epoch still match the values taken at launch. onResume leads to evaluateGate, which
 * either reveals the UI or shows the gate; onPause and stopSensitiveUI hide the UI and invalidate
 * pending work. A 200 ms tick keeps sync, message expiry, read receipts, countdowns and polling
 * moving.
 */
package com.ixtetix.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
    /**
     * These colours are defaults only until onCreate replaces them with Appearance values. label,
     * button and field read the fields when a view is created, so a view keeps the colours that
     * were current when it was built.
     */
    int INK = Color.rgb(27, 32, 48),MUTED=Color.rgb(107,115,136),ACCENT=Color.rgb(67,85,232),BG=Color.rgb(245,246,250);
    /**
     * One shared executor from AppState. async, attachment downloads and refreshDirectory post
     * their tasks here and send results back with runOnUiThread.
     */
    final ExecutorService worker = AppState.worker;
    /**
     * handler runs tick on the main looper and is fully cleared in onDestroy. relay is the network
     * client; async wraps its operationCheck for each task, so an in-flight request can abort when
     * the storage epoch changes.
     */
    final Handler handler=new Handler(Looper.getMainLooper()); final Relay relay=new Relay();
    /**
     * state is the whole persisted document. activeRoom and activePending point at objects inside
     * it and are compared by reference (activeRoom==room), so a callback acts only if that very
     * object is still open. candidates holds the decoded access requests of an owner invitation
     * that is still waiting for a choice.
     */
    JSONObject state; JSONArray candidates=new JSONArray(); JSONObject activeRoom, activePending;
    /**
     * busy admits one async task at a time, and button clicks do nothing while it is set.
     * generation is bumped on every navigation away, so late async results see a mismatch.
     * dialogCount pauses polling, visibility capture and the presentation while any tracked dialog
     * is up.
     */
    boolean busy=false,resumed=false,loaded=false; int generation=0,dialogCount=0; MediaController media; JSONObject mediaTarget;
    QrController qr; LinearLayout root,content,homeList,chatMessages,replyBar; TextView status,draftLabel,invitationCountdown; EditText composer;
    /**
     * wires maps message id to its encrypted wire object in insertion order, which is also the
     * render order; storeChanged refills it from syncStore. deepLink holds a link that waits until
     * the gate is open and nothing is busy.
     */
    final LinkedHashMap<String,JSONObject> wires=new LinkedHashMap<>(); ScrollView chatScroll; String deepLink, previewMessageID, replyTo;
    CallScreen callScreen;
    /**
     * bubbles maps message id to its rendered view, for jumps and on-screen checks. viewInFlight
     * holds ids whose view report is being posted. deferredIncoming queues personal room ids that
     * need an incoming-call lookup once no call screen is up. eventManaged holds the sync keys
     * that the event stream covers, so fallback polling skips them.
     */
    final HashMap<String,View> bubbles=new HashMap<>(); final HashSet<String> viewInFlight=new HashSet<>(); final LinkedHashSet<String> deferredIncoming=new LinkedHashSet<>(); final HashSet<String> eventManaged=new HashSet<>();
    /**
     * stopHook is one fixed instance, so onDestroy can tell whether SecurityBridge.stopUI still
     * points at this activity. gateGeneration is bumped whenever the gate closes, which discards
     * any evaluateGate result computed for an older request.
     */
    SecurityScreen securityScreen; final Runnable stopHook=this::stopSensitiveUI; boolean gateOpen=false; long gateGeneration=0;
    ConnectivityManager connectivity; ConnectivityManager.NetworkCallback networkCallback;
    /**
     * callbackUI is false while an async completion from an older generation runs, and then home,
     * chat and pending return without rebuilding the screen. The draft fields hold at most one
     * pending attachment (bytes, name, kind, duration) or one location; clearDraft zeroes the
     * bytes.
     */
    final ArrayList<AlertDialog> dialogs=new ArrayList<>(); boolean callbackUI=true; byte[] draftBytes; String draftFilename,draftKind; double draftDuration; JSONObject draftLocation;
    /**
     * Each running personal transfer handle is registered here so closeTransfers can cancel it.
     * transferMessages ties a download handle to its message id, so expireMessages can cancel
     * downloads whose message has gone.
     */
    final HashSet<AttachmentTransfer.Handle> personalTransfers=new HashSet<>(); final HashSet<SecureTransferProgress> transferDialogs=new HashSet<>(); final HashMap<AttachmentTransfer.Handle,String> transferMessages=new HashMap<>();
    /**
     * A positive previewDeadline tells tick that a preview is open; tick closes it once
     * previewExpired reports the message gone or past its deadline. composerDraft is restored only
     * into the room whose id is composerDraftRoom.
     */
    long previewDeadline=0; String composerDraft="",composerDraftRoom; int callRoomIndex=0;
    long lastIncomingPoll=0;
    CallsContactsScreen callsContacts; MessagePresentation presentation; long presentationEpoch; JSONObject presentationRoom;
    ForegroundSyncStore syncStore; ForegroundEventSync eventSync; JSONArray directoryCache; GroupScreen groupScreen; ChannelScreen channelScreen; CallDiscovery callDiscovery;
    /**
     * Sync bookkeeping. The times are SystemClock.elapsedRealtime values that throttle the work:
     * signature checks once a second, a fallback refresh every 3 s, auxiliary work every 10 s and
     * deferred call lookups once a second. The index fields rotate round-robin through sources and
     * groups from one run to the next.
     */
    String syncSignature="",homeQuery="",homeFilter="all"; long syncEpoch=-1,lastSignatureCheck=0,lastFallback=0,lastAuxiliary=0,lastDeferredLookup=0; int fallbackIndex=0,creationIndex=0,syncTurn=0; boolean fallbackRunning=false,auxiliaryRunning=false,deferredLookup=false,receiptTurn=false;
    /**
     * lastPoll limits tick's own refresh of the open chat or invitation to once every 3 s.
     */
    AlertDialog attachmentChooser; long lastPoll=0;

    Button personalTimerButton;
    /**
     * Work and Done let async tasks and their UI completions throw checked exceptions, which async
     * routes to error().
     */
    boolean incomingBusy=false; interface Work<T>{T run() throws Exception;} interface Done<T>{void run(T value) throws Exception;}

    /**
     * Order matters here. FLAG_SECURE is set before any content, the intent's route is recorded
     * before storage opens, and loaded becomes true only after AppState.load succeeds. If loading
     * fails, loaded stays false, so onResume never evaluates the gate and only the failure text is
     * shown; tick is still scheduled.
     */
    @Override public void onCreate(Bundle b){
        super.onCreate(b); getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE); getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE); takeRoute(getIntent());
        // This first MediaController accepts a recorded draft only when mediaTarget is the open
        // room; otherwise the captured bytes are zeroed at once. prepareMedia later replaces it
        // with a controller bound to one room.
        media=new MediaController(this,new MediaController.Host(){ public void draft(byte[]bytes,String filename,String kind,double duration){ if(mediaTarget!=null&&activeRoom==mediaTarget){ clearDraft(); draftBytes=bytes; draftFilename=filename; draftKind=kind; draftDuration=duration; draftStatus(); }else Arrays.fill(bytes,(byte)0); } public void location(JSONObject location){ if(mediaTarget!=null&&activeRoom==mediaTarget){ clearDraft(); draftLocation=location; draftStatus(); } } public void error(String text){info(text);}});
        // A decoded QR link goes through the same handleLink path as an opened link. Scanning is
        // allowed only while the activity is resumed and the gate is open.
        qr=new QrController(this,new QrController.Host(){ public void decoded(String link){deepLink=link;handleLink();} public void error(String text){info(text);} public boolean ready(){return resumed&&gateOpen;}});
        try{ state=AppState.load(this); loaded=true;
            // CallDiscovery reads the current rooms array lazily. It may surface a call only while
            // resumed and gated open, with no call screen and no foreground call running or
            // pending. An incoming offer first suspends the other screens and then builds a
            // CallScreen. Rooms that discovery reports closed are handed to syncStore as remote
            // closures.
            callDiscovery=new CallDiscovery(()->{JSONArray rooms=state.optJSONArray("rooms");return rooms==null?new JSONArray():rooms;},()->resumed&&gateOpen&&callScreen==null&&CallForegroundService.current()==null&&CallForegroundService.pending==null,(room,offer)->{try{suspendForIncomingCall();callScreen=new CallScreen(this,room,this::callFinished);configureCallNavigation();callScreen.setReady(()->resumed&&gateOpen);callScreen.incoming(offer);}catch(Exception e){error(e);}}); callDiscovery.onClosed(room->{try{syncStore.remoteClosed(room,false);}catch(Exception e){error(e);}});
            // This must run after callDiscovery exists, because it switches discovery to external
            // mode and wires the stores whose callbacks use it.
            initForegroundSync();
            // Language and theme load before setTheme and before any layout, so the first blank()
            // already uses the chosen locale's direction and the theme colours.
            L10n.load(this,state.optString("language","auto")); Appearance.load(this,state.optString("theme","noir"));
            setTheme(Appearance.dark?R.style.AppThemeDark:R.style.AppTheme);
            getWindow().getDecorView().setSystemUiVisibility(Appearance.dark?0:View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            getWindow().setStatusBarColor(Appearance.bg()); getWindow().setNavigationBarColor(Appearance.bg());
            ACCENT=Appearance.accent(); INK=Appearance.ink(); MUTED=Appearance.muted(); BG=Appearance.bg(); blank();
            // Placeholder only; evaluateGate replaces it with the real screen or the security gate
            // once onResume runs.
            label(content,L10n.t("Opening secure storage…"),18,INK);
        }catch(Exception e){blank(); label(content,L10n.t("Unable to open secure storage"),24,INK); label(content,L10n.t("Your data has not been overwritten. Do not uninstall the app if you want to keep your contacts."),16,MUTED);} handler.postDelayed(tick,3000);
    }
    /**
     * A new intent replaces any waiting route. It is acted on now if the activity is resumed and
     * loaded, otherwise on the next gate opening.
     */
    @Override protected void onNewIntent(Intent intent){ super.onNewIntent(intent); setIntent(intent); takeRoute(intent); if(resumed&&loaded)handleLink(); }
    /**
     * Registers this activity's hooks with SecurityBridge on every resume. A later gate change
     * re-evaluates without reveal, so enterForeground is not called for it.
     */
    @Override protected void onResume(){ super.onResume(); resumed=true; SecurityBridge.stopUI=stopHook; SecurityBridge.gateChanged=()->{if(resumed&&loaded)evaluateGate(false);}; if(loaded)evaluateGate(true); }
    /**
     * Called through SecurityBridge.stopUI to drop everything sensitive at once: sync,
     * presentation, scanner, call discovery, screens, the prepared send, dialogs, drafts and the
     * in-memory message cache. Bumping gateGeneration makes any evaluateGate still running discard
     * its result. Unlike onPause, it also forgets the open room and invitation, so the next gate
     * opening lands on home.
     */
    void stopSensitiveUI(){ pauseSync(); closePresentation(); if(qr!=null)qr.pause(); if(callDiscovery!=null)callDiscovery.pause(); if(callsContacts!=null)callsContacts.close(); callsContacts=null; if(preparedSend!=null){preparedSend.clear();preparedSend=null;} dismissDialogs(); gateGeneration++; gateOpen=false; activeRoom=null; activePending=null; mediaTarget=null; composerDraft=""; composerDraftRoom=null; if(callScreen!=null)callScreen.close(); callScreen=null; busy=false; wires.clear(); bubbles.clear(); clearDraft(); if(media!=null)media.onPause(); if(attachmentChooser!=null)attachmentChooser.dismiss(); if(channelScreen!=null)channelScreen.pause(); if(groupScreen!=null)groupScreen.close(); if(channelScreen!=null)channelScreen.close(); groupScreen=null; channelScreen=null; if(resumed){ blank(); label(content,L10n.t("Screen hidden"),20,INK); } }
    boolean online(){ return SecurityBridge.networkAvailable(this); }
    /**
     * Closes the gate before asking the controller, then reopens it only if the answer arrives
     * while the activity is resumed and no newer evaluation has started. For example, if onPause
     * bumps gateGeneration from 4 to 5 while the check for 4 is running, that check's result is
     * dropped. When the gate opens, the first screen that exists is restored, in this order: call,
     * calls and contacts, channel, group, chat, invitation, else home; any waiting link is handled
     * after that.
     */
    void evaluateGate(boolean reveal){ if(callScreen!=null)callScreen.pause(); closeTransfers(); pauseSync(); if(presentation!=null)presentation.pause(); long expected=++gateGeneration; gateOpen=false; SecurityBridge.work.execute(()->{ try{ SecurityController controller=SecurityBridge.get(getApplicationContext()); if(reveal)controller.enterForeground(); if(online())controller.networkAvailable(); else controller.networkUnavailable(); boolean needsSetup=controller.needsSetup(), open=controller.canShowChats(); runOnUiThread(()->{ if(!resumed||expected!=gateGeneration)return; if(securityScreen!=null)securityScreen.dispose(); securityScreen=new SecurityScreen(MainActivity.this,controller,()->evaluateGate(false)); gateOpen=open; if(open){ attachOngoingCall(); maintainSync(); SecurityBridge.synchronizeClosures(getApplicationContext()); if(callScreen!=null)callScreen.resume(); else if(callsContacts!=null)callsContacts.resume(); else if(channelScreen!=null)channelScreen.resume(); else if(groupScreen!=null)groupScreen.resume(); else if(activeRoom!=null)chat(); else if(activePending!=null)pending(); else home(); handleLink(); } else securityScreen.showGate(needsSetup); }); }catch(Exception e){ runOnUiThread(()->{ if(resumed&&expected==gateGeneration){ blank(); label(content,L10n.t("Unable to open security settings"),22,INK); label(content,e.getMessage(),15,MUTED); button(content,L10n.t("Retry"),()->evaluateGate(true));} }); } }); }
    /**
     * Picking a language saves it, reloads the strings and rebuilds home.
     */
    void languageSettings(){ String[] codes=L10n.languages(),names=new String[codes.length]; for(int i=0;i<codes.length;i++)names[i]=L10n.name(codes[i]); dialog(new AlertDialog.Builder(this).setTitle(L10n.t("Language")).setItems(names,(dialog,index)->{try{state.put("language",codes[index]);save();L10n.load(this,codes[index]);home();}catch(Exception e){error(e);}}).setNegativeButton(L10n.t("Cancel"),null).create()); }
    /**
     * The controller is queried off the UI thread. The settings screen appears only if the gate is
     * still open when the answer returns.
     */
    void securitySettings(){ SecurityBridge.work.execute(()->{try{SecurityController controller=SecurityBridge.get(getApplicationContext()); boolean entry=controller.entryRequired(),offline=controller.offlineEnabled(); runOnUiThread(()->{if(resumed&&gateOpen)securityScreen.settings(entry,offline);});}catch(Exception e){runOnUiThread(()->error(e));}}); }
    /**
     * Pausing closes transfers and sync, remembers the composer text, locks the security
     * controller on its own thread and bumps both generation counters. The root is then emptied
     * and given a neutral label, so no conversation content stays in the view tree while the app
     * is in the background.
     */
    @Override protected void onPause(){ closeTransfers(); pauseSync(); if(presentation!=null)presentation.pause(); if(callDiscovery!=null)callDiscovery.pause(); if(callsContacts!=null)callsContacts.pause(); resumed=false; gateOpen=false; rememberComposerDraft(); if(qr!=null)qr.pause(); if(callScreen!=null)callScreen.pause(); resumed=false; dismissDialogs(); SecurityBridge.gateChanged=null; gateOpen=false; gateGeneration++; if(securityScreen!=null)securityScreen.dispose(); SecurityBridge.work.execute(()->{try{SecurityBridge.get(getApplicationContext()).lock();}catch(Exception ignored){}}); if(media!=null)media.onPause(); if(attachmentChooser!=null)attachmentChooser.dismiss(); if(channelScreen!=null)channelScreen.pause(); if(groupScreen!=null)groupScreen.pause(); generation++; wires.clear(); bubbles.clear(); if(root!=null){ root.removeAllViews(); label(root,L10n.t("Independent"),28,INK); label(root,L10n.t("Screen hidden"),16,MUTED); } super.onPause(); }
    /**
     * Releases the long-lived helpers. SecurityBridge.stopUI is cleared only if it still points at
     * this activity's hook, so a newer activity's hook survives.
     */
    @Override protected void onDestroy(){ pauseSync(); if(eventSync!=null)eventSync.close(); closePresentation(); if(SecurityBridge.stopUI==stopHook)SecurityBridge.stopUI=null; handler.removeCallbacksAndMessages(null); if(callDiscovery!=null)callDiscovery.close(); if(callsContacts!=null)callsContacts.close(); if(groupScreen!=null)groupScreen.close(); if(channelScreen!=null)channelScreen.close(); if(preparedSend!=null){preparedSend.clear();preparedSend=null;} if(qr!=null)qr.close(); if(callScreen!=null)callScreen.destroyView(); if(media!=null)media.close(); clearDraft(); super.onDestroy(); }
    /**
     * Back steps out of the innermost layer. It closes calls and contacts, minimises a call that
     * has a transport and closes one that has none, hands back to the group or channel screen, and
     * leaves a chat or invitation for home. The system back runs only when the gate is closed or
     * no room or invitation is open.
     */
    @Override public void onBackPressed(){ if(callsContacts!=null){callsContacts.close();callsContacts=null;return;} if(callScreen!=null&&!callScreen.isMinimized()){ if(callScreen.transport!=null)callScreen.minimize(); else callScreen.close(); return; } mediaTarget=null; composerDraft=""; composerDraftRoom=null; if(!gateOpen){ super.onBackPressed(); return; } if(groupScreen!=null){groupScreen.back();return;} if(channelScreen!=null){channelScreen.close();return;} clearDraft(); if(activeRoom==null&&activePending==null)super.onBackPressed(); else{ closePresentation(); generation++; activeRoom=null; activePending=null; wires.clear(); bubbles.clear(); home(); } }

    /**
     * dp converts density-independent units to pixels and rounds the result: on a display with
     * density 2.75, dp(20) is round(55.0) = 55. bg builds a filled background with rounded
     * corners.
     */
    int dp(int v){return Math.round(v*getResources().getDisplayMetrics().density);} GradientDrawable bg(int c,int r){GradientDrawable d=new GradientDrawable();d.setColor(c);d.setCornerRadius(dp(r));return d;}
    /**
     * blank() rebuilds the root for each screen. content gets height 0 with weight 1, so it fills
     * the space left after the call bar, and the insets listener adds the system bar heights to
     * the 12 dp top and bottom padding. attachCallBar runs last, so a minimised call stays visible
     * on every new screen.
     */
    LinearLayout column(){LinearLayout layout=new LinearLayout(this);layout.setOrientation(LinearLayout.VERTICAL);return layout;} void blank(){root=column();getWindow().getDecorView().setLayoutDirection(TextUtils.getLayoutDirectionFromLocale(L10n.locale));root.setBackgroundColor(BG);root.setPadding(dp(20),dp(12),dp(20),dp(12));root.setOnApplyWindowInsetsListener((view,insets)->{view.setPadding(dp(20),insets.getSystemWindowInsetTop()+dp(12),dp(20),insets.getSystemWindowInsetBottom()+dp(12));return insets;});setContentView(root);content=column();root.addView(content,new LinearLayout.LayoutParams(-1,0,1));attachCallBar();}
    TextView label(LinearLayout p,String text,int size,int color){TextView t=new TextView(this);t.setText(text);t.setTextSize(size);t.setTextColor(color);t.setPadding(0,dp(7),0,dp(7));p.addView(t);return t;}
    /**
     * Clicks are ignored while an async task runs, so a second action cannot be silently dropped
     * by async's own busy check.
     */
    Button button(LinearLayout p,String text,Runnable action){Button b=new Button(this);b.setText(text);b.setAllCaps(false);b.setTextColor(ACCENT);b.setOnClickListener(v->{if(!busy)action.run();});UiSizing.button(b,52);p.addView(b,new LinearLayout.LayoutParams(-1,-2));return b;}
    EditText field(LinearLayout p,String hint,String value){EditText e=new EditText(this);e.setText(value);e.setHint(hint);e.setTextColor(INK);e.setTextSize(16);e.setSingleLine(true);UiSizing.input(e,54);p.addView(e,new LinearLayout.LayoutParams(-1,-2));return e;}
    /**
     * stat translates its text and does nothing when the current screen has no status label.
     */
    void title(String text){label(content,text,28,INK).setTypeface(Typeface.DEFAULT,Typeface.BOLD);} void stat(String text){if(status!=null)status.setText(L10n.t(text));}
    /**
     * Before writing, each room with an observed server clock prunes its own entries. Keys
     * prefixed "roomId:" in localViews (by retentionDeadline; a missing deadline keeps the entry)
     * and in deletions (the value is the deadline) are removed once the deadline is at or before
     * the room's now. For example, deletions "r1:m1" = 1000 is dropped when room r1 is at 1500.
     * The room's ratchet is expired at the same point, then the outbox is pruned and AppState
     * persists.
     */
    void save()throws Exception{JSONArray rooms=state.optJSONArray("rooms");if(rooms!=null)for(int index=0;index<rooms.length();index++){JSONObject room=rooms.getJSONObject(index);if(!Relay.observed(room,false))continue;long now=Relay.now(room,false);String prefix=room.getString("id")+":";AppState.expireRatchet(room,now);for(String name:new String[]{"localViews","deletions"}){JSONObject map=state.optJSONObject(name);if(map==null)continue;ArrayList<String> expired=new ArrayList<>();Iterator<String> objectKeys=map.keys();while(objectKeys.hasNext()){String key=objectKeys.next();if(!key.startsWith(prefix))continue;long deadline=name.equals("localViews")?map.getJSONObject(key).optLong("retentionDeadline",Long.MAX_VALUE):map.getLong(key);if(deadline<=now)expired.add(key);}for(String key:expired)map.remove(key);}}PersonalOutbox.prune(state);AppState.save();}
    /**
     * If the room clock cannot be read, this returns Long.MAX_VALUE, so every deadline compared
     * against it counts as already reached.
     */
    long roomNow(JSONObject room){try{return Relay.now(room,false);}catch(Exception e){return Long.MAX_VALUE;}}
    <T> void async(String text,Work<T> work,Done<T> done){if(busy)return;busy=true;stat(text);int session=generation;long epoch=AppState.epoch();worker.execute(()->{Relay.OperationCheck previous=relay.operationCheck;try{relay.operationCheck=()->{previous.check();if(epoch!=AppState.epoch())throw new CancellationException();};relay.operationCheck.check();T result=work.run();try{relay.operationCheck.check();}catch(Exception e){if(result instanceof byte[])Arrays.fill((byte[])result,(byte)0);if(result instanceof PersonalOutbox.Prepared)((PersonalOutbox.Prepared)result).clear();throw e;}runOnUiThread(()->{busy=false;if(epoch!=AppState.epoch()){if(result instanceof byte[])Arrays.fill((byte[])result,(byte)0);if(result instanceof PersonalOutbox.Prepared)((PersonalOutbox.Prepared)result).clear();return;}if(session==generation&&resumed)stat("");callbackUI=session==generation;try{done.run(result);}catch(Exception e){error(e);}finally{callbackUI=true;}});}catch(Exception e){runOnUiThread(()->{busy=false;if(epoch==AppState.epoch()&&session==generation&&resumed&&!(e instanceof CancellationException))error(e);});}finally{relay.operationCheck=previous;}});}
    /**
     * Lets PersonalInvitation call the relay while honouring the current operationCheck; inside
     * async, that check also aborts on an epoch change.
     */
    PersonalInvitation.Transport invitationTransport(){ return new PersonalInvitation.Transport(){ public void check()throws Exception{relay.operationCheck.check();} public JSONObject request(String endpoint,String path,String method,String bearer,JSONObject body)throws Exception{return relay.request(endpoint,path,method,bearer,body);}}; }
    /**
     * An invitation is live when it has no terminal status and its clock is still before
     * expiresAt; any read failure counts as not live.
     */
    boolean invitationLive(JSONObject pending){ try{ return !pending.has("terminalStatus") && Relay.invitationNow(pending.getJSONObject("invitation"),false)<pending.getJSONObject("invitation").getLong("expiresAt"); }catch(Exception e){return false;} }
    /**
     * Rebuilds the whole invitation screen when liveness flips, because the buttons and texts
     * differ between the two states. Otherwise it shows the whole seconds left: 125_000 ms until
     * expiresAt gives 125 s, shown as 2:05. The action buttons are disabled once the invitation
     * stops being live.
     */
    void updateInvitationCountdown(){ if(activePending==null||invitationCountdown==null||!invitationCountdown.isAttachedToWindow())return; try{ JSONObject current=activePending, invite=current.getJSONObject("invitation"); boolean live=invitationLive(current); if(live!=invitationWasLive){ invitationWasLive=live; pending(); return; } long seconds=Math.max(0,(invite.getLong("expiresAt")-Relay.invitationNow(invite,false))/1000); invitationCountdown.setText(seconds>0&&!current.has("terminalStatus")?L10n.f("Invitation expires in %lld:%02lld",seconds/60,seconds%60):L10n.t("Invitation expired")); for(View button:invitationActions)button.setEnabled(invitationLive(current)); }catch(Exception ignored){} }
    /**
     * Clearing viewInFlight lets markVisible retry view reports whose request may have failed.
     * With no status label on screen, the text falls back to a long toast, but only while the
     * activity is resumed.
     */
    void error(Exception e){viewInFlight.clear();var text=L10n.t(e.getMessage());if(text==null||text.trim().isEmpty())text=L10n.t("Unable to complete the operation. Try again.");stat(text);if(status==null&&resumed)Toast.makeText(this,text,Toast.LENGTH_LONG).show();}
    /**
     * Dialogs are refused while the gate is closed or the activity is paused. Each shown dialog is
     * tracked so that dismissDialogs can close it and dialogCount can suspend polling, and its
     * window is marked secure like the main window.
     */
    void dialog(AlertDialog built){if(!gateOpen||!resumed)return;dialogCount++;dialogs.add(built);built.setOnDismissListener(ignored->{dialogs.remove(built);dialogCount=Math.max(0,dialogCount-1);});built.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);built.show();} void dismissDialogs(){for(AlertDialog built:new ArrayList<>(dialogs))built.dismiss();dialogs.clear();dialogCount=0;} void info(String message){dialog(new AlertDialog.Builder(this).setTitle(L10n.t("Independent Preview")).setMessage(L10n.t(message)).setPositiveButton(L10n.t("OK"),null).create());}
    /**
     * prepareLinkNavigation tears down whatever screen is open before a link takes over. takeRoute
     * separates notification taps (the custom action plus the notification scheme) from ordinary
     * links. openPushRoute needs exactly two path segments, the first being the id. A publication
     * host opens a subscribed channel by its slug; otherwise a personal room with that id opens
     * its chat, and a call host also queues an incoming-call lookup; a message host with no such
     * room opens the group of that id if one exists. Failures are ignored.
     */
    void prepareLinkNavigation(){generation++;rememberComposerDraft();closePresentation();dismissDialogs();if(qr!=null)qr.pause();if(groupScreen!=null){groupScreen.close();groupScreen=null;}if(channelScreen!=null){channelScreen.close();channelScreen=null;}if(callsContacts!=null){callsContacts.close();callsContacts=null;}activeRoom=null;activePending=null;wires.clear();bubbles.clear();mediaTarget=null;clearDraft();} Uri notificationRoute; void takeRoute(Intent intent){Uri uri=intent.getData();if("com.ixtetix.android.OPEN_NOTIFICATION".equals(intent.getAction())&&uri!=null&&"independent-notification".equals(uri.getScheme())){notificationRoute=uri;deepLink=null;}else{notificationRoute=null;deepLink=uri==null?null:uri.toString();}} void openPushRoute(){Uri uri=notificationRoute;notificationRoute=null;if(uri==null||uri.getPathSegments().size()!=2)return;try{String id=uri.getPathSegments().get(0);if("publication".equals(uri.getHost())){JSONObject channel=state.getJSONObject("channels").getJSONObject(id);if(channel.optBoolean("subscribed"))openChannelLink("https://relay.example/c/"+ChannelCrypto.descriptor(channel.getJSONObject("descriptor")).getString("slug"));return;}JSONObject room=ForegroundSyncStore.find(state,id,false);if(room!=null){prepareLinkNavigation();activeRoom=room;chat();refreshChat(true);if("call".equals(uri.getHost())){deferredIncoming.add(id);drainDeferredCalls();}}else if("message".equals(uri.getHost())){JSONObject group=ForegroundSyncStore.find(state,id,true);if(group!=null){prepareLinkNavigation();openGroup(id);}}}catch(Exception ignored){}}
    /**
     * Notification routes take priority over links. The link is taken out of deepLink before
     * navigation, so a failing link is not retried on every tick. While an async task is busy the
     * link waits, and tick calls this method again.
     */
    void handleLink(){if(!gateOpen||callScreen!=null)return;if(notificationRoute!=null){openPushRoute();return;}if(deepLink==null||busy)return;String link=deepLink;deepLink=null;prepareLinkNavigation();if(AppLinks.kind(link)==AppLinks.Kind.GROUP){groupScreen=new GroupScreen(this,state,relay,()->{try{save();}catch(Exception e){throw new RuntimeException(e);}},()->{groupScreen=null;home();});configureGroup();groupScreen.show();groupScreen.handleLink(link);}else if(AppLinks.kind(link)==AppLinks.Kind.CHANNEL)openChannelLink(link);else if(AppLinks.kind(link)==AppLinks.Kind.PERSONAL){home();joinDialog(link);}else{home();info(L10n.t("Invalid invitation link."));}}
    /**
     * The slug is parsed first, so a malformed link fails before any screen is closed. An existing
     * channel screen is paused and its dialogs are dismissed; it is not closed here.
     */
    void openChannelLink(String link){if(!gateOpen||!resumed)return;try{ChannelCrypto.slug(link);if(groupScreen!=null){groupScreen.close();groupScreen=null;}if(channelScreen!=null){channelScreen.pause();for(AlertDialog active:new ArrayList<>(channelScreen.dialogs))active.dismiss();}closePresentation();activeRoom=null;activePending=null;channelScreen=new ChannelScreen(this,state,()->{try{save();}catch(Exception e){throw new RuntimeException(e);}},()->{channelScreen=null;if(gateOpen)home();});configureChannel();channelScreen.openLink(link);}catch(Exception e){error(e);}}

    /**
     * Going home forgets the open room, the invitation and the message cache. The method returns
     * early when an async result belongs to an older screen.
     */
    void home(){ if(!loaded||!gateOpen||!callbackUI)return; activeRoom=null;activePending=null;wires.clear();bubbles.clear();replyTo=null;closePresentation();blank(); title("Independent"); label(content,L10n.t("Chats"),20,INK); status=label(content,L10n.t(""),13,MUTED);
      button(content,L10n.t("Invite a contact"),()->create(L10n.t("Anonymous"))); button(content,L10n.t("I have an invitation"),()->joinDialog(""));
      // The search text and the filter are kept in homeQuery and homeFilter across rebuilds; each
      // filter button re-renders only the list.
      EditText search=field(content,L10n.t("Search"),homeQuery); LinearLayout filters=new LinearLayout(this); content.addView(filters); navButton(filters,L10n.t("All"),()->{homeFilter="all";renderHomeList();}); navButton(filters,L10n.t("Unread"),()->{homeFilter="unread";renderHomeList();}); navButton(filters,L10n.t("Groups"),()->{homeFilter="groups";renderHomeList();});
      ScrollView scroll=new ScrollView(this); homeList=column(); scroll.addView(homeList); content.addView(scroll,new LinearLayout.LayoutParams(-1,0,1));
      // Every keystroke re-renders the list with the new query.
      search.addTextChangedListener(new TextWatcher(){public void beforeTextChanged(CharSequence s,int start,int count,int after){}public void onTextChanged(CharSequence s,int start,int before,int count){homeQuery=s.toString();renderHomeList();}public void afterTextChanged(Editable s){}});
      // renderHomeList needs the list to be attached to a window, so the first render is posted to
      // run after layout.
      homeList.post(this::renderHomeList); LinearLayout nav=new LinearLayout(this); content.addView(nav);
      // Each navigation entry builds its screen when tapped. Closing that screen clears the field
      // and returns home only if the gate is still open.
      navButton(nav,L10n.t("Groups"),()->{groupScreen=new GroupScreen(this,state,relay,()->{try{save();}catch(Exception e){throw new RuntimeException(e);}},()->{groupScreen=null;if(gateOpen)home();});configureGroup();groupScreen.show();});
      navButton(nav,L10n.t("Channels"),()->{channelScreen=new ChannelScreen(this,state,()->{try{save();}catch(Exception e){throw new RuntimeException(e);}},()->{channelScreen=null;if(gateOpen)home();});configureChannel();channelScreen.show();});
      // Choosing a call from the calls screen sets activeRoom before startCall, because startCall
      // reads it; choosing a chat opens that chat and requests a refresh.
      navButton(nav,L10n.t("Calls"),()->{ callsContacts=new CallsContactsScreen(this,state,()->resumed&&gateOpen,new CallsContactsScreen.Actions(){public void call(JSONObject room,boolean video){activeRoom=room;startCall(video);}public void chat(JSONObject room){callsContacts=null;activeRoom=room;MainActivity.this.chat();refreshChat(true);}},()->{callsContacts=null;if(gateOpen)home();}); callsContacts.onLayout=this::attachCallBar; callsContacts.show(); });
      navButton(nav,L10n.t("Settings"),this::settings); }
    /**
     * The gate and busy state are checked when the button is tapped, not when it is built.
     */
    void navButton(LinearLayout p,String text,Runnable action){Button b=new Button(this);b.setText(L10n.t(text));b.setAllCaps(false);UiSizing.button(b,52);p.addView(b,new LinearLayout.LayoutParams(0,-2,1));b.setOnClickListener(v->{if(gateOpen&&!busy)action.run();});}
    /**
     * Item positions map to actions: 0 profile, 1 security, 2 language, 3 appearance, 4 QR scan.
     * Items 5 and 6 both open SettingsInfo, with the flag true only for 6.
     */
    void settings(){ dialog(new AlertDialog.Builder(this).setTitle(L10n.t("Settings")).setItems(new String[]{L10n.t("Profile"),L10n.t("App passwords"),L10n.t("Language"),L10n.t("Appearance"),L10n.t("Scan QR code"),L10n.t("Privacy"),L10n.t("Screen privacy")}, (dialog,which)->{if(which==0)profile();else if(which==1)securitySettings();else if(which==2)languageSettings();else if(which==3)themeSettings();else if(which==4)qr.scan();else dialog(SettingsInfo.create(this,which==6));}).setNegativeButton(L10n.t("Close"),null).create()); }
    /**
     * recreate() restarts the activity, so onCreate applies the saved theme.
     */
    void themeSettings(){String[] values={"noir","grove","cobalt"};dialog(new AlertDialog.Builder(this).setTitle(L10n.t("Appearance")).setItems(new String[]{"Noir","Grove","Cobalt"},(dialog,index)->{try{state.put("theme",values[index]);save();recreate();}catch(Exception e){error(e);}}).setNegativeButton(L10n.t("Cancel"),null).create());}
    /**
     * Adopts a call that is already running, for example after the activity was recreated. Other
     * screens are suspended first, and the chat behind the call becomes the call's room if that
     * room still exists.
     */
    void attachOngoingCall(){if(callScreen!=null||!resumed||!gateOpen)return;try{CallScreen restored=CallScreen.attachCurrent(this,this::callFinished);if(restored==null)return;suspendForIncomingCall();callScreen=restored;JSONObject found=ForegroundSyncStore.find(state,callScreen.room.getString("id"),false);if(found!=null)activeRoom=found;configureCallNavigation();callScreen.setReady(()->resumed&&gateOpen);}catch(Exception e){error(e);}}
    void configureCallNavigation(){callScreen.setNavigation(()->{if(!resumed||!gateOpen)return;if(activeRoom!=null)chat();else home();attachCallBar();},this::suspendForIncomingCall);}
    /**
     * The compact bar is inserted at the top of whatever LinearLayout is the content root. Any
     * earlier bar found by its tag is removed first, so repeated calls do not stack bars.
     */
    void attachCallBar(){if(callScreen==null||!callScreen.isMinimized()||!resumed||!gateOpen)return;ViewGroup decor=findViewById(android.R.id.content);if(decor==null||decor.getChildCount()==0||!(decor.getChildAt(0) instanceof LinearLayout))return;LinearLayout screen=(LinearLayout)decor.getChildAt(0);View old=screen.findViewWithTag("independent-call-bar");if(old!=null&&old.getParent()==screen)screen.removeView(old);View bar=callScreen.compactBar();bar.setTag("independent-call-bar");screen.addView(bar,0,new LinearLayout.LayoutParams(-1,-2));}
    /**
     * When a call ends, discovery restarts and the first existing screen among group, channel,
     * calls, chat and home is restored, then any waiting link is handled.
     */
    void callFinished(){callScreen=null;if(resumed&&gateOpen){if(callDiscovery!=null)callDiscovery.start();if(groupScreen!=null)groupScreen.resume();else if(channelScreen!=null)channelScreen.resume();else if(callsContacts!=null)callsContacts.resume();else if(activeRoom!=null)chat();else home();handleLink();}}
    /**
     * Saves the composer text only while a chat composer is on screen. draftFor returns that text
     * only for the same room id, so text typed in room A does not appear in room B.
     */
    void rememberComposerDraft(){if(composer!=null&&composer.isAttachedToWindow()&&activeRoom!=null){composerDraft=composer.getText().toString();composerDraftRoom=activeRoom.optString("id");}}
    String draftFor(JSONObject room){return room==null||!room.optString("id").equals(composerDraftRoom)?"":composerDraft;}
    /**
     * Clears the way for a call screen. It cancels transfers, stops sync and discovery, bumps
     * generation so pending async results are ignored, and closes the group, channel and calls
     * screens. The open chat room stays set, so callFinished can return to it.
     */
    void suspendForIncomingCall(){closeTransfers();pauseSync();rememberComposerDraft();if(callDiscovery!=null)callDiscovery.pause();generation++;dismissDialogs();if(qr!=null)qr.pause();if(presentation!=null)presentation.pause();if(media!=null)media.onPause();if(attachmentChooser!=null)attachmentChooser.dismiss();if(groupScreen!=null){groupScreen.close();groupScreen=null;}if(channelScreen!=null){channelScreen.pause();for(AlertDialog active:new ArrayList<>(channelScreen.dialogs))active.dismiss();channelScreen.dialogs.clear();channelScreen=null;}if(callsContacts!=null){callsContacts.pause();callsContacts=null;}}
    /**
     * A call that is already running is resumed and restored instead of starting a second one;
     * otherwise an outgoing call starts for activeRoom.
     */
    void startCall(boolean video){closeTransfers();attachOngoingCall();if(callScreen!=null){callScreen.resume();callScreen.restore();return;}rememberComposerDraft();if(presentation!=null)presentation.pause();if(media!=null)media.onPause();if(callDiscovery!=null)callDiscovery.pause();if(activeRoom==null)return;try{callScreen=new CallScreen(this,activeRoom,this::callFinished);configureCallNavigation();callScreen.setReady(()->resumed&&gateOpen);callScreen.outgoing(video);}catch(Exception e){error(e);} }

    /**
     * The alias is trimmed and its limit counts code points, so 32 emoji made of surrogate pairs
     * are accepted even though their length is 64.
     */
    void profile(){LinearLayout p=column();p.setPadding(dp(20),0,dp(20),0);EditText alias=field(p,L10n.t("Alias"),state.optString("alias",L10n.t("Anonymous")));label(p,L10n.t("This Android build has not completed device interoperability testing or an independent security audit. Do not use it for sensitive conversations."),14,MUTED);dialog(new AlertDialog.Builder(this).setTitle(L10n.t("Profile")).setView(p).setNegativeButton(L10n.t("Close"),null).setPositiveButton(L10n.t("Save"),(d,w)->{String v=alias.getText().toString().trim();if(v.isEmpty()||v.codePointCount(0,v.length())>32)info(L10n.t("Your alias must contain 1 to 32 characters."));else try{state.put("alias",v);save();}catch(Exception e){error(e);}}).create());}

    /**
     * The new owner invitation is added to pending and saved before its screen appears. The share
     * sheet opens only if the callback still belongs to the current screen.
     */
    void create(String name){ async(L10n.t("Creating invitation…"),()->PersonalInvitation.createOwner(relay,name.isEmpty()?L10n.t("Contact"):name),pending->{ state.getJSONArray("pending").put(pending);save();activePending=pending;activeRoom=null;candidates=new JSONArray();if(resumed&&gateOpen&&callbackUI){pending();sharePersonalInvitation(pending);} }); }
    /**
     * Nothing is shared once the invitation has expired or ended.
     */
    void sharePersonalInvitation(JSONObject pending){try{ if(!invitationLive(pending))return; Intent intent=new Intent(Intent.ACTION_SEND).setType("text/plain"); intent.putExtra(Intent.EXTRA_TEXT,Relay.link(pending.getJSONObject("invitation"))); startActivity(Intent.createChooser(intent,L10n.t("Invitation")));}catch(Exception e){error(e);}}
    /**
     * An empty value opens an input dialog; a non-empty value is opened directly, as happens for
     * app links.
     */
    void joinDialog(String value){if(!value.isEmpty()){openPersonalInvitation(value);return;}LinearLayout p=column();EditText link=field(p,L10n.t("Invitation"),"");link.setSingleLine(false);dialog(new AlertDialog.Builder(this).setTitle(L10n.t("Invitation")).setView(p).setNegativeButton(L10n.t("Cancel"),null).setPositiveButton(L10n.t("Continue"),(d,w)->openPersonalInvitation(link.getText().toString().trim())).create());}
    /**
     * A link whose endpoint maps to the fixed transport address joins at once; any other server
     * needs an explicit confirmation that shows its endpoint. Any parse failure is reported as an
     * invalid link.
     */
    void openPersonalInvitation(String raw){try{JSONObject invitation=Relay.parse(raw);Runnable open=()->join(invitation,L10n.t("Anonymous"));if("https://messenger.example".equals(EndpointPolicy.transport(invitation.getString("endpoint"))))open.run();else dialog(new AlertDialog.Builder(this).setTitle(L10n.t("Connect to this server?")).setMessage(invitation.getString("endpoint")).setNegativeButton(L10n.t("Cancel"),null).setPositiveButton(L10n.t("Connect"),(d,w)->open.run()).create());}catch(Exception e){info(L10n.t("Invalid invitation link."));}}
    /**
     * Joining the same invitation twice reuses the stored pending entry, and a stored entry with
     * the same id but different contents is refused as a conflict. A new join checks the
     * invitation with the relay off the UI thread, rejects it when it has expired or is not open,
     * and stages the result in state.
     */
    void join(JSONObject invitation,String name){try{JSONArray pendings=state.getJSONArray("pending");for(int i=0;i<pendings.length();i++){JSONObject pending=pendings.getJSONObject(i);if(pending.getJSONObject("invitation").getString("id").equals(invitation.getString("id"))){if(!GroupCrypto.equal(pending.getJSONObject("invitation"),invitation))throw new SecurityException("Conflicting invitation identity");activePending=pending;activeRoom=null;pending();refreshPending(true);return;}}}catch(Exception e){error(e);return;}String alias=state.optString("alias",L10n.t("Anonymous"));async(L10n.t("Checking…"),()->{JSONObject response=relay.request(invitation.getString("endpoint"),"/v2/invitations/"+invitation.getString("id"),"GET",invitation.getString("admissionToken"),null);Crypto.validateInvite(response,invitation);if(invitation.getLong("expiresAt")<=Relay.invitationNow(invitation,false)||!response.getString("status").equals("open"))throw new Exception(L10n.t("This invitation has expired or has already been used."));JSONObject join=Crypto.join(invitation,alias);join.put("name",name.isEmpty()?L10n.t("Contact"):name);return join;},join->{activePending=PersonalInvitation.stage(state,join,this::save);activeRoom=null;if(resumed)pending();refreshPending(true);});}
    /**
     * Reloads the invitation from state, because the screen may hold a stale copy, and records its
     * liveness so the countdown can detect a change.
     */
    void pending(){ if(!gateOpen||!callbackUI||activePending==null)return; JSONObject current; try{current=PersonalInvitation.find(state,activePending); activePending=current;}catch(Exception e){error(e);return;} if(current==null)return; invitationWasLive=invitationLive(current); invitationActions.clear(); closePresentation(); blank(); title(L10n.t("Invitation")); button(content,L10n.t("Contacts"),this::onBackPressed); status=label(content,L10n.t(""),14,MUTED);
      // The text depends on role and link mode. An owner shares a one-time link; a guest sees
      // either a connecting message (when there is a link secret) or the code comparison.
      try{JSONObject pending=activePending,invitation=pending.getJSONObject("invitation");label(content,pending.getString("role").equals("owner")?L10n.t("Share one-time link"):L10n.t(invitation.has("linkSecret")?"Connecting…":"Compare the code"),18,INK); if(pending.getString("role").equals("owner")&&invitationLive(pending)&&!pending.optBoolean("confirmed"))button(content,L10n.t("Show QR code"),()->{try{if(!invitationLive(pending))return;qr.show(Relay.link(invitation));}catch(Exception e){error(e);}});
      if(pending.getString("role").equals("owner")&&invitationLive(pending)&&!pending.optBoolean("confirmed"))button(content,L10n.t("Share one-time link"),()->sharePersonalInvitation(pending));
      invitationCountdown=label(content,"",14,MUTED); updateInvitationCountdown(); if(pending.has("terminalStatus"))label(content,L10n.t("This invitation has expired or was cancelled. Create a new invitation."),15,MUTED);
      // With a link secret, the exchange goes ahead without manual code comparison. Once a shared
      // secret exists, the room fingerprint is shown for the user to confirm, and an owner can
      // drop the chosen request and pick another.
      if(invitation.has("linkSecret")&&!pending.has("terminalStatus"))label(content,L10n.t(pending.getString("role").equals("owner")&&!pending.optBoolean("confirmed")?"Waiting for the other person to request access…":"Connecting…"),16,MUTED); else if(pending.has("secret")){JSONObject room=Crypto.room(pending);label(content,Crypto.fingerprint(room),23,ACCENT).setTypeface(Typeface.MONOSPACE,Typeface.BOLD);label(content,L10n.t("Compare every group in person or through a separate trusted channel. Each person chooses their own alias. Confirm only a matching code from the person you expect."),15,MUTED); if(!pending.optBoolean("confirmed")){invitationActions.add(button(content,L10n.t("Codes match — confirm"),this::confirm));if(pending.getString("role").equals("owner"))button(content,L10n.t("Choose another person"),()->{try{PersonalInvitation.transaction(state,tx->{JSONObject found=PersonalInvitation.find(tx,pending);if(found==null||found.optBoolean("confirmed"))throw new IllegalStateException("Invitation changed");found.remove("secret");found.remove("selectedRequestID");},this::save);activePending=PersonalInvitation.find(state,pending);pending();refreshPending(true);}catch(Exception e){error(e);}});}else label(content,L10n.t("Your code is confirmed. Waiting for the other person."),16,MUTED);}
      else if(!pending.has("terminalStatus")){label(content,L10n.t("Waiting for the other person to request access…"),16,MUTED);for(int i=0;i<candidates.length();i++){JSONObject candidate=candidates.getJSONObject(i);button(content,L10n.f("%@ · compare code",candidate.getString("alias")),()->{try{if(!invitationLive(pending))return;PersonalInvitation.transaction(state,tx->{JSONObject found=PersonalInvitation.find(tx,pending);if(found==null||found.optBoolean("confirmed")||!invitationLive(found))throw new IllegalStateException("Invitation changed");found.put("selectedRequestID",candidate.getString("id")).put("secret",candidate.getString("secret"));},this::save);activePending=PersonalInvitation.find(state,pending);pending();}catch(Exception e){error(e);}}).setOnLongClickListener(view->{rejectCandidate(pending,candidate);return true;});}}
      // The countdown is updated once more after the buttons exist, so their enabled state matches
      // liveness.
      button(content,L10n.t("Check again"),()->refreshPending(true)); button(content,L10n.t("Cancel invitation"),this::cancelPending); updateInvitationCountdown(); }catch(Exception e){error(e);} }
    /**
     * Liveness seen at the last rebuild of the invitation screen.
     */
    boolean invitationWasLive=false;
    /**
     * Buttons that updateInvitationCountdown disables when the invitation stops being live.
     */
    final ArrayList<View> invitationActions=new ArrayList<>();
    /**
     * Polls the relay with a copy of the invitation and applies the reply against that copy. A
     * terminal result, or an expired or cancelled status, marks the invitation ended. A completed
     * exchange builds the room, adds it unless a different room already has the same id, removes
     * the pending entry and opens the chat. Otherwise the owner's request list becomes candidates,
     * skipping rejected, cancelled or undecodable requests. In link-secret mode a guest confirms
     * at once, while an owner selects and confirms the first candidate and then polls again. The
     * screen changes only if the same invitation is still open.
     */
    void refreshPending(boolean visible){ JSONObject current=activePending; if(current==null||!visible&&current.has("terminalStatus"))return; try{JSONObject basis=PersonalInvitation.copy(current); async(visible?L10n.t("Checking…"):"",()->PersonalInvitation.refresh(invitationTransport(),basis),result->{JSONObject pending=PersonalInvitation.find(state,basis);if(pending==null)return;if(result.has("terminal")){PersonalInvitation.terminal(state,basis,result.getString("terminal"),result.optBoolean("resetOwner"),this::save);if(activePending==current){activePending=PersonalInvitation.find(state,basis);if(resumed)pending();}return;}JSONObject response=result.getJSONObject("reply");String status=response.getString("status");if(status.equals("completed")){JSONObject room=Crypto.completed(response,pending);if(room.has("ratchet"))AppState.initializeRatchet(room,pending);PersonalInvitation.transaction(state,tx->{JSONArray rooms=tx.getJSONArray("rooms");JSONObject found=GroupCrypto.find(rooms,"id",room.getString("id"));if(found!=null&&!ForegroundSyncStore.same(found,room,false))throw new SecurityException("Conflicting room identity");if(found==null)rooms.put(room);JSONArray pendingList=tx.getJSONArray("pending");for(int i=pendingList.length()-1;i>=0;i--)if(PersonalInvitation.same(pendingList.getJSONObject(i),basis))pendingList.remove(i);},this::save);Relay.observe(room,false,response.getLong("serverTime"));if(activePending==current){activePending=null;activeRoom=GroupCrypto.find(state.getJSONArray("rooms"),"id",room.getString("id"));wires.clear();if(resumed)chat();}return;}if(status.equals("expired")||status.equals("cancelled")){PersonalInvitation.terminal(state,basis,status,false,this::save);if(activePending==current){activePending=PersonalInvitation.find(state,basis);if(resumed)pending();}return;}pending.put("lastStatus",status);if(activePending!=current)return;activePending=pending;if(pending.getString("role").equals("owner")&&!pending.has("secret")){JSONArray requests=response.optJSONArray("requests");JSONArray candidates=new JSONArray();if(requests!=null)for(int i=0;i<requests.length();i++){JSONObject request=requests.getJSONObject(i);try{if(!request.optString("status").equals("rejected")&&!request.optString("status").equals("cancelled"))candidates.put(Crypto.accept(pending,request));}catch(Exception ignored){}}this.candidates=candidates;}if(pending.getJSONObject("invitation").has("linkSecret")&&!pending.optBoolean("confirmed")&&(status.equals("open")||status.equals("selected"))&&invitationLive(pending)){if("guest".equals(pending.getString("role"))){confirm();return;}if(candidates.length()>0){JSONObject candidate=candidates.getJSONObject(0);PersonalInvitation.transaction(state,tx->{JSONObject found=PersonalInvitation.find(tx,basis);if(found==null||found.optBoolean("confirmed")||!invitationLive(found))throw new IllegalStateException("Invitation changed");found.put("selectedRequestID",candidate.getString("id")).put("secret",candidate.getString("secret"));Crypto.room(found);found.put("confirmed",true);},this::save);activePending=PersonalInvitation.find(state,basis);if(resumed)pending();refreshPending(true);return;}}if(resumed)pending();});}catch(Exception e){error(e);} }
    /**
     * Declining posts a reject for that request with the owner's access token, then refreshes if
     * the same invitation is still open.
     */
    void rejectCandidate(JSONObject pending,JSONObject candidate){dialog(new AlertDialog.Builder(this).setTitle(L10n.t("Decline this request?")).setMessage(candidate.optString("alias","")).setNegativeButton(L10n.t("Cancel"),null).setPositiveButton(L10n.t("Decline"),(dialog,which)->async(L10n.t("Loading…"),()->{JSONObject invitation=pending.getJSONObject("invitation");return relay.request(invitation.getString("endpoint"),"/v2/invitations/"+invitation.getString("id")+"/requests/"+candidate.getString("id")+"/reject","POST",pending.getString("accessToken"),null);},value->{if(activePending==pending)refreshPending(true);})).create());}
    /**
     * Consent is recorded at the invitation's own clock; the refresh that follows checks it with
     * the relay.
     */
    void confirm(){ if(activePending==null)return; try{activePending=PersonalInvitation.consent(state,PersonalInvitation.copy(activePending),Relay.invitationNow(activePending.getJSONObject("invitation"),false),this::save);if(resumed)pending();refreshPending(true);}catch(Exception e){error(e);} }
    /**
     * The invitation is cancelled on the relay first and removed from state only after that call
     * succeeds.
     */
    void cancelPending(){ JSONObject current=activePending; if(current==null)return; try{JSONObject basis=PersonalInvitation.copy(current);async(L10n.t("Cancelling…"),()->{PersonalInvitation.cancel(invitationTransport(),basis);return true;},value->{PersonalInvitation.remove(state,basis,this::save);if(activePending==current){activePending=null;if(resumed)home();}});}catch(Exception e){error(e);} }

    /**
     * The presentation is reused only for the same room object and the same storage epoch;
     * otherwise the old one is closed together with its transfers and a new one is made. Toolbar
     * actions check that the same room is still open, because they can fire after navigation.
     */
    void chat(){ if(activeRoom==null||!gateOpen||!callbackUI)return; if(presentation==null||presentationRoom!=activeRoom||presentationEpoch!=AppState.epoch()){closePresentation();presentationRoom=activeRoom;presentationEpoch=AppState.epoch();presentation=makePresentation(activeRoom,presentationEpoch);}presentation.resume();blank(); title(activeRoom.optString("name",L10n.t("Contact"))); var room=activeRoom;var top=new ChatToolbar(this,L10n.t("Back to chats"),L10n.t("Settings"),activeRoom.optLong("messageTTL",3600000),()->onBackPressed(),()->{if(gateOpen&&!busy&&activeRoom==room)timerDialog();},()->{if(gateOpen&&!busy&&activeRoom==room)dialog(new AlertDialog.Builder(this).setTitle(L10n.t("Settings")).setItems(new String[]{L10n.t("Chat verification code"),L10n.t("Settings")},(dialog,choice)->{if(gateOpen&&!busy&&activeRoom==room)if(choice==1)contactActions(room);else try{info(Crypto.fingerprint(room)+"\n\n"+L10n.t("Compare this code on both devices."));}catch(Exception e){error(e);}}).setNegativeButton(L10n.t("Cancel"),null).create());});personalTimerButton=top.timer;content.addView(top,new LinearLayout.LayoutParams(-1,-2));
      // This label also serves as the status line for stat() and for errors.
      status=label(content,L10n.t("End-to-end encryption · test build"),12,MUTED); LinearLayout callActions=new LinearLayout(this); content.addView(callActions); navButton(callActions,L10n.t("Voice call"),()->startCall(false)); navButton(callActions,L10n.t("Video call"),()->startCall(true));
      // The composer is refilled from the remembered draft for this room. The hold-to-record
      // button records only while this room is open with no call screen, and shows its progress
      // text in the draft label. An unconfirmed send still in the outbox is announced when the
      // chat opens.
      chatScroll=new ScrollView(this);chatMessages=column();chatScroll.addView(chatMessages);content.addView(chatScroll,new LinearLayout.LayoutParams(-1,0,1));replyBar=column();content.addView(replyBar);updateReplyBar();composer=field(content,L10n.t("Message"),draftFor(activeRoom));composer.setSingleLine(false);composer.setMaxLines(4);composer.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_CAP_SENTENCES|InputType.TYPE_TEXT_FLAG_MULTI_LINE|InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);draftLabel=label(content,L10n.t(""),12,MUTED);draftStatus();prepareMedia(activeRoom);media.beforeVoice=()->{if(presentation!=null)presentation.stopAudio();};JSONObject recordingRoom=activeRoom;content.addView(media.holdButton(()->resumed&&gateOpen&&activeRoom==recordingRoom&&callScreen==null,text->{if(resumed&&gateOpen&&activeRoom==recordingRoom&&draftLabel!=null){if(text.isEmpty())draftStatus();else draftLabel.setText(text);}}));button(content,L10n.t("Add attachment"),()->{prepareMedia(activeRoom);media.choose();});button(content,L10n.t("Send / retry"),this::send);try{if(PersonalOutbox.get(state,activeRoom)!=null)draftLabel.setText(L10n.t("A send is unconfirmed. Tap Send / retry."));}catch(Exception ignored){} renderMessages(); }
    /**
     * The current TTL is looked up in the sorted value list; a TTL that is not in the list gives a
     * negative index, so nothing is preselected. The relay's reply is applied through
     * GroupTimerPolicy, and the toolbar updates only if the room is still open.
     */
    void timerDialog(){long[]values={30_000,60_000,180_000,300_000,600_000,900_000,1_800_000,3_600_000};String[]labels=new String[values.length];for(int i=0;i<values.length;i++)labels[i]=L10n.timerLabel(values[i]);var room=activeRoom;dialog(new AlertDialog.Builder(this).setTitle(L10n.t("Delete after")).setSingleChoiceItems(labels,Arrays.binarySearch(values,room.optLong("messageTTL",3_600_000)),(dialog,which)->{dialog.dismiss();async(L10n.t("Saving…"),()->relay.room(room,"/timer","PUT",new JSONObject().put("ttlMs",values[which])),response->{GroupTimerPolicy.apply(room,response,false);save();if(activeRoom==room&&personalTimerButton!=null)ChatToolbar.updateTimer(personalTimerButton,room.optLong("messageTTL",3_600_000));});}).setNegativeButton(L10n.t("Cancel"),null).create());}
    /**
     * A send still in the outbox blocks a new one and opens the retry menu instead. The draft
     * bytes are copied, and the copy is zeroed after preparation. The prepared entry is staged and
     * saved before sending, so a failure leaves it for Send / retry.
     */
    void send(){ var room=activeRoom; try{if(PersonalOutbox.get(state,room)!=null){outboxMenu();return;}}catch(Exception e){error(e);return;} String text=composer.getText().toString(); byte[] bytes=draftBytes==null?null:draftBytes.clone(); String filename=draftFilename,kind=draftKind; double seconds=draftDuration; JSONObject location=draftLocation; String reply=replyTo; String alias=state.optString("alias",L10n.t("Anonymous")); if(text.trim().isEmpty()&&bytes==null&&location==null)return; async(L10n.t("Preparing attachment…"),()->{try{JSONObject message=new JSONObject().put("alias",alias).put("text",text);if(location!=null)message.put("location",location);if(reply!=null)message.put("replyToMessageID",reply);return new PersonalOutbox(relay).prepare(room,message,bytes,filename,kind,seconds);}finally{if(bytes!=null)Arrays.fill(bytes,(byte)0);}},prepared->{PersonalOutbox.stage(state,prepared.entry);save();if(preparedSend!=null)preparedSend.clear();preparedSend=prepared;clearDraft();replyTo=null;composerDraft="";composerDraftRoom=null;if(composer!=null)composer.setText("");processSend(room,prepared.entry);}); }
    /**
     * A retry reuses the in-memory prepared attachment only when its entry id matches; otherwise
     * no attachment bytes are passed. The transfer handle is registered so closeTransfers can
     * cancel it, and a cancel turns the failure into a silent CancellationException. After
     * delivery the outbox entry is acknowledged and the delivered wire is added to the cache. In
     * outboxMenu, Cancel sending records the request before telling the relay and acknowledges
     * only after the relay call returns.
     */
    void processSend(JSONObject room,JSONObject expected){if(busy)return;PersonalOutbox.Prepared prepared=preparedSend!=null&&preparedSend.entry.optString("id").equals(expected.optString("id"))?preparedSend:null;byte[]attachment=prepared==null?null:prepared.volatileAttachment;SecureTransferProgress progress=expected.optBoolean("hasAttachment")?new SecureTransferProgress(this,L10n.t("Sending…"),()->resumed&&gateOpen&&activeRoom==room&&callScreen==null):null;AttachmentTransfer.Handle handle=progress==null?new AttachmentTransfer.Handle():progress.handle;personalTransfers.add(handle);if(progress!=null)transferDialogs.add(progress);async(L10n.t("Sending saved message…"),()->{try{return new PersonalOutbox(relay).process(room,PersonalOutbox.copy(expected),attachment,progress==null?null:progress.progress(),handle);}catch(Exception e){if(handle.cancelled)throw new CancellationException();throw e;}finally{runOnUiThread(()->{personalTransfers.remove(handle);if(progress!=null){transferDialogs.remove(progress);progress.close();}});}},delivered->{PersonalOutbox.acknowledge(state,expected);save();if(preparedSend!=null){preparedSend.clear();preparedSend=null;}if(activeRoom==room){wires.put(delivered.getString("id"),delivered);if(resumed&&gateOpen){chat();chatScroll.post(()->chatScroll.fullScroll(View.FOCUS_DOWN));}}});} PersonalOutbox.Prepared preparedSend; void outboxMenu(){var room=activeRoom;try{var outbox=PersonalOutbox.get(state,room);if(outbox==null){info(L10n.t("The send queue is empty"));return;}dialog(new AlertDialog.Builder(this).setTitle(L10n.t("Delivery not confirmed")).setMessage(L10n.t("Retry uses the same message without creating a duplicate. Large attachments can only be retried in the current session.")).setPositiveButton(L10n.t("Retry"),(d,w)->processSend(room,outbox)).setNegativeButton(L10n.t("Close"),null).setNeutralButton(L10n.t("Cancel sending"),(d,w)->{try{var cancel=PersonalOutbox.requestCancel(state,outbox);save();async(L10n.t("Cancelling…"),()->{new PersonalOutbox(relay).cancel(room,cancel);return true;},done->{PersonalOutbox.acknowledge(state,outbox);save();if(preparedSend!=null){preparedSend.clear();preparedSend=null;}if(gateOpen)chat();});}catch(Exception e){error(e);}}).create());}catch(Exception e){error(e);}}
    /**
     * Only the first queued delete of the open room is sent per call, as one async task.
     */
    void syncDeletes(){var room=activeRoom;if(room==null||busy)return;try{var pending=PersonalOutbox.pendingDeletes(state,room,false);if(pending.length()==0)return;var delete=pending.getJSONObject(0);async("",()->new PersonalOutbox(relay).processDelete(room,delete),result->{PersonalOutbox.acknowledgeDelete(state,room,delete,result);save();});}catch(Exception e){error(e);}}
    /**
     * Switching to another room discards the old room's draft, reply target and prepared send. The
     * controller is kept while it belongs to this room and is still open. A new controller drops
     * late captures if the user has moved to another room, zeroing their bytes.
     */
    void prepareMedia(JSONObject room){if(mediaTarget!=null&&mediaTarget!=room){clearDraft();replyTo=null;if(preparedSend!=null){preparedSend.clear();preparedSend=null;}}if(media!=null&&mediaTarget==room&&!media.closed)return;if(media!=null)media.close();mediaTarget=room;media=new MediaController(this,new MediaController.Host(){public void draft(byte[]bytes,String filename,String kind,double duration){if(activeRoom!=room){Arrays.fill(bytes,(byte)0);return;}clearDraft();draftBytes=bytes;draftFilename=filename;draftKind=kind;draftDuration=duration;draftStatus();}public void location(JSONObject value){if(activeRoom!=room)return;clearDraft();draftLocation=value;draftStatus();}public void error(String text){if(resumed&&gateOpen&&activeRoom==room)info(text);}});}
    /**
     * True when no preview is open, when its message has left the cache, or when its deadline has
     * passed on the room clock.
     */
    boolean previewExpired(){ if(previewMessageID==null)return true; JSONObject wire=wires.get(previewMessageID); if(wire==null)return true; try{return Crypto.deadline(wire)<=roomNow(activeRoom);}catch(Exception e){return true;} }
    /**
     * Throws when the storage epoch has moved on, for example after chats were locked or deleted.
     */
    static void epoch(long expected)throws Exception{if(expected!=AppState.epoch())throw new IOException(L10n.t("Operation cancelled after locking or deleting chats"));}

    /**
     * Only one marker is shown, in this priority: bytes, then location, then reply. Tapping it
     * drops both the reply target and the draft.
     */
    void draftStatus(){if(draftLabel==null)return;String text=draftBytes!=null?L10n.f("%@ · %lld bytes  ×",draftFilename,(long)draftBytes.length):draftLocation!=null?L10n.t("Location added  ×"):replyTo!=null?L10n.t("Reply to message  ×"):"";draftLabel.setText(text);draftLabel.setOnClickListener(view->{replyTo=null;clearDraft();});}
    /**
     * Zeroes the draft bytes before dropping them; the reply target is left as it is.
     */
    void clearDraft(){if(draftBytes!=null)Arrays.fill(draftBytes,(byte)0);draftBytes=null;draftFilename=null;draftKind=null;draftLocation=null;draftStatus();}
    void openAttachment(JSONObject message,JSONObject attachment){openAttachment(message,attachment,false);}
    void openAttachment(JSONObject message,JSONObject attachment,boolean export){openAttachment(message,attachment,export?1:0);}
    /**
     * Mode 0 previews, 1 exports and 2 saves a photo; voice messages are not exported or saved.
     * The message is marked read first. When the bytes arrive, they are used only if the room,
     * screen, epoch, generation and presentation are unchanged and the message is still live. The
     * finally block zeroes the bytes whenever present, once the media call has returned.
     */
    void openAttachment(JSONObject message,JSONObject attachment,int mode){if(attachment!=null&&mode!=0&&"voice".equals(attachment.optString("kind")))return;if(!resumed||!gateOpen||activeRoom==null||attachment==null)return;long epoch=AppState.epoch();int session=generation;MessagePresentation owner=presentation;try{JSONObject room=activeRoom;String id=message.getString("id");markReadNow(id);loadPersonalAttachment(room,id,true,(bytes,error)->{try{if(error instanceof CancellationException)return;if(error!=null){if(resumed&&gateOpen&&activeRoom==room&&epoch==AppState.epoch()&&session==generation&&owner==presentation)error(error);return;}JSONObject live=wires.get(id);if(bytes==null||!resumed||!gateOpen||activeRoom!=room||epoch!=AppState.epoch()||session!=generation||owner!=presentation||live==null||isDeleted(room,live)||Crypto.deadline(live)<=roomNow(room)){return;}previewMessageID=id;previewDeadline=Crypto.deadline(live);if(mediaTarget!=room)prepareMedia(room);if(mode==2&&attachment.has("imageType"))media.savePhoto(bytes,attachment.getString("filename"),previewDeadline,()->roomNow(room));else if(mode==1)media.export(bytes,attachment.getString("filename"),previewDeadline,()->roomNow(room));else media.preview(bytes,attachment,previewDeadline,()->roomNow(room));}catch(Exception e){error(e);}finally{if(bytes!=null)Arrays.fill(bytes,(byte)0);}});}catch(Exception e){error(e);} }
    /**
     * Results go to the first screen that can own them: the group screen, then the channel screen
     * (if it accepts the code), then the media controller.
     */
    @Override protected void onActivityResult(int requestCode,int resultCode,Intent data){super.onActivityResult(requestCode,resultCode,data);if(groupScreen!=null)groupScreen.onActivityResult(requestCode,resultCode,data);else if(channelScreen!=null&&channelScreen.onActivityResult(requestCode,resultCode,data))return;else if(media!=null)media.onActivityResult(requestCode,resultCode,data);}
    /**
     * Permission results are offered to the scanner, then the call screen, then the group screen
     * or media controller, stopping at the first that claims them.
     */
    @Override public void onRequestPermissionsResult(int requestCode,String[] permissions,int[] results){super.onRequestPermissionsResult(requestCode,permissions,results);if(qr==null||!qr.onRequestPermissionsResult(requestCode,results))if(callScreen==null||!callScreen.onRequestPermissionsResult(requestCode,permissions,results)){if(groupScreen!=null)groupScreen.onRequestPermissionsResult(requestCode,permissions,results);else if(media!=null)media.onRequestPermissionsResult(requestCode,permissions,results);}}
    /**
     * storeChanged first reloads the cached messages into wires. The status line shows loading
     * only for a visible refresh.
     */
    void refreshChat(boolean busyAfter){ if(activeRoom==null||syncStore==null)return; var room=activeRoom; String id=activeRoom.optString("id"); storeChanged(id,false); if(busyAfter)stat(L10n.t("Loading…")); syncStore.refresh(id,false,(ok,error)->{ if(activeRoom==room&&resumed&&gateOpen){ if(error!=null)error(error); else if(busyAfter)stat(""); } }); }
    /**
     * Also drops the reply bar reference, so updateReplyBar does nothing until chat() builds a new
     * bar.
     */
    void closePresentation(){ closeTransfers(); if(media!=null)media.onPause(); previewDeadline=0; previewMessageID=null; if(presentation!=null)presentation.close(); presentation=null; presentationRoom=null; replyBar=null; }
    /**
     * The presentation may act only while this exact room is open in the same epoch, no other
     * screen or dialog covers it and the window has focus.
     */
    MessagePresentation makePresentation(JSONObject room,long epoch){ return new MessagePresentation(this,new MessagePresentation.Host(){ public boolean active(){return resumed&&gateOpen&&callbackUI&&activeRoom==room&&epoch==AppState.epoch()&&callScreen==null&&groupScreen==null&&channelScreen==null&&callsContacts==null&&dialogCount==0&&hasWindowFocus();}
     // Expired or deleted messages look absent to the presentation.
     public JSONObject wire(String id){ try{ if(activeRoom!=room||epoch!=AppState.epoch())return null; JSONObject wire=wires.get(id); return wire!=null&&!isDeleted(room,wire)&&Crypto.deadline(wire)>roomNow(room)?wire:null; }catch(Exception e){return null;} }
     // Bodies are decrypted on demand at the room's current time and are not cached here.
     public JSONObject body(String id){ try{ JSONObject wire=wire(id); return wire==null?null:Crypto.open(room,wire,roomNow(room)); }catch(Exception e){return null;} }
     public long now(){return roomNow(room);} public void actions(String id){ JSONObject wire=wire(id), body=body(id); if(wire!=null&&body!=null)messageActions(wire,body); }
     public void savePhoto(String id){ JSONObject wire=wire(id), body=body(id); if(wire!=null&&body!=null)openAttachment(wire,body.optJSONObject("attachment"),2); }
     public void export(String id){ JSONObject wire=wire(id), body=body(id); if(wire!=null&&body!=null)openAttachment(wire,body.optJSONObject("attachment"),true); }
     public void open(String id){ JSONObject wire=wire(id), body=body(id); if(wire!=null&&body!=null)openAttachment(wire,body.optJSONObject("attachment")); }
     public void reply(String id){ selectReply(id); }
     // Scrolls the replied-to bubble into view 20 dp below the top and dims it for 400 ms as a
     // highlight.
     public void jump(String id){ View view=bubbles.get(id); if(view==null||wire(id)==null)return; chatScroll.smoothScrollTo(0,Math.max(0,view.getTop()-dp(20))); view.setAlpha(.55f); handler.postDelayed(()->view.setAlpha(1),400); }
     public void viewed(String id){try{markReadNow(id);}catch(Exception e){MainActivity.this.error(e);}} public void loadAttachment(String id,MessagePresentation.BytesCallback callback){loadPersonalAttachment(room,id,callback);} public void error(String text){if(active())info(text==null?L10n.t("Unable to open the message"):text);} }); }
    /**
     * Progress dialogs are closed and handles cancelled by iterating over copies of the sets,
     * because their callbacks remove entries.
     */
    void closeTransfers(){for(SecureTransferProgress progress:new ArrayList<>(transferDialogs))progress.close();transferDialogs.clear();for(AttachmentTransfer.Handle handle:new ArrayList<>(personalTransfers))handle.cancel();personalTransfers.clear();transferMessages.clear();}
    /**
     * A download stays current only while its room is open and its message is still cached, not
     * deleted and not expired.
     */
    boolean attachmentCurrent(JSONObject room,String id){try{JSONObject wire=wires.get(id);return activeRoom==room&&wire!=null&&!isDeleted(room,wire)&&Crypto.deadline(wire)>roomNow(room);}catch(Exception e){return false;}}
    void loadPersonalAttachment(JSONObject room,String id,MessagePresentation.BytesCallback callback){loadPersonalAttachment(room,id,false,callback);}
    /**
     * The room and wire are copied, so the background download decrypts snapshots that the UI
     * thread may keep changing. The current check is built from the values at start and combined
     * with attachmentCurrent, so a deletion or expiry during the download cancels delivery. Any
     * failure before the download starts reaches the callback synchronously.
     */
    void loadPersonalAttachment(JSONObject room,String id,boolean visible,MessagePresentation.BytesCallback callback){ try{ if(!resumed||!gateOpen||activeRoom!=room)throw new CancellationException(); JSONObject wire=wires.get(id); if(wire==null||isDeleted(room,wire)||Crypto.deadline(wire)<=roomNow(room))throw new Exception(L10n.t("The message was deleted or expired")); JSONObject roomCopy=new JSONObject(room.toString()),wireCopy=new JSONObject(wire.toString()); JSONObject attachment=Crypto.open(roomCopy,wireCopy,roomNow(room)).getJSONObject("attachment"); long epoch=AppState.epoch(); int session=generation; MessagePresentation owner=presentation; BooleanSupplier current=()->resumed&&gateOpen&&activeRoom==room&&epoch==AppState.epoch()&&generation==session&&presentation==owner&&callScreen==null&&attachmentCurrent(room,id); SecureTransferProgress progress=visible?new SecureTransferProgress(this,L10n.t("Loading…"),current):null; AttachmentTransfer.Handle handle=progress==null?new AttachmentTransfer.Handle():progress.handle; personalTransfers.add(handle); transferMessages.put(handle,id); if(progress!=null)transferDialogs.add(progress);
      worker.execute(new PersonalAttachmentDownload(this,handle,roomCopy,wireCopy,attachment,progress,room,callback,current));
    }catch(Exception e){callback.complete(null,e);} }
    /**
     * Runs on the worker. The handle is checked before and after the work so a cancel stops the
     * task, and the downloaded ciphertext is zeroed right after decryption. Decryption uses the
     * later of the room clock and the server time reported by the download, for example max(1_000,
     * 1_200) = 1_200. On any failure the decrypted bytes are zeroed and the error is kept for
     * delivery.
     */
    static void downloadPersonalAttachment(MainActivity activity,AttachmentTransfer.Handle handle,JSONObject roomCopy,JSONObject wireCopy,JSONObject attachment,SecureTransferProgress progress,JSONObject room,MessagePresentation.BytesCallback callback,BooleanSupplier current){ byte[] bytes=null; Exception failure=null; try{ handle.check(); AttachmentTransfer.Download download=AttachmentTransfer.download(roomCopy,wireCopy,attachment,progress==null?null:progress.progress(),handle); try{bytes=AttachmentCrypto.open(roomCopy,wireCopy,attachment,download.bytes,Math.max(activity.roomNow(room),download.serverNow));}finally{Arrays.fill(download.bytes,(byte)0);} handle.check(); }catch(Exception e){ if(bytes!=null)Arrays.fill(bytes,(byte)0); bytes=null; failure=e; }
        // Effectively final copies, so the lambdas below can capture them.
        byte[] result=bytes; Exception failed=failure;
        // Decrypted bytes are wiped whenever they are not handed to the callback.
        Runnable cancel=()->{activity.personalTransfers.remove(handle);activity.transferMessages.remove(handle);if(progress!=null)activity.transferDialogs.remove(progress);if(result!=null)Arrays.fill(result,(byte)0);callback.complete(null,new CancellationException());};
        // deliver removes the bookkeeping and hands over the bytes or the error only if the handle
        // was not cancelled and the screen is still current; otherwise the cancel path runs.
        Runnable deliver=()->{activity.personalTransfers.remove(handle);activity.transferMessages.remove(handle);if(progress!=null)activity.transferDialogs.remove(progress);if(!handle.cancelled&&current.getAsBoolean()){callback.complete(result,failed);return;}cancel.run();};
        // With a progress dialog, that dialog decides between deliver and cancel; without one,
        // delivery is posted straight to the UI thread.
        if(progress!=null)progress.deliver(deliver,cancel); else activity.runOnUiThread(deliver); }
    /**
     * Only incoming afterRead messages with no view record start a read timer, and opening the
     * message verifies it first. viewedAt is never earlier than creation: createdAt 1_000, now
     * 5_000 and ttlMs 30_000 give viewedAt 5_000 and readExpiresAt 35_000. The record is kept
     * until the message's expiresAt, when save() prunes it, and sent=false leaves it for
     * markVisible to report.
     */
    void markReadNow(String id)throws Exception{ if(!resumed||!gateOpen||activeRoom==null)return; JSONObject wire=wires.get(id); JSONObject room=activeRoom; if(wire==null||isDeleted(room,wire)||Crypto.deadline(wire)<=roomNow(room))return; Crypto.open(room,wire,roomNow(room)); if(!wire.getString("sender").equals(room.getString("role"))&&"afterRead".equals(wire.optString("expiryMode"))){ String key=viewKey(room,wire); if(!localViews().has(key)&&(!wire.has("viewedAt")||wire.isNull("viewedAt"))){ long viewedAt=Math.max(wire.getLong("createdAt"),roomNow(room)); localViews().put(key,new JSONObject().put("viewedAt",viewedAt).put("readExpiresAt",viewedAt+wire.getLong("ttlMs")).put("sent",false).put("retentionDeadline",wire.getLong("expiresAt"))); applyLocalView(room,wire); save(); } } }

    /**
     * Only a message that is currently in the cache can be chosen as a reply target.
     */
    void selectReply(String id){ if(!resumed||!gateOpen||!wires.containsKey(id))return; replyTo=id; updateReplyBar(); if(composer!=null)composer.requestFocus(); }
    /**
     * The bar's tag holds the last marker, so an unchanged reply does not rebuild views on every
     * tick.
     */
    void updateReplyBar(){ if(replyBar==null||!resumed||!gateOpen)return; String marker; if(replyTo!=null){ JSONObject body=null; try{JSONObject wire=wires.get(replyTo); if(wire!=null&&!isDeleted(activeRoom,wire))body=Crypto.open(activeRoom,wire,roomNow(activeRoom));}catch(Exception ignored){} marker="↪ "+MessagePresentationState.summary(body); }else marker=""; if(marker.equals(replyBar.getTag()))return; replyBar.setTag(marker); replyBar.removeAllViews(); if(replyTo==null)return; label(replyBar,marker,13,MUTED); button(replyBar,L10n.t("Cancel reply"),()->{replyTo=null;updateReplyBar();draftStatus();}); }
    /**
     * Keeps the reader at the bottom if they were within 80 dp of it; otherwise their scroll
     * offset is restored after layout. Deleted and expired messages are skipped, and a message
     * that fails to open shows a placeholder line instead.
     */
    void renderMessages(){ if(chatMessages==null||activeRoom==null||!resumed||!gateOpen||!callbackUI||presentation==null)return; boolean bottom=chatScroll.getChildCount()==0||chatScroll.getChildAt(0).getHeight()-chatScroll.getScrollY()-chatScroll.getHeight()<dp(80); int y=chatScroll.getScrollY(); presentation.beginRender(); chatMessages.removeAllViews(); bubbles.clear(); for(JSONObject wire:wires.values())try{ if(isDeleted(activeRoom,wire)||Crypto.deadline(wire)<=roomNow(activeRoom))continue; JSONObject opened=Crypto.open(activeRoom,wire,roomNow(activeRoom)); View bubble=presentation.bind(wire.getString("id"),opened,wire.getString("sender").equals(activeRoom.getString("role"))); chatMessages.addView(bubble); bubbles.put(wire.getString("id"),bubble);}catch(Exception e){label(chatMessages,L10n.t("The message failed verification or expired"),13,MUTED);} if(wires.isEmpty())label(chatMessages,L10n.t("Your conversation starts here"),16,MUTED); updateReplyBar(); boolean stickBottom=bottom; chatScroll.post(()->{ if(stickBottom)chatScroll.fullScroll(View.FOCUS_DOWN); else chatScroll.scrollTo(0,y); }); }
    /**
     * Drops expired messages from the cache, along with any whose deadline cannot be read. It
     * cancels downloads for messages no longer cached, then expires the ratchet and re-renders if
     * anything changed.
     */
    void expireMessages(){ boolean changed=false; Iterator<JSONObject> iterator=wires.values().iterator(); while(iterator.hasNext())try{if(Crypto.deadline(iterator.next())<=roomNow(activeRoom)){iterator.remove();changed=true;}}catch(Exception e){iterator.remove();changed=true;} for(Map.Entry<AttachmentTransfer.Handle,String> entry:new ArrayList<>(transferMessages.entrySet()))if(!wires.containsKey(entry.getValue()))entry.getKey().cancel(); if(changed){ try{AppState.expireRatchet(activeRoom,roomNow(activeRoom));}catch(Exception e){error(e);} renderMessages(); } }
    /**
     * Both maps are created on first use. viewKey joins the room id and the message id with a
     * colon, the format that save() and forgetRoom depend on.
     */
    JSONObject localViews()throws Exception{JSONObject value=state.optJSONObject("localViews");if(value==null){value=new JSONObject();state.put("localViews",value);}return value;} String viewKey(JSONObject room,JSONObject message)throws Exception{return room.getString("id")+":"+message.getString("id");}
    /**
     * A local view overrides the message's view time when the message has none or has a later one,
     * so the earliest known view sets the expiry.
     */
    void applyLocalView(JSONObject room,JSONObject message)throws Exception{JSONObject view=localViews().optJSONObject(viewKey(room,message));if(view!=null&&(!message.has("viewedAt")||message.isNull("viewedAt")||view.getLong("viewedAt")<message.getLong("viewedAt")))message.put("viewedAt",view.getLong("viewedAt")).put("readExpiresAt",view.getLong("readExpiresAt"));}
    /**
     * A message counts as deleted while its key remains in deletions; save() removes keys once
     * their deadline has passed.
     */
    JSONObject deletions()throws Exception{JSONObject value=state.optJSONObject("deletions");if(value==null){value=new JSONObject();state.put("deletions",value);}return value;} boolean isDeleted(JSONObject room,JSONObject message)throws Exception{return deletions().has(viewKey(room,message));}
    /**
     * Records a view reported by the server as already sent, keeping the earlier time if a view is
     * already stored.
     */
    void observeWire(JSONObject room,JSONObject message)throws Exception{Crypto.timing(message);if(message.has("viewedAt")&&!message.isNull("viewedAt")){String key=viewKey(room,message);JSONObject existing=localViews().optJSONObject(key);long viewedAt=message.getLong("viewedAt");if(existing==null||viewedAt<existing.getLong("viewedAt"))localViews().put(key,new JSONObject().put("viewedAt",viewedAt).put("readExpiresAt",message.getLong("readExpiresAt")).put("sent",true).put("retentionDeadline",message.getLong("expiresAt")));}}
    /**
     * A receipt may refer to a cached message or to one in the same batch. A copy is given the
     * receipt's times, so the original wire is left untouched.
     */
    void observeReceipts(JSONObject room,JSONArray receipts,JSONArray messages)throws Exception{Map<String,JSONObject> map=new HashMap<>(wires);for(int i=0;i<messages.length();i++){JSONObject message=messages.getJSONObject(i);map.put(message.getString("id"),message);}for(int i=0;i<receipts.length();i++){JSONObject receipt=receipts.getJSONObject(i);JSONObject wire=map.get(receipt.getString("id"));if(wire!=null){JSONObject copy=new JSONObject(wire.toString());copy.put("viewedAt",receipt.getLong("viewedAt")).put("readExpiresAt",receipt.getLong("readExpiresAt"));observeWire(room,copy);}}}
    /**
     * Entries are checked and recorded one by one: a 16-byte id, deletedAt not negative and at
     * most 5 s ahead of the room clock, and expiresAt after deletedAt by at most 608_400_000 ms. A
     * bad entry throws, and the entries before it in the batch stay recorded.
     */
    void observeDeletions(JSONObject room,JSONArray entries)throws Exception{for(int i=0;i<entries.length();i++){JSONObject value=entries.getJSONObject(i);long deleted=value.getLong("deletedAt"),deadline=value.getLong("expiresAt");if(Crypto.dec(value.getString("id")).length!=16||deleted<0||deleted>roomNow(room)+5000||deadline<=deleted||deadline-deleted>608_400_000L)throw new SecurityException(L10n.t("Invalid deletion"));deletions().put(room.getString("id")+":"+value.getString("id"),deadline);}}

    /**
     * Starts read timers for incoming afterRead messages whose bubble is at least partly on
     * screen, but only while the window has focus and no dialog is open. State is saved once if
     * anything changed.
     */
    void captureVisible(){ if(activeRoom==null||!resumed||!hasWindowFocus()||dialogCount>0)return; JSONObject room=activeRoom; try{ boolean changed=false; for(JSONObject wire:wires.values()){ String key=viewKey(room,wire); View bubble=bubbles.get(wire.getString("id")); if(!wire.getString("sender").equals(room.getString("role"))&&"afterRead".equals(wire.optString("expiryMode"))&&localViews().optJSONObject(key)==null&&(!wire.has("viewedAt")||wire.isNull("viewedAt"))&&bubble!=null&&bubble.getGlobalVisibleRect(new Rect())){ long viewedAt=Math.max(wire.getLong("createdAt"),roomNow(room)); localViews().put(key,new JSONObject().put("viewedAt",viewedAt).put("readExpiresAt",viewedAt+wire.getLong("ttlMs")).put("sent",false).put("retentionDeadline",wire.getLong("expiresAt"))); applyLocalView(room,wire); changed=true; }} if(changed)save(); }catch(Exception e){error(e);} }
    /**
     * Reports one unsent local view of the open room per call. A 404 or 410 reply means the
     * message is gone, and the view is still marked sent. A server wire returned for the open room
     * replaces the cached one if it is still live.
     */
    void markVisible(){ if(activeRoom==null||!resumed||busy)return; try{ var room=activeRoom; Iterator<String> keys=localViews().keys(); while(keys.hasNext()){String key=keys.next(); if(!key.startsWith(room.getString("id")+":"))continue; String messageID=key.substring(key.indexOf(':')+1); JSONObject view=localViews().getJSONObject(key); if(view.optBoolean("sent")||viewInFlight.contains(messageID))continue; viewInFlight.add(messageID); long viewedAt=view.getLong("viewedAt"); async("",()->{try{return relay.room(room,"/messages/"+messageID+"/view","POST",new JSONObject().put("viewedAt",viewedAt));}catch(Relay.HttpError e){if(e.status==404||e.status==410)return new JSONObject().put("gone",true);throw e;}},result->{viewInFlight.remove(messageID); JSONObject local=localViews().optJSONObject(key); if(local!=null)local.put("sent",true); save(); if(activeRoom==room&&!result.optBoolean("gone")){observeWire(room,result);applyLocalView(room,result); if(!isDeleted(room,result)&&Crypto.deadline(result)>roomNow(room))wires.put(messageID,result); if(resumed)renderMessages();}}); break; }
    }catch(Exception e){error(e);} }

    /**
     * The item list depends on whether the message has a location, so index 2 opens the location
     * only then and otherwise deletes. Every choice first rechecks that the message is still
     * cached, not deleted and not expired. Copied text gets a timeout of at most 60 s or the
     * message's remaining life, whichever is shorter: with 20 s left, it is 20_000 ms.
     */
    void messageActions(JSONObject wire,JSONObject body){String[]choices=body.has("location")?new String[]{L10n.t("Answer"),L10n.t("Copy text"),L10n.t("Open location"),L10n.t("Delete for both")}:new String[]{L10n.t("Answer"),L10n.t("Copy text"),L10n.t("Delete for both")};dialog(new AlertDialog.Builder(this).setTitle(L10n.t("Message")).setItems(choices,(dialog,choice)->{try{if(!resumed||!gateOpen||activeRoom==null||!wires.containsKey(wire.getString("id"))||isDeleted(activeRoom,wire)||Crypto.deadline(wire)<=roomNow(activeRoom))return;if(choice==0)selectReply(wire.getString("id"));else if(choice==1)SensitiveClipboard.copy(this,body.getString("text"),Math.min(60_000,Math.max(0,Crypto.deadline(wire)-roomNow(activeRoom))));else if(body.has("location")&&choice==2){JSONObject location=body.getJSONObject("location");MediaController.validateLocation(location);String uri="geo:"+location.getDouble("latitude")+","+location.getDouble("longitude")+"?q="+location.getDouble("latitude")+","+location.getDouble("longitude");startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(uri)));}else deleteDialog(wire);}catch(Exception e){error(e);}}).setNegativeButton(L10n.t("Cancel"),null).create());}
    /**
     * Removes the room and every entry keyed to it in the four maps: "id:…" keys, "personal:id"
     * and "personal:id:…". If it is the open room, the chat session, media and any call are torn
     * down as well. Sync then restarts from the reduced room list.
     */
    void forgetRoom(JSONObject room)throws Exception{pauseSync();closePresentation();String id=room.getString("id");AppState.invalidate();ClockRegistry.SHARED.remove(ClockRegistry.room(room,false));if(groupScreen!=null){groupScreen.close();groupScreen=null;}if(channelScreen!=null){channelScreen.close();channelScreen=null;}JSONArray rooms=state.getJSONArray("rooms");for(int i=rooms.length()-1;i>=0;i--)if(id.equals(rooms.getJSONObject(i).optString("id")))rooms.remove(i);for(String map:new String[]{"localViews","deletions","personalOutbox","personalDeletes"}){JSONObject values=state.optJSONObject(map);if(values==null)continue;ArrayList<String> keys=new ArrayList<>();Iterator<String> iterator=values.keys();while(iterator.hasNext()){String key=iterator.next();if(key.startsWith(id+":")||key.equals("personal:"+id)||key.startsWith("personal:"+id+":"))keys.add(key);}for(String key:keys)values.remove(key);}if(activeRoom!=null&&id.equals(activeRoom.optString("id"))){activeRoom=null;composerDraft="";composerDraftRoom=null;replyTo=null;mediaTarget=null;wires.clear();clearDraft();if(media!=null)media.close();if(callScreen!=null)callScreen.close();callScreen=null;}save();if(resumed&&gateOpen)maintainSync();}
    /**
     * A local name may be 1 to 100 UTF-16 units long, unlike the alias, whose limit counts code
     * points.
     */
    void contactActions(JSONObject room){dialog(new AlertDialog.Builder(this).setTitle(room.optString("name",L10n.t("Contact"))).setItems(new String[]{L10n.t("Name on my device"),L10n.t("Delete contact from device")},(dialog,choice)->{AlertDialog.Builder next;if(choice==0){EditText name=new EditText(this);name.setText(room.optString("name",""));next=new AlertDialog.Builder(this).setTitle(L10n.t("Contact name")).setView(name).setNegativeButton(L10n.t("Cancel"),null).setPositiveButton(L10n.t("Save"),(saved,ignored)->{try{String value=name.getText().toString().trim();if(value.isEmpty()||value.length()>100)throw new Exception(L10n.t("Enter a name of up to 100 characters"));room.put("name",value);save();home();}catch(Exception error){error(error);}});}else next=new AlertDialog.Builder(this).setTitle(L10n.t("Delete this contact and its keys?")).setMessage(L10n.t("Access to this chat will be lost on this device. Your contact’s data and external copies remain. A new conversation will require a new invitation.")).setNegativeButton(L10n.t("Cancel"),null).setPositiveButton(L10n.t("Delete"),(saved,ignored)->{try{forgetRoom(room);save();home();}catch(Exception error){error(error);}});dialog(next.create());}).setNegativeButton(L10n.t("Cancel"),null).create());}
    /**
     * The delete is queued and saved before the message leaves the cache, so it survives a failed
     * send, and an open preview of the message is closed.
     */
    void deleteDialog(JSONObject wire){JSONObject room=activeRoom;dialog(new AlertDialog.Builder(this).setTitle(L10n.t("Delete this message for both participants?")).setMessage(L10n.t("It will disappear locally immediately. Deletion on the other device occurs when it connects to the server. External copies remain.")).setNegativeButton(L10n.t("Cancel"),null).setPositiveButton(L10n.t("Delete"),(dialog,which)->{try{PersonalOutbox.queueDelete(state,room,wire);save();wires.remove(wire.getString("id"));if(previewMessageID!=null&&previewMessageID.equals(wire.getString("id"))){media.onPause();if(attachmentChooser!=null)attachmentChooser.dismiss();}renderMessages();syncDeletes();}catch(Exception e){error(e);}}).create());}

    /**
     * Sync runs only while the activity is resumed, loaded and gated open, and not behind a
     * full-screen call.
     */
    boolean syncActive(){return resumed&&loaded&&gateOpen&&(callScreen==null||callScreen.isMinimized());}
    /**
     * Sync works in two layers: syncStore keeps messages per room and reports changes and
     * closures, while eventSync watches sources and asks syncStore to refresh one when it changes.
     * After a personal room refreshes with no call screen open, an incoming-call lookup runs; with
     * a call screen open, the room is queued in deferredIncoming instead. A heartbeat also
     * triggers runAuxiliary while it is still current.
     */
    void initForegroundSync(){ callDiscovery.externalMode(); syncStore=new ForegroundSyncStore(new ForegroundSyncStore.Host(){public JSONObject state(){return state;}public boolean active(){return syncActive();}public void persist()throws Exception{save();}public void postMain(Runnable action){runOnUiThread(action);}public void changed(String id,boolean group){storeChanged(id,group);}public void closed(String id,boolean group){remoteRoomClosed(id,group);}}); eventSync=new ForegroundEventSync(new ForegroundEventSync.Host(){public boolean active(){return syncActive();}public List<ForegroundEventSync.Source> snapshot()throws Exception{return syncSources();}public void changed(ForegroundEventSync.Source source,ForegroundEventSync.Done done){syncStore.refresh(source.id,source.group,(ok,error)->{if(!ok){done.complete(false);return;}if(!source.group&&callScreen==null&&syncActive()){try{JSONObject room=sourceRoom(source);if(room==null){done.complete(false);return;}callDiscovery.lookup(room,done::complete);}catch(Exception e){done.complete(false);}}else{if(!source.group&&callScreen!=null)deferredIncoming.add(source.id);done.complete(true);}});}public void closed(ForegroundEventSync.Source source)throws Exception{JSONObject room=sourceRoom(source);if(room!=null)syncStore.remoteClosed(new JSONObject(room.toString()),source.group);}public void directory(ForegroundEventSync.Done done){refreshDirectory(done);}public void heartbeat(List<ForegroundEventSync.Source> ignored,ForegroundEventSync.Done done){long generation=syncStore.generation;long epoch=AppState.epoch();syncStore.heartbeat((ok,error)->{done.complete(ok);if(syncCurrent(generation,epoch))runAuxiliary();});}public void managed(ForegroundEventSync.Source source,boolean managed){String key=ForegroundSyncStore.key(source.id,source.group);if(managed)eventManaged.add(key);else eventManaged.remove(key);}public void observed(ForegroundEventSync.Source source,long serverTime){try{JSONObject room=sourceRoom(source);if(room!=null)Relay.observe(room,source.group,serverTime);}catch(Exception ignored){}}}); }
    /**
     * Skips groups still being created and personal rooms missing a secret (or ratchet) or role.
     */
    List<ForegroundEventSync.Source> syncSources()throws Exception{ArrayList<ForegroundEventSync.Source>sources=new ArrayList<>();for(boolean group:new boolean[]{false,true}){JSONArray array=state.optJSONArray(group?"groups":"rooms");if(array==null)continue;for(int i=0;i<array.length();i++){JSONObject room=array.getJSONObject(i);if(group&&room.optBoolean("creationPending"))continue;if(!group&&(!room.has("secret")&&!room.has("ratchet")||!room.has("role")))continue;sources.add(group?ForegroundEventSync.Source.group(room):ForegroundEventSync.Source.personal(room));}}return sources;}
    /**
     * Returns the stored room only if its endpoint and token still match the source, so events
     * from an outdated source are ignored.
     */
    JSONObject sourceRoom(ForegroundEventSync.Source source)throws Exception{JSONObject room=ForegroundSyncStore.find(state,source.id,source.group);if(room==null)return null;ForegroundEventSync.Source current=source.group?ForegroundEventSync.Source.group(room):ForegroundEventSync.Source.personal(room);return current.endpoint.equals(source.endpoint)&&current.token.equals(source.token)?room:null;}
    /**
     * Clearing the signature makes the next maintainSync restart event sync from scratch.
     */
    void pauseSync(){deferredIncoming.clear();deferredLookup=false;if(callDiscovery!=null)callDiscovery.pause();if(eventSync!=null)eventSync.pause();if(syncStore!=null)syncStore.clear();syncSignature="";eventManaged.clear();directoryCache=null;auxiliaryRunning=false;fallbackRunning=false;syncEpoch=-1;}
    /**
     * Called from tick. Once a second, or right after a pause, it hashes the sorted sources
     * together with the epoch, and restarts event sync and call discovery when the hash changes.
     * Every 3 s it refreshes one source that the event stream does not cover, round-robin: with
     * three sources and fallbackIndex 4, it starts at index 1. A successful personal refresh is
     * followed by a check for an incoming call.
     */
    void maintainSync(){ if(eventSync==null)return; if(!syncActive()){if(!syncSignature.isEmpty())pauseSync();return;} try{ long now=SystemClock.elapsedRealtime(); if(now-lastSignatureCheck>=1000||syncSignature.isEmpty()){lastSignatureCheck=now; ArrayList<String>values=new ArrayList<>(); for(ForegroundEventSync.Source source:syncSources())values.add(source.endpoint+"|"+source.key()+"|"+source.token); Collections.sort(values); String next=Crypto.hash(values.toString()+AppState.epoch()); if(!next.equals(syncSignature)){syncSignature=next; syncEpoch=AppState.epoch(); eventManaged.clear(); eventSync.restart(); callDiscovery.start();}} runAuxiliary(); drainDeferredCalls(); if(now-lastFallback>=3000&&!fallbackRunning){ lastFallback=now; List<ForegroundEventSync.Source>sources=syncSources(); for(int offset=0;offset<sources.size();offset++){ ForegroundEventSync.Source source=sources.get(Math.floorMod(fallbackIndex++,sources.size())); if(eventManaged.contains(ForegroundSyncStore.key(source.id,source.group)))continue; fallbackRunning=true; long epoch=AppState.epoch(),generation=syncStore.generation; syncStore.refresh(source.id,source.group,(ok,error)->{ if(!syncCurrent(generation,epoch))return; fallbackRunning=false; if(ok&&epoch==AppState.epoch()&&!source.group&&callScreen==null&&syncActive())try{JSONObject room=sourceRoom(source); if(room!=null)callDiscovery.lookup(room,ignored->{});}catch(Exception ignored){} }); return; } } }catch(Exception e){error(e);} }
    /**
     * Looks up one queued room at a time, at most once a second. A room leaves the queue only when
     * a call was found or the room no longer exists, and a result from an earlier discovery
     * generation is ignored.
     */
    void drainDeferredCalls(){ if(!syncActive()||callScreen!=null||callDiscovery==null||deferredLookup||deferredIncoming.isEmpty()||SystemClock.elapsedRealtime()-lastDeferredLookup<1000)return; lastDeferredLookup=SystemClock.elapsedRealtime(); String id=deferredIncoming.iterator().next(); try{JSONObject room=ForegroundSyncStore.find(state,id,false); if(room==null){deferredIncoming.remove(id);return;} deferredLookup=true; long generation=callDiscovery.generation; callDiscovery.lookup(room,found->{ if(generation!=callDiscovery.generation)return; deferredLookup=false; if(found)deferredIncoming.remove(id); });}catch(Exception e){deferredLookup=false;} }
    /**
     * True only if sync is still active and neither the store generation nor the storage epoch has
     * changed since the operation began.
     */
    boolean syncCurrent(long generation,long epoch){return syncActive()&&syncStore!=null&&syncStore.generation==generation&&AppState.epoch()==epoch;}
    /**
     * At most every 10 s: a heartbeat followed by auxiliary work, with the running flag cleared
     * when the auxiliary step finishes in the same generation. It also refreshes one group that is
     * still being created, rotating through the groups.
     */
    void runAuxiliary(){ long now=SystemClock.elapsedRealtime(); if(!syncActive()||auxiliaryRunning||now-lastAuxiliary<10_000)return; lastAuxiliary=now; auxiliaryRunning=true; long generation=syncStore.generation,epoch=AppState.epoch(); syncStore.heartbeat((ok,error)->{ if(!syncCurrent(generation,epoch))return; syncStore.auxiliary((okAux,errorAux)->{ if(syncCurrent(generation,epoch))auxiliaryRunning=false; }); }); try{ JSONArray groups=state.optJSONArray("groups"); if(groups!=null)for(int i=0;i<groups.length();i++){ JSONObject group=groups.getJSONObject(Math.floorMod(creationIndex++,groups.length())); if(group.optBoolean("creationPending")){syncStore.refresh(group.getString("id"),true,(ok,error)->{});break;} } }catch(Exception ignored){} }
    /**
     * Fetches the channel directory on the worker; the result is cached and passed on only if sync
     * is still current.
     */
    void refreshDirectory(ForegroundEventSync.Done done){ long epoch=AppState.epoch(),generation=syncStore.generation; worker.execute(()->{ try{ JSONArray directory=new ChannelRepository().directory(); runOnUiThread(()->{ boolean current=syncActive()&&epoch==AppState.epoch()&&generation==syncStore.generation; if(current){directoryCache=directory; if(channelScreen!=null)channelScreen.acceptDirectory(directory);} done.complete(current); }); }catch(Exception e){ runOnUiThread(()->done.complete(false)); } }); }
    /**
     * Group screens share this activity's sync store and its event-managed set.
     */
    void configureGroup(){groupScreen.onLayout=this::attachCallBar;groupScreen.mediaAllowed=()->callScreen==null;groupScreen.syncStore=syncStore;groupScreen.onRemoteClosure=id->remoteRoomClosed(id,true);groupScreen.eventManaged=id->eventManaged.contains(ForegroundSyncStore.key(id,true));}
    /**
     * A cached directory is handed over at once, so the channel screen need not wait for the next
     * fetch.
     */
    void configureChannel(){channelScreen.onLayout=this::attachCallBar;if(directoryCache!=null)channelScreen.acceptDirectory(directoryCache);}
    /**
     * For the open personal room, the cache is replaced with the store's messages and re-rendered
     * only when their serialized form has changed.
     */
    void storeChanged(String id,boolean group){ if(!syncActive())return; try{ if(group&&groupScreen!=null)groupScreen.storeChanged(id); if(!group&&activeRoom!=null&&id.equals(activeRoom.optString("id"))){ JSONArray messages=syncStore.messages(id,false); String before=new JSONArray(wires.values()).toString(); wires.clear(); for(int i=0;i<messages.length();i++){JSONObject message=messages.getJSONObject(i); wires.put(message.getString("id"),message);} if(!before.equals(messages.toString()))renderMessages(); } renderHomeList(); }catch(Exception e){error(e);} }
    /**
     * Any remote closure resets the whole session, not only the closed room: sync, screens, calls
     * and drafts are dropped. The composer draft is cleared only when the open room is the closed
     * one.
     */
    void remoteRoomClosed(String id,boolean group){ pauseSync(); AppState.invalidate(); generation++; busy=false; closePresentation(); dismissDialogs(); rememberComposerDraft(); if(preparedSend!=null){preparedSend.clear();preparedSend=null;} if(groupScreen!=null){groupScreen.close();groupScreen=null;} if(channelScreen!=null){channelScreen.close();channelScreen=null;} if(callsContacts!=null){callsContacts.close();callsContacts=null;} if(callScreen!=null){callScreen.close();callScreen=null;} if(activeRoom!=null&&id.equals(activeRoom.optString("id"))){activeRoom=null;composerDraft="";composerDraftRoom=null;} mediaTarget=null; clearDraft(); wires.clear(); bubbles.clear(); if(syncActive()){home();maintainSync();} }
    /**
     * The preview is the summary of the newest cached message, decrypted with group or personal
     * keys at the room clock.
     */
    JSONObject conversationSummary(String id,boolean group)throws Exception{JSONObject summary=syncStore==null?new JSONObject():syncStore.summary(id,group);if(syncStore!=null){JSONArray messages=syncStore.messages(id,group);if(messages.length()>0){JSONObject room=ForegroundSyncStore.find(state,id,group);JSONObject wire=messages.getJSONObject(messages.length()-1);summary.put("preview",MessagePresentationState.summary(group?GroupCrypto.open(room,wire,Relay.now(room,true)):Crypto.open(room,wire,Relay.now(room,false))));}}return summary;}
    /**
     * Renders only while home is the visible screen. A row shows the name, an unread count only
     * for cached data, a group marker and a preview line, and the scroll position is restored
     * after layout. Pending invitations are listed only for an empty query under the All filter.
     */
    void renderHomeList(){ if(homeList==null||!homeList.isAttachedToWindow()||!syncActive()||activeRoom!=null||activePending!=null||groupScreen!=null||channelScreen!=null||callsContacts!=null)return; try{View scroll=(View)homeList.getParent();int y=scroll.getScrollY();homeList.removeAllViews();List<ConversationRows.Row>rows=ConversationRows.build(state,this::conversationSummary,homeQuery,homeFilter);for(ConversationRows.Row row:rows){Button button=button(homeList,row.name+(row.unread>0&&row.cached?" · "+row.unread:"")+(row.group?" · "+L10n.t("Group"):"")+(row.preview.isEmpty()?"":"\n"+row.preview),()->{try{if(row.group)openGroup(row.id);else{JSONObject room=ForegroundSyncStore.find(state,row.id,false);if(room==null)return;activeRoom=room;activePending=null;generation++;wires.clear();chat();refreshChat(true);}}catch(Exception e){error(e);}});button.setSingleLine(false);button.setMaxLines(2);if(!row.group)button.setOnLongClickListener(view->{try{JSONObject room=ForegroundSyncStore.find(state,row.id,false);if(room!=null)contactActions(room);}catch(Exception e){error(e);}return true;});}if(rows.isEmpty())label(homeList,L10n.t("No results"),16,MUTED);JSONArray pendingRooms=state.optJSONArray("pending");if(pendingRooms!=null&&homeQuery.isEmpty()&&homeFilter.equals("all"))for(int i=0;i<pendingRooms.length();i++){JSONObject pending=pendingRooms.getJSONObject(i);button(homeList,L10n.t("Invitation"),()->{activePending=pending;activeRoom=null;candidates=new JSONArray();generation++;pending();refreshPending(true);});}homeList.post(()->{if(scroll instanceof ScrollView)scroll.scrollTo(0,y);});}catch(Exception e){error(e);} }
    /**
     * Opens the group screen and then the given group.
     */
    void openGroup(String id){groupScreen=new GroupScreen(this,state,relay,()->{try{save();}catch(Exception e){throw new RuntimeException(e);}},()->{groupScreen=null;if(gateOpen)home();});configureGroup();groupScreen.show();groupScreen.open(id);}

    /**
     * Every 200 ms, AndroidPush.update and sync upkeep run first. Then, while the UI is visible
     * and not behind a full-screen call, tick handles preview expiry, the invitation countdown,
     * message expiry, view capture and the reply bar, and retries a waiting link. Every 3 s, when
     * idle with no dialog open, it refreshes the open chat unless event sync covers it, or quietly
     * polls the open invitation.
     */
    final Runnable tick=new Runnable(){public void run(){if(loaded)AndroidPush.update(MainActivity.this);maintainSync();if(resumed&&loaded&&gateOpen&&(callScreen==null||callScreen.isMinimized())){ if(previewDeadline>0&&previewExpired()){media.onPause();if(attachmentChooser!=null)attachmentChooser.dismiss();previewDeadline=0;} if(activePending!=null)updateInvitationCountdown(); if(activeRoom!=null){ if(personalTimerButton!=null&&personalTimerButton.isAttachedToWindow())ChatToolbar.updateTimer(personalTimerButton,activeRoom.optLong("messageTTL",3_600_000)); expireMessages(); captureVisible(); if(presentation!=null)presentation.tick(); updateReplyBar(); } if(deepLink!=null&&!busy&&callScreen==null)handleLink(); long now=SystemClock.elapsedRealtime();if(!busy&&dialogCount==0&&now-lastPoll>=3_000){lastPoll=now;if(activeRoom!=null){if(!eventManaged.contains(ForegroundSyncStore.key(activeRoom.optString("id"),false)))refreshChat(false);}else if(activePending!=null)refreshPending(false);} }handler.postDelayed(this,200);}};
}
