package com.ixtetix.android;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Starts the relay replacement in stubs/ once per JVM unless one already listens, as its own process on port 443 of relay.ip (127.0.0.1 unless set), and stops it at exit. */
final class RelayProcess {
    // Kept in the JVM's properties: each Robolectric sandbox loads this class anew, while the relay is one per JVM.
    private static final String KEY = "ixtetix.relay.process";
    private static Process process() { return (Process) System.getProperties().get(KEY); }
    /** The relay's "relay did <line>" answers, shared by every sandbox like the process. */
    @SuppressWarnings("unchecked") private static BlockingQueue<String> done() { return (BlockingQueue<String>) System.getProperties().computeIfAbsent(KEY + ".done", k -> new LinkedBlockingQueue<String>()); }

    /** A line for the relay's standard input: "advance <ms>" moves its clock on, "drop <METHOD> <path part>" loses the next such request. */
    /** Returns once the relay has taken the line in, so that the next request sees it. */
    static void command(String line) throws Exception {
        done().clear(); process().getOutputStream().write((line + "\n").getBytes(StandardCharsets.UTF_8)); process().getOutputStream().flush();
        if (!("relay did " + line).equals(done().poll(20, TimeUnit.SECONDS))) throw new IllegalStateException("the relay did not take: " + line);
    }

    static synchronized void ensure() throws Exception {
        Process process = process();
        if (process != null && process.isAlive()) return;
        String address = System.getProperty("relay.ip", "127.0.0.1");
        try (Socket running = new Socket(address, 443)) { return; } catch (IOException free) { /* none runs yet */ }
        String classpath = "target/classes" + File.pathSeparator + Files.readString(Paths.get("target/classpath.txt")).trim();
        process = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp", classpath, "relay.RelayServer", "target/relay.p12", "relaypass", "443", address)
                .redirectErrorStream(true).start();
        System.getProperties().put(KEY, process);
        Process started = process; Runtime.getRuntime().addShutdownHook(new Thread(started::destroy));
        BufferedReader output = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        for (String line; (line = output.readLine()) != null; ) if (line.contains("relay ready")) break; else System.err.println("relay: " + line);
        if (!process.isAlive()) throw new IllegalStateException("relay replacement did not start");
        Thread drain = new Thread(() -> { try { for (String line; (line = output.readLine()) != null; ) if (line.startsWith("relay did ")) done().add(line); else System.err.println("relay: " + line); } catch (Exception ignored) {} });
        drain.setDaemon(true); drain.start();
    }
    /** Stops the relay replacement this JVM started, its state with it (the next ensure() starts a fresh one): the phones lose their connection. */
    static synchronized void stop() throws Exception { Process process = process(); if (process == null) throw new IllegalStateException("the relay replacement was not started here"); process.destroy(); process.waitFor(); System.getProperties().remove(KEY); }
}
