package com.zalmerio.redisgraph;

import com.zalmerio.graph.ZalmerioGraphConsts;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Paths;

/**
 * Starts the graph server stand-in of stubs/ once per test run, as a child of this JVM, on the
 * port of the host and port setting, and stops it when the JVM ends.
 */
public final class StandInServer {

    private static Process process;

    private StandInServer() {
    }

    public static synchronized void start() throws IOException, InterruptedException {
        if (process != null) {
            return;
        }
        String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
        process = new ProcessBuilder(java, "stubs/RedisGraphStandIn.java", String.valueOf(ZalmerioGraphConsts.DEFAULT_PORT))
                .redirectErrorStream(true)
                .redirectOutput(new File("target/standin.log"))
                .start();
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        long deadline = System.currentTimeMillis() + 60_000;
        while (true) {
            try (Socket ignored = new Socket(ZalmerioGraphConsts.DEFAULT_HOST, ZalmerioGraphConsts.DEFAULT_PORT)) {
                return;
            } catch (IOException e) {
                if (!process.isAlive() || System.currentTimeMillis() > deadline) {
                    throw new IllegalStateException("the graph server stand-in did not start, see target/standin.log", e);
                }
                Thread.sleep(100);
            }
        }
    }
}
