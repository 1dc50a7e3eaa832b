/*
 * Starts a node stub server on a port chosen by the OS and reads its first output line, which must
 * be "listening <port>". The base URL is built from that port, and each host property is pointed
 * at a path under it. stubs.base marks the server as running, so later calls in the same JVM
 * return at once. The method is synchronized so two callers cannot start two servers.
 */
package com.calvoza.assistant;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/** Starts stubs/server.js once per test JVM on a free loopback port and points the host properties at it. */
final class Stubs {
    /**
     * Key value that tests store when a screen needs a configured API key.
     */
    static final String KEY = "AIza" + "TestKeyForTheStandIn0123456789abcde";
    private static Process proc;

    static synchronized String base() throws Exception {
        String running = System.getProperty("stubs.base");
        if (running != null) return running;
        // Port argument 0 asks for a free port, and stderr is merged into stdout so a startup
        // error appears in the exception message.
        proc = new ProcessBuilder("node", "server.js", "0").directory(new File("stubs")).redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(proc.getInputStream(), StandardCharsets.UTF_8));
        String line = out.readLine();
        if (line == null || !line.startsWith("listening ")) throw new IllegalStateException("stubs did not start: " + line);
        // The server process is destroyed when the JVM exits.
        Runtime.getRuntime().addShutdownHook(new Thread(proc::destroy));
        String base = "http://127.0.0.1:" + line.substring(10).trim();
        System.setProperty("gemini.base", base + "/v1beta");
        System.setProperty("quran.base", base + "/v1/quran/");
        System.setProperty("hadith.base", base + "/hadith/");
        System.setProperty("places.base", base + "/search");
        System.setProperty("update.base", base + "/update/");
        System.setProperty("telegram.base", base + "/telegram");
        System.setProperty("youtube.base", base + "/youtube");
        // Set last, so the early return only fires once every host property is in place.
        System.setProperty("stubs.base", base);
        return base;
    }
}
