package com.zalnoren.mbs.impl.services.things.agent.items.osgi.bundle;

import org.osgi.framework.BundleException;

/**
 * <p>Functional interface for checked runnables, i.e. no argument return type and throws {@link BundleException}.</p>
 *
 */
@FunctionalInterface
interface CheckedRunnable {

    /**
     * Executes some logic.
     *
     * @throws BundleException if logic failed.
     */
    void run() throws BundleException;
}
