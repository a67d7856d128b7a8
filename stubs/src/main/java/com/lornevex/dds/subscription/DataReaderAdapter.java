// Stand-in for the DDS middleware API, not served: a reader listener that ignores every callback.
package com.lornevex.dds.subscription;

/** A reader listener that ignores every callback; subclasses pick the ones they need. */
public class DataReaderAdapter implements DataReaderListener {
    public void on_data_available(DataReader reader) { }

    public void on_requested_deadline_missed(DataReader reader, RequestedDeadlineMissedStatus status) { }

    public void on_requested_incompatible_qos(DataReader reader, RequestedIncompatibleQosStatus status) { }

    public void on_sample_rejected(DataReader reader, SampleRejectedStatus status) { }

    public void on_liveliness_changed(DataReader reader, LivelinessChangedStatus status) { }

    public void on_sample_lost(DataReader reader, SampleLostStatus status) { }

    public void on_subscription_matched(DataReader reader, SubscriptionMatchedStatus status) { }
}
