// Stand-in for the DDS middleware API, not served: the callbacks of a reader.
package com.lornevex.dds.subscription;

/** Called by a reader when data arrive or its status changes. */
public interface DataReaderListener {
    void on_data_available(DataReader reader);

    void on_requested_deadline_missed(DataReader reader, RequestedDeadlineMissedStatus status);

    void on_requested_incompatible_qos(DataReader reader, RequestedIncompatibleQosStatus status);

    void on_sample_rejected(DataReader reader, SampleRejectedStatus status);

    void on_liveliness_changed(DataReader reader, LivelinessChangedStatus status);

    void on_sample_lost(DataReader reader, SampleLostStatus status);

    void on_subscription_matched(DataReader reader, SubscriptionMatchedStatus status);
}
