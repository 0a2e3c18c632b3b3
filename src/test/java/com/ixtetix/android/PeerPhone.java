/*
 * Runs a second copy of the app in a JVM of its own and drives it one line at a time over standard
 * input and output. In the child, main runs serve under JUnit: it prints "@@ready", reads
 * tab-separated commands, hands each to run, and answers "@@ok\t" plus a result or "@@fail\t" plus
 * the error and the screen's texts. On the test's side, Remote builds the child's command line,
 * starts it, collects its "@@" lines in a queue, and send writes one command and waits in reply
 * for its answer. Both sides step their own looper while they wait, so each phone's app keeps
 * working during the other's commands.
 */
package com.ixtetix.android;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/**
 * The other phone of a two-phone job: the app itself, started in a JVM of its own under Robolectric, driven
 * line by line by the test through its standard input ("tap", "type", "until", "open", "texts", …).
 */
@RunWith(RobolectricTestRunner.class)
public class PeerPhone {
    /**
     * The exit code is 0 only when every test of this class passed, and 1 otherwise.
     */
    public static void main(String[] args) { System.exit(JUnitCore.runClasses(PeerPhone.class).wasSuccessful() ? 0 : 1); }

    @Test public void serve() throws Exception {
        // Opened on the process's own output descriptor with autoflush on, so each answer reaches
        // the parent as soon as it is printed.
        PrintStream out = new PrintStream(new java.io.FileOutputStream(java.io.FileDescriptor.out), true, "UTF-8");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        // The reset comes before "@@ready", and Remote's constructor waits for that line, so no
        // command arrives before the reset is done.
        Ui.freshProcess();
        out.println("@@ready");
        // Time goes on for this phone between commands too: its looper runs while the next line is awaited.
        LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<>();
        // A daemon reader moves input lines into a queue so the main loop can poll with a timeout;
        // "\0" marks the end of input and ends the loop.
        Thread reader = new Thread(() -> { try { for (String line; (line = in.readLine()) != null; ) lines.put(line); lines.put("\0"); } catch (Exception ignored) {} });
        reader.setDaemon(true); reader.start();
        // A 30 ms poll gives null when no command has come yet.
        for (String line; !"\0".equals(line = lines.poll(30, TimeUnit.MILLISECONDS)); ) {
            // The looper is stepped only once an app has been started.
            if (line == null) { if (Ui.controller != null) Ui.step(); continue; }
            // A limit of -1 keeps trailing empty fields, so "type\tSearch\t" gives words[2] = ""
            // to clear the field.
            String[] words = line.split("\t", -1);
            // Any Throwable, assertion errors included, becomes one @@fail line, with newlines
            // turned to spaces so the parent reads it as a single reply.
            try { out.println("@@ok\t" + run(words)); } catch (Throwable e) { out.println("@@fail\t" + String.valueOf(e).replace('\n', ' ') + " on " + (Ui.controller == null ? "[]" : Ui.texts(Ui.controller.get()))); }
        }
    }

    static String run(String[] words) throws Exception {
        // The current activity, read once when the command starts, or null before "start".
        Activity app = Ui.controller == null ? null : Ui.controller.get();
        switch (words[0]) {
            case "start": Ui.start(); return "";
            case "setup": GateTest.setUp(words[1], words[2]); return "";
            case "tap": Ui.tap(app, words[1]); return "";
            case "type": Ui.type(app, words[1], words[2]); return "";
            case "hold": Ui.hold(app, words[1]); return "";
            // Presses back whenever the text is not yet shown, and stops as soon as it is.
            case "back": Ui.until(words[1], () -> { if (!Ui.shows(app, words[1])) app.onBackPressed(); return Ui.shows(app, words[1]); }); return "";
            case "gone": Ui.until("no " + words[1], () -> !Ui.shows(app, words[1])); return "";
            case "until": Ui.until(words[1], () -> Ui.shows(app, words[1])); return "";
            case "open": Ui.open(words[1]); return "";
            case "settle": Ui.settle(); return "";
            case "leave": Ui.leaveAndReturn(); return "";
            case "texts": return new JSONArray(Ui.texts(app)).toString();
            case "clipboard": return String.valueOf(app.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText());
            case "shared": return Pair.shared();
            case "reveal": Ui.reveal(app, words[1]); return "";
            case "tapAtRest": Ui.tapAtRest(app, words[1]); return "";
            case "tapLast": Ui.tapLast(app, words[1]); return "";
            case "described": Ui.tapDescribed(app, words[1]); return "";
            case "choose": Ui.choose(words[1]); return "";
            case "field": Ui.field(app, words[1]); return "";
            case "closeDialogs": Ui.closeDialogs(); return "";
            case "pickDocument": Ui.pickDocument(app, words[1].getBytes(StandardCharsets.UTF_8)); return "";
            case "device": DeviceFiles.install(); return "";
            // Stores an empty file under the given name, passes it to Ui.answer, and returns the
            // title extra of the intent that call gives back.
            case "answer": return String.valueOf(Ui.answer(app, DeviceFiles.put(words[1], new byte[0])).getStringExtra(Intent.EXTRA_TITLE));
            // Base64 keeps the file's bytes on one reply line.
            case "file": return java.util.Base64.getEncoder().encodeToString(DeviceFiles.get(words[1]));
            case "toast": Ui.until(words[1], () -> words[1].equals(String.valueOf(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()))); return "";
            // Each row is reported as its name, MIME type, relative path and pending flag.
            case "photos": return new JSONArray(DeviceFiles.photos.stream().map(row -> row.getAsString("_display_name") + " " + row.getAsString("mime_type") + " " + row.getAsString("relative_path") + " pending=" + row.getAsInteger("is_pending")).toArray()).toString();
            case "permit": return String.valueOf(Ui.permit(app, java.util.Arrays.copyOfRange(words, 1, words.length)));
            case "services": Ui.services(); return "";
            // The exception reaches serve's catch, so an unknown command is answered with @@fail.
            default: throw new IllegalArgumentException("unknown command " + words[0]);
        }
    }

