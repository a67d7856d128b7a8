package com.ge.dspnet.umf.core.api;

import java.util.UUID;

/**
 * A topic of the transport, from which writers and readers are made.
 */
public interface ITopic {
    /** The kind of samples a topic carries. */
    enum TopicType {
        DATA, METADATA, DATA_WITH_METADATA
    }

    /**
     * Each writer or reader made here has a matching delete method on the same topic.
     */
    ITopicWriter createTopicWriter() throws CoreException;

    void deleteTopicWriter(ITopicWriter writer) throws CoreException;

    ITopicReader createTopicReader(ITopicReaderCallback cb, boolean blocking, String dataClazz,
            String filterExpression, String[] filterParameters, UUID streamId) throws CoreException;

    void deleteTopicReader(ITopicReader reader) throws CoreException;
}
