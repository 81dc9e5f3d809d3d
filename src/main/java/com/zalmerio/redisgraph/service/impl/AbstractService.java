/*
 * Base for services that run Cypher query strings against one named graph through a RedisGraph
 * client; subclasses build a query and pass it to executeQuery.
 */
package com.zalmerio.redisgraph.service.impl;

import com.redislabs.redisgraph.RedisGraph;
import com.redislabs.redisgraph.ResultSet;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public abstract class AbstractService {

    protected Logger log = Logger.getLogger(getClass());

    protected RedisGraph api;
    protected String actualGraphName;
    private boolean debugEnabled = true;

    public AbstractService(RedisGraph api, String actualGraphName) {
        this.api = api;
        this.actualGraphName = actualGraphName;
    }

    /**
     * Returns null for a null or empty query, and also when the call throws after the error is
     * logged, so callers must check for null.
     */
    protected ResultSet executeQuery(String query) {
        ResultSet resultSet = null;
        if (StringUtils.isNotEmpty(query)) {
            try {
                resultSet = api.query(actualGraphName, query);
            } catch (Exception e) {
                log.error("error executing query: "+query, e);
            }
        }
        return resultSet;
    }

    /**
     * color is put before the message and the ANSI reset sequence after it, so later console
     * output is not colored.
     */
    protected void printDebug(String color, String msg) {
        if (debugEnabled) {
            try {
                System.out.println(color + msg + "\u001b[0m");
            } catch (Exception e) {}
        }
    }
}
