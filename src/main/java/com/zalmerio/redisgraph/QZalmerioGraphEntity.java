package com.zalmerio.redisgraph;

import com.querydsl.core.types.Path;
import com.querydsl.core.types.PathMetadata;
import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.EntityPathBase;
import com.querydsl.core.types.dsl.MapPath;
import com.querydsl.core.types.dsl.SimplePath;
import com.querydsl.core.types.dsl.StringPath;

/**
 * QZalmerioGraphEntity is a Querydsl query type for ZalmerioGraphEntity
 */
public class QZalmerioGraphEntity extends EntityPathBase<ZalmerioGraphEntity> {

    private static final long serialVersionUID = -2086191747L;

    /**
     * Shared instance bound to the variable name "zalmerioGraphEntity".
     */
    public static final QZalmerioGraphEntity zalmerioGraphEntity = new QZalmerioGraphEntity("zalmerioGraphEntity");

    public final StringPath id = createString("id");

    /**
     * Path to the properties map; each value is a plain Object path, so values carry no finer
     * type.
     */
    public final MapPath<String, Object, SimplePath<Object>> properties = this.<String, Object, SimplePath<Object>>createMap("properties", String.class, Object.class, SimplePath.class);

    public QZalmerioGraphEntity(String variable) {
        super(ZalmerioGraphEntity.class, PathMetadataFactory.forVariable(variable));
    }

    /**
     * Takes type and metadata from an existing path, which lets a subtype path such as
     * QZalmerioGraphNode expose these fields as its own.
     */
    public QZalmerioGraphEntity(Path<? extends ZalmerioGraphEntity> path) {
        super(path.getType(), path.getMetadata());
    }

    public QZalmerioGraphEntity(PathMetadata metadata) {
        super(ZalmerioGraphEntity.class, metadata);
    }

}
