package com.ge.dspnet.umf.core.api.internal;

import com.ge.dspnet.umf.core.api.CoreException;

/**
 * Meta-data for the {@link ITopicWriter}.
 * <p>
 * Designator of a configuration information output (edge).
 * This is used to send  metadata, configurations, option info,
 * warnings and errors.
 * </p>
 */
public interface IAccessWriterMetadata {

    /**
     * Returns the ITopicWriterMetadata currently attached to this writer.
     */
    ITopicWriterMetadata getTopicWriterMetadata();

    /**
     * Attaches the metadata writer and may throw CoreException if it is rejected.
     */
    void setTopicWriterMetadata(ITopicWriterMetadata topicWriterMetadata) throws CoreException;

}
