package com.zalnoren.mbs.services.rest.pagination;

import org.osgi.annotation.versioning.ProviderType;

/**
 * This interface defines paginated collection resource fields name.
 *
 */
@ProviderType
public interface PaginatedCollectionResourceFields
{
    /**
     * The starting index of the sequence of entries returned by GET.
     */
    public static final String OFFSET = "offset";

    /**
     * The maximum number of entries returned in a single GET response. It may be less than this value if
     * the number of entries is less than the maximum allowed.
     */
    public static final String LIMIT = "limit";

    /**
     * Link that points to the first page of the collection, where the client may iterate over the collection.
     */
    public static final String FIRST = "first";

    /**
     * Link that points to the previous page of the collection, where the client may iterate over the collection.
     */
    public static final String PREVIOUS = "previous";

    /**
     * Link that points to the next page of the collection, where the client may iterate over the collection.
     */
    public static final String NEXT = "next";

    /**
     * Link that points to the last page of the collection, where the client may iterate over the collection.
     */
    public static final String LAST = "last";

    /**
     * Array of entries in the collection for the current offset and limit.
     */
    public static final String ENTRIES = "entries";
}
