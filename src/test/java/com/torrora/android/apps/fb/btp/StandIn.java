package com.torrora.android.apps.fb.btp;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Starts the stand-in server (stubs/server/StandInServer.java) for tests and the start, once per
 * JVM, in its own process; one already listening on this machine is used as it is.
 */
public final class StandIn {

    private static Process process;

    private StandIn() {
    }

    public static synchronized void start(String... options) throws Exception {
        if (process != null || listening()) {
            return;
        }
        List<String> command = new ArrayList<>(Arrays.asList(
                Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "stubs/server/StandInServer.java"));
        command.addAll(Arrays.asList(options));
        process = new ProcessBuilder(command).redirectErrorStream(true).start();
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        String line;
        while ((line = out.readLine()) != null && !line.contains("ready")) {
            System.out.println("[stand-in] " + line);
        }
        if (line == null) {
            throw new IllegalStateException("stand-in server did not start");
        }
        Thread drain = new Thread(() -> {
            try {
                while (out.readLine() != null) {
                    // the log file keeps what it prints
                }
            } catch (Exception ignored) {
                // the server has stopped
            }
        });
        drain.setDaemon(true);
        drain.start();
    }

    /** Stops the server this JVM started and starts it again with these options. */
    public static synchronized void restart(String... options) throws Exception {
        stop();
        start(options);
    }

    /** Stops the server this JVM started: the app's servers are down. */
    public static synchronized void stop() throws Exception {
        if (process != null) {
            process.destroy();
            process.waitFor();
            process = null;
        }
    }

    /** What the stand-in has received (reports, complaints, pings...), as its JSON text. */
    public static String submissions() throws Exception {
        try (java.io.InputStream in = new URL("http://traffic-app.example/stand-in/submissions").openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static boolean listening() {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("127.0.0.1", 443), 500);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
