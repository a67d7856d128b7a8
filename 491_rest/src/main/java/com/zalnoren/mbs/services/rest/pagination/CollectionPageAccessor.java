package com.zalnoren.mbs.services.rest.pagination;

import java.util.Collection;

import org.osgi.annotation.versioning.ProviderType;

/**
 * This interface represents CollectionPage accessor, based on parent collection of elements.
 * It allows cache collection of available data and obtain collection pages.
 *
 * @param <E> the type of entity
 */
@ProviderType
public interface CollectionPageAccessor<E>
{
    /**
     * Returns CollectionPage instance based on offset and limit.
     * @param offset
     * @param limit
     */
    CollectionPage<E> getPage(int offset, int limit);

    /**
     * Returns session identifier string.
     */
    String getSessionID();

    /**
     * Returns collection identifier.
     * It should match with a ID of the REST resource that represents
     * the collection.
     */
    String getID();

    /**
     * Returns the reference to the parent collection.
     */
    Collection<E> getCollection();

    /**
     * Returns the age of the accessor.
     */
    long getAge();
}
