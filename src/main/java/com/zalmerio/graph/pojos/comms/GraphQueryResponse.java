/*
 * Carries what a GraphService call returns: the fetched graph, the commit results of a persist,
 * the graph names and whether indexing succeeded.
 */
package com.zalmerio.graph.pojos.comms;

import com.zalmerio.graph.interfaces.Graph;
import com.zalmerio.graph.interfaces.GraphEdge;
import com.zalmerio.graph.interfaces.GraphNode;
import com.zalmerio.graph.pojos.CommitResults;

public class GraphQueryResponse<N extends GraphNode, E extends GraphEdge> {

    private Graph<N, E> graph;
    /**
     * Null unless set; GraphExample prints it after a persist through CommitResults.toString.
     */
    private CommitResults commitResults;
    private String actualGraphName;
    private String commonGraphName;
    /**
     * False by default, so a response whose flag was never set reads as a failed indexing.
     */
    private boolean indexingSuccessful;

    public Graph<N, E> getGraph() {
        return graph;
    }

    public void setGraph(Graph<N, E> graph) {
        this.graph = graph;
    }

    public CommitResults getCommitResults() {
        return commitResults;
    }

    public void setCommitResults(CommitResults commitResults) {
        this.commitResults = commitResults;
    }

    public void setActualGraphName(String actualGraphName) {
        this.actualGraphName = actualGraphName;
    }

    public void setCommonGraphName(String commonGraphName) {
        this.commonGraphName = commonGraphName;
    }

    public boolean isIndexingSuccessful() {
        return indexingSuccessful;
    }

    public void setIndexingSuccessful(boolean indexingSuccessful) {
        this.indexingSuccessful = indexingSuccessful;
    }
}
