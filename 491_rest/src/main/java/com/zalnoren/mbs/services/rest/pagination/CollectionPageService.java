package com.zalnoren.mbs.services.rest.pagination;

import java.util.Collection;

import org.osgi.annotation.versioning.ProviderType;

/**
 * This is a helper service for handling paginated collections of resources.
 * It is used to optimize transfer of large collections over the communication network
 * by splitting them into small chunks. It keeps track of all currently traversable collections
 * by providing a collection page accessor for each collection.
 * The collection page accessor can be passed to the paginated collection resource
 * to divide the collection to several collection pages.
 */
@ProviderType
public interface CollectionPageService
{
    /**
     * Adds a page accessor of a collection for keeping track.
     *
     * @param <E> element type;
     * @param collection collection whose pages have to be accessed;
     * @param id page accessor non-existing ID;
     * @param sessionID ID of related pagination session.
     * @return newly added page accessor.
     */
    <E>CollectionPageAccessor<E> addCollectionPageAccessor(Collection<E> collection, String sessionID, String id);

    /**
     * Gets a page accessor of a collection with a given ID.
     *
     * @param id ID of existing page accessor.
     * @return accessor of a collection with a given ID or <code>null</code>
     * if a collection with the given ID is not being tracked.
     */
    CollectionPageAccessor<?> getCollectionPageAccessor(String id);

    /**
     * Gets a typed page accessor of a collection with a given ID.
     * It is similar to the {@link #getCollectionPageAccessor(String)}
     * except used where the element type of the collection is known.
     *
     * @param <E> element type;
     * @param id ID of existing page accessor;
     * @param clazz class of the collection element.
     * @return accessor of a collection with a given ID or <code>null</code>
     * if a collection with the given ID is not being tracked or the underlying
     * collection does not match the expected type identified by the given class.
     */
    <E> CollectionPageAccessor<E> getCollectionPageAccessor(String id, Class<E> clazz);

    /**
     * Removes a page accessor of a collection.
     *
     * @param id ID of an existing page accessor to remove.
     * @return <code>true</code> if the page accessor was removed; <code>false</code>,
     * otherwise.
     */
    boolean removeCollectionPageAccessor(String id);
}
