/*
 * Stand-in for the framework's extension API (the host framework is Apache Felix; this stand-in works on the
 * standard OSGi API).
 */
package com.zalnoren.mbs.framework.event;

import java.util.ArrayDeque;

/**
 * A first-in first-out queue of event objects. It is not synchronized: its users lock on the queue object (which
 * also serves them for wait and notify).
 */
public class Queue {

	private final ArrayDeque<Object> items;

	/**
	 * @param size the initial capacity; the queue grows as needed
	 */
	public Queue(int size) {
		items = new ArrayDeque<Object>(size);
	}

	/**
	 * Adds an element at the tail.
	 *
	 * @param element the element, not null
	 */
	public void put(Object element) {
		items.addLast(element);
	}

	/**
	 * Removes the element at the head.
	 *
	 * @return the element, or null if the queue is empty
	 */
	public Object get() {
		return items.pollFirst();
	}

	/** @return the number of queued elements */
	public int size() {
		return items.size();
	}

	/** Removes all elements. */
	public void clear() {
		items.clear();
	}
}
