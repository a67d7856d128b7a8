package com.ge.dspnet.umf.core.api;

/**
 * Receives the samples and events of a topic reader.
 */
public interface ITopicReaderCallback {
    /**
     * Samples arrive as Object; their class is the one named when the reader was made.
     */
    void dataAvailable(Object data);

    void metadataChanged(Object metadata);

    void requestedDeadlineMissed();

    void requestedIncompatibleQos();

    void pairedWritersQuit();
}
