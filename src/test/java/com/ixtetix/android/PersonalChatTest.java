/*
 * Tests personal chats between two phones: the app under Ui here, and the PeerPhone child from
 * Pair.peer or Pair.chat, driven by send commands. Each test resets this phone, sets its passcodes
 * through GateTest.setUp, and waits with Ui.until or the peer's "until" and "gone" for what the
 * other side must show, because messages pass through the relay and arrive later. The QR tests
 * read the code from the shown bitmap or feed camera frames straight to the QR controller,
 * reaching its private fields by reflection. The lost-send test has the relay drop a request
 * through RelayProcess.command.
 */
package com.ixtetix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.ClipboardManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.ImageView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.qrcode.QRCodeWriter;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowCamera;

/** Jobs 6–10 and 23: one-time invitations, joining, and text messages between two phones. */
@RunWith(RobolectricTestRunner.class)
public class PersonalChatTest {
    @Before public void fresh() throws Exception { RelayProcess.ensure(); Ui.freshProcess(); }

    /**
     * The first line that starts with the countdown text, or "" when none is shown.
     */
    static String countdown(MainActivity app) { return Ui.texts(app).stream().filter(t -> t.startsWith("Invitation expires in")).findFirst().orElse(""); }

    @Test public void invitationSharesItsLinkAndQrCountsDownAndCancels() throws Exception {
        MainActivity app = GateTest.setUp("1234", "9876");
        String link = Pair.invitation(app);
        JSONObject invitation = Relay.parse(link);
        // Parsing the shared link and rebuilding it must give the same link back.
        assertEquals(link, Relay.link(invitation));
        Ui.tap(app, "Show QR code");
        // The first ImageView in the screen's tree is taken as the QR code.
        ImageView qr = Ui.find(Ui.root(app), ImageView.class, null);
        Bitmap bitmap = ((BitmapDrawable) qr.getDrawable()).getBitmap(); int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        // The bitmap is the bare code, read as one: zxing's search for a code in a picture misses a few in a hundred.
        assertEquals(link, new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels))), Map.of(DecodeHintType.PURE_BARCODE, true)).getText());
        Ui.tap(app, "Close");
        // After 1500 ms of app time the countdown text must have changed.
        String before = countdown(app); Ui.pass(1500);
        assertNotEquals(before, countdown(app));
        Ui.tap(app, "Cancel invitation");
        Ui.until("the chat list", () -> Ui.shows(app, "I have an invitation"));
        PeerPhone.Remote other = Pair.peer();
        // The peer keeps the link from before the cancel and must be refused with it.
        other.send("open", link);
        other.send("until", "This invitation has expired or has already been used.");
    }

    /** The other phone goes to its chat list, creates a one-time invitation and shares its link. */
    static String othersInvitation(PeerPhone.Remote other) throws Exception {
        // The peer keeps its chats from earlier tests and may still be inside one, so back is
        // pressed until its chat list shows.
        other.send("back", "I have an invitation"); other.send("tap", "Invite a contact"); other.send("until", "Cancel invitation"); other.send("tap", "Share one-time link");
        // Returns the link from the share chooser the peer's tap started.
        return other.send("shared");
    }

    @Test public void pastedLinkOpensTheChatOnBothPhonesWithTheSameCode() throws Exception {
        // The peer's invitation exists before this phone is set up.
        PeerPhone.Remote other = Pair.peer(); String link = othersInvitation(other);
        MainActivity app = GateTest.setUp("1234", "9876");
        Ui.tap(app, "I have an invitation"); Ui.type(app, "Invitation", link); Ui.tap(app, "Continue");
        Ui.until("the chat", () -> Ui.shows(app, "Your conversation starts here"));
        other.send("until", "Your conversation starts here");
        Ui.tap(app, "⋮"); Ui.tap(app, "Chat verification code");
        // The dialog text with the code; only its part before the first newline is compared with
        // the peer's screen.
        String code = Ui.texts(app).stream().filter(t -> t.contains("Compare this code on both devices.")).findFirst().get();
        other.send("tap", "⋮"); other.send("tap", "Chat verification code");
        assertTrue(other.send("texts").contains(code.substring(0, code.indexOf('\n'))));
        // Closes the peer's dialog so later tests find it at its chat list.
        other.send("tap", "OK");
    }

    /** The other phone's invitation QR, held in front of this phone's camera, opens the chat. */
    @Test public void scanningAnInvitationQrOpensTheChat() throws Exception {
        PeerPhone.Remote other = Pair.peer(); String link = othersInvitation(other);
        MainActivity app = GateTest.setUp("1234", "9876");
        // Registers a single back camera, turned 90 degrees, for the scanner to open.
        Camera.CameraInfo info = new Camera.CameraInfo(); info.facing = Camera.CameraInfo.CAMERA_FACING_BACK; info.orientation = 90; ShadowCamera.addCameraInfo(0, info);
        Shadows.shadowOf(app.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Ui.tap(app, "Settings"); Ui.tap(app, "Scan QR code");
        SurfaceView surface = Ui.find(Ui.root(app), SurfaceView.class, null);
        // Calling surfaceCreated on each callback makes the controller open the camera, as a real
        // surface appearing would.
        for (SurfaceHolder.Callback callback : Shadows.shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) callback.surfaceCreated(surface.getHolder());
        // The controller's private camera field; the loop below stops once it turns null, which
        // marks a read code.
        Field field = QrController.class.getDeclaredField("camera"); field.setAccessible(true); Camera camera = (Camera) field.get(app.qr);
        Camera.Size size = camera.getParameters().getPreviewSize();
        // A square code whose side is the preview height, so it fits the frame's shorter side.
        BitMatrix code = new QRCodeWriter().encode(link, BarcodeFormat.QR_CODE, size.height, size.height);
        // Reflection gives the controller's decoding flag, which is true while a frame is still
        // being read.
        Field reading = QrController.class.getDeclaredField("decoding"); reading.setAccessible(true); AtomicBoolean decoding = (AtomicBoolean) reading.get(app.qr);
        // The code is turned in front of the camera until it is read: zxing misses a few codes in a hundred at one turn, not at another.
        for (int turn = 0; turn < 4 && field.get(app.qr) != null; turn++) {
            // The frame is width × height × 3 / 2 bytes: a luminance plane followed by the colour
            // data. Filling it with 255 makes the picture white.
            byte[] frame = new byte[size.width * size.height * 3 / 2]; java.util.Arrays.fill(frame, (byte) 255);
            // Only the top-left height × height square of the luminance plane is drawn, with dark
            // modules set to 0. Each turn rotates the sampled coordinates by 90 degrees, (u, v) →
            // (height − 1 − v, u), so turn 2 draws the code upside down.
            for (int y = 0; y < size.height; y++) for (int x = 0; x < size.height; x++) { int u = x, v = y; for (int t = 0; t < turn; t++) { int w = u; u = size.height - 1 - v; v = w; } if (code.get(u, v)) frame[y * size.width + x] = 0; }
            // Hands the frame to the preview callback as the camera would.
            Shadows.shadowOf(camera).invokePreviewCallback(frame);
            // Waits until the frame has been read, then lets the app act on the result.
            Ui.until("the frame to be read", () -> !decoding.get()); Ui.settle();
        }
        Ui.until("the chat", () -> Ui.shows(app, "Your conversation starts here"));
        other.send("until", "Your conversation starts here");
    }

    @Test public void messagesGoBothWaysWithReplyCopyAndDelete() throws Exception {
        MainActivity app = GateTest.setUp("1234", "9876");
        PeerPhone.Remote other = Pair.chat(app);
        Ui.type(app, "Message", "hello there"); Ui.tap(app, "Send / retry");
        other.send("until", "hello there");
        // The peer answers by holding the message, so its reply quotes it.
        other.send("hold", "hello there"); other.send("tap", "Answer"); other.send("type", "Message", "hi back"); other.send("tap", "Send / retry");
        Ui.until("the answer", () -> Ui.shows(app, "hi back"));
        // The quoted message shows beneath the reply with a ↪ mark.
        assertTrue(Ui.shows(app, "↪ hello there"));
        Ui.hold(app, "hi back"); Ui.tap(app, "Copy text");
        assertEquals("hi back", String.valueOf(app.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText()));
        // Deleting for both removes the message here at once and on the peer afterwards.
        Ui.hold(app, "hello there"); Ui.tap(app, "Delete for both"); Ui.tap(app, "Delete");
        assertFalse(Ui.shows(app, "hello there"));
        other.send("gone", "hello there");
        // A link with no invitation data is refused, and the app falls back to the chat list.
        Ui.open("https://messenger.example/invite.html#join"); Ui.until("the refusal", () -> Ui.shows(app, "Invalid invitation link."));
        Ui.tap(app, "OK"); assertTrue(Ui.shows(app, "I have an invitation"));
    }

    /** The network loses a message on its way; the person retries it, then cancels another. */
    @Test public void anUnconfirmedSendIsRetriedOrCancelled() throws Exception {
        MainActivity app = GateTest.setUp("1234", "9876");
        PeerPhone.Remote other = Pair.chat(app);
        for (String text : new String[] {"sent twice?", "never mind"}) {
            // The relay is told to drop a PUT to a /messages/ path, so the next send never gets
            // its confirmation.
            RelayProcess.command("drop PUT /messages/");
            Ui.type(app, "Message", text); Ui.tap(app, "Send / retry");
            // After a second tap, the send must show as not confirmed.
            Ui.tap(app, "Send / retry");
            assertTrue(Ui.shows(app, "Delivery not confirmed"));
            // The first message is retried and the second cancelled.
            Ui.tap(app, text.equals("never mind") ? "Cancel sending" : "Retry");
        }
        other.send("until", "sent twice?");
        // A cancelled send leaves this screen, never reaches the peer, and leaves the retried
        // message in place.
        Ui.until("the cancelled send", () -> !Ui.shows(app, "never mind"));
        other.send("gone", "never mind");
        assertTrue(Ui.shows(app, "sent twice?"));
    }

    @Test public void aChatTimerDeletesMessagesAfterReading() throws Exception {
        MainActivity app = GateTest.setUp("1234", "9876");
        PeerPhone.Remote other = Pair.chat(app);
        // Changes the chat's timer from 60 minutes to 30 seconds.
        Ui.tap(app, "60 min"); Ui.tap(app, "30 seconds");
        Ui.until("the new timer", () -> Ui.shows(app, "30 seconds"));
        Ui.type(app, "Message", "read and gone"); Ui.tap(app, "Send / retry");
        other.send("until", "read and gone");
        // On the peer the message goes after reading, and then it expires here too.
        other.send("gone", "read and gone");
        Ui.until("the expiry here", () -> !Ui.shows(app, "read and gone"));
    }
}
