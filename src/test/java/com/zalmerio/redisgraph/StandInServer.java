package com.zalmerio.redisgraph;

import com.zalmerio.graph.ZalmerioGraphConsts;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

/**
 * Starts the graph server stand-in of stubs/ once per test run, as a child of this JVM, on the
 * port of the host and port setting (or on another port, for a second host), and stops it when
 * the JVM ends.
 */
public final class StandInServer {

    private static final Map<Integer, Process> processes = new HashMap<>();

    private StandInServer() {
    }

    public static void start() throws IOException, InterruptedException {
        start(ZalmerioGraphConsts.DEFAULT_PORT);
    }

    public static synchronized void start(int port) throws IOException, InterruptedException {
        if (processes.containsKey(port)) {
            return;
        }
        String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
        Process process = new ProcessBuilder(java, "stubs/RedisGraphStandIn.java", String.valueOf(port))
                .redirectErrorStream(true)
                .redirectOutput(new File("target/standin-" + port + ".log"))
                .start();
        processes.put(port, process);
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        long deadline = System.currentTimeMillis() + 60_000;
        while (true) {
            try (Socket ignored = new Socket(ZalmerioGraphConsts.DEFAULT_HOST, port)) {
                return;
            } catch (IOException e) {
                if (!process.isAlive() || System.currentTimeMillis() > deadline) {
                    throw new IllegalStateException("the graph server stand-in did not start, see target/standin-" + port + ".log", e);
                }
                Thread.sleep(100);
            }
        }
    }
}
