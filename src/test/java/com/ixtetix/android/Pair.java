package com.ixtetix.android;

import static org.junit.Assert.assertNotNull;

import android.content.Intent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** Two phones with a personal chat between them, opened the way people open one: a one-time link. */
final class Pair {
    /** Creates a one-time invitation on this phone and shares its link, which the share sheet carries. */
    static String invitation(MainActivity app) {
        Ui.tap(app, "Invite a contact"); Ui.until("the invitation", () -> Ui.shows(app, "Cancel invitation"));
        Ui.tap(app, "Share one-time link"); return shared();
    }
    static String shared() {
        Intent chooser = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity(); assertNotNull(chooser);
        return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
    }
    private static PeerPhone.Remote peer;
    /** The other phone: one for the whole test run, started once with its passcodes set; it keeps its chats. */
    static synchronized PeerPhone.Remote peer() throws Exception {
        if (peer == null || !peer.process.isAlive()) { peer = new PeerPhone.Remote(); peer.send("start"); peer.send("setup", "1111", "2222"); Runtime.getRuntime().addShutdownHook(new Thread(peer::close)); }
        return peer;
    }
    /** The other phone opens this phone's one-time link as a tapped link; both end in the open chat. */
    static PeerPhone.Remote chat(MainActivity app) throws Exception {
        String link = invitation(app);
        PeerPhone.Remote other = peer();
        other.send("open", link); other.send("tap", "Connect");
        other.send("until", "Your conversation starts here");
        Ui.until("the chat", () -> Ui.shows(app, "Your conversation starts here"));
        return other;
    }
}
