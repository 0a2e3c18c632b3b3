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
        Intent chooser = null; for (Intent started; (started = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) if (Intent.ACTION_CHOOSER.equals(started.getAction())) chooser = started;
        assertNotNull(chooser);
        return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
    }
    /** The other phone: one for the whole test run (kept in the JVM's properties, as sandboxes reload this class), started once with its passcodes set; it keeps its chats. */
    static PeerPhone.Remote peer() throws Exception {
        synchronized (System.getProperties()) {
            Object[] shared = (Object[]) System.getProperties().get("ixtetix.peer");
            if (shared != null && ((Process) shared[0]).isAlive()) return new PeerPhone.Remote(shared);
            PeerPhone.Remote peer = fresh(); Runtime.getRuntime().addShutdownHook(new Thread(peer::close));
            System.getProperties().put("ixtetix.peer", peer.shared()); return peer;
        }
    }
    /** The other phone opens this phone's one-time link as a tapped link; both end in the open chat. */
    static PeerPhone.Remote chat(MainActivity app) throws Exception { return chat(app, peer()); }
    /** A phone of its own with its passcodes set, for jobs that want one (a call leaves its services in the phone). */
    static PeerPhone.Remote fresh() throws Exception { PeerPhone.Remote phone = new PeerPhone.Remote(); phone.send("start"); phone.send("setup", "1111", "2222"); return phone; }
    static PeerPhone.Remote chat(MainActivity app, PeerPhone.Remote other) throws Exception {
        String link = invitation(app);
        other.send("open", link);
        other.send("until", "Your conversation starts here");
        Ui.until("the chat", () -> Ui.shows(app, "Your conversation starts here"));
        return other;
    }
}
