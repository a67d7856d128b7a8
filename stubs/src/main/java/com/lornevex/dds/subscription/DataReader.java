// Stand-in for the DDS middleware API, not served: a reader: queues the samples written on its topic and hands them out.
package com.lornevex.dds.subscription;

import com.lornevex.dds.infrastructure.RETCODE_NO_DATA;
import com.lornevex.dds.infrastructure.StatusCondition;
import com.lornevex.dds.infrastructure.StatusKind;
import com.lornevex.dds.topic.TopicDescription;
import com.lornevex.dds.util.QosCopy;
import com.lornevex.dds.util.SampleCopy;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

/**
 * Reads a topic (or a filtered topic): the samples written on it wait in a queue until taken. Each
 * arrival raises DATA_AVAILABLE on the status condition and calls the listener if its mask asks.
 */
public class DataReader implements StatusCondition.Source {
    private final TopicDescription topic;
    private final DataReaderQos qos = new DataReaderQos();
    private final Deque<Object> samples = new ArrayDeque<Object>();
    private final StatusCondition condition = new StatusCondition(this);
    private volatile DataReaderListener listener;
    private volatile int mask;
    private Subscriber subscriber;
    private int statusChanges;
    private int matched;
    private int matchedTotal;

    public DataReader(TopicDescription topic, DataReaderQos readerQos, DataReaderListener listener, int mask) {
        this.topic = topic;
        if (readerQos != null) {
            QosCopy.copy(qos, readerQos);
        }
        this.listener = listener;
        this.mask = mask;
    }

    /** Binds the reader to its subscriber (done by the participant). */
    public void attach(Subscriber subscriber) { this.subscriber = subscriber; }

    public Subscriber get_subscriber() { return subscriber; }

    public TopicDescription get_topicdescription() { return topic; }

    public StatusCondition get_statuscondition() { return condition; }

    public synchronized int get_status_changes() { return statusChanges; }

    public void set_listener(DataReaderListener listener, int mask) {
        this.listener = listener;
        this.mask = mask;
    }

    /** Queues a sample written on the topic if the reader's filter passes it (done by writers). */
    public void receive(Object sample) {
        if (!topic.accepts(sample)) {
            return;
        }
        synchronized (this) {
            // Every sample is queued whatever the history QoS says; the DDS middleware keeps at
            // most depth samples per instance under KEEP_LAST.
            samples.add(sample);
            statusChanges |= StatusKind.DATA_AVAILABLE_STATUS;
        }
        condition.changed();
        DataReaderListener l = listener;
        // Only the reader's listener is tried; the DDS middleware first offers DATA_ON_READERS to
        // a subscriber or participant listener that asks for it.
        if (l != null && (mask & StatusKind.DATA_AVAILABLE_STATUS) != 0) {
            l.on_data_available(this);
        }
    }

    /**
     * Copies the oldest waiting sample into data and removes it.
     * @throws RETCODE_NO_DATA when no sample waits
     */
    public void take_next_sample_untyped(Object data, SampleInfo info) {
        Object sample;
        synchronized (this) {
            sample = samples.poll();
            if (samples.isEmpty()) {
                statusChanges &= ~StatusKind.DATA_AVAILABLE_STATUS;
            }
        }
        if (sample == null) {
            info.valid_data = false;
            throw new RETCODE_NO_DATA();
        }
        SampleCopy.into(data, sample);
        info.valid_data = true;
    }

    /**
     * Moves up to max waiting samples (all for a negative max) into the lists.
     * @throws RETCODE_NO_DATA when no sample waits
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    protected void take_untyped(List data, List infos, int max) {
        synchronized (this) {
            if (samples.isEmpty()) {
                throw new RETCODE_NO_DATA();
            }
            data.clear();
            infos.clear();
            while (!samples.isEmpty() && (max < 0 || data.size() < max)) {
                data.add(samples.poll());
                SampleInfo info = new SampleInfo();
                info.valid_data = true;
                infos.add(info);
            }
            if (samples.isEmpty()) {
                statusChanges &= ~StatusKind.DATA_AVAILABLE_STATUS;
            }
        }
    }

    /** Counts a writer that matched (delta 1) or went away (delta -1), and tells the listener. */
    public void matched(int delta) {
        SubscriptionMatchedStatus status = new SubscriptionMatchedStatus();
        synchronized (this) {
            matched += delta;
            if (delta > 0) {
                matchedTotal += delta;
            }
            status.current_count = matched;
            status.total_count = matchedTotal;
            statusChanges |= StatusKind.SUBSCRIPTION_MATCHED_STATUS;
        }
        condition.changed();
        DataReaderListener l = listener;
        if (l != null && (mask & StatusKind.SUBSCRIPTION_MATCHED_STATUS) != 0) {
            synchronized (this) {
                statusChanges &= ~StatusKind.SUBSCRIPTION_MATCHED_STATUS;
            }
            l.on_subscription_matched(this, status);
        }
    }

    public synchronized void get_subscription_matched_status(SubscriptionMatchedStatus status) {
        status.current_count = matched;
        status.total_count = matchedTotal;
        statusChanges &= ~StatusKind.SUBSCRIPTION_MATCHED_STATUS;
    }

    // The statuses below never change in-process (no deadlines, liveliness or sample losses).
    public void get_requested_deadline_missed_status(RequestedDeadlineMissedStatus status) { }

    public void get_requested_incompatible_qos_status(RequestedIncompatibleQosStatus status) { }

    public void get_sample_rejected_status(SampleRejectedStatus status) { }

    public void get_liveliness_changed_status(LivelinessChangedStatus status) { }

    public void get_sample_lost_status(SampleLostStatus status) { }
}
