package com.zalnoren.mbs.services.rest.pagination;

import java.util.Collection;

import org.osgi.annotation.versioning.ProviderType;

/**
 * A sub collection that represents a single page of a collection.
 * 
 * @param <E> the element type
 */
@ProviderType
public interface CollectionPage<E> extends Collection<E>
{
    /**
     * Returns the offset of this collection page.
     */
    int getOffset();

    /**
     * Returns the limit of this collection page
     */
    int getLimit();
}
