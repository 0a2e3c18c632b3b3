/*
 * Drives voice and video calls from end to end. The app under Robolectric is one phone, and
 * PeerPhone.Remote is the other, steered by text commands. Each test pairs the two through a
 * personal chat, then places or receives calls. It checks screen text, the CallSession held by
 * CallForegroundService, its foreground notification, audio routing and focus, camera state and
 * Telecom connection states. answer() is the shared step in which the peer accepts and both sides
 * wait for "Connected". The phone field keeps the peer so that close() shuts it down even when a
 * test fails midway.
 */
package com.ixtetix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.telecom.Connection;
import android.telecom.TelecomManager;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTelecomManager;
import org.robolectric.shadows.ShadowToast;

/** Jobs 19–20: voice and video calls between two phones in a personal chat, the other phone being the app in its own JVM. */
@RunWith(RobolectricTestRunner.class)
public class CallTest {
    PeerPhone.Remote phone;
    /**
     * Runs after every test, including failed ones, so a peer process left by a test is closed.
     */
    @After public void close() { if (phone != null) phone.close(); }
    @Before public void fresh() throws Exception {
        RelayProcess.ensure(); Ui.freshProcess(); Ui.services.clear();
        // The ringback's sound file plays as any media does here.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    /**
     * Answers the notification prompt the app shows once after its first chat, if it is up, as a person does before
     * tapping on (a second permission request would be refused while it is up).
     */
    static void prompt(MainActivity app) { Ui.permit(app); }

    /** The other phone rings through its own discovery, answers with its consent and permissions, and both connect. */
    static void answer(PeerPhone.Remote other, MainActivity app) throws Exception {
        // Steps through the peer's screens in the order they appear: the ring, a permission
        // prompt, Answer, the consent screen's Continue, then the permission request.
        other.send("until", "Incoming call"); other.send("permit"); other.send("tap", "Answer"); other.send("tap", "Continue"); other.send("permit");
        // Both sides must show "Connected" before the caller continues.
        Ui.until("the connection", () -> Ui.shows(app, "Connected")); other.send("until", "Connected");
    }

    @Test public void voiceCallFromTheChatWithMuteRouteMinimizeAndHangUpFromTheBar() throws Exception {
        MainActivity app = GateTest.setUp("1234", "9876");
        PeerPhone.Remote other = phone = Pair.chat(app, Pair.fresh());
        // "Voice call" first shows the consent notice about the IP address, and the call waits
        // until Continue is tapped.
        prompt(app); Ui.tap(app, "Voice call"); assertTrue(Ui.shows(app, "Your peer may see your IP address."));
        Ui.tap(app, "Continue"); assertTrue(Ui.permit(app, Manifest.permission.RECORD_AUDIO));
        // The first attempt ends on the microphone request. The toast points to device settings
        // and the chat stays on screen, so no call starts.
        assertEquals("Allow microphone access in device settings to make calls.", ShadowToast.getTextOfLatestToast());
        assertTrue(Ui.shows(app, "Your conversation starts here"));

        prompt(app); Ui.tap(app, "Voice call"); Ui.tap(app, "Continue"); assertTrue(Ui.permit(app));
        CallSession call = CallForegroundService.current(); assertNotNull(call);
        Notification ongoing = shadowOf(CallForegroundService.running).getLastForegroundNotification();
        assertEquals("Ongoing call", ongoing.extras.getString(Notification.EXTRA_TEXT)); assertEquals("End call", ongoing.actions[0].title.toString());
        // The ringback plays while the peer rings. After the answer the sounds holder has dropped
        // it.
        Ui.until("the ringback", () -> call.sounds.ringback != null && call.sounds.ringback.isPlaying());
        answer(other, app);
        assertNull(call.sounds.ringback);

        Ui.tap(app, "Mute"); assertTrue(call.transport.muted); assertTrue(Ui.shows(app, "Unmute"));
        AudioManager audio = app.getSystemService(AudioManager.class);
        // With an earpiece and a speaker available, the output picker offers "Phone" and
        // "Speaker", and choosing Speaker sets the communication device.
        shadowOf(audio).setAvailableCommunicationDevices(List.of(AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE).build(), AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).build()));
        Ui.tap(app, "Audio output"); assertTrue(Ui.shows(app, "Phone")); Ui.tap(app, "Speaker");
        assertEquals(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, audio.getCommunicationDevice().getType());
        // Another app's short sound only ducks the call's audio: the call goes on.
        shadowOf(audio).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK); Ui.settle(); assertTrue(call.live());

        // Leaving the call screen keeps the call alive. The chat shows a compact "Return to call"
        // button that brings the full screen back.
        Ui.tap(app, "Back to chats");
        assertTrue(Ui.shows(app, "Your conversation starts here")); assertTrue(app.callScreen.compactButton.getText().toString().startsWith("Return to call"));
        app.callScreen.compactButton.performClick(); Ui.settle();
        assertTrue(Ui.shows(app, "Unmute")); assertFalse(Ui.shows(app, "Your conversation starts here"));
        Ui.tap(app, "Back to chats"); Ui.tap(app, "End call");
        other.send("until", "Your conversation starts here");
        // Once the peer is back in its chat, this side has torn everything down: there is no call
        // screen, the session is not live, and the service holds no current call.
        assertNull(app.callScreen); assertFalse(call.live()); assertNull(CallForegroundService.current());
    }

    @Test public void videoCallFromTheCallsScreenDeclinedThenEndedFromTheNotification() throws Exception {
        MainActivity app = GateTest.setUp("1234", "9876");
        CameraManager cameras = app.getSystemService(CameraManager.class);
        // Registers a front and a back camera, whose ids are the facing constants as strings, so
        // "Switch camera" has somewhere to go.
        for (int facing : new int[] {CameraCharacteristics.LENS_FACING_FRONT, CameraCharacteristics.LENS_FACING_BACK}) {
            CameraCharacteristics camera = ShadowCameraCharacteristics.newCameraCharacteristics(); shadowOf(camera).set(CameraCharacteristics.LENS_FACING, facing);
            shadowOf(cameras).addCamera(String.valueOf(facing), camera);
        }
        PeerPhone.Remote other = phone = Pair.chat(app, Pair.fresh());
        Ui.tap(app, "‹"); Ui.tap(app, "Calls");
        // Search on the Calls screen: "nobody" matches nothing, and "anon" matches the peer's
        // chat, which opens on tap.
        Ui.type(app, "Search", "nobody"); assertTrue(Ui.shows(app, "No results"));
        Ui.type(app, "Search", "anon"); Ui.tap(app, "Anonymous"); assertTrue(Ui.shows(app, "Your conversation starts here"));
        Ui.tap(app, "‹"); Ui.tap(app, "Calls");
        // After "Video call" is tapped, the consent screen carries the same "Video call" text.
        prompt(app); Ui.tap(app, "Video call"); assertTrue(Ui.shows(app, "Video call")); Ui.tap(app, "Continue"); assertTrue(Ui.permit(app));
        other.send("until", "Incoming call"); other.send("tap", "Decline");
        // A decline reaches the caller as the toast "Call declined" and returns it to the Calls
        // screen.
        Ui.until("the refusal", () -> "Call declined".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(app.callScreen); assertTrue(Ui.shows(app, "This is not a call history."));

        prompt(app); Ui.tap(app, "Video call"); Ui.tap(app, "Continue"); Ui.services();
        CallSession call = CallForegroundService.current();
        answer(other, app);
        Ui.until("the camera", () -> call.transport.cameraRunning);
        Ui.tap(app, "Camera off"); assertFalse(call.transport.cameraRunning); assertTrue(Ui.shows(app, "Camera on"));
        Ui.tap(app, "Camera on"); Ui.until("the camera again", () -> call.transport.cameraRunning);
        assertTrue(app.callScreen.frontCamera);
        Ui.tap(app, "Switch camera"); Ui.until("the back camera", () -> !app.callScreen.frontCamera);
        // Leaving for the chats stops the camera. Restoring through the compact button starts it
        // again and shows "Camera off".
        Ui.tap(app, "Back to chats"); assertFalse(call.transport.cameraRunning);
        app.callScreen.compactButton.performClick(); Ui.until("the camera after the restore", () -> call.transport.cameraRunning); assertTrue(Ui.shows(app, "Camera off"));

        // Fires the notification's first action, "End call", the same way a tap in the shade
        // would.
        shadowOf(CallForegroundService.running).getLastForegroundNotification().actions[0].actionIntent.send(); Ui.services();
        other.send("until", "Your conversation starts here");
        assertFalse(call.live()); assertNull(app.callScreen);
    }

    @Test public void answerWhileARingPollIsOutAndACallThroughTelecom() throws Exception {
        MainActivity app = GateTest.setUp("1234", "9876");
        PeerPhone.Remote other = phone = Pair.chat(app, Pair.fresh());
        // This time the peer places the call and the app receives it.
        other.send("permit"); other.send("tap", "Voice call"); other.send("tap", "Continue"); other.send("permit");
        Ui.until("the ring", () -> Ui.shows(app, "Incoming call"));
        // With notifications switched off the screen drives the call itself; its answer lands while a poll of the ringing call is out.
        NotificationManager notifications = app.getSystemService(NotificationManager.class); shadowOf(notifications).setNotificationsEnabled(false);
        prompt(app); Ui.tap(app, "Answer"); Ui.tap(app, "Continue");
        // Waiting until the screen's poll is out before granting the permission lands the answer
        // while that poll is in flight.
        Ui.until("a poll in flight", () -> app.callScreen.netBusy);
        assertTrue(Ui.permit(app));
        Ui.until("the connection", () -> Ui.shows(app, "Connected")); other.send("until", "Connected");
        // In this mode the call screen holds no session of its own.
        assertNull(app.callScreen.session);
        shadowOf(app.getSystemService(AudioManager.class)).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK); Ui.settle(); assertTrue(Ui.shows(app, "Connected"));
        Ui.tap(app, "End call"); other.send("until", "Your conversation starts here");

        // With the Telecom feature present, MANAGE_OWN_CALLS granted and every call request
        // allowed, the outgoing call goes through a Telecom Connection.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELECOM, true);
        shadowOf(notifications).setNotificationsEnabled(true); shadowOf(app.getApplication()).grantPermissions(Manifest.permission.MANAGE_OWN_CALLS);
        ShadowTelecomManager telecom = shadowOf(app.getSystemService(TelecomManager.class));
        telecom.setCallRequestMode(ShadowTelecomManager.CallRequestMode.ALLOW_ALL); telecom.setIsOutgoingCallPermitted(true);
        prompt(app); Ui.tap(app, "Voice call"); Ui.tap(app, "Continue"); Ui.services();
        CallSession call = CallForegroundService.current();
        // The Connection stays DIALING until the peer answers, turns ACTIVE on connect and
        // DISCONNECTED after the end.
        Ui.until("the dialing connection", () -> call.telecom != null && call.telecom.connection != null && call.telecom.connection.getState() == Connection.STATE_DIALING);
        Connection connection = call.telecom.connection;
        answer(other, app);
        assertEquals(Connection.STATE_ACTIVE, connection.getState());
        Ui.tap(app, "End call"); other.send("until", "Your conversation starts here");
        assertEquals(Connection.STATE_DISCONNECTED, connection.getState());
        // Android here permits no incoming system call (nothing shadows isIncomingCallPermitted); the refusal reads in English.
        other.send("tap", "Voice call"); other.send("tap", "Continue"); other.send("permit");
        Ui.until("the second ring", () -> Ui.shows(app, "Incoming call")); Ui.tap(app, "Answer"); Ui.tap(app, "Continue"); Ui.services();
        // String.valueOf guards against no toast yet, since the text is compared with equals.
        Ui.until("the refusal", () -> "Another call prevents starting this one".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
    }
}
