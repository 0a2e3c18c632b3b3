/*
 * Plays decrypted audio or video from memory in a secure dialog, with play/pause, seeking, and
 * speed control for audio. show() builds the player and UI and starts asynchronous preparation,
 * and the prepared callback enables the controls. A 200 ms main-thread tick refreshes position and
 * enforces the deadline. Every exit path, whether expiry, dismiss, surface loss, error or lost
 * audio focus, funnels into close(), which releases everything once and calls onClose.
 */
package com.ixtetix.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.IOException;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.LongSupplier;

/** Плеер медиа из памяти; все lifecycle-события обрабатываются в UI thread. */
final class MediaPlayback{
    final Activity activity;
    AlertDialog dialog;
    SeekBar seek;
    TextView clock;
    Button toggle;
    Button speed;
    SurfaceView surface;
    MediaPlayer player;
    PlaybackAudioFocus audioFocus;
    MediaBytesSource source;
    final Runnable onClose;
    final Consumer<String>error;
    /**
     * Posting on the main looper keeps the tick on the same thread as the UI callbacks, so the
     * plain fields need no locking.
     */
    final Handler handler=new Handler(Looper.getMainLooper());
    /**
     * Kept across pauses, because the chosen rate is reapplied on each start.
     */
    float playbackRate=1.0f;
    LongSupplier now;
    long deadline;
    boolean prepared=false;
    boolean closed=false;
    boolean seeking=false;
    /**
     * It reschedules itself only while open and unexpired, so close() stopping the handler ends
     * the loop.
     */
    final Runnable tick=new Runnable(){@Override public void run(){if(closed)return;if(expired()){close();return;}update();handler.postDelayed(this,200);}};

    MediaPlayback(Activity activity,Runnable onClose,Consumer<String>error){this.activity=activity;this.onClose=onClose;this.error=error;}

    /**
     * For example, 125000 ms gives "2:05", and negative input clamps to "0:00".
     */
    static String time(int ms){int s=Math.max(0,ms/1000);return String.format(Locale.ROOT,"%d:%02d",s/60,s%60);}
    /**
     * With no clock set yet, nothing counts as expired.
     */
    boolean expired(){return now!=null&&now.getAsLong()>=deadline;}

    /**
     * The bytes are size-checked, then an expiry check runs before any player exists. Listeners
     * are attached after the dialog is built, because they touch its views.
     */
    void show(byte[]bytes,String title,boolean video,long finalDeadline,LongSupplier clockSource)throws Exception{
        if(bytes.length>AttachmentCrypto.LIMIT||bytes.length==0)throw new IOException(L10n.t("The attachment data is damaged."));
        deadline=finalDeadline;now=clockSource;
        audioFocus=new PlaybackAudioFocus(activity,this::close);
        if(expired())throw new IOException(L10n.t("This message has expired."));
        player=new MediaPlayer();source=new MediaBytesSource(bytes);player.setDataSource(source);
        // Video is tagged as movie content and audio as speech.
        player.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(video?AudioAttributes.CONTENT_TYPE_MOVIE:AudioAttributes.CONTENT_TYPE_SPEECH).build());

        LinearLayout root=new LinearLayout(activity);root.setOrientation(LinearLayout.VERTICAL);root.setPadding(24,16,24,16);
        if(video){
            // The video height is 220 dp converted to pixels.
            int height=(int)(220*activity.getResources().getDisplayMetrics().density);
            surface=new SurfaceView(activity);
            // setSecure keeps the decoded video out of screenshots and off non-secure displays,
            // matching FLAG_SECURE on the dialog.
            root.addView(surface,new LinearLayout.LayoutParams(-1,height));surface.setSecure(true);
            surface.getHolder().addCallback(new SurfaceHolder.Callback(){
                @Override public void surfaceCreated(SurfaceHolder holder){if(!closed&&player!=null)player.setDisplay(holder);}
                @Override public void surfaceChanged(SurfaceHolder holder,int format,int width,int height){}
                // Losing the surface ends playback entirely rather than continuing audio-only.
                @Override public void surfaceDestroyed(SurfaceHolder holder){close();}
            });
        }
        clock=new TextView(activity);clock.setText("0:00 / 0:00");root.addView(clock);
        // The controls stay disabled until the prepared callback enables them.
        seek=new SeekBar(activity);seek.setEnabled(false);root.addView(seek);
        toggle=new Button(activity);toggle.setText(L10n.t("\u2026"));toggle.setEnabled(false);root.addView(toggle);
        if(!video){
            speed=new Button(activity);speed.setText(VoicePlaybackRate.label(playbackRate));speed.setEnabled(false);root.addView(speed);
            // While playing, the new rate is applied at once. When paused, it is only stored and
            // then applied at the next start. If applying fails, the old rate stays.
            speed.setOnClickListener(v->{
                if(closed||!prepared||expired()){close();return;}
                float next=VoicePlaybackRate.next(playbackRate);
                try{
                    if(player.isPlaying())VoicePlaybackRate.apply(player,next);
                    playbackRate=next;speed.setText(VoicePlaybackRate.label(playbackRate));
                }catch(Exception ignored){error.accept("This playback speed is not supported by this device.");}
            });
        }

