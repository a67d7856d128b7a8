/*
 * Wraps a DDS DataReader as an ITopicReader and, when not blocking, runs as its own thread that
 * turns reader status changes into calls on a TopicReaderCallbackDDS. The thread waits on a
 * WaitSet holding the reader's status condition and a guard condition used only for shutdown.
 * run() loops until bShutdown is set, reading the reader's changed-status mask after each wake and
 * dispatching it through triggered(). destroyTopicReader sets the flag, fires the guard and joins
 * the thread. The fields are then cleared by the exiting thread, or directly for a blocking
 * reader.
 */
package com.ge.dspnet.umf.core.dds;

import com.ge.dspnet.umf.core.api.CoreException;
import com.ge.dspnet.umf.core.api.ITopicReader;
import com.lornevex.dds.infrastructure.ConditionSeq;
import com.lornevex.dds.infrastructure.Duration_t;
import com.lornevex.dds.infrastructure.GuardCondition;
import com.lornevex.dds.infrastructure.StatusCondition;
import com.lornevex.dds.infrastructure.WaitSet;
import com.lornevex.dds.subscription.DataReader;
import com.lornevex.dds.subscription.LivelinessChangedStatus;
import com.lornevex.dds.subscription.RequestedDeadlineMissedStatus;
import com.lornevex.dds.subscription.RequestedIncompatibleQosStatus;
import com.lornevex.dds.subscription.SampleLostStatus;
import com.lornevex.dds.subscription.SampleRejectedStatus;
import com.lornevex.dds.subscription.SubscriptionMatchedStatus;
import com.lornevex.dds.topic.ContentFilteredTopic;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is the core implementation of ITopicReader used for receiving data.
 */
@SuppressWarnings(value = { "deprecation" })
public class TopicReaderDDS extends Thread implements ITopicReader {
	private static Logger _logger;

	static{
		_logger= LoggerFactory.getLogger(TopicReaderDDS.class);
	}
	private DataReader                 dataReader;
	private ContentFilteredTopic       contentFilteredTopic;
	private WaitSet                    waitset;
	private GuardCondition             shutdownCondition;
	private TopicReaderCallbackDDS     cbDds;
	// True when the reader has no wait set, so destroyTopicReader clears the fields itself instead
	// of leaving that to run().
	private boolean                    bBlocking;
	private boolean                    bShutdown = false;

	// A null reader is refused at once. A non-blocking reader gets its wait set here; its wait
	// thread is started by the creator once the reader, subclass included, is fully built.
	public TopicReaderDDS(DataReader dataReader, ContentFilteredTopic contentFilteredTopic, TopicReaderCallbackDDS cbDds, boolean blocking) {
		if (dataReader == null)
			throw new CoreException("Unable to create TopicReader with null " + DataReader.class.getName());
		this.dataReader = dataReader;
		this.contentFilteredTopic = contentFilteredTopic;
		this.cbDds = cbDds;
		this.bBlocking = blocking;
		// a blocking reader needs no wait set
		if (!blocking) {
			initWaitSet();
		}
	}

	protected void destroyTopicReader(){
		// The flag must be set before the guard fires, so the woken thread sees it and leaves the
		// loop instead of reading statuses.
		bShutdown = true;
		if (shutdownCondition != null){
			shutdownCondition.set_trigger_value(true);
			// Dropping the guard makes a second call skip the trigger and only join.
			shutdownCondition = null;
		}
		if (bBlocking)
			shutdown();
		try {
			// Waits until run() has finished and cleared the fields; join returns at once if the
			// thread was never started.
			join();
		} catch (InterruptedException e) {
			_logger.error("TopicReader thread interrupted", e);
			throw new CoreException("TopicReader thread interrupted", e);
		}
	}
	private void shutdown(){
		dataReader = null;
		contentFilteredTopic = null;
		cbDds = null;
		waitset = null;
	}

	public DataReader getDataReader() {
		return dataReader;
	}

	protected TopicReaderCallbackDDS getTopicReaderCallbackDDS() {
		return cbDds;
	}

	public ContentFilteredTopic getContentFilteredTopic() {
		return contentFilteredTopic;
	}

	private void initWaitSet() {
		StatusCondition statusCondition = null;
		shutdownCondition = new GuardCondition();
		statusCondition = dataReader.get_statuscondition();
		if (statusCondition != null) {
			// all statuses handled in triggered()
			statusCondition.set_enabled_statuses(21956);
		}
		else{
			_logger.warn("No StatusCondition created for WaitSet.");
		}

		waitset = new WaitSet();

		waitset.attach_condition(shutdownCondition);

		if (statusCondition != null) {
			waitset.attach_condition(statusCondition);
		}
	}

	public void run() {
		// Reused across waits and cleared before each one; its contents are not read, since the
		// reader is asked for its changed statuses instead.
		ConditionSeq activeConditionSeq = new ConditionSeq();

		while (!bShutdown) {
			activeConditionSeq.clear();
			waitset.wait(activeConditionSeq, Duration_t.DURATION_INFINITE);

			if(bShutdown) {
				if(_logger.isDebugEnabled())
					_logger.debug("Wait thread exiting!");
				break;
			}
			else if (dataReader != null){
					// The mask can hold several changed statuses from one wake.
					int triggeredmask = dataReader.get_status_changes();
					triggered(triggeredmask);
			}
		}
		shutdown();
	}

	// Bits are handled in a fixed order, data first, and several handlers may run for one mask; a
	// mask of 0x4400, for example, delivers data and then the subscription-matched status.
	// Fetching each status resets its changed flag in DDS, so the next wait does not return at
	// once for the same change.
	protected void triggered(int triggeredmask) {
		// data available
		if ((triggeredmask & 0x400) != 0) {
			cbDds.on_data_available(dataReader);
		}
		// requested deadline missed
		if ((triggeredmask & 0x4) != 0) {
			RequestedDeadlineMissedStatus status = new RequestedDeadlineMissedStatus();
			dataReader.get_requested_deadline_missed_status(status);
			cbDds.on_requested_deadline_missed(dataReader, status);
		}
		// requested incompatible qos
		if ((triggeredmask & 0x40) != 0) {
			RequestedIncompatibleQosStatus status = new RequestedIncompatibleQosStatus();
			dataReader.get_requested_incompatible_qos_status(status);
			cbDds.on_requested_incompatible_qos(dataReader, status);
		}
		// sample rejected
		if ((triggeredmask & 0x100) != 0) {
			SampleRejectedStatus status = new SampleRejectedStatus();
			dataReader.get_sample_rejected_status(status);
			cbDds.on_sample_rejected(dataReader, status);
		}
        // liveliness changed
        if ((triggeredmask & 0x1000) != 0) {
            LivelinessChangedStatus status = new LivelinessChangedStatus();
            dataReader.get_liveliness_changed_status(status);
            cbDds.on_liveliness_changed(dataReader, status);
        }
        // sample lost
        if ((triggeredmask & 0x80) != 0) {
            SampleLostStatus status = new SampleLostStatus();
            dataReader.get_sample_lost_status(status);
            cbDds.on_sample_lost(dataReader, status);
        }
        // subscription matched
        if ((triggeredmask & 0x4000) != 0) {
            SubscriptionMatchedStatus status = new SubscriptionMatchedStatus();
            dataReader.get_subscription_matched_status(status);
            cbDds.on_subscription_matched(dataReader, status);
        }
	}
	
	public Object getRawDataReader()
	{
		return dataReader;
	}
	
	
}
