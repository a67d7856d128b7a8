/*
 * Extends the DDS topic writer so each data sample is tied to a separate metadata writer, which
 * must be attached with setTopicWriterMetadata before use. The ID and version queries,
 * writeMetadata and write all delegate to that metadata writer. If none is attached, they log an
 * error and throw a CoreException. destroy detaches the metadata writer before the base class
 * releases the data writer.
 */
package com.ge.dspnet.umf.core.dds;

import com.ge.dspnet.umf.core.api.CoreException;
import com.ge.dspnet.umf.core.api.ITopicWriterDataWithMetadata;
import com.ge.dspnet.umf.core.api.internal.IAccessWriterMetadata;
import com.ge.dspnet.umf.core.api.internal.ITopicWriterMetadata;
import com.lornevex.dds.publication.DataWriter;

import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The topic writter for use with DDS data with metadata.
 * @see ITopicWriterDataWithMetadata
 *
 */
public class TopicWriterDataWithMetadataDDS extends TopicWriterDDS implements ITopicWriterDataWithMetadata,
        IAccessWriterMetadata {
    private static final Logger _logger = LoggerFactory.getLogger(TopicWriterDataWithMetadataDDS.class);

    /**
     * This is null until it is set, and checkMetadata guards every use of it.
     */
    private ITopicWriterMetadata metaTopicWriter;

    /**
     * Constructor for TopicWriterDataWithMetadataDDS
     * @param dataWriter The underlying data writer.
     * @throws CoreException An exception occurred in the core.
     */
    public TopicWriterDataWithMetadataDDS(DataWriter dataWriter) throws CoreException {
        super(dataWriter);
    }

    @Override
    protected void destroy() {
        // Clearing this first makes later calls fail in checkMetadata instead of reaching the
        // released data writer.
        metaTopicWriter = null;
        super.destroy();
    }

    public ITopicWriterMetadata getTopicWriterMetadata() {
        return metaTopicWriter;
    }

    public void setTopicWriterMetadata(ITopicWriterMetadata metaTopicWriter) {
        // Passing null detaches the metadata, so the guarded methods throw again.
        this.metaTopicWriter = metaTopicWriter;
    }

    public UUID getEndpointId() throws CoreException {
        checkMetadata();
        return metaTopicWriter.getEndpointId();
    }

    public UUID getStreamId() throws CoreException {
        checkMetadata();
        return metaTopicWriter.getStreamId();
    }

    public int getMetadataVersion() throws CoreException {
        checkMetadata();
        return metaTopicWriter.getMetadataVersion();
    }

    public void writeMetadata(Object metadata) throws CoreException {
        checkMetadata();
        // Metadata samples go through the metadata writer, not through this object's data writer.
        metaTopicWriter.write(metadata);
    }

    @Override
    public void write(Object data) throws CoreException {
        // The check runs before anything is built or sent, so write with no metadata sends no
        // data.
        checkMetadata();

        // add meta informations
        MetaInformationDDS meta = new MetaInformationDDS(data);
        meta.setEndpointId(metaTopicWriter.getEndpointId());
        meta.setStreamId(metaTopicWriter.getStreamId());
        // This reads the version that TopicWriterMetadataDDS increments on each metadata write, so
        // a sample carries the latest metadata version sent.
        meta.setMetadataVersion(metaTopicWriter.getMetadataVersion());

        // The base write sends the sample and wraps library failures in CoreException.
        super.write(data);
    }

    private void checkMetadata() throws CoreException {
        if (metaTopicWriter == null) {
            _logger.error("Topic not configured to use metadata.");
            throw new CoreException("Topic not configured to use metadata.");
        }
    }
}
