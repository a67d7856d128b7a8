/*
 * Acts as the DDS writer listener and routes three writer events to an ITopicWriterCallback: lost
 * liveliness, missed offered deadlines and incompatible offered QoS. Each of these is logged as a
 * warning with the topic name and status, then reported to the callback without arguments. Every
 * other writer event is written to the trace log when trace logging is enabled and otherwise
 * ignored. The only state kept is the callback given at construction.
 */
package com.ge.dspnet.umf.core.dds;

import com.ge.dspnet.umf.core.api.ITopicWriterCallback;
import com.lornevex.dds.infrastructure.Cookie_t;
import com.lornevex.dds.infrastructure.InstanceHandle_t;
import com.lornevex.dds.infrastructure.Locator_t;
import com.lornevex.dds.publication.AcknowledgmentInfo;
import com.lornevex.dds.publication.DataWriter;
import com.lornevex.dds.publication.DataWriterListener;
import com.lornevex.dds.publication.LivelinessLostStatus;
import com.lornevex.dds.publication.OfferedDeadlineMissedStatus;
import com.lornevex.dds.publication.OfferedIncompatibleQosStatus;
import com.lornevex.dds.publication.PublicationMatchedStatus;
import com.lornevex.dds.publication.ReliableReaderActivityChangedStatus;
import com.lornevex.dds.publication.ReliableWriterCacheChangedStatus;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is the core DataWriterListener used to route DataWriterListener
 * callbacks to an ITopicWriterCallback.
 */
@SuppressWarnings(value = { "deprecation" })
public class TopicWriterCallbackDDS implements DataWriterListener {
	// Supplies the warning texts by key, filled with the topic name and status.
	private static final UmfcoreDdsResources _resource = UmfcoreDdsResources.getInstance();
    private static Logger _logger = LoggerFactory.getLogger(TopicWriterCallbackDDS.class);
	// Must be non-null whenever liveliness lost, offered deadline missed or incompatible QoS can
	// fire, since those handlers call it directly.
	private ITopicWriterCallback         cb;

	public TopicWriterCallbackDDS(ITopicWriterCallback cb) {
		this.cb = cb;
	}

	public ITopicWriterCallback getTopicWriterCallback() {
		return cb;
	}

	@Override
	public void on_application_acknowledgment(DataWriter the_writer,
			                                  AcknowledgmentInfo acknowledgment_info){
	    // The topic name is built only inside the trace check, so get_topic() is not called when
	    // tracing is off. The text "null" is used for a missing writer or topic.
	    if(_logger.isTraceEnabled())
	    {
	        String name = the_writer == null || the_writer.get_topic()== null ? "null" : the_writer.get_topic().get_name();
	        _logger.trace("on_application_acknowledgment() called on topic "+name+" with acknowledgment info "+acknowledgment_info);
	    }
	}

    @Override
    public Object on_data_request(DataWriter the_writer,
                                  Cookie_t cookie){
        if(_logger.isTraceEnabled())
        {
            String name = the_writer == null || the_writer.get_topic()== null ? "null" : the_writer.get_topic().get_name();
            _logger.trace("on_data_request() called on topic "+name+" with cookie "+cookie);
        }
        // Returns null for every cookie; no sample is supplied from here.
        return null;
    }

    @Override
    public void on_data_return(DataWriter the_writer,
                               Object instance,
                               Cookie_t cookie){
        // Logs the returned instance and cookie on separate lines; nothing else is done with them.
        if(_logger.isTraceEnabled())
        {
            String name = the_writer == null || the_writer.get_topic()== null ? "null" : the_writer.get_topic().get_name();
            _logger.trace("on_data_return() called on topic "+name+"\nwith object: "+instance+"\nand cookie: "+cookie);
        }
    }

