package com.zalmerio.graph.pojos;

import com.zalmerio.graph.enums.GraphFilterFuncName;

import java.util.List;

/**
 * One filter on a property of a criterion entity: the function and its parameters.
 */
public class GraphEntityFilter<T> {

    private GraphFilterFuncName funcName;
    private List<T> params;

    public GraphEntityFilter(GraphFilterFuncName funcName, List<T> params) {
        this.funcName = funcName;
        this.params = params;
    }

    public GraphFilterFuncName getFuncName() {
        return funcName;
    }

    public List<T> getParams() {
        return params;
    }
}
