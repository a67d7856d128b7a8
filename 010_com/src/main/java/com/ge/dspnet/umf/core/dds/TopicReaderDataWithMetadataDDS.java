package com.ge.dspnet.umf.core.dds;

import com.ge.dspnet.umf.core.api.CoreException;
import com.ge.dspnet.umf.core.api.ITopicReaderDataWithMetadata;
import com.ge.dspnet.umf.core.api.internal.IAccessReaderMetadata;
import com.ge.dspnet.umf.core.api.internal.ITopicReaderMetadata;
import com.lornevex.dds.subscription.DataReader;
import com.lornevex.dds.topic.ContentFilteredTopic;

import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is the core implementation of ITopicReaderDataWithMetadata used
 * for receiving data.
 */
public class TopicReaderDataWithMetadataDDS extends TopicReaderDDS implements ITopicReaderDataWithMetadata, IAccessReaderMetadata {
	private static Logger _logger = LoggerFactory.getLogger(TopicReaderDataWithMetadataDDS.class);

	private ITopicReaderMetadata metaTopicReader;
	private UUID    streamId;

	public TopicReaderDataWithMetadataDDS(
			DataReader dataReader,
			ContentFilteredTopic contentFilteredTopic,
			TopicReaderCallbackDDS cbDds,
			boolean blocking,
			UUID streamId) {
		// The wait thread is started only after construction, so a missing stream id throws
		// before any thread runs.
		super(dataReader, contentFilteredTopic, cbDds, blocking);
		if (streamId == null)
			throw new CoreException("streamId is required.");
		this.streamId = streamId;		
	}

	/**
	 * @see com.ge.dspnet.umf.core.dds.TopicReaderDDS#destroyTopicReader()
	 */
	@Override
	protected void destroyTopicReader(){
		// The metadata reader is dropped before shutdown so metadata lookups fail with a
		// CoreException rather than reaching a reader being destroyed.
		metaTopicReader = null;
		super.destroyTopicReader();
	}

	/**
	 * Returns a metadata reader that provides metadata relating to this data topic.
	 * @return interface to read the metadata for this data topic
	 */
	public ITopicReaderMetadata getTopicReaderMetadata() {
		return metaTopicReader;
	}

	/**
	 * Sets the metadata reader; its stream id must match this reader's stream id.
	 */
	public void setTopicReaderMetadata(ITopicReaderMetadata metaReader) {
		// The field is assigned before the checks, so a null or mismatched reader stays stored
		// even though a CoreException is thrown.
		this.metaTopicReader = metaReader;
		checkMetadata();
		if(!streamId.equals(metaTopicReader.getStreamId())){
			throw new CoreException("ITopicReaderMetadata streamId "+ metaTopicReader.getStreamId()+" does not match "+streamId);
		}
	}

	public UUID getPublishingEndpointId() throws CoreException {
		checkMetadata();
		return metaTopicReader.getPublishingEndpointId();
	}

	public UUID getStreamId() throws CoreException {
		checkMetadata();
		return metaTopicReader.getStreamId();
	}

	/**
	 * @see com.ge.dspnet.umf.core.api.internal.ITopicReaderMetadata#getMetadataVersion()
	 */
	public int getMetadataVersion() throws CoreException {
		checkMetadata();
		return metaTopicReader.getMetadataVersion();
	}
	 
	/**
	 * Every metadata accessor goes through this check, so use before setTopicReaderMetadata fails
	 * with a CoreException instead of a NullPointerException.
	 */
	private void checkMetadata() throws CoreException {
		if (metaTopicReader == null){
			_logger.error("Topic not configured to use metadata.");
			throw new CoreException("Topic not configured to use metadata.");
		}
	}

}
