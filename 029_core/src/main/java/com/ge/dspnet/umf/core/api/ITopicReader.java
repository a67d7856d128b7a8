package com.ge.dspnet.umf.core.api;

/**
 * Receives samples of one topic through its {@link ITopicReaderCallback}.
 */
public interface ITopicReader {
}
