package com.ixtetix.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.Manifest;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Base64;
import java.util.concurrent.CountDownLatch;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** Job 11 in a personal chat: attachments from this phone (MainActivity) to the other (PeerPhone), and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class AttachmentTest {
    static PeerPhone.Remote peer;
    MainActivity app;

    @Before public void fresh() throws Exception { Ui.freshProcess(); }
    @AfterClass public static void stop() { if (peer != null) peer.close(); peer = null; }

    /** Opens a personal chat between a fresh phone and the peer phone (set up once), both with their Files and Photos. */
    void chat() throws Exception {
        RelayProcess.ensure(); app = GateTest.setUp("1234", "9876"); DeviceFiles.install();
        if (peer == null) { peer = Pair.fresh(); peer.send("device"); }
        Pair.chat(app, peer);
    }
    void attach(String choice) { Ui.tap(app, "Add attachment"); Ui.choose(choice); }
    static void grant(String... permissions) { Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions); }
    static byte[] image(String format) throws Exception { ByteArrayOutputStream out = new ByteArrayOutputStream(); ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), format, out); return out.toByteArray(); }

    @Test public void aPickedFileReachesTheOtherPhoneWhichOpensItAndSavesItToFiles() throws Exception {
        chat();
        attach("Attach a file up to 20 MB");
        Ui.answer(app, DeviceFiles.put("Film.mkv", new byte[20 * 1024 * 1024 + 1]));
        Ui.until("the refusal", () -> Ui.shows(app, "The maximum file size is 20 MB.")); Ui.tap(app, "OK");
        byte[] minutes = "Minutes of the meeting.\n".repeat(4000).getBytes();
        attach("Attach a file up to 20 MB");
        Ui.answer(app, DeviceFiles.put("Minutes.txt", minutes));
        Ui.until("the draft", () -> Ui.shows(app, "Minutes.txt · 96000 bytes"));
        Ui.tap(app, "Send / retry");
        peer.send("until", "📎 Minutes.txt");
        peer.send("tap", "Unlock"); peer.send("until", "Preview is unavailable for this format. You can save a copy separately.");
        peer.send("tap", "Close"); peer.send("tap", "Save to Files"); peer.send("tap", "Save");
        assertEquals("Minutes.txt", peer.send("answer", "Saved.txt"));
        peer.send("toast", "File saved to the selected folder.");
        assertArrayEquals(minutes, Base64.getDecoder().decode(peer.send("file", "Saved.txt")));
    }

    @Test public void aPhotoFromTheLibraryIsShownOnTheOtherPhoneAndSavedToItsPhotos() throws Exception {
        chat();
        byte[] photo = image("png");
        attach("Add a photo from your library");
        assertEquals("image/*", Ui.answer(app, DeviceFiles.put("Beach.png", photo)).getType());
        Ui.until("the draft", () -> Ui.shows(app, "Beach.png · " + photo.length + " bytes"));
        Ui.tap(app, "Send / retry");
        peer.send("until", "Save to Photos");
        peer.send("until", "Photo preview");
        peer.send("tap", "Save to Photos"); peer.send("tap", "Save");
        peer.send("toast", "Photo saved to your library.");
        JSONArray photos = new JSONArray(peer.send("photos")); assertEquals(1, photos.length()); assertEquals("Beach.png image/png Pictures/Independent pending=0", photos.getString(0));
        assertArrayEquals(photo, Base64.getDecoder().decode(peer.send("file", "photo-1")));
    }

    @Test public void aCameraPhotoIsSentAndPreviewedOnTheOtherPhone() throws Exception {
        chat(); grant(Manifest.permission.CAMERA);
        attach("Take a photo");
        Intent camera = Shadows.shadowOf(app).peekNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera app writes its photo where the app's Uri (MediaFileProvider) points, then answers RESULT_OK.
        android.net.Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Files.write(new File(new File(app.getCacheDir(), "camera"), output.getLastPathSegment()).toPath(), image("jpg"));
        Ui.answer(app, null);
        Ui.until("the draft", () -> Ui.shows(app, "Photo.jpg · "));
        Ui.tap(app, "Send / retry");
        peer.send("until", "Save to Photos");
        // A photo in sight loads its preview by itself; tapping it then opens it full-size.
        peer.send("until", "Photo preview");
        peer.send("described", "Photo"); peer.send("until", "Close");
    }

    static void touch(Button button, int action, float dx) {
        MotionEvent event = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, dx * button.getResources().getDisplayMetrics().density, 100, 0);
        button.dispatchTouchEvent(event); event.recycle(); Ui.settle();
    }
    /** Holds the microphone button while the recorder's file fills with what the microphone gives (an MPEG-4 audio stream), lets go, and uses the recording after review. */
    static void record(android.app.Activity app) throws Exception {
        Button mic = Ui.find(Ui.root(app), Button.class, "🎙"); touch(mic, MotionEvent.ACTION_DOWN, 0);
        byte[] voice = ("\0\0\0\u0018ftypM4A \0\0\0\0M4A mp42" + "audio".repeat(2000)).getBytes("ISO-8859-1");
        Files.write(app.getCacheDir().listFiles((folder, name) -> name.startsWith("voice-"))[0].toPath(), voice);
        touch(mic, MotionEvent.ACTION_UP, 0);
        Ui.until("the review", () -> Ui.shows(app, "Use recording")); assertTrue(Ui.shows(app, "Recording duration: 0:0"));
        Ui.tap(app, "Use recording"); assertFalse(Ui.shows(app, "Use recording"));
    }
    @Test public void aVoiceNoteIsHeldToRecordSlidToCancelReviewedSentAndPlayed() throws Exception {
        chat(); grant(Manifest.permission.RECORD_AUDIO);
        Button mic = Ui.find(Ui.root(app), Button.class, "🎙");
        touch(mic, MotionEvent.ACTION_DOWN, 0);
        assertTrue(Ui.texts(app).toString(), Ui.shows(app, "Slide left to cancel"));
        touch(mic, MotionEvent.ACTION_MOVE, -100); assertTrue(Ui.shows(app, "Release to cancel"));
        touch(mic, MotionEvent.ACTION_UP, -100);
        assertEquals(0, app.getCacheDir().listFiles((folder, name) -> name.startsWith("voice-")).length);
        record(app); Ui.until("the draft line", () -> Ui.shows(app, "Voice.m4a · "));
        Ui.tap(app, "Send / retry");
        peer.send("until", "Play voice message");
        peer.send("tap", "Play voice message"); peer.send("until", "Pause voice message");
    }

    @Test public void aSharedLocationReachesTheOtherPhone() throws Exception {
        chat(); grant(Manifest.permission.ACCESS_FINE_LOCATION);
        Shadows.shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        attach("Shared location"); Ui.tap(app, "Get current location");
        // The location service's fix: a device reading with its accuracy, taken just now.
        Location fix = new Location(LocationManager.GPS_PROVIDER); fix.setLatitude(52.52); fix.setLongitude(13.405); fix.setAccuracy(12);
        fix.setTime(System.currentTimeMillis()); fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        Shadows.shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix); Ui.settle();
        Ui.tap(app, "Use location"); Ui.until("the draft", () -> Ui.shows(app, "Location added"));
        Ui.tap(app, "Send / retry");
        peer.send("until", "📍 Shared location"); peer.send("until", "52.52000, 13.40500"); peer.send("until", "Accuracy: about 12 m");
    }

    @Test public void theProgressDialogsCancelStopsTheUploadAndRetrySendsIt() throws Exception {
        chat();
        attach("Attach a file up to 20 MB"); Ui.answer(app, DeviceFiles.put("Report.pdf", new byte[300_000]));
        Ui.until("the draft", () -> Ui.shows(app, "Report.pdf · "));
        // The app's worker is busy with an earlier job, so the transfer waits behind it while its progress dialog shows.
        CountDownLatch busy = new CountDownLatch(1);
        Ui.find(Ui.root(app), TextView.class, "Send / retry").performClick(); AppState.worker.execute(() -> { try { busy.await(); } catch (InterruptedException e) { } });
        Ui.until("the progress", () -> Ui.shows(app, "Sending…"));
        Ui.tap(app, "Cancel"); busy.countDown(); AppState.worker.submit(() -> { }).get(); Ui.settle();
        assertEquals(0, app.relay.room(app.activeRoom, "/messages?after=0", "GET", null).getJSONArray("messages").length());
        Ui.tap(app, "Send / retry"); Ui.tap(app, "Retry");
        peer.send("until", "📎 Report.pdf");
    }

    @Test public void theRelayHoldsTheMessageUntilItsAttachmentIsUploadedAndTheOutboxUploadsIt() throws Exception {
        chat();
        byte[] notes = "notes".repeat(1000).getBytes(); JSONObject room = app.activeRoom;
        PersonalOutbox.Prepared prepared = new PersonalOutbox(app.relay).prepare(room, new JSONObject().put("alias", "A").put("text", ""), notes, "Notes.txt", null, 0);
        JSONObject wire = prepared.entry.getJSONObject("wire"); String id = wire.getString("id");
        assertEquals("409 attachment_incomplete", GroupRelayTest.refusal(() -> app.relay.room(room, "/messages/" + id, "PUT", wire)));
        assertEquals("400 attachment_size", GroupRelayTest.refusal(() -> AttachmentTransfer.upload(room, id, new byte[notes.length], null, new AttachmentTransfer.Handle())));
        long[] moved = {0};
        JSONObject delivered = new PersonalOutbox(app.relay).process(room, prepared.entry, prepared.volatileAttachment, (done, total) -> moved[0] = done);
        assertEquals(wire.getString("ciphertext"), delivered.getString("ciphertext")); assertEquals(notes.length + 28, moved[0]);
        peer.send("until", "📎 Notes.txt");
    }

    @Test public void aSealedAttachmentIsRefusedWhenTamperedTruncatedExpiredOrOver20MB() throws Exception {
        long now = System.currentTimeMillis();
        JSONObject room = new JSONObject().put("id", Crypto.rand(16)).put("secret", Crypto.rand(32)).put("role", "owner");
        JSONObject wire = new JSONObject().put("id", Crypto.rand(16)).put("sender", "owner").put("createdAt", now).put("expiresAt", now + 604_800_000L + 60_000).put("expiryMode", "afterRead").put("ttlMs", 60_000);
        byte[] plain = image("png");
        AttachmentCrypto.Sealed sealed = AttachmentCrypto.seal(room, wire, plain, "Beach.png", null, 0, false);
        assertEquals(plain.length + 28, sealed.bytes.length); assertEquals("png", sealed.metadata.getString("imageType"));
        assertArrayEquals(plain, AttachmentCrypto.open(room, wire, sealed.metadata, sealed.bytes, now));
        byte[] tampered = sealed.bytes.clone(); tampered[40] ^= 1;
        refused("File integrity verification failed.", () -> AttachmentCrypto.open(room, wire, sealed.metadata, tampered, now));
        refused("File integrity verification failed.", () -> AttachmentCrypto.open(room, wire, sealed.metadata, java.util.Arrays.copyOf(sealed.bytes, 100), now));
        refused("This file has expired.", () -> AttachmentCrypto.open(room, wire, sealed.metadata, sealed.bytes, Crypto.deadline(wire)));
        refused("The maximum file size is 20 MB.", () -> AttachmentCrypto.seal(room, wire, new byte[20 * 1024 * 1024 + 1], "Film.mkv", null, 0, false));
    }
    interface Failing { Object run() throws Exception; }
    static void refused(String text, Failing action) {
        try { action.run(); fail("not refused: " + text); } catch (Exception refusal) { assertEquals(text, L10n.t(refusal.getMessage())); }
    }
}
