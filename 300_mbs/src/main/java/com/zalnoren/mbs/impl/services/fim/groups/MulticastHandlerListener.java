package com.zalnoren.mbs.impl.services.fim.groups;

/**
 * Intended for internal use, this listener is notified by {@link MulticastHandlerTracker} of changes in the multicast
 * service handlers.
 */
interface MulticastHandlerListener {
    /**
     * Listens for {@link MulticastHandler} added event.
     *
     * @param spi
     *            the newly added {@link MulticastHandler} wrapper.
     * @throws RuntimeException
     *             if something goes wrong during the processing.
     */
    void adding(MulticastHandlerWrapper spi);

    /**
     * Listens for {@link MulticastHandler} modified event.
     *
     * @param spi
     *            the recently modified {@link MulticastHandler} wrapper.
     * @throws RuntimeException
     *             if something goes wrong during the processing.
     */
    void modified(MulticastHandlerWrapper spi);

    /**
     * Listens for {@link MulticastHandler} removed event.
     *
     * @param spi
     *            the recently removed {@link MulticastHandler} wrapper.
     * @throws RuntimeException
     *             if something goes wrong during the processing.
     */
    void removed(MulticastHandlerWrapper spi);
}
