package com.ge.dspnet.umf.core.api;

import java.util.UUID;

/**
 * Writer of a data topic that also publishes the metadata of its stream.
 */
public interface ITopicWriterDataWithMetadata extends ITopicWriter {
    UUID getEndpointId() throws CoreException;

    UUID getStreamId() throws CoreException;

    int getMetadataVersion() throws CoreException;

    /**
     * Publishes metadata separately from write; getMetadataVersion gives the version this writer
     * reports.
     */
    void writeMetadata(Object metadata) throws CoreException;
}
