/*
 * Mutable holder describing one entity in a Cypher query: its alias, its EntityType, an optional
 * property name, and whether it is a node. Instances come from the of factories, which leave the
 * type and property name null when they are omitted.
 */
package com.zalmerio.redisgraph.infrastructure;

import com.zalmerio.graph.enums.EntityType;

public class EntityDescription {

    // Entity Alias in cypher DB query
    private String entityAlias;
    private EntityType entityType;
    private String propertyName;
    private boolean isNode;

    /**
     * Both entityType and propertyName stay null.
     */
    public static EntityDescription of(String entityAlias, boolean isNode) {
        return of(entityAlias, null, isNode);
    }

    public static EntityDescription of(String entityAlias, EntityType entityType, boolean isNode) {
        return of(entityAlias, entityType, null, isNode);
    }

    /**
     * Every shorter overload ends here. No argument is checked, so a null alias or type is stored
     * as given. Use the setters later to fill or change any field.
     */
    public static EntityDescription of(String entityAlias, EntityType entityType, String propertyName, boolean isNode) {
        EntityDescription entityDescription = new EntityDescription();
        entityDescription.entityAlias = entityAlias;
        entityDescription.entityType = entityType;
        entityDescription.propertyName = propertyName;
        entityDescription.isNode = isNode;
        return entityDescription;
    }

    public String getEntityAlias() {
        return entityAlias;
    }

    public void setEntityAlias(String entityAlias) {
        this.entityAlias = entityAlias;
    }

    public EntityType getEntityType() {
        return entityType;
    }

    public void setEntityType(EntityType entityType) {
        this.entityType = entityType;
    }

    public String getPropertyName() {
        return propertyName;
    }

    public void setPropertyName(String propertyName) {
        this.propertyName = propertyName;
    }

    public boolean isNode() {
        return isNode;
    }

    public void setNode(boolean node) {
        isNode = node;
    }
}
