package net.midario.khtoolbox.webservices.requests;

/**
 * A request that the KHInternetRequestController queues by priority, executes on its download
 * thread and then processes, handing the outcome to the request's callback.
 */
public interface KHInternetRequest {
    /**
     * @return the wall-clock milliseconds at which this request was made
     */
    long getCreationTime();

    /**
     * @return the priority with which this request is queued
     */
    KHRequestBuilder.RequestPriority getPriority();

    /**
     * @return true if this request may stand on the wait list more than once
     */
    boolean canDuplicate();

    /**
     * Makes the server call and keeps its outcome for {@link #processResults()}.
     */
    void executeRequest();

    /**
     * Hands the kept outcome of {@link #executeRequest()} to the request's callback.
     */
    void processResults();

    /**
     * @return a description of the request, for logging
     */
    String getDescription();
}
