package com.hg.osgi.fwk.utils.events;

/**
 * <b>Service that allows to wait for events or fail after a timeout.</b>
 * 
 *
 */
public interface SynchronizerService {

    /**
     * <b>Service that allows to wait to synchronize with an event barrier.</b>
     * 
     * @param timeout
     *            the max number of seconds to wait for the synchro
     * @param topics
     *            the topics to listen to
     */
    public void synchronize(int timeout, String... topics);

}
