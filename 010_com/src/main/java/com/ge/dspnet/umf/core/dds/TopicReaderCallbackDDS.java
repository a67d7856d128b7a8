/*
 * Turns DDS reader listener events into calls on an ITopicReaderCallback. When data is available,
 * it takes samples one at a time into new instances of a class loaded by name. It passes each
 * valid sample to metadataChanged or dataAvailable, depending on the topic type. Deadline misses,
 * incompatible QoS and the loss of every matched writer are logged and reported to the callback;
 * rejected, lost and liveliness events are only logged. The callback can be replaced after
 * construction, and the single SampleInfo is refilled by every take.
 */
package com.ge.dspnet.umf.core.dds;

import com.ge.dspnet.umf.core.api.CoreException;
import com.ge.dspnet.umf.core.api.ITopic;
import com.ge.dspnet.umf.core.api.ITopicReaderCallback;
import com.lornevex.dds.infrastructure.RETCODE_NO_DATA;
import com.lornevex.dds.subscription.DataReader;
import com.lornevex.dds.subscription.DataReaderListener;
import com.lornevex.dds.subscription.LivelinessChangedStatus;
import com.lornevex.dds.subscription.RequestedDeadlineMissedStatus;
import com.lornevex.dds.subscription.RequestedIncompatibleQosStatus;
import com.lornevex.dds.subscription.SampleInfo;
import com.lornevex.dds.subscription.SampleLostStatus;
import com.lornevex.dds.subscription.SampleRejectedStatus;
import com.lornevex.dds.subscription.SubscriptionMatchedStatus;

import java.io.Serializable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is the core DataReaderListener that forwards received data to an
 * ITopicReaderCallback.
 */
@SuppressWarnings(value = { "deprecation" })
public class TopicReaderCallbackDDS implements DataReaderListener {
	protected static final UmfcoreDdsResources _resource = UmfcoreDdsResources.getInstance();
	protected static Logger                    _logger   = LoggerFactory.getLogger(TopicReaderCallbackDDS.class);

	protected ITopic.TopicType                topicType;
	protected ITopicReaderCallback               cb;
	protected Class<Serializable>             dataClazz;
	// Reused by every take in on_data_available, so after a call it describes the last sample
	// taken; setSample replaces the object that the next take fills.
	protected SampleInfo                      sampleInfo;

	// A class name that cannot be loaded becomes a CoreException carrying that name. The class
	// also needs an accessible no-argument constructor, since on_data_available creates one
	// instance per sample.
	public TopicReaderCallbackDDS(ITopic.TopicType topicType, ITopicReaderCallback cb, String dataClazz) throws CoreException {
		this.topicType = topicType;
		setTopicReaderCallback(cb);
		sampleInfo = new SampleInfo();
		try {
			this.dataClazz = (Class<Serializable>) Class.forName(dataClazz);
		} catch (ClassNotFoundException ee) {
			throw new CoreException(_resource.getString("TopicReaderCallbackDDS.invoke.failed.type",new Object[] { dataClazz}),ee);
		}
	}

	public ITopic.TopicType getTopicType() {
		return topicType;
	}
	public ITopicReaderCallback getTopicReaderCallback() {
		return cb;
	}

	public void setTopicReaderCallback(ITopicReaderCallback cb) {
		this.cb = cb;
	}

	public SampleInfo getSample() {
		return sampleInfo;
	}

	public void setSample(SampleInfo sampleInfo) {
		this.sampleInfo = sampleInfo;
	}

	/**
	 * Takes every pending sample and forwards the valid ones to the callback,
	 * as metadata or as data depending on the topic type. The loop ends when
	 * the reader throws RETCODE_NO_DATA.
	 */
	public void on_data_available(DataReader reader) {
		try {
			while (true) {
				// A fresh object per sample lets the callback keep the one it receives; a failing
				// newInstance lands in the Throwable catch and ends the loop.
				Object data = dataClazz.newInstance();
				reader.take_next_sample_untyped(data, sampleInfo);
				// Samples without valid data, such as pure instance-state changes, are taken but
				// not forwarded.
				if (sampleInfo.valid_data) {
					if(_logger.isDebugEnabled())_logger.debug("on_data_available got data=" + data);
					if (topicType == ITopic.TopicType.METADATA)
						cb.metadataChanged(data);
					else
						cb.dataAvailable(data);
				} 
			}
		} catch (RETCODE_NO_DATA noData) {
			//we've processed all of the samples
			if(_logger.isDebugEnabled())_logger.debug("on_data_available got RETCODE_NO_DATA.");
		} catch (Throwable ee) {
			// Any other error, including one thrown by the callback, ends this pass; samples not
			// yet taken wait for the next call.
			_logger.error("on_data_available error.",ee);
		}
	}

	public void on_requested_deadline_missed(DataReader reader, RequestedDeadlineMissedStatus status) {
		// The text "null" is used as topic name when the reader or its topic description is
		// missing.
		String name = reader == null || reader.get_topicdescription() == null ? "null" : reader.get_topicdescription().get_name();
		_logger.warn(_resource.getString("TopicReaderCallbackDDS.requested.deadline.missed", new Object[] {name, status}));
		cb.requestedDeadlineMissed();
	}

	public void on_requested_incompatible_qos(DataReader reader, RequestedIncompatibleQosStatus status) {
		_logger.warn(_resource.getString("TopicReaderCallbackDDS.requested.incompatible.qos", new Object[] {status}));
		cb.requestedIncompatibleQos();
	}

	public void on_sample_rejected(DataReader reader, SampleRejectedStatus status) {
		String name = reader == null || reader.get_topicdescription() == null ? "null" : reader.get_topicdescription().get_name();
		// Rejected and lost samples are only logged; the callback is not told.
		_logger.error(_resource.getString("TopicReaderCallbackDDS.sample.rejected", new Object[] {name, status}));
	}

    public void on_liveliness_changed(DataReader reader,
                                      LivelinessChangedStatus status)
    {
        // The name lookup runs only when trace logging is on, so these calls cost nothing
        // otherwise.
        if(_logger.isTraceEnabled())
        {
            String name = reader == null || reader.get_topicdescription() == null ? "null" : reader.get_topicdescription().get_name();
            _logger.trace("on_liveliness_changed() called on topic "+name+" with status "+status);
        }
    }

	public void on_sample_lost(DataReader reader, SampleLostStatus status) {
		String name = reader == null || reader.get_topicdescription() == null ? "null" : reader.get_topicdescription().get_name();
		_logger.error(_resource.getString("TopicReaderCallbackDDS.sample.lost", new Object[] {name, status}));
	}

    public void on_subscription_matched(DataReader the_reader,
                                        SubscriptionMatchedStatus status)
    {
        if(_logger.isTraceEnabled())
        {
            _logger.trace("on_subscription_matched() called with status "+status);
        }
        // current_count is the number of writers still matched: a drop from 1 to 0 calls
        // pairedWritersQuit, while 2 to 1 does not. A null status is ignored.
        if(status != null && status.current_count == 0){
        	cb.pairedWritersQuit();
        }
    }


}
