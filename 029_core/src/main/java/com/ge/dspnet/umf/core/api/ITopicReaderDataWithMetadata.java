package com.ge.dspnet.umf.core.api;

import java.util.UUID;

/**
 * Reader of a data topic whose samples carry the metadata of their stream.
 */
public interface ITopicReaderDataWithMetadata extends ITopicReader {
    /**
     * These identify the publishing endpoint, the stream and the metadata version of the samples
     * read.
     */
    UUID getPublishingEndpointId() throws CoreException;

    UUID getStreamId() throws CoreException;

    int getMetadataVersion() throws CoreException;
}
