package com.zalmerio.redisgraph.service.impl;

import com.querydsl.core.types.dsl.EntityPathBase;
import com.redislabs.redisgraph.RedisGraph;
import com.zalmerio.redisgraph.infrastructure.index.IndexBuilder;
import com.zalmerio.redisgraph.infrastructure.query.Query;

public class IndexServiceImpl extends AbstractService {

    public IndexServiceImpl(RedisGraph api, String actualGraphName) {
        super(api, actualGraphName);
    }

    /**
     * Creates an index for a specified property.
     *
     * @param nodeType     type of the node to be indexed
     * @param propertyName property on which indexing to be done
     * @return a flag indicating whether indexing was successful or not
     */
    public boolean createIndex(EntityPathBase nodeType, String propertyName) {
        // A missing property is rejected before any query is built, so no request reaches the
        // server.
        if (propertyName == null || propertyName.isEmpty()) {
            // The escape sequence prints the debug text in red on ANSI terminals.
            printDebug("\u001b[31m", "Can't index as propertyName " + propertyName);
            log.error("Can't index as propertyName " + propertyName);
            return false;
        }
        String indexQuery = Query.builder().createIndex(IndexBuilder.on(nodeType, propertyName)).build();

        log.debug("INDEX QUERY: " + indexQuery);

        try {
            executeQuery(indexQuery);
            return true;
        } catch (Exception e) {
            printDebug("\u001b[31m", "API BUG on indexing. See https://github.com/RedisLabs/JRedisGraph/issues/28 for updates");
            log.error("API BUG on indexing. See https://github.com/RedisLabs/JRedisGraph/issues/28 for updates");
            return false;
        }

    }

}
