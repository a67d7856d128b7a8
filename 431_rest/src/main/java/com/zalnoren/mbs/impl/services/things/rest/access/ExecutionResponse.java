package com.zalnoren.mbs.impl.services.things.rest.access;

import com.zalnoren.mbs.services.things.agent.utils.DittoUtils;

/**
 * The outcome of a message executed on a thing: its result, or the error it failed with.
 */
public class ExecutionResponse {
    private final Object result;
    private final Throwable error;

    /**
     * Either may be null; nothing here checks that one of them is set.
     */
    public ExecutionResponse(Object result, Throwable error) {
        this.result = result;
        this.error = error;
    }

    public Throwable getError() {
        return error;
    }

    /**
     * The result as JSON text.
     */
    public String toJsonString() {
        // Only the result goes into the JSON; an error is read through getError.
        return DittoUtils.toJsonValue(result).toString();
    }
}
