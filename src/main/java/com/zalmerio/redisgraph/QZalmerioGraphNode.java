/*
 * Querydsl path type for ZalmerioGraphNode. It defines its own children map path and reuses the id
 * and properties paths of a QZalmerioGraphEntity built over this same path, so all three resolve
 * against one variable name.
 */
package com.zalmerio.redisgraph;

import com.querydsl.core.types.Path;
import com.querydsl.core.types.PathMetadata;
import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.EntityPathBase;
import com.querydsl.core.types.dsl.MapPath;
import com.querydsl.core.types.dsl.SimplePath;
import com.querydsl.core.types.dsl.StringPath;
import com.zalmerio.graph.interfaces.GraphNode;

/**
 * QZalmerioGraphNode is a Querydsl query type for ZalmerioGraphNode
 */
public class QZalmerioGraphNode extends EntityPathBase<ZalmerioGraphNode> {

    private static final long serialVersionUID = -283466212L;

    /**
     * NodeDefinition.getType falls back to this instance when no type is given, so toNode then
     * labels the node "ZalmerioGraphNode".
     */
    public static final QZalmerioGraphNode zalmerioGraphNode = new QZalmerioGraphNode("zalmerioGraphNode");

    /**
     * Built from this instance, so it shares the same type and metadata. It must stay declared
     * above id and properties, because those fields read it during initialisation in declaration
     * order and would otherwise see null.
     */
    public final QZalmerioGraphEntity _super = new QZalmerioGraphEntity(this);

    public final MapPath<String, GraphNode, SimplePath<GraphNode>> children = this.<String, GraphNode, SimplePath<GraphNode>>createMap("children", String.class, GraphNode.class, SimplePath.class);

    //inherited
    public final StringPath id = _super.id;

    //inherited
    public final MapPath<String, Object, SimplePath<Object>> properties = _super.properties;

    public QZalmerioGraphNode(String variable) {
        super(ZalmerioGraphNode.class, PathMetadataFactory.forVariable(variable));
    }

    public QZalmerioGraphNode(Path<? extends ZalmerioGraphNode> path) {
        super(path.getType(), path.getMetadata());
    }

    public QZalmerioGraphNode(PathMetadata metadata) {
        super(ZalmerioGraphNode.class, metadata);
    }

}
