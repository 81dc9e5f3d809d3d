package com.zalmerio.graph.pojos;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * What a persist did: the ids it processed, how many calls it made, and an error if one stopped
 * it or failed a node (the status stays null otherwise).
 */
public class CommitResults {

    public enum Status {
        ERROR
    }

    private Status status;
    private String errorMessage;
    private List<String> processedIds = new ArrayList<>();
    private int apiCallsNumber;

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public List<String> getProcessedIds() {
        return processedIds;
    }

    public void addProcessedId(String id) {
        processedIds.add(id);
    }

    public void addProcessedId(Collection<String> ids) {
        processedIds.addAll(ids);
    }

    public void incrementApiCallsNumber() {
        apiCallsNumber++;
    }

    @Override
    public String toString() {
        return "{status=" + status + ", errorMessage=" + errorMessage + ", processedIds=" + processedIds
                + ", apiCallsNumber=" + apiCallsNumber + "}";
    }
}
