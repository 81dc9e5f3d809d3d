package com.zalmerio.redisgraph.service.impl;

import com.redislabs.redisgraph.RedisGraph;
import com.zalmerio.graph.interfaces.GraphNode;
import com.zalmerio.redisgraph.QZalmerioGraphNode;
import com.zalmerio.redisgraph.infrastructure.NodeDefinition;
import com.zalmerio.redisgraph.infrastructure.RelationBuilder;
import com.zalmerio.redisgraph.infrastructure.match.MatchDefinition;
import com.zalmerio.redisgraph.infrastructure.query.Query;

import iot.jcypher.query.factories.clause.DO;

public class DeleteServiceImpl extends AbstractService {

    public DeleteServiceImpl(RedisGraph api, String actualGraphName) {
        super(api, actualGraphName);
    }

    /**
     * Deletes every node whose properties, and id when the given node has one, match all of the
     * given node's, not just one. Any Throwable is logged and swallowed, so callers get no failure
     * signal.
     */
    public void deleteNode(GraphNode node) {
        try {
            NodeDefinition<QZalmerioGraphNode> nodeDef = new NodeDefinition<QZalmerioGraphNode>("a", QZalmerioGraphNode.zalmerioGraphNode);

            RelationBuilder nodeToDelete = MatchDefinition.builder().node(nodeDef).withProperties(node.getProperties());
            if (node.getId() != null) {
                nodeToDelete.withId(node.getId());
            }
            String query = Query.builder().match(nodeToDelete.build())
                    .delete(DO.DELETE(nodeDef)).build();

            // Echoes the query in cyan, and the reset code stops the colour from leaking into
            // later output.
            System.out.println("\u001b[36m"+query+"\u001b[0m");
            executeQuery(query);
        } catch (Throwable t) {
            log.error("could not delete dummy node", t);
        }
    }

}