    @Override
    public void on_destination_unreachable(DataWriter the_writer,
                                           InstanceHandle_t instance_handle,
                                           Locator_t locator){
        // Unreachable destinations are not reported to cb, only traced with the instance handle
        // and locator.
        if(_logger.isTraceEnabled())
        {
            String name = the_writer == null || the_writer.get_topic()== null ? "null" : the_writer.get_topic().get_name();
            _logger.trace("on_destination_unreachable() called on topic "+name+"\nwith instance handle: "+instance_handle+"\nand locator: "+locator);
        }
    }

    @Override
    public void on_instance_replaced(DataWriter the_writer,
                                     InstanceHandle_t handle){
        if(_logger.isTraceEnabled())
        {
            String name = the_writer == null || the_writer.get_topic()== null ? "null" : the_writer.get_topic().get_name();
            _logger.trace("on_instance_replaced() called on topic "+name+"\nwith instance handle: "+handle);
        }
    }

    @Override
    public void on_liveliness_lost(DataWriter the_writer,
                                   LivelinessLostStatus status){
        // Here the name is built outside any level check, because the warning always includes it.
        String name = the_writer == null || the_writer.get_topic()== null ? "null" : the_writer.get_topic().get_name();
        _logger.warn(_resource.getString("TopicWriterCallbackDDS.liveliness.lost", new Object[] {name, status}));
        // cb gets no status; the counts in status reach only the log message.
        cb.livelinessLost();
    }

    @Override
    public void on_offered_deadline_missed(DataWriter the_writer,
                                           OfferedDeadlineMissedStatus status){
        String name = the_writer == null || the_writer.get_topic()== null ? "null" : the_writer.get_topic().get_name();
        _logger.warn(_resource.getString("TopicWriterCallbackDDS.offered.deadline.missed", new Object[] {name, status}));
        // The warning is written before cb is notified, so the log entry exists even if the
        // callback throws.
        cb.offeredDeadlineMissed();
        
    }

    @Override
    public void on_offered_incompatible_qos(DataWriter the_writer,
                                            OfferedIncompatibleQosStatus status){
        String name = the_writer == null || the_writer.get_topic()== null ? "null" : the_writer.get_topic().get_name();
        _logger.warn(_resource.getString("TopicWriterCallbackDDS.offered.incompatible.qos", new Object[] {name, status}));
        cb.offeredIncompatibleQos();
    }

    @Override
    public void on_publication_matched(DataWriter the_writer,
                                       PublicationMatchedStatus status){
        // Match changes are only traced; unlike TopicReaderCallbackDDS, dropping to zero matched
        // readers tells cb nothing.
        if(_logger.isTraceEnabled())
        {
            String name = the_writer == null || the_writer.get_topic()== null ? "null" : the_writer.get_topic().get_name();
            _logger.trace("on_publication_matched() called on topic "+name+"\nwith status: "+status);
        }
    }

    @Override
    public void on_reliable_reader_activity_changed(DataWriter the_writer,
                                                    ReliableReaderActivityChangedStatus status){
        // Reliable reader activity and cache changes are only traced, with the status printed
        // through its toString.
        if(_logger.isTraceEnabled())
        {
            String name = the_writer == null || the_writer.get_topic()== null ? "null" : the_writer.get_topic().get_name();
            _logger.trace("on_reliable_reader_activity_changed() called on topic "+name+"\nwith status: "+status);
        }
    }

    @Override
    public void on_reliable_writer_cache_changed(DataWriter the_writer,
                                                 ReliableWriterCacheChangedStatus status){
        if(_logger.isTraceEnabled())
        {
            String name = the_writer == null || the_writer.get_topic()== null ? "null" : the_writer.get_topic().get_name();
            _logger.trace("on_reliable_writer_cache_changed() called on topic "+name+"\nwith status: "+status);
        }
    }

    @Override
    public void on_sample_removed(DataWriter the_writer,
                                  Cookie_t cookie){
        // Removed samples, identified by cookie, are traced and otherwise ignored.
        if(_logger.isTraceEnabled())
        {
            String name = the_writer == null || the_writer.get_topic()== null ? "null" : the_writer.get_topic().get_name();
            _logger.trace("on_sample_removed() called on topic "+name+"\nwith cookie: "+cookie);
        }
    }
}
