package com.zalnoren.mbs.impl.services.da.internal.thread;

import com.zalnoren.mbs.impl.services.da.internal.Activator;
import com.zalnoren.util.time.Time;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

/**
 * This is the extension of the {@link HDMTemporaryThread} class with a support for 
 * limit of frequency of elements' processing.
 * This thread class holds a list of recently performed elements and the list
 * of elements that are requested for processing but were recently performed 
 * and their processing is postponed.
 * 
 *  
 */
public abstract class FrequencyControlledThread <E /*element*/, I /*element info*/> 
							extends HDMTemporaryThread <E, I> {

	/**
	 * Recently performed elements.
	 * In a case that processing of an element is requested but such an element 
	 * is found int this list <code>perfromeElement()</code> will not be invoked 
	 * on it and will saved in the <code>postponedElements</code> list to be 
	 * performed later after frequency interval is elapsed.
	 * When element is in the list, its value is the timestamp when its processing
	 * had been performed. 
	 */
	private HashMap<E, Long> recentlyPerformedElements;
	
	/**
	 * This is a list to hold elements that are requested for processing 
	 * but their processing is postponed because they were recently performed.
	 */
	private ArrayList<E> postponedElements;

	/**
	 * Constructor of the class. Initializes the lists of recently performed 
	 * and postponed elements.
	 * 
	 * @param activator
	 */
	public FrequencyControlledThread(Activator activator) {
		super(activator);
		
		// Both collections are touched only under queueLock and become null once closed, hence the
		// isClosed checks before use.
		recentlyPerformedElements = new HashMap<E, Long>(4);
		postponedElements = new ArrayList<E>(2);
	}

	/**
	 * Returns the defined interval between executions.
	 * 
	 * @return the defined interval between executions in milliseconds
	 */
	protected abstract long getFrequencyInterval();
	
	/**
	 * Returns the string representation of the specified element.
	 * 
	 * @param element the element to take string representation of
	 * @return the string representation of the specified element
	 */
	protected abstract String elementToString(E element);
	
	/**
	 * Allows a derived class to release needed resources that it had initialized 
	 * when they are not needed anymore. This method is called directly after thread 
	 * was closed and a variable <code>isClosed</code> was set to <code>true</code>.
	 */
	protected void closed() {
		// After this any method that uses the collections throws NullPointerException, so callers
		// must check isClosed under queueLock first.
		recentlyPerformedElements = null;
		postponedElements = null;
	}
	
	/**
	 * Adds the specified element to the list of recently performed elements.
	 * When frequency-controlled thread is in closed state do nothing.
	 * 
	 * @param element the element to add to the recently performed list
	 */
	public final void addToRecentlyPerformed(E element) {
		synchronized (queueLock) {
			if (isClosed) {
				return;
			}
			addToRecentlyPerformed(element, Time.getTick());
		}
	}
	
	/**
	 * Adds the specified element to the list of recently performed elements.
	 * Note that this method is not synchronized in order to resue the same lock 
	 * as when the thread is running. 
	 * Call this method only when thread <code>!isClosed</code> and 
	 * <code>queueLock</code> is locked.
	 * 
	 * @param element the element to add to the recently performed list
	 * @param timestamp the time when processing operation was performed
	 */
	protected void addToRecentlyPerformed(E element, long timestamp) {
		recentlyPerformedElements.put(element, timestamp);
		
		if (getElementDebug()) {
			logElementDebug("The " + elementToString(element) + " is added to recently performed");
		}
	}
	
	/**
	 * Removes the specified element from the list of recently performed elements.
	 * Note that this method is not synchronized in order to resue the same lock 
	 * as when the thread is running. 
	 * Call this method only when thread <code>!isClosed</code> and 
	 * <code>queueLock</code> is locked.
	 * 
	 * @param element the element to remove from the recently performed list
	 * @return true if the specified element was removed from the list
	 */
	protected boolean removeFromRecentlyPerformed(E element) {
		// The size check skips the map lookup when nothing is recorded.
		return recentlyPerformedElements.size() != 0 
				&& recentlyPerformedElements.remove(element) != null;
	}
	
	/**
	 * Performs the removal of the specified element from the thread's queue
	 * if it is still not served.
	 * Does nothing and returns false if the element is in the destroyed state 
	 * or it was already performed. 
	 * Note that this method is not synchronized in order to resue the same lock 
	 * as when the thread is running. 
	 * Call this method only when thread <code>!isClosed</code> and 
	 * <code>queueLock</code> is locked.
	 * 
	 * @param element the element to remove from the queue
	 */
	@Override
	protected boolean performRemoveElementRequest(E element) {
		// Both removals must run, so they are evaluated before the OR rather than short-circuited.
		boolean removedPostponed = postponedElements.remove(element);		
		boolean removedPerformed = removeFromRecentlyPerformed(element);
		
		return removedPostponed || removedPerformed;
	}

	/**
	 * Gets the next element for processing from the list of postponed elements.
	 * This method returns the next element for processing even if it is recently 
	 * performed when the time to wait is not greater than 0.
	 * Note that this method is not synchronized in order to resue the same lock 
	 * as when the thread is running. 
	 * Call this method only when thread <code>!isClosed</code> and 
	 * <code>queueLock</code> is locked.
	 * 
	 * @return the element that is the next for processing from the postponed elements
	 */
	protected E getPostponedElement() {
		// check if there are postponed elements
		if (postponedElements.isEmpty()) {
			return null;
		}
		
		long currentTime = Time.getTick();
		for (Iterator<E> it = postponedElements.iterator(); it.hasNext();) {
			// check time to start for each postponed period
			E postponedElement = it.next();
			
			// get the nearest start time of first postponed task 
			long timeToPostpone = getTimeToPostpone(postponedElement, currentTime);
			// Elements no longer in the recent map also give 0, so they are returned at once.
			if (timeToPostpone <= 0) {
				// time for waiting has elapsed therefore remove the element from lists
				it.remove();
				// The element is dropped from the recent map as well, so the next request for it
				// is not postponed again.
				removeFromRecentlyPerformed(postponedElement);
				
				// return the element to be performed now
				return postponedElement;
			} 
		}
		
		return null;
	}
	
	/**
	 * Gets the time when the next record from the postponed elements record can be started.
	 * The next time when one of the postponed elements have to be processed.
	 * Note that this method is not synchronized in order to resue the same lock 
	 * as when the thread is running. 
	 * Call this method only when thread <code>!isClosed</code> and 
	 * <code>queueLock</code> is locked.
	 * 
	 * @return the time when next element from postponed record can be started 
	 * or -1 if there are no such elements
	 */
	protected long getTimeToNextPostponedElement() {
		// check if there are any postponed elements
		if (postponedElements.isEmpty()) {
			return -1;
		}
		
		// Example: with interval 1000, performed at tick 5000 and now 5600, the element must wait
		// 400 ms more.
		long minTimeToPostpone = Long.MAX_VALUE;
		long currentTime = Time.getTick();
		for (E postponedElement : postponedElements) {
			long timeToPostpone = getTimeToPostpone(postponedElement, currentTime);
			// Returning 0 makes the run loop skip waiting and fetch the element immediately.
			if (timeToPostpone <= 0) {
				// time for waiting has elapsed therefore return to serve its task
				return 0;
			} else if (timeToPostpone < minTimeToPostpone) {
				// a postponed element with less postpone time is found
				minTimeToPostpone = timeToPostpone;
			}
		}
		
		// Cannot occur since the list is non-empty and each entry either returns 0 or lowers the
		// minimum.
		if (minTimeToPostpone == Long.MAX_VALUE) {
			// this code should be never executed
			minTimeToPostpone = -1;
		}
		
		return minTimeToPostpone;
	}
	
	/**
	 * Returns true if there are elements saved in the postponedElements list.
	 * 
	 * @return true if there are elements saved in the postponedElements list
	 */
	@Override
	protected boolean hasMoreElements() {
		return postponedElements.size() > 0;
	}
	
	/**
	 * Gets the time in milliseconds that the specified element additionally 
	 * has to wait before to be processed.
	 * 
	 * @param element the element to get the time that it should wait
	 * @param currentTime the current time to compare with
	 * @return the time in millisecond that the element additionally has to wait
	 */
	private long getTimeToPostpone(E element, long currentTime) {
		Long recentlyTime = recentlyPerformedElements.get(element);
		if(recentlyTime == null) {
			// it was not recently performed so it has not to be postponed
			return 0;
		}
		
		// Positive means still within the frequency interval; zero or negative means ready.
		return getElementTimeToPostpone(recentlyTime, currentTime);
	}
	
	/**
	 * Verifies if the specified element is recently performed.
	 * Checks the recently performed elements and removes the elements that 
	 * hold longer than the defined duration interval.
	 * If the specified element were recently performed and not processed ever 
	 * will register it as a postponed element for further processing.
	 * Note that this method is not synchronized in order to resue the same lock 
	 * as when the thread is running. 
	 * Call this method only when thread <code>!isClosed</code> and 
	 * <code>queueLock</code> is locked.
	 * 
	 * @param element the element to be added
	 * 
	 * @return true if there is the same element recently performed
	 */
	public boolean isRecentlyPerformed(E element) {
		long currentTime = Time.getTick();
		boolean isPostponed = false;
		// Expired entries are pruned on every check, which keeps the map bounded by the elements
		// performed within one interval.
		for (Iterator<Map.Entry<E, Long>> it = recentlyPerformedElements.entrySet().iterator(); it.hasNext();) {
			Map.Entry<E, Long> entry = it.next();
			E nextElement = entry.getKey();
			long time = getElementTimeToPostpone(entry.getValue(), currentTime);
			if(time > 0) {
				// time for waiting has still not elapsed
				
				if(Objects.equals(nextElement, element) && !isPostponed) {
					isPostponed = true;
				}
			} else {
				// time for waiting has elapsed so remove from records
				it.remove();
			}
		}
		
		if(isPostponed) {
			// add to postpone list so will be included in the future calculation 
			// of time to wait and the nearest time to serve a task
			if(!postponedElements.contains(element)) {
				postponedElements.add(element);
			}
			
			if (getElementDebug()) {
				logDebugMessage("A task for " + elementToString(element) 
								+ " is recently performed. Postpone it for now.");
			}
		
			return true;
		}
		
		return false;
	}
	
	/**
	 * Gets the time in milliseconds that has still to wait an element that has to 
	 * be postponedbefore the next processing.
	 * 
	 * @param performedTaskTime the time that element was performed
	 * @param currentTime the current time to compare with
	 * @return the time in millisecond that the element additionally has to wait
	 */
	private long getElementTimeToPostpone(long performedTaskTime, long currentTime) {
		// Example: performed at 2000 with interval 500 and now 2300 gives 200 ms left.
		return performedTaskTime + getFrequencyInterval() - currentTime;
	}
}
