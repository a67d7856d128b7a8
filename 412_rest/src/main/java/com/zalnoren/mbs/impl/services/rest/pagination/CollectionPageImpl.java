package com.zalnoren.mbs.impl.services.rest.pagination;

import com.zalnoren.mbs.services.rest.pagination.CollectionPage;

import java.util.AbstractCollection;
import java.util.Iterator;
import java.util.List;

/**
 * View over the index range [from, to) of the backing list; no elements are copied.
 */
public class CollectionPageImpl<E> extends AbstractCollection<E> implements CollectionPage<E> {

	/** The start offset within the managed list. */
	private final int from;
	
	/** The end offset within the managed list. */
	private final int to;

	/** The limit of the page. */
	private final int limit;

	/** The collection of the current REST Page. */
	private final List<E> collection;


	public CollectionPageImpl(final int from, final int to, final int limit, final List<E> collection) {
		this.from = from;
		this.to = to;
		this.limit = limit;
		this.collection = collection;
	}
	
	public int getOffset() {
		return this.from;
	}
	
	public int getLimit() {
		return this.limit;
	}
	
	public Iterator<E> iterator() {
		return new CollectionPageIterator(this.from, this.to);
	}

	public int size() {
		// This can be smaller than the limit on the last page.
		return this.to - this.from;
	}
	
	
	/** Iterator of the current REST Page. */
	class CollectionPageIterator implements Iterator<E> {
	
		/** The from offset of the REST Page. */
		private int from;
		
		/** The to offset of the REST Page. */
		private final int to;
		
		
		public CollectionPageIterator(final int from, final int to) {
			this.from = from;
			this.to = to;
		}
		
		public boolean hasNext() {
			// The iterator stops when from reaches to; next does not check the bound.
			return this.from != this.to;
		}
		
		public E next() {
			return collection.get(this.from++);
		}
		
		/**
		 * The snapshot list is unmodifiable, so this call throws.
		 */
		public void remove() {
			collection.remove(this.from);
		}
	}
}