        toggle.setOnClickListener(v->{
            // Pausing gives up audio focus. Pressing play at the end rewinds to 0, and focus must
            // be granted before start, or playback closes.
            if(closed||!prepared||expired()){close();return;}try{if(player.isPlaying()){player.pause();audioFocus.release();toggle.setText(L10n.t("\u25b6"));}else{if(player.getCurrentPosition()>=player.getDuration())player.seekTo(0);
                if(!audioFocus.acquire()){close();error.accept(L10n.t("Audio device is busy."));return;}
                VoicePlaybackRate.apply(player,playbackRate);
                player.start();toggle.setText(L10n.t("\u2161"));}}
            catch(RuntimeException e){close();error.accept(L10n.t("This voice message could not be played."));}
        });
        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
            // While dragging, the clock shows the drag target instead of the real position.
            @Override public void onProgressChanged(SeekBar view,int value,boolean fromUser){if(fromUser&&prepared&&player!=null)clock.setText(time(value)+" / "+time(player.getDuration()));}
            // Setting this flag stops update() from overwriting the thumb mid-drag.
            @Override public void onStartTrackingTouch(SeekBar view){seeking=true;}
            @Override public void onStopTrackingTouch(SeekBar view){seeking=false;
                if(closed||!prepared||expired()){close();return;}
                // The seek is applied only when the finger lifts, once per drag.
                player.seekTo(view.getProgress());
            }
        });

        dialog=new AlertDialog.Builder(activity).setTitle(title).setView(root).setNegativeButton(L10n.t("Close"),null).create();
        // close() also dismisses the dialog, and the closed flag stops that from recursing.
        dialog.setOnDismissListener(d->close());
        // Запрет скриншотов и записи экрана для окна плеера.
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);dialog.show();

        // Preparation can finish after close or expiry, so this is checked first.
        player.setOnPreparedListener(mp->{
            if(closed||expired()){close();return;}
            prepared=true;if(speed!=null)speed.setEnabled(true);seek.setMax(Math.max(0,mp.getDuration()));seek.setEnabled(true);toggle.setEnabled(true);toggle.setText(L10n.t("\u25b6"));update();
        });
        // Focus is released even after close, since completion can arrive late.
        player.setOnCompletionListener(mp->{if(audioFocus!=null)audioFocus.release();if(!closed){toggle.setText(L10n.t("\u25b6"));seek.setProgress(seek.getMax());}});
        // Returning true marks the error handled, so MediaPlayer does not also call the completion
        // listener.
        player.setOnErrorListener((mp,what,extra)->{close();error.accept("This media format could not be played.");return true;});
        // The tick starts before preparation completes, so a deadline passing during preparation
        // still closes playback.
        player.prepareAsync();handler.post(tick);
    }

    void update(){
        if(closed||!prepared||player==null)return;
        // A player in an invalid state makes this close playback rather than crash the tick.
        try{if(!seeking){int p=player.getCurrentPosition(),d=player.getDuration();seek.setProgress(p);clock.setText(time(p)+" / "+time(d));}}catch(IllegalStateException ignored){close();}
    }

    /**
     * Close is idempotent. Listeners are cleared before release so that no callback runs
     * afterwards. The source is zeroed, and onClose runs exactly once.
     */
    void close(){
        if(closed)return;closed=true;handler.removeCallbacksAndMessages(null);
        if(player!=null){player.setOnPreparedListener(null);player.setOnCompletionListener(null);player.setOnErrorListener(null);player.release();player=null;}
        if(audioFocus!=null){audioFocus.close();audioFocus=null;}
        if(source!=null){source.close();source=null;}
        if(dialog!=null&&dialog.isShowing())dialog.dismiss();onClose.run();
    }
}
