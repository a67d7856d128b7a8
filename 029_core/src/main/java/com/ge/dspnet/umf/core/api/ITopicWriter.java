package com.ge.dspnet.umf.core.api;

/**
 * Publishes samples of one topic.
 */
public interface ITopicWriter {
    /**
     * Either call may throw the unchecked CoreException without callers being forced to catch it.
     */
    void write(Object data) throws CoreException;

    void flush() throws CoreException;
}
