package com.zalnoren.mbs.services.rest.filter;

import org.osgi.annotation.versioning.ConsumerType;

/**
 * This interface is used by the  {@link ResourceFilterProvider} implementations
 * to decide if a resource can be exposed to the outside world or not.
 *
 * Each REST resource should implement this interface.
 */
@ConsumerType
public interface RESTResource {
    /**
     * Returns true if the current attributes of RESTResource is satisfying
     * the filter, false otherwise.
     * @return TRUE if the filter is satisfied, FALSE otherwise
     */
    boolean isSatisfied();
}
