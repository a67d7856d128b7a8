package com.ge.dspnet.umf.core.api.internal;

import com.ge.dspnet.umf.core.api.CoreException;
import com.ge.dspnet.umf.core.api.ITopicReader;

import java.util.UUID;

/**
 * Meta-data for the {@link ITopicReader}.
 * <p>
 * Meta data about the current stream.
 * This is used to receive metadata from edges.
 * </p>
 */
public interface ITopicReaderMetadata extends ITopicReader {

    /**
     * Get the UMF id of the endpoint which is publishing the data.
     *
     * @return UMF id of publishing endpoint.
     * @throws CoreException
     */
    UUID getPublishingEndpointId() throws CoreException;

    /**
     * Retrieve the UUID of the Stream of which the data through this reader belongs.
     * <p/>
     * A Stream is a UMF construct intended to group data produced by an edge. A stream
     * is associated with the TopicReaders and TopicWriters constructed to read and write
     * the data.
     *
     * @return Id of stream this reader is accessing.
     */
    public UUID getStreamId() throws CoreException;

    /**
     * Get the version of the metadata.
     *
     * @return metadata version.
     * @throws com.ge.dspnet.umf.core.api.CoreException
     */
    public int getMetadataVersion() throws CoreException;

}
