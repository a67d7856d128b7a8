package com.zalnoren.mbs.services.rest.pagination;

import com.zalnoren.mbs.services.rest.BasicResource;

import java.net.URI;

import javax.xml.bind.annotation.XmlElement;

/**
 * The base of a collection resource read page by page: the offset and limit of this page and the
 * links to the first, previous, next and last pages. Subclasses add the entries.
 *
 * @see PaginatedCollectionResourceFields
 * @see PaginationUtils#initPaginationCollectionFields
 */
public class PaginatedCollectionResource extends BasicResource {

	/**
	 * Offset and limit are ints, so when unset they read and are written as 0.
	 */
	private int offset;
	private int limit;
	private URI first;
	/**
	 * A page link left null is not written to the XML.
	 */
	private URI previous;
	private URI next;
	private URI last;

	@XmlElement(name = PaginatedCollectionResourceFields.OFFSET, required = false)
	public int getOffset() {
		return offset;
	}

	public void setOffset(int offset) {
		this.offset = offset;
	}

	@XmlElement(name = PaginatedCollectionResourceFields.LIMIT, required = false)
	public int getLimit() {
		return limit;
	}

	public void setLimit(int limit) {
		this.limit = limit;
	}

	@XmlElement(name = PaginatedCollectionResourceFields.FIRST, required = false)
	public URI getFirst() {
		return first;
	}

	public void setFirst(URI first) {
		this.first = first;
	}

	@XmlElement(name = PaginatedCollectionResourceFields.PREVIOUS, required = false)
	public URI getPrevious() {
		return previous;
	}

	public void setPrevious(URI previous) {
		this.previous = previous;
	}

	@XmlElement(name = PaginatedCollectionResourceFields.NEXT, required = false)
	public URI getNext() {
		return next;
	}

	public void setNext(URI next) {
		this.next = next;
	}

	@XmlElement(name = PaginatedCollectionResourceFields.LAST, required = false)
	public URI getLast() {
		return last;
	}

	public void setLast(URI last) {
		this.last = last;
	}
}
