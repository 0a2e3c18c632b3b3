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
    public static void main(String[] args) { System.exit(JUnitCore.runClasses(PeerPhone.class).wasSuccessful() ? 0 : 1); }

    @Test public void serve() throws Exception {
        PrintStream out = new PrintStream(new java.io.FileOutputStream(java.io.FileDescriptor.out), true, "UTF-8");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        Ui.freshProcess();
        out.println("@@ready");
        // Time goes on for this phone between commands too: its looper runs while the next line is awaited.
        LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> { try { for (String line; (line = in.readLine()) != null; ) lines.put(line); lines.put("\0"); } catch (Exception ignored) {} });
        reader.setDaemon(true); reader.start();
        for (String line; !"\0".equals(line = lines.poll(30, TimeUnit.MILLISECONDS)); ) {
            if (line == null) { if (Ui.controller != null) Ui.step(); continue; }
            String[] words = line.split("\t", -1);
            try { out.println("@@ok\t" + run(words)); } catch (Throwable e) { out.println("@@fail\t" + String.valueOf(e).replace('\n', ' ') + " on " + (Ui.controller == null ? "[]" : Ui.texts(Ui.controller.get()))); }
        }
    }

    static String run(String[] words) throws Exception {
        Activity app = Ui.controller == null ? null : Ui.controller.get();
        switch (words[0]) {
            case "start": Ui.start(); return "";
            case "setup": GateTest.setUp(words[1], words[2]); return "";
            case "tap": Ui.tap(app, words[1]); return "";
            case "type": Ui.type(app, words[1], words[2]); return "";
            case "until": Ui.until(words[1], () -> Ui.shows(app, words[1])); return "";
            case "open": Ui.open(words[1]); return "";
            case "settle": Ui.settle(); return "";
            case "texts": return new JSONArray(Ui.texts(app)).toString();
            case "clipboard": return String.valueOf(app.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText());
            case "shared": Intent chooser = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity(); assertNotNull(chooser);
                return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
            case "tapLast": Ui.tapLast(app, words[1]); return "";
            case "described": Ui.tapDescribed(app, words[1]); return "";
            case "choose": Ui.choose(words[1]); return "";
            case "hold": Ui.hold(app, words[1]); return "";
            case "field": Ui.field(app, words[1]); return "";
            case "closeDialogs": Ui.closeDialogs(); return "";
            case "gone": Ui.until("no " + words[1], () -> !Ui.shows(app, words[1])); return "";
            case "pickDocument": Ui.pickDocument(app, words[1].getBytes(StandardCharsets.UTF_8)); return "";
            case "focus": Ui.focus(); return "";
            case "qualifiers": RuntimeEnvironment.setQualifiers(words[1]); return "";
            case "device": DeviceFiles.install(); return "";
            case "back": app.onBackPressed(); Ui.settle(); return "";
            case "answer": return String.valueOf(Ui.answer(app, DeviceFiles.put(words[1], new byte[0])).getStringExtra(Intent.EXTRA_TITLE));
            case "file": return java.util.Base64.getEncoder().encodeToString(DeviceFiles.get(words[1]));
            case "toast": Ui.until(words[1], () -> words[1].equals(String.valueOf(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()))); return "";
            case "photos": return new JSONArray(DeviceFiles.photos.stream().map(row -> row.getAsString("_display_name") + " " + row.getAsString("mime_type") + " " + row.getAsString("relative_path") + " pending=" + row.getAsInteger("is_pending")).toArray()).toString();
            default: throw new IllegalArgumentException("unknown command " + words[0]);
        }
    }

    /** The test's end of the line: a running peer phone. */
    static final class Remote implements AutoCloseable {
        final Process process; final BufferedReader in; final Writer out;
        Remote() throws Exception {
            RelayProcess.ensure();
            String classpath = String.join(File.pathSeparator, "target/test-classes", "target/classes", Files.readString(Paths.get("target/classpath.txt")).trim(), "target/aar/classes.jar");
            List<String> command = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-Drobolectric.usePreinstrumentedJars=false"));
            for (String property : new String[] {"relay.ip", "jdk.net.hosts.file", "javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword"}) command.add("-D" + property + "=" + System.getProperty(property));
            command.addAll(List.of("-cp", classpath, PeerPhone.class.getName()));
            process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
            in = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
            out = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
            reply("@@ready");
        }
        String reply(String expected) throws Exception {
            for (String line; (line = in.readLine()) != null; ) if (line.startsWith(expected)) return line.substring(Math.min(line.length(), expected.length() + 1));
                else if (line.startsWith("@@fail")) throw new AssertionError("peer phone: " + line.substring(7));
            throw new AssertionError("peer phone stopped");
        }
        String send(String... words) throws Exception { out.write(String.join("\t", words) + "\n"); out.flush(); return reply("@@ok"); }
        @Override public void close() { process.destroy(); }
    }
}
