package com.ge.dspnet.umf.core.dds;

import com.ge.dspnet.umf.core.api.CoreException;
import com.ge.dspnet.umf.core.api.internal.ITopicWriterMetadata;
import com.lornevex.dds.publication.DataWriter;
import com.lornevex.dds.publication.DataWriterCacheStatus;

import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The topic writter for use with DDS metadata.
 * @see ITopicWriterMetadata
 *
 */
public class TopicWriterMetadataDDS extends TopicWriterDDS implements ITopicWriterMetadata {
    private static final Logger _logger = LoggerFactory.getLogger(TopicWriterMetadataDDS.class);
    private static final UmfcoreDdsResources _resource = UmfcoreDdsResources.getInstance();

    private UUID endpointId;
    /**
     * Each instance gets a fresh random stream ID, so two writers on one endpoint never share a
     * stream.
     */
    private UUID streamId = UUID.randomUUID();
    /**
     * The version starts at 0 and is incremented before each write, so the first metadata sample
     * goes out as version 1.
     */
    private int metadataVersion = 0;
    private boolean reuseDataWriter;

    /**
     * Constructor for TopicWriterMetadataDDS
     * @param dataWriter The underlying data writer.
     * @param reuseDataWriter Whether or not the data writer is reusable.
     * @throws CoreException An exception occurred in the core.
     */
    public TopicWriterMetadataDDS(DataWriter dataWriter, boolean reuseDataWriter) throws CoreException {
        super(dataWriter);
        this.reuseDataWriter = reuseDataWriter;
    }

    @Override
    public UUID getEndpointId() throws CoreException {
        return endpointId;
    }

    /**
     * Sets the endpoint ID.
     * @param endpointId The endpoint ID.
     * @throws CoreException An exception occurred in the core.
     */
    public void setEndpointId(UUID endpointId) throws CoreException {
        this.endpointId = endpointId;
    }

    @Override
    public UUID getStreamId() throws CoreException {
        return streamId;
    }

    @Override
    public int getMetadataVersion() throws CoreException {
        return metadataVersion;
    }

    /**
     * Sets the metadata version.
     * @param metadataVersion The metadata version.
     * @throws CoreException An exception occurred in the core.
     */
    public void setMetadataVersion(int metadataVersion) throws CoreException {
        this.metadataVersion = metadataVersion;
    }

    @Override
    public void write(Object data) throws CoreException {
        // The increment happens before sending, so the version sent and the value from
        // getMetadataVersion() agree afterwards; a failed write still consumes a number.
        ++metadataVersion;

        // add meta informations
        MetaInformationDDS meta = new MetaInformationDDS(data);
        meta.setEndpointId(endpointId);
        meta.setStreamId(streamId);
        meta.setMetadataVersion(metadataVersion);

        super.write(data);

        // warn when more than one metadata sample is still waiting in the writer cache

        if (reuseDataWriter == false) {
            DataWriterCacheStatus cacheStatus = new DataWriterCacheStatus();
            super.getDataWriter().get_datawriter_cache_status(cacheStatus);
            // A count above 1 means earlier metadata samples have not yet been removed from the
            // cache.
            if (cacheStatus.sample_count > 1) {
                _logger.warn(_resource.getString("TopicWriterMetadataDDS.cachesize.warning", new Object[] { streamId,
                        cacheStatus }));
            }
        }
    }
}
