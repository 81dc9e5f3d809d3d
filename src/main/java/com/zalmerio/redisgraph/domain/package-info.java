/**
 * Registers ZalmerioGraphNode and ZalmerioGraphEntity as Querydsl entity types for this package.
 */
@QueryEntities({ZalmerioGraphNode.class, ZalmerioGraphEntity.class})
package com.zalmerio.redisgraph.domain;

import com.querydsl.core.annotations.QueryEntities;
import com.zalmerio.redisgraph.ZalmerioGraphEntity;
import com.zalmerio.redisgraph.ZalmerioGraphNode;
