/*
 * An end-to-end test of attachments in a group between this phone as administrator and a remote
 * peer phone. It reuses GroupFlowTest's creation, invitation and approval steps, then checks that
 * a photo reaches the peer, is saved into the peer's photo library intact, and that a voice note
 * plays.
 */
package com.ixtetix.android;

import static org.junit.Assert.assertArrayEquals;

import android.Manifest;

import java.util.Base64;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 11 in a group (GroupScreen): this phone, the administrator, sends a photo and a voice note; the peer phone, a participant, sees, saves and plays them. */
@RunWith(RobolectricTestRunner.class)
public class GroupAttachmentTest {
    @Before public void fresh() throws Exception { Ui.freshProcess(); }
    /**
     * Closes the peer stored in GroupFlowTest.peer and clears the field once this class's tests
     * finish.
     */
    @AfterClass public static void stop() { if (GroupFlowTest.peer != null) GroupFlowTest.peer.close(); GroupFlowTest.peer = null; }

    @Test public void aPhotoAndAVoiceNoteInAGroupAreShownSavedToPhotosAndPlayed() throws Exception {
        // The peer goes into GroupFlowTest.peer because GroupFlowTest.invite and approve drive
        // that field.
        RelayProcess.ensure(); PeerPhone.Remote peer = GroupFlowTest.peer = Pair.fresh(); peer.send("device");
        // DeviceFiles is installed after the group exists and before the photo is picked from it.
        MainActivity app = GroupFlowTest.create("Trip"); DeviceFiles.install(); GroupFlowTest.invite(app, false); GroupFlowTest.approve(app, "Trip");
        byte[] photo = AttachmentTest.image("png");
        Ui.tap(app, "Add a photo, file, voice message or location"); Ui.choose("Add a photo from your library"); Ui.answer(app, DeviceFiles.put("Beach.png", photo));
        Ui.until("the draft", () -> Ui.shows(app, "Added: Beach.png. Tap Send")); Ui.tap(app, "Send / retry");
        peer.send("until", "Save to Photos"); peer.send("until", "Photo preview");
        peer.send("tap", "Save to Photos"); peer.send("tap", "Save"); peer.send("toast", "Photo saved to your library.");
        // "photo-1" is the name DeviceFiles gives the first row inserted into the images table, so
        // this compares the peer's saved copy with the sent bytes.
        assertArrayEquals(photo, Base64.getDecoder().decode(peer.send("file", "photo-1")));
        AttachmentTest.grant(Manifest.permission.RECORD_AUDIO); AttachmentTest.record(app); Ui.tap(app, "Send / retry");
        peer.send("until", "Play voice message"); peer.send("tap", "Play voice message"); peer.send("until", "Pause voice message");
    }
}
