package com.zalmerio.graph;

/**
 * Constants shared by the graph adapters: connection pool sizes and the host and port that every
 * run points at (system properties zalmerio.graph.host and zalmerio.graph.port).
 */
public final class ZalmerioGraphConsts {

    public static final int MIN_IDLE = 1;
    public static final int MAX_IDLE = 8;
    public static final int MAX_TOTAL = 16;
    // milliseconds
    public static final int TIMEOUT = 10_000;

    public static final String DEFAULT_HOST = System.getProperty("zalmerio.graph.host", "localhost");
    public static final Integer DEFAULT_PORT = Integer.getInteger("zalmerio.graph.port", 6379);

    private ZalmerioGraphConsts() {
    }
}
