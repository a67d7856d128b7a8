package com.zalnoren.mbs.services.fim.data;

import com.zalnoren.mbs.services.fim.annotations.Constructor;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Version;

/**
 * The execution state of an asynchronous property write or operation, as the value of an
 * AsyncStatus property: the request it belongs to, the property or operation name, the state and,
 * for a failed request, the error.
 */
@Version("1.0.0")
public class AsyncStatus {

    /**
     * The states of an asynchronous request; PENDING is the only non-final one.
     */
    public enum State {
        PENDING,
        SUCCEEDED,
        FAILED,
        CANCELED
    }

    /**
     * All fields are final: a change of state takes a new AsyncStatus.
     */
    private final String requestID;
    private final String name;
    private final State state;
    private final FunctionalItemError error;
    private final long timestamp;

    /**
     * The names list the constructor parameters in order; keep them in step with the signature.
     */
    @Constructor({"requestID", "name", "state", "error", "timestamp"})
    public AsyncStatus(String requestID, String name, State state, FunctionalItemError error, long timestamp) {
        this.requestID = requestID;
        this.name = name;
        this.state = state;
        this.error = error;
        this.timestamp = timestamp;
    }

    @Description("The asynchronous request unique identifier.")
    public String getRequestID() {
        return requestID;
    }

    @Description("The property or operation name which asynchronous status is represented with this object.")
    public String getName() {
        return name;
    }

    @Description("Current operation execution state.")
    public State getState() {
        return state;
    }

    @Description("The error received during operation execution.")
    public FunctionalItemError getError() {
        return error;
    }

    @Description("Current operation status creation timestamp.")
    public long getTimestamp() {
        return timestamp;
    }
}
