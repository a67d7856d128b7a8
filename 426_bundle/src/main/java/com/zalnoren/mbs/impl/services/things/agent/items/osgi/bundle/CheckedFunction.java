package com.zalnoren.mbs.impl.services.things.agent.items.osgi.bundle;

import org.osgi.framework.BundleException;

/**
 * <p>Functional interface for checked functions, i.e. interface which performs some logic with {@code T }
 * argument, and throws BundleException on failure.</p>
 *
 */
@FunctionalInterface
public interface CheckedFunction<T> {
    /**
     * Applies some logic with {@code T}.
     *
     * @param t the input.
     * @throws BundleException if error occurs.
     */
    void apply(T t) throws BundleException;
}
