/*
 * Holds the pieces of a fetch query in one mutable object so they can be filled in step by step
 * and read back together: a relation builder, the return elements, the where clause, the relation
 * aliases and the name of a property to filter along a path. Each field starts null. Each setter
 * stores the given reference as is, lists included, so later changes to a passed list show through
 * the getter.
 */
package com.zalmerio.redisgraph.service.pojos;

import com.zalmerio.redisgraph.infrastructure.RelationBuilder;
import com.zalmerio.redisgraph.infrastructure.RelationDefinition;

import iot.jcypher.query.api.predicate.Concatenator;
import iot.jcypher.query.api.returns.RElement;

import java.util.List;

/**
 * The parts of a fetch query gathered while the criterion is walked.
 */
public class BuildQueryRequest {

    private RelationBuilder relationBuilder;
    private List<RElement> returns;
    private Concatenator whereClause;
    private List<RelationDefinition> relationAliases;
    /**
     * Holds a property name, not a value; it stays null unless the setter is called.
     */
    private String propertyToFilterAsPath;

    public RelationBuilder getRelationBuilder() {
        return relationBuilder;
    }

    public void setRelationBuilder(RelationBuilder relationBuilder) {
        this.relationBuilder = relationBuilder;
    }

    public List<RElement> getReturns() {
        return returns;
    }

    public void setReturns(List<RElement> returns) {
        this.returns = returns;
    }

    public Concatenator getWhereClause() {
        return whereClause;
    }

    public void setWhereClause(Concatenator whereClause) {
        this.whereClause = whereClause;
    }

    public List<RelationDefinition> getRelationAliases() {
        return relationAliases;
    }

    public void setRelationAliases(List<RelationDefinition> relationAliases) {
        this.relationAliases = relationAliases;
    }

    public String getPropertyToFilterAsPath() {
        return propertyToFilterAsPath;
    }

    public void setPropertyToFilterAsPath(String propertyToFilterAsPath) {
        this.propertyToFilterAsPath = propertyToFilterAsPath;
    }
}
