package com.ge.dspnet.umf.core.api.internal;

import com.ge.dspnet.umf.core.api.CoreException;
import com.ge.dspnet.umf.core.api.ITopicWriter;

import java.util.UUID;

/**
 * Meta-data for the {@link ITopicWriter}.
 * <p>
 * Designator of a metadata output (edge).
 * This is used to send metadata.
 * </p>
 */
public interface ITopicWriterMetadata extends ITopicWriter {


    /**
     * Set ID of the endpoint which is publishing data through the topic writer
     * associated with this topic writer metadata.
     *
     * @param endpointId
     * @throws CoreException
     */
    void setEndpointId(UUID endpointId) throws CoreException;

    /**
     * Get ID of this endpoint.
     *
     * @return ID of this endpoint.
     * @throws CoreException
     */
    UUID getEndpointId() throws CoreException;


    /**
     * Retrieve the UUID of the Stream of which the data through this writer belongs.
     * <p/>
     * A Stream is a UMF construct intended to group data produced by an edge. A stream
     * is associated with the TopicReaders and TopicWriters constructed to read and write
     * the data.
     *
     * @return Id of stream this writer is controlling.
     */
    UUID getStreamId() throws CoreException;

    /**
     * Get the version of the metadata.
     *
     * @return metadata version.
     * @throws CoreException
     */
    int getMetadataVersion() throws CoreException;

}
