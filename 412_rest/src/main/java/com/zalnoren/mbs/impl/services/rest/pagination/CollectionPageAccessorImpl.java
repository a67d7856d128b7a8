package com.zalnoren.mbs.impl.services.rest.pagination;

import com.zalnoren.mbs.services.rest.pagination.CollectionPage;
import com.zalnoren.mbs.services.rest.pagination.CollectionPageAccessor;
import com.zalnoren.util.time.Time;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Page accessor over a snapshot of a collection; its age is measured in the same tick units as
 * Time.getTick.
 */
public class CollectionPageAccessorImpl<E> implements CollectionPageAccessor<E> {

	/** The REST Paging Service that managed the collection of the current REST Paging Accessor. */
	private final CollectionPageServiceImpl pageService;

	/** The managed service configuration.*/
	private final CollectionPageServiceConfiguration config;

	/** The collection that the current REST Page Accessor managed. */
	private final List<E> collection;

	/** The session ID associated with the current REST Paging Accessor. */
	private final String sessionID;

	/** The ID of the current REST Paging Accessor. */
	private final String id;

	/** The last access time of the current REST Paging Accessor. */
	private volatile long lastAccessTime;


	public CollectionPageAccessorImpl(final CollectionPageServiceImpl pageService, 
								  final CollectionPageServiceConfiguration config, 
								  final Collection<E> collection, 
								  final String sessionID,
	 							  final String id) {
		
		this.pageService = pageService;
		this.config = config;
		// The copy keeps later changes to the caller's collection out of the snapshot, and the
		// unmodifiable wrapper blocks changes made through the page.
		this.collection = Collections.unmodifiableList(new ArrayList<E>(collection));
		this.id = id;
		this.sessionID = sessionID;
		this.lastAccessTime = Time.getTick();
	}

	/**
	 * Pages are cut from the snapshot, and the offset must point at an existing element.
	 */
	public CollectionPage<E> getPage(final int offset, final int limit) {
		
		if (limit <= 0) {
			throw new IllegalArgumentException("The limit given as argument is not a positive number: " + limit);
		}
		
		if (offset >= this.collection.size() || offset < 0) {
			throw new IllegalArgumentException("The offset given as argument is out of range: " + offset);
		}
		
		// The end index is clamped to the size. For example, size 25, offset 20 and limit 10 give
		// to = 25, a page of 5 elements.
		int to = offset + limit > this.collection.size() ? this.collection.size() : offset + limit;
		
		// Reading the last page unregisters the accessor, but the page returned here is still
		// valid.
		if (config.removePageAccessorOnLastReadPage() && to >= this.collection.size()) {
			// If the retrieved page is the last one (elements to is the last element in the collection)
			// remove it from the page service because there are no more pages associated with it.
			this.pageService.removeCollectionPageAccessor(this.id);
		}

		return new CollectionPageImpl<E>(offset, to, limit, this.collection);
	}

	public String getID() {
		return this.id;
	}

	public String getSessionID() {
		return this.sessionID;
	}

	public long getAge() {
		return Time.getTick() - this.lastAccessTime;
	}

	public Collection<E> getCollection() {
		return this.collection;
	}

	public void refreshLastAccessTime() {
		this.lastAccessTime = Time.getTick();
	}

	long getLastAccessTime() {
		return this.lastAccessTime;
	}

	/**
	 * Null elements are assignable to any type, so a list of only nulls matches every type.
	 */
	boolean isAssignableTo(Class<E> type) {
		
		for (E element : this.collection) {
			if (element != null && !type.isAssignableFrom(element.getClass())) {
				return false;
			}
		}
		
		return true;
	}
}
