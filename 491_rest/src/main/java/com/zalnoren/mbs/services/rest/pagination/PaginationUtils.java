package com.zalnoren.mbs.services.rest.pagination;

import java.net.URI;

import javax.ws.rs.core.UriBuilder;

/**
 * This class is used to retrieve the URI of the paging resources (offset and limit),
 * as well as calculation of the specific pages running offsets and limits.
 *
 */
public final class PaginationUtils
{
    private PaginationUtils()
    {
    }

    /**
     * Returns first page of given path and limit.
     *
     * @param path base path of resource
     * @param limit of single page
     */
    public static URI getFirstPage(String path, int limit)
    {
        UriBuilder uriBuilder = UriBuilder.fromPath(path)
                .queryParam(PaginatedCollectionResourceFields.LIMIT, limit)
                .queryParam(PaginatedCollectionResourceFields.OFFSET, 0);
        return uriBuilder.build();
    }

    /**
     * Returns last page for given path and limit
     *
     * @param path      base path of resource
     * @param limit     of single page
     * @param size      of collection
     */
    public static URI getlLastPage(String path, int limit, int size)
    {
        UriBuilder uriBuilder = UriBuilder.fromPath(path)
                .queryParam(PaginatedCollectionResourceFields.LIMIT, limit)
                .queryParam(PaginatedCollectionResourceFields.OFFSET, calculateLastPageOffset(limit, size));
        return uriBuilder.build();
    }

    /**
     * Returns next page for given path and limit
     *
     * @param path      base path of resource
     * @param offset    current offset
     * @param limit     of single page
     * @param size      of collection
     */
    public static URI getNextPage(String path, int offset, int limit, int size)
    {
        int next = calculateNextPageOffset(offset, limit, size);
        // Clamping to size means the last page yields null here rather than an empty page link.
        if (next < size)
        {
            UriBuilder uriBuilder = UriBuilder.fromPath(path)
                    .queryParam(PaginatedCollectionResourceFields.LIMIT, limit)
                    .queryParam(PaginatedCollectionResourceFields.OFFSET, next);
            return uriBuilder.build();
        }
        return null;
    }

    /**
     * Returns previous page for given path and limit
     *
     * @param path      base path of resource
     * @param offset    current offset
     * @param limit     of single page
     * @param size      of collection
     */
    public static URI getPreviousPage(String path, int offset, int limit, int size)
    {
        int previous = calculatePreviousPageOffset(offset, limit, size);
        // Any negative offset from the calculation means there is no previous page, so null is
        // returned.
        if (previous >= 0)
        {
            UriBuilder uriBuilder = UriBuilder.fromPath(path)
                    .queryParam(PaginatedCollectionResourceFields.LIMIT, limit)
                    .queryParam(PaginatedCollectionResourceFields.OFFSET, previous);
            return uriBuilder.build();
        }
        return null;
    }

    /**
    * Returns the size of a first page
    *
    * @param limit of single page
    * @param size      of collection
    */    
    public static int calculateFirstPageSize(int limit, int size)
    {
    	// The first page never holds more entries than the collection.
    	return (limit > size ? size : limit);
    }

    /**
     * Returns the size of a last page of a collection.
     * @param limit of single page
     * @param size of collection
     */
    public static int calculateLastPageSize(int limit, int size)
    {
        // Integer division drops the remainder, so this equals size % limit: limit 10, size 25
        // gives 5. A limit of 0 throws ArithmeticException.
        int lastPageSize = size - (size / limit) * limit;
        if (lastPageSize == 0)
        {
            // the collection divides evenly, so the last page is a full one
            lastPageSize = limit;
        }
        return lastPageSize;
    }

    /**
     * Returns the offset of a last page of a collection.
     * @param limit of single page
     * @param size of collection
     */
    public static int calculateLastPageOffset(int limit, int size)
    {
        // Worked numbers: limit 10, size 25 gives 20; size 30 gives 20, so the last page is full.
        // Size 0 gives 0 and limit 0 throws ArithmeticException.
        return (size % limit == 0 ? Math.max(size - limit, 0) :size - (size % limit));
    }

    /**
     * Returns the offset of a next page of a collection.
     * @param offset current offset
     * @param limit of single page
     * @param size of collection
     */
    public static int calculateNextPageOffset(int offset, int limit, int size)
    {
        // The result is clamped to size, so a caller can treat "next == size" as past the end.
        return (offset + limit >= size ? size : offset + limit);
    }

    /**
     * Returns the offset of a previous page of a collection.
     * @param offset current offset
     * @param limit of single page
     * @param size of collection
     * @return the calculated offset or -1 if such offset does not exist
     */
    public static int calculatePreviousPageOffset(int offset, int limit, int size)
    {
        // Worked numbers with limit 10: offset 25 gives 15, offset 5 gives 0 (a short first page),
        // offset 0 gives -1, meaning there is no previous page. Size is not used.
        return (offset - limit < 0 && offset > 0 ? 0 : (offset - limit < 0 ? -1 : offset - limit));
    }

    /**
     * Initializes collection paginated resource fields.
     *
     * @param resource the resource which fields have to be initialized
     * @param uriBuilder added in order to reuse it with other query parameter values
     * @param offset the offset to set in the resource.
     * @param limit the limit to set in the resource.
     * @param size size of collection.
     */
    public static void initPaginationCollectionFields(PaginatedCollectionResource resource, UriBuilder uriBuilder, int offset, int limit, int size)
    {
        int lastPageOffset = PaginationUtils.calculateLastPageOffset(limit, size);
        int nextPageOffset = PaginationUtils.calculateNextPageOffset(offset, limit, size);
        int previousPageOffset = PaginationUtils.calculatePreviousPageOffset(offset, limit, size);

        // This adds limit to the shared builder so that every link built below carries it. The
        // built URI is discarded.
        uriBuilder.queryParam(PaginatedCollectionResourceFields.LIMIT, limit).build();
        resource.setLimit(limit);
        resource.setOffset(offset);
        // This is the first time offset is added, so queryParam is used. Each later link must use
        // replaceQueryParam, or the builder would hold two offset values.
        resource.setFirst(uriBuilder.queryParam(PaginatedCollectionResourceFields.OFFSET, 0).build());
        resource.setLast(uriBuilder.replaceQueryParam(PaginatedCollectionResourceFields.OFFSET, lastPageOffset).build());
        if (previousPageOffset >= 0)
        {
            resource.setPrevious(uriBuilder.replaceQueryParam(PaginatedCollectionResourceFields.OFFSET, previousPageOffset).build());
        }

        // The calculation never returns -1, so in practice only the size bound decides whether a
        // next link is set.
        if (nextPageOffset != -1 && nextPageOffset < size)
        {
            resource.setNext(uriBuilder.replaceQueryParam(PaginatedCollectionResourceFields.OFFSET, nextPageOffset).build());
        }
    }
}
