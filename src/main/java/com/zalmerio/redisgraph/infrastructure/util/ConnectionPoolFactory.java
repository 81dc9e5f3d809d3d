/*
 * Keeps one JedisPool for each host and port in a lazily created process-wide singleton.
 * getConnectionPool builds a pool on the first request for a HostAndPort and returns the same pool
 * afterwards, so all callers for that address share it. Lookup depends on HostAndPort's equals and
 * hashCode. clearAllPools empties the map, so later requests build new pools.
 */
package com.zalmerio.redisgraph.infrastructure.util;

import com.zalmerio.graph.ZalmerioGraphConsts;
import com.zalmerio.graph.pojos.HostAndPort;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;

public class ConnectionPoolFactory {
    private static Logger log = Logger.getLogger(ConnectionPoolFactory.class);

    private Map<HostAndPort, JedisPool> hostAndPortVsPool = new ConcurrentHashMap<>();

    private ConnectionPoolFactory(){
    }

    private static class InstanceHolder {
        /**
         * This is the holder idiom: the instance is built when getInstance first touches this
         * class, and class initialisation guarantees that happens once.
         */
        private static ConnectionPoolFactory instance = new ConnectionPoolFactory();
    }

    public static ConnectionPoolFactory getInstance() {
        return ConnectionPoolFactory.InstanceHolder.instance;
    }

    private JedisPool createPool(HostAndPort hostAndPort) {
        JedisPoolConfig poolConfig = new JedisPoolConfig();
        poolConfig.setMinIdle(ZalmerioGraphConsts.MIN_IDLE);
        poolConfig.setMaxIdle(ZalmerioGraphConsts.MAX_IDLE);
        poolConfig.setMaxTotal(ZalmerioGraphConsts.MAX_TOTAL);
        // When every connection is out, borrowers block and wait up to TIMEOUT ms before failing;
        // the same constant also serves as the connection timeout passed to JedisPool.
        poolConfig.setBlockWhenExhausted(true);
        poolConfig.setMaxWaitMillis(ZalmerioGraphConsts.TIMEOUT);
        return new JedisPool(poolConfig, hostAndPort.getHost(), hostAndPort.getPort(), ZalmerioGraphConsts.TIMEOUT);
    }

    public JedisPool getConnectionPool(HostAndPort hostAndPort) {
        // The containsKey check only gates the debug log, while computeIfAbsent does the once-only
        // creation, so two racing threads may both log but only one pool gets built.
        if(!hostAndPortVsPool.containsKey(hostAndPort)) {
            if(log.isDebugEnabled()){
                log.debug("creating new pool for host:port = [" + hostAndPort.getHost() + ":" + hostAndPort.getPort() + "]");
            }
            hostAndPortVsPool.computeIfAbsent(hostAndPort, this::createPool);
        }
        return hostAndPortVsPool.get(hostAndPort);
    }

    public Map<HostAndPort, JedisPool> getHostAndPortVsPool() {
        return hostAndPortVsPool;
    }

    /**
     * This removes every entry, and the next getConnectionPool call for any address builds a new
     * pool.
     */
    public void clearAllPools() {
        hostAndPortVsPool.clear();
    }
}
