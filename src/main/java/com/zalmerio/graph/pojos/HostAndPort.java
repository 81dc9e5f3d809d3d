/*
 * A serializable value type for a server address, made either with of or with the empty
 * constructor and setters.
 */
package com.zalmerio.graph.pojos;

import java.io.Serializable;
import java.util.Objects;

/**
 * A server's address; equal host and port make equal keys.
 */
public class HostAndPort implements Serializable {
    private static final long serialVersionUID = 1L;

    private String host;
    private Integer port;

    public HostAndPort() {
    }

    public static HostAndPort of(String host, Integer port) {
        HostAndPort hostAndPort = new HostAndPort();
        hostAndPort.host = host;
        hostAndPort.port = port;
        return hostAndPort;
    }

    public String getHost() {
        return host;
    }

    /**
     * Changing host or port changes hashCode, so do not change an instance while it is a key in a
     * hash map.
     */
    public void setHost(String host) {
        this.host = host;
    }

    public Integer getPort() {
        return port;
    }

    public void setPort(Integer port) {
        this.port = port;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        HostAndPort that = (HostAndPort) o;
        // Nulls compare equal through Objects.equals, so two instances with null host and null
        // port are equal.
        return Objects.equals(host, that.host) && Objects.equals(port, that.port);
    }

    @Override
    public int hashCode() {
        return Objects.hash(host, port);
    }

    @Override
    public String toString() {
        // For example localhost:6379.
        return host + ":" + port;
    }
}
