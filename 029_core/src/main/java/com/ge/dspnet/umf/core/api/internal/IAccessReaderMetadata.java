package com.ge.dspnet.umf.core.api.internal;

import com.ge.dspnet.umf.core.api.CoreException;

/**
 * Meta-data for the {@link ITopicReader}.
 * <p>
 * Designator of a configuration information input (edge).
 * This is used to receive metadata from edges; configurations, option info,
 * warnings and errors.
 * </p>
 */
public interface IAccessReaderMetadata {

    /**
     * Returns the ITopicReaderMetadata currently attached to this reader.
     */
    ITopicReaderMetadata getTopicReaderMetadata();

    /**
     * Attaches the metadata reader and may throw CoreException if it is rejected.
     */
    void setTopicReaderMetadata(ITopicReaderMetadata topicReaderMetadata) throws CoreException;

}