    /** The test's end of the line: a running peer phone. This phone's looper keeps running while it answers. */
    static final class Remote implements AutoCloseable {
        final Process process; final Writer out; final LinkedBlockingQueue<String> replies;
        /** The phone another sandbox of this JVM started: its process, input and replies. */
        @SuppressWarnings("unchecked") Remote(Object[] shared) { process = (Process) shared[0]; out = (Writer) shared[1]; replies = (LinkedBlockingQueue<String>) shared[2]; }
        Object[] shared() { return new Object[] {process, out, replies}; }
        Remote() throws Exception {
            RelayProcess.ensure();
            // Test classes, main classes, the dependency list read from target/classpath.txt, then
            // classes.jar.
            String classpath = String.join(File.pathSeparator, "target/test-classes", "target/classes", Files.readString(Paths.get("target/classpath.txt")).trim(), "target/aar/classes.jar");
            // Starts the same java binary that runs this JVM.
            List<String> command = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-Drobolectric.usePreinstrumentedJars=false", "--add-opens", "java.base/java.io=ALL-UNNAMED"));
            // Copies these four properties from this JVM, so the child uses the same relay
            // address, hosts file and trust store.
            for (String property : new String[] {"relay.ip", "jdk.net.hosts.file", "javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword"}) command.add("-D" + property + "=" + System.getProperty(property));
            command.addAll(List.of("-cp", classpath, PeerPhone.class.getName()));
            // The child's errors go to this process's error stream, which keeps standard output
            // for replies.
            process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
            BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
            replies = new LinkedBlockingQueue<>();
            // Only lines starting with "@@" are kept, so other output from the child is dropped;
            // when the stream ends, "@@stopped" is queued so a waiting reply fails instead of
            // running out its time.
            Thread reader = new Thread(() -> { try { for (String line; (line = in.readLine()) != null; ) if (line.startsWith("@@")) replies.put(line); } catch (Exception ignored) {} replies.add("@@stopped"); });
            reader.setDaemon(true); reader.start();
            out = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
            // Waits for "@@ready", so the constructor returns only when the child accepts
            // commands.
            reply();
        }
        String reply() throws Exception {
            // Each reply may take up to 180 seconds.
            long end = System.currentTimeMillis() + 180_000;
            for (String line; System.currentTimeMillis() < end; ) {
                // This JVM's looper is stepped while it waits, so this phone answers what the peer
                // does meanwhile.
                if ((line = replies.poll(30, TimeUnit.MILLISECONDS)) == null) { if (Ui.controller != null) Ui.step(); continue; }
                // substring(7) drops the "@@fail\t" prefix.
                if (line.startsWith("@@fail")) throw new AssertionError("peer phone: " + line.substring(7));
                if (line.startsWith("@@stopped")) throw new AssertionError("peer phone stopped");
                // Returns the text after the first tab: "@@ok\t[\"a\"]" gives "[\"a\"]". With no
                // tab, as in "@@ready", indexOf gives -1 and the whole line comes back.
                return line.substring(Math.min(line.length(), line.indexOf('\t') + 1));
            }
            throw new AssertionError("peer phone did not answer");
        }
        /**
         * Words are joined by tabs into one line, so a word must hold no tab or newline.
         */
        String send(String... words) throws Exception { out.write(String.join("\t", words) + "\n"); out.flush(); return reply(); }
        @Override public void close() { process.destroy(); }
    }
}
