package org.eclipse.smarthome.io.rest;

/**
 * A REST resource. Consumers can query {@link #isSatisfied()} in order to determine
 * whether its functionality is available.
 */
public interface RESTResource {

    /**
     * Defaults to true, so resources without dependencies always report available.
     */
    public default boolean isSatisfied() {
        return true;
    }

}
