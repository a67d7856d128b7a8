/*
 * Reads one stream's metadata topic and keeps its latest publishing endpoint id and metadata
 * version. The constructor installs this object as the callback of the given
 * TopicReaderCallbackDDS and keeps the previous callback as userCB. As a result, callback events
 * from that listener reach this class instead. metadataChanged drops, with an error log, metadata
 * whose stream id differs from the one given at construction. Matching metadata updates the stored
 * values and is then forwarded to userCB. Data and status events are only logged.
 */
package com.ge.dspnet.umf.core.dds;

import com.ge.dspnet.umf.core.api.CoreException;
import com.ge.dspnet.umf.core.api.ITopicReaderCallback;
import com.ge.dspnet.umf.core.api.internal.ITopicReaderMetadata;
import com.lornevex.dds.subscription.DataReader;
import com.lornevex.dds.topic.ContentFilteredTopic;

import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is the core implementation of ITopicReaderMetadata used
 * for receiving metadata.
 */
public class TopicReaderMetadataDDS extends TopicReaderDDS implements ITopicReaderMetadata, ITopicReaderCallback {

	private static Logger _logger   = LoggerFactory.getLogger(TopicReaderMetadataDDS.class);
	private static final UmfcoreDdsResources _resource = UmfcoreDdsResources.getInstance();

	private UUID endpointId;
    private UUID streamId;
    private int metadataVersion;
    private ITopicReaderCallback userCB;

	public TopicReaderMetadataDDS(
			DataReader dataReader,
			ContentFilteredTopic contentFilteredTopic,
			TopicReaderCallbackDDS cbDds,
			boolean blocking,
			UUID streamId) {
		super(dataReader, contentFilteredTopic, cbDds, blocking);
		if (streamId == null)
			throw new CoreException("streamId is required.");
		this.streamId = streamId;
		// The original callback has to be read before this object replaces it in cbDds; afterwards
		// cbDds hands every callback event here.
		userCB = cbDds.getTopicReaderCallback();
		cbDds.setTopicReaderCallback(this);
	}

	/**
	 * @see com.ge.dspnet.umf.core.dds.TopicReaderDDS#destroyTopicReader()
	 */
	@Override
	protected void destroyTopicReader() {
		// The super call joins the wait thread first, so userCB is dropped only once that thread
		// can send no more events.
		super.destroyTopicReader();
		userCB = null;
	}

	/**
	 * @return the UUID of the endpoint that published to this metadata topic
	 */
	@Override
	public UUID getPublishingEndpointId() throws CoreException {
		// Null, like the version's 0, until the first matching metadata arrives.
		return endpointId;
	}

	/**
	 * @return the UUID of the stream that this metadata topic belongs to
	 */
	@Override
	public UUID getStreamId() throws CoreException {
		return streamId;
	}
	
    /**
	 * @return an integer representing the metadata version 
	 */
	@Override
	public int getMetadataVersion() throws CoreException {
		return metadataVersion;
	}

	/**
	 * Reached only when cbDds's topic type is not METADATA; the data is just logged.
	 */
	@Override
	public void dataAvailable(Object data){
		if (_logger.isDebugEnabled())
			_logger.debug("dataAvailable on TopicReaderMetadataDDS "+data);
	}

	public void mismatchDataAvailable(Object data){
		if (_logger.isDebugEnabled())
			_logger.debug("mismatchDataAvailable on TopicReaderMetadataDDS "+data);
	}

	@Override
	public void metadataChanged(Object metadata){
		MetaInformationDDS meta = new MetaInformationDDS(metadata);
		if(!streamId.equals(meta.getStreamId())){
			_logger.error(_resource.getString("TopicReaderMetadataDDS.wrong.streamid", new Object[] {meta.getStreamId(), streamId}));
		}
		else{
			endpointId = meta.getEndpointId();
			streamId = meta.getStreamId();
			metadataVersion = meta.getMetadataVersion();
			if (_logger.isDebugEnabled())
				_logger.debug("New metadata received: " + meta);
			// userCB is null when none was given or after destroyTopicReader.
			if (userCB != null)
				userCB.metadataChanged(metadata);
		}
	}

	@Override
	public void requestedDeadlineMissed(){
		_logger.error(_resource.getString("TopicReaderMetadataDDS.requested.deadline.missed"));
	}

	@Override
	public void requestedIncompatibleQos(){
		_logger.error(_resource.getString("TopicReaderMetadataDDS.requested.incompatible.qos"));
	}

    @Override
    public void pairedWritersQuit() {
        if(_logger.isDebugEnabled())  {
            _logger.debug("Metadata reader not paired with any writer.");
        }
    }	
}
