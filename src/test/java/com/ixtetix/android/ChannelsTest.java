/*
 * Drives channel work through MainActivity's Channels screen. A fresh peer phone plays the reader
 * in two tests, and the last test calls ChannelRepository and ChannelCrypto directly against the
 * relay. The helpers wrap common steps. channels() unlocks the app and opens the screen. create()
 * and publish() wait for the result and for the screen to settle. pick() answers the document
 * picker with a generated JPEG, and logo() samples the first photo's centre pixel. texts() and
 * until() read the peer's screen. Slugs come from the clock so that channels kept by the relay
 * from earlier runs do not collide.
 */
package com.ixtetix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.IntPredicate;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 16–18: channels from MainActivity's Channels button and from channel links; a second phone reads what the first published. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChannelsTest {
    /**
     * Runs before every test: the relay process is up and the app process is fresh.
     */
    @Before public void fresh() throws Exception { RelayProcess.ensure(); Ui.freshProcess(); }

    /** Slugs are new for each test: the relay replacement keeps its channels between tests. */
    static String slug(String prefix) { return prefix + Long.toString(Math.abs(System.nanoTime() % 3_000_000_000L), 36); }
    /**
     * Unlocks with the two PINs, opens Channels and waits until the screen stops loading.
     */
    static MainActivity channels() { MainActivity app = GateTest.setUp("1234", "9876"); Ui.tap(app, "Channels"); idle(app); return app; }
    /**
     * The screen counts as at rest once no "Loading…" text is shown.
     */
    static void idle(Activity app) { Ui.until("the channel screen at rest", () -> !Ui.shows(app, "Loading…")); }
    static void tap(Activity app, String text) { Ui.tapAtRest(app, text); }
    /** Waits until the other phone shows exactly this text (a button's label, say). */
    static void until(PeerPhone.Remote peer, String text) throws Exception { long end = System.currentTimeMillis() + 30_000; while (!texts(peer).contains(text)) { assertTrue("timed out waiting for " + text, System.currentTimeMillis() < end); Thread.sleep(100); } }
    static void create(MainActivity app, String name, String slug) {
        tap(app, "Create channel"); Ui.type(app, "Channel name", name); Ui.type(app, "Address: a–z, 0–9, _", slug); Ui.type(app, "Short description", "About " + name);
        // A saved channel shows its "New publication" button, which marks creation as done.
        Ui.tap(app, "Save"); Ui.until("the new channel", () -> Ui.shows(app, "New publication")); idle(app);
    }
    static void publish(MainActivity app, String title) { tap(app, "New publication"); Ui.type(app, "Headline", title); Ui.tap(app, "Publish"); Ui.until(title, () -> Ui.shows(app, title)); idle(app); }
    /** Answers the document picker the app started with a JPEG photo of one colour. */
    static void pick(MainActivity app, int color) {
        // Makes a solid 640×480 image and encodes it as JPEG at quality 90.
        Bitmap bitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888); bitmap.eraseColor(color);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream(); bitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        // The nanoTime path gives each pick its own content URI, registered with the shadow
        // resolver so the app can read the bytes.
        Uri uri = Uri.parse("content://photos.example/" + System.nanoTime());
        Shadows.shadowOf(app.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(jpeg.toByteArray()));
        // Ui.answer returns the intent it answered, which must be an open-document request.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, Ui.answer(app, uri).getAction());
    }
    /** Whether the channel's logo (the first photo on the screen) shows in a colour. */
    static boolean logo(MainActivity app, IntPredicate color) {
        // Returns false while there is no photo or the drawable is not yet a bitmap. Callers
        // therefore poll with Ui.until.
        List<View> photos = Ui.described(app, "Photo"); if (photos.isEmpty() || !(((ImageView) photos.get(0)).getDrawable() instanceof BitmapDrawable)) return false;
        // Tests the centre pixel. JPEG encoding shifts colours slightly, which is why callers use
        // thresholds such as red > 200 and blue < 60.
        Bitmap shown = ((BitmapDrawable) ((ImageView) photos.get(0)).getDrawable()).getBitmap(); return color.test(shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2));
    }
    /**
     * The peer answers "texts" with a JSON array of the strings on its screen.
     */
    static List<String> texts(PeerPhone.Remote peer) throws Exception { JSONArray shown = new JSONArray(peer.send("texts")); List<String> out = new ArrayList<>(); for (int i = 0; i < shown.length(); i++) out.add(shown.getString(i)); return out; }

    /** Job 17 and the photo viewer: a channel made while offline waits for Retry; then its profile, logo and posts change. */
    @Test public void ownerCreatesAChannelOfflineRetriesThenEditsItAndPublishesEditsPinsAndDeletesPosts() throws Exception {
        MainActivity app = channels(); String slug = slug("news");
        // With the relay stopped, Save cannot publish, and the channel waits with a pending notice
        // until Retry.
        RelayProcess.stop();
        tap(app, "Create channel"); Ui.type(app, "Channel name", "News"); Ui.type(app, "Address: a–z, 0–9, _", slug); Ui.type(app, "Short description", "Daily");
        Ui.tap(app, "Choose logo"); pick(app, Color.RED); assertTrue(Ui.shows(app, "Logo selected"));
        Ui.tap(app, "Save"); Ui.until("the pending notice", () -> Ui.shows(app, "Publication is pending. Connect and try again."));
        RelayProcess.ensure(); tap(app, "Retry");
        Ui.until("the created channel", () -> Ui.shows(app, "New publication") && !Ui.shows(app, "Publication is pending"));
        // The logo appears only after the retried creation has gone through.
        Ui.until("the red logo", () -> logo(app, c -> Color.red(c) > 200 && Color.blue(c) < 60));

        // Changing the description and the logo must show the new text and a blue logo.
        tap(app, "Channel settings"); Ui.type(app, "Short description", "News every morning"); Ui.tap(app, "Choose logo"); pick(app, Color.BLUE); Ui.tap(app, "Save");
        Ui.until("the new profile", () -> Ui.shows(app, "News every morning")); Ui.until("the blue logo", () -> logo(app, c -> Color.blue(c) > 200 && Color.red(c) < 60));

        tap(app, "New publication"); Ui.type(app, "Headline", "Hello"); Ui.type(app, "Publication text", "First post");
        Ui.tap(app, "Add a photo from your library"); pick(app, Color.GREEN); assertTrue(Ui.shows(app, "Photo selected")); Ui.tap(app, "Publish");
        Ui.until("the post", () -> Ui.shows(app, "First post")); idle(app);
        // There are two photos: the channel logo comes first and the post's photo second. Tapping
        // the post's photo opens the viewer dialog.
        List<View> photos = Ui.described(app, "Photo"); assertEquals(2, photos.size()); photos.get(1).performClick(); Ui.settle();
        Dialog viewer = ShadowDialog.getLatestDialog(); assertTrue(viewer instanceof ChannelPhotoViewer && viewer.isShowing());
        Ui.tap(app, "Close"); assertFalse(viewer.isShowing());

        tap(app, "Edit"); Ui.type(app, "Publication text", "First post, edited"); Ui.tap(app, "Publish"); Ui.until("the edit", () -> Ui.shows(app, "First post, edited"));
        tap(app, "Pin / unpin"); Ui.until("the pinned post", () -> Ui.shows(app, "Pinned post"));
        tap(app, "Delete publication?"); Ui.tap(app, "Delete");
        // After the delete, both the post and its pinned banner are gone.
        Ui.until("the post gone", () -> !Ui.shows(app, "First post") && !Ui.shows(app, "Pinned post") && Ui.shows(app, "New publication")); idle(app);
        assertFalse(Ui.shows(app, "First post"));
        // With the relay told to drop PUT /posts, the publication does not arrive and the screen
        // offers Retry.
        RelayProcess.command("drop PUT /posts"); tap(app, "New publication"); Ui.type(app, "Headline", "Lost on the way"); Ui.tap(app, "Publish");
        Ui.until("the retry", () -> Ui.shows(app, "Retry") && !Ui.shows(app, "Loading…"));
        // Retry or the background sync, whichever comes first, sends the queued publication.
        tap(app, "Retry"); Ui.until("the outbox sent", () -> app.channelScreen.current.optJSONArray("outbox").length() == 0);
        tap(app, "Check again"); Ui.until("the publication", () -> Ui.shows(app, "Lost on the way") && !Ui.shows(app, "Publication is pending")); idle(app);
    }

    /** Job 16: a second phone finds the channels by search, by address and by links, and checks again for new posts. */
    @Test public void aReaderFindsChannelsBySearchAddressAndLinksAndChecksAgain() throws Exception {
        MainActivity app = channels(); String town = slug("town"), river = slug("river");
        // River is created first, then Town. publish() posts to Town, the channel open at that
        // moment.
        create(app, "River", river); tap(app, "Discover channels"); create(app, "Town", town); publish(app, "We are open");
        // The app's state moves on (a chat closed by the other side, say) while a check waits for the worker: the screen stays usable.
        CountDownLatch held = new CountDownLatch(1); AppState.worker.execute(() -> { try { held.await(); } catch (InterruptedException ignored) {} });
        tap(app, "Check again"); AppState.invalidate(); held.countDown();
        // The screen must leave its busy state, and a second check must then work.
        Ui.until("the screen free", () -> !app.channelScreen.busy); Ui.tap(app, "Check again"); idle(app);
        try (PeerPhone.Remote peer = Pair.fresh()) {
            peer.send("tap", "Channels");
            // Search by "@" and the slug in upper case finds Town and not River.
            peer.send("until", "River · @" + river); peer.send("type", "Search", "@" + town.toUpperCase());
            assertTrue(texts(peer).contains("Town · @" + town)); assertFalse(texts(peer).contains("River · @" + river));
            peer.send("tapAtRest", "Town · @" + town); peer.send("until", "We are open");
            // "ab!" is not a valid address, and opening it ends with the verification message.
            peer.send("tapAtRest", "Discover channels"); peer.send("tapAtRest", "Channel address"); peer.send("field", "ab!"); peer.send("tap", "Open");
            peer.send("until", "The channel could not be verified.");
            peer.send("tapAtRest", "Channel address"); peer.send("field", river); peer.send("tap", "Open");
            peer.send("until", "About River");
            // The link made by Share, fetched with Pair.shared(), opens Town on the peer.
            tap(app, "Share"); peer.send("open", Pair.shared()); peer.send("until", "We are open");
            publish(app, "Market on Sunday"); peer.send("tapAtRest", "Check again"); peer.send("until", "Market on Sunday");
            // Editing a post without a photo does not show "Photo selected".
            tap(app, "Edit"); assertFalse(Ui.shows(app, "Photo selected")); Ui.type(app, "Headline", "Market on Saturday"); Ui.tap(app, "Publish"); idle(app);
            peer.send("tapAtRest", "Check again"); peer.send("until", "Market on Saturday");
            // A channel link on another host that uses the "/c/" path still opens River.
            peer.send("open", "https://mirror.example/c/" + river); peer.send("until", "About River");
        }
    }

    /** Job 18: a second phone subscribes and unsubscribes, keeps a saved post, reads earlier posts; views reach the owner. */
    @Test public void aReaderSubscribesSavesReadsEarlierPostsAndIsCounted() throws Exception {
        MainActivity app = channels(); String slug = slug("diary");
        // Publishes 13 posts titled Note 01 to Note 13. Zero padding keeps "Note 01" from matching
        // inside other titles.
        create(app, "Diary", slug); for (int i = 1; i <= 13; i++) publish(app, String.format("Note %02d", i));
        // The owner's screen counts its own view of the newest post (its count follows its date), so the reader's makes two.
        Ui.until("the owner's view", () -> { List<String> shown = Ui.texts(app); return shown.get(shown.indexOf("Note 13") + 2).equals("1 view"); });
        try (PeerPhone.Remote peer = Pair.fresh()) {
            peer.send("open", "https://relay.example/c/" + slug); peer.send("until", "Note 13");
            // The first page lacks Note 01. "Earlier posts" loads it and disappears once nothing
            // earlier remains.
            assertFalse(texts(peer).contains("Note 01")); peer.send("tapAtRest", "Earlier posts"); peer.send("until", "Note 01");
            assertFalse(texts(peer).contains("Earlier posts"));

            // Subscribing raises the count to 1 on the peer and, after its own check, on the
            // owner. Unsubscribing brings it back to 0.
            peer.send("tapAtRest", "Subscribe"); until(peer, "Unsubscribe"); peer.send("tapAtRest", "Check again"); peer.send("until", "Subscribers: 1");
            tap(app, "Check again"); Ui.until("the subscriber", () -> Ui.shows(app, "Subscribers: 1"));
            peer.send("tapAtRest", "Unsubscribe"); until(peer, "Subscribe"); peer.send("tapAtRest", "Check again"); peer.send("until", "Subscribers: 0");

            peer.send("tapAtRest", "Bookmark"); peer.send("until", "Remove bookmark"); peer.send("tapAtRest", "Saved posts"); peer.send("until", "All");
            // The saved list holds only the bookmarked Note 13 until "All" is chosen again.
            assertTrue(texts(peer).contains("Note 13")); assertFalse(texts(peer).contains("Note 12"));
            peer.send("tapAtRest", "All"); peer.send("until", "Note 12");

            // Scrolling Note 13 into view on the peer counts the reader's view, which makes two
            // together with the owner's.
            peer.send("reveal", "Note 13"); until(peer, "2 views");
            idle(app); tap(app, "Check again"); Ui.until("the reader's view", () -> Ui.texts(app).contains("2 views"));
        }
    }

    /** What the jobs rest on at the relay: only the channel's own key signs; a deleted post is gone; an unsubscribe of nothing succeeds. */
    @Test public void theRelayRefusesForeignSignaturesDropsDeletedPostsAndForgetsUnknownSubscriptions() throws Exception {
        // keys belong to the channel, while other is a foreign key pair used only to forge
        // signatures.
        ChannelRepository repo = new ChannelRepository(); String slug = slug("rules"); JSONObject keys = ChannelCrypto.keys(), other = ChannelCrypto.keys();
        String id = ChannelCrypto.id(keys.getString("publicKey")), key = keys.getString("privateKey");
        JSONObject manifest = new JSONObject().put("id", id).put("slug", slug).put("name", "Rules").put("summary", "").put("website", "").put("revision", 1);
        JSONObject channel = new JSONObject().put("subscriptionToken", Crypto.rand(32)).put("descriptor", new JSONObject().put("id", id).put("publicKey", keys.getString("publicKey"))
                .put("manifest", ChannelCrypto.sign(manifest, key, "manifest")).put("subscribers", 0));
        // Creates the channel at revision 1 of the manifest, signed with the channel's own key.
        repo.create(channel);
        JSONObject post = new JSONObject().put("channelID", id).put("id", Crypto.rand(16)).put("revision", 1).put("createdAt", 1).put("title", "Rule one").put("text", "").put("photo", JSONObject.NULL).put("deleted", false);
        // Two forgeries: one signed by the foreign key, and one signed by the right key under the
        // "manifest" label instead of "post". Both are refused with invalid_signature.
        for (JSONObject forged : new JSONObject[] {ChannelCrypto.sign(post, other.getString("privateKey"), "post"), ChannelCrypto.sign(post, key, "manifest")})
            assertEquals("invalid_signature", assertThrows(Relay.HttpError.class, () -> repo.publish(channel, forged)).code);
        // manifest.put changes the shared manifest object itself to revision 2. The update is
        // refused because the foreign key signed it.
        assertThrows(Relay.HttpError.class, () -> repo.update(channel, ChannelCrypto.sign(manifest.put("revision", 2), other.getString("privateKey"), "manifest")));
        assertEquals(0, repo.feed(slug, 0).getJSONArray("posts").length());

        repo.publish(channel, ChannelCrypto.sign(post, key, "post")); assertEquals(1, repo.feed(slug, 0).getJSONArray("posts").length());
        // A deletion is a new revision of the same post id, with deleted set to true and an empty
        // title.
        JSONObject deleted = new JSONObject(post.toString()).put("revision", 2).put("deleted", true).put("title", "");
        repo.publish(channel, ChannelCrypto.sign(deleted, key, "post"));
        // Republishing revision 1 after the deletion gets 410.
        assertEquals(410, assertThrows(Relay.HttpError.class, () -> repo.publish(channel, ChannelCrypto.sign(post, key, "post"))).status);
        // The feed is read here by channel id rather than slug, and the deleted post is absent.
        assertEquals(0, repo.feed(id, 0).getJSONArray("posts").length());
        assertEquals(0, repo.counts(id, new JSONArray().put(post.getString("id"))).getJSONObject("viewCounts").length());

        // With no subscription in place, this call returns without error and leaves the subscriber
        // count at 0.
        repo.subscribe(channel, false, true); assertEquals(0, repo.feed(id, 0).getJSONObject("descriptor").getLong("subscribers"));
    }
}
