// Stand-in for the DDS middleware API, not served: the callbacks of a writer.
package com.lornevex.dds.publication;

import com.lornevex.dds.infrastructure.Cookie_t;
import com.lornevex.dds.infrastructure.InstanceHandle_t;
import com.lornevex.dds.infrastructure.Locator_t;

/** Called by a writer when its status changes. */
public interface DataWriterListener {
    void on_application_acknowledgment(DataWriter writer, AcknowledgmentInfo info);

    Object on_data_request(DataWriter writer, Cookie_t cookie);

    void on_data_return(DataWriter writer, Object instance, Cookie_t cookie);

    void on_destination_unreachable(DataWriter writer, InstanceHandle_t handle, Locator_t locator);

    void on_instance_replaced(DataWriter writer, InstanceHandle_t handle);

    void on_liveliness_lost(DataWriter writer, LivelinessLostStatus status);

    void on_offered_deadline_missed(DataWriter writer, OfferedDeadlineMissedStatus status);

    void on_offered_incompatible_qos(DataWriter writer, OfferedIncompatibleQosStatus status);

    void on_publication_matched(DataWriter writer, PublicationMatchedStatus status);

    void on_reliable_reader_activity_changed(DataWriter writer, ReliableReaderActivityChangedStatus status);

    void on_reliable_writer_cache_changed(DataWriter writer, ReliableWriterCacheChangedStatus status);

    void on_sample_removed(DataWriter writer, Cookie_t cookie);
}
