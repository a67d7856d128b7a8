package com.welvera.easy.services.common;

import com.hg.osgi.fwk.utils.collection.CollectionUtils;

import java.util.List;
import java.util.Map;

/**
 * Base for builders that produce a criteria map in which an absent key means that criterion is not
 * applied.
 */
public abstract class AbstractFilterBuilder {
    /**
     * Add collection to the filter map if and only if the collection is not null and not empty
     * 
     * @param filter
     *            filter to update
     * @param filterName
     *            name of filter
     * @param collection
     *            collection of elements to add
     */
    protected <T> void addCollectionToFilter( final Map<String, Object> filter, final String filterName, final List<T> collection ) {
        // The list is stored by reference, not copied, so later changes to the builder's list show
        // up in the map.
        if ( !CollectionUtils.isNullOrEmpty( collection ) ) {
            filter.put( filterName, collection );
        }
    }

    /**
     * Add an element to the filter map if and only if the element is not null
     * 
     * @param filter
     *            filter to update
     * @param filterName
     *            name of filter
     * @param element
     *            element to add
     */
    protected <T> void addElementToFilter( final Map<String, Object> filter, final String filterName, final T element ) {
        // A null element adds no key, so a criterion cannot be set to null through this method.
        if ( element != null ) {
            filter.put( filterName, element );
        }
    }
}
