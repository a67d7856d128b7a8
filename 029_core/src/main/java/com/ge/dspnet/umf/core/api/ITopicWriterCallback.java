package com.ge.dspnet.umf.core.api;

/**
 * Receives the events of a topic writer.
 */
public interface ITopicWriterCallback {
    /**
     * Writer-side counterparts of the reader callback's deadline and QoS events.
     */
    void livelinessLost();

    void offeredDeadlineMissed();

    void offeredIncompatibleQos();
}
