// Stand-in for the DDS middleware API, not served: the reader of a discovery topic.
package com.lornevex.dds.publication.builtin;

import com.lornevex.dds.subscription.DataReader;
import com.lornevex.dds.subscription.DataReaderListener;
import com.lornevex.dds.subscription.DataReaderQos;
import com.lornevex.dds.subscription.SampleInfoSeq;
import com.lornevex.dds.topic.TopicDescription;

/** Reads a builtin discovery topic. */
public class PublicationBuiltinTopicDataDataReader extends DataReader {
    public PublicationBuiltinTopicDataDataReader(TopicDescription topic, DataReaderQos qos, DataReaderListener listener, int mask) {
        super(topic, qos, listener, mask);
    }

    /** Takes up to max waiting samples (the state masks select all in-process). */
    public void take(PublicationBuiltinTopicDataSeq data, SampleInfoSeq infos, int max, int sampleStates, int viewStates,
            int instanceStates) {
        take_untyped(data, infos, max);
    }

    /** Gives the taken samples back: the lists are emptied. */
    public void return_loan(PublicationBuiltinTopicDataSeq data, SampleInfoSeq infos) {
        data.clear();
        infos.clear();
    }
}
