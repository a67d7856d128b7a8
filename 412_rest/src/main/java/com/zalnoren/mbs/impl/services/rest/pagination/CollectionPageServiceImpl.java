package com.zalnoren.mbs.impl.services.rest.pagination;

import com.zalnoren.mbs.services.rest.pagination.CollectionPageAccessor;
import com.zalnoren.mbs.services.rest.pagination.CollectionPageService;
import com.zalnoren.util.timer.Timer;
import com.zalnoren.util.timer.TimerListener;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * A cache of Collection Page Accessors which can be retrieved by their ID. Each Page Accessor holds an
 * unmodifiable snapshot of a collection and is the main entry point for retrieving REST Pages.<br />
 * A Page Accessor is removed when it has not been accessed for the configured maximum age (in seconds),
 * and the oldest one is removed when the configured maximum count of cached Page Accessors is reached.
 */
public class CollectionPageServiceImpl implements CollectionPageService {
	
	/** The managed service configuration.*/
	private final CollectionPageServiceConfiguration config;

	/** The collection page accessors registered in the service. */
	private final Map<String, CollectionPageAccessorImpl<?>> pageAccessors;

	/** The timers(one per page accessor) that removes them after the configured age limit is reached. */
	private final Map<String, PageAccessorTimer> pageAccessorTimers;

	/** Internal synchronization lock. */
	private final Object sync = new Object();

	/** The timer that manages the timers of the page accessors. */
	private final Timer timer;


	/** 
	 * Creates CollectionPageServiceImpl.
	 * @param timer - the timer service
	 * @param config - the configuration of the pagin service
	 */
	public CollectionPageServiceImpl(
									  final Timer timer, 
									  final CollectionPageServiceConfiguration config) {

		this.timer = timer;
		this.config = config;
		// The maps are sized from the limit at construction time; a later change to the limit does
		// not resize them.
		this.pageAccessors = new HashMap<String, CollectionPageAccessorImpl<?>>(config.maxCachedAccessors());
		this.pageAccessorTimers = new HashMap<String, PageAccessorTimer>(config.maxCachedAccessors());
	}

	public <E> CollectionPageAccessor<E> addCollectionPageAccessor(final Collection<E> collection, 
																   final String sessionID,
																   final String accessorID) {

		if (collection == null) {
			throw new IllegalArgumentException("The collection given as argument is null!");
		}

		if (sessionID == null) {
			throw new IllegalArgumentException("The sessionID given as argument is null!");
		}

		if (accessorID == null) {
			throw new IllegalArgumentException("The accessorID given as argument is null!");
		}

		// An empty snapshot could never serve a page, because getPage rejects any offset when the
		// size is 0, so it is refused here.
		if (collection.isEmpty()) {
			throw new IllegalArgumentException("There are no elements in the collection");
		}

		synchronized (this.sync) {

			if (this.pageAccessors.containsKey(accessorID)) {
				throw new IllegalArgumentException(
					"There is an existing collection page accessor already associated"
						+ " with the accessorID given as argument!");
			}

			// The check uses == and not >=, which relies on updateMaxCacheAccessors keeping the
			// size at or below the limit.
			if (this.pageAccessors.size() == this.config.maxCachedAccessors()) {
				// Remove the oldest CollectionPageAccessorImpl from the cache.
				this.removeOldestCollectionPageAccessor();
			}

			// Create the page accessor.
			CollectionPageAccessorImpl<E> pageAccessor = new CollectionPageAccessorImpl<E>(
																				this, this.config, collection, 
																				sessionID, accessorID);

			// Register a timer for removing the page accessor from the cache after a specified period of time.
			PageAccessorTimer timer = new PageAccessorTimer(pageAccessor.getID());
			// The timer is scheduled inside the lock before the map entries exist. If it fires at
			// once, removal finds nothing and the accessor stays without a timer.
			this.addTimer(timer);

			// Add the page accessor and its timer to the cache.
			this.pageAccessors.put(accessorID, pageAccessor);
			this.pageAccessorTimers.put(pageAccessor.getID(), timer);

			return pageAccessor;
		}
	}

	public CollectionPageAccessor<?> getCollectionPageAccessor(final String accessorID) {

		if (accessorID == null) {
			throw new IllegalArgumentException("The accessorID given as argument is null!");
		}

		synchronized (this.sync) {

			CollectionPageAccessor<?> pageAccessor = pageAccessors.get(accessorID);

			if (pageAccessor == null) {
				return null;
			}

			// With refreshOnGet the lookup restarts the full age window and resets the last access
			// time.
			if (this.config.refreshOnGet()) {
				final PageAccessorTimer accessorTimer = this.pageAccessorTimers.get(accessorID);
				this.refreshTimer(accessorTimer, accessorID);
			}

			return pageAccessor;
		}
	}

	public <E> CollectionPageAccessor<E> getCollectionPageAccessor(final String accessorID, 
															   final Class<E> type) {

		if (accessorID == null) {
			throw new IllegalArgumentException("The accessorID given as argument is null!");
		}
		
		if (type == null) {
			throw new IllegalArgumentException("The type given as argument is null!");
		}

		synchronized (this.sync) {
			
			// This cast is unchecked; isAssignableTo checks every element at runtime before the
			// accessor is returned.
			@SuppressWarnings("unchecked")
			CollectionPageAccessorImpl<E> pageAccessor = (CollectionPageAccessorImpl<E>) this.pageAccessors.get(accessorID); 
			
			if (pageAccessor == null) {
				return null;
			}
			
			if (!pageAccessor.isAssignableTo(type)) {
				throw new IllegalArgumentException(
					"The type " + type.getName() + " " 
						+ "given as arguments is not assignable from the type of some of the elements in the collection"
						+ " managed by the requested page accessor!");
			}
			
			if (this.config.refreshOnGet()) {
				final PageAccessorTimer accessorTimer = this.pageAccessorTimers.get(accessorID);
				this.refreshTimer(accessorTimer, accessorID);
			}
			
			return pageAccessor;
		}
	}

	public boolean removeCollectionPageAccessor(final String accessorID) {

		boolean modified = false;

		synchronized (this.sync) {
			// Removing an unknown ID, including one already removed by a timer, returns false and
			// does nothing else.
			modified = this.pageAccessors.remove(accessorID) != null;
			final PageAccessorTimer accessorTimer = this.pageAccessorTimers.remove(accessorID);

			if (accessorTimer != null) {
				this.removeTimer(accessorTimer);
			}
		}

		return modified;
	}

	/**
	 * Called when the maximum age of the configuration of the pagination service is changed. Updates the 
	 * removal timers of the page accessors according to new configuration. Those who have reached their maximum
	 * age according to the new configuration are removed.
	 */
	public void updateMaxAccessorAge() {
		
		synchronized (this.sync) {
			
			final List<String> accessorIDsToBeRemoved = new LinkedList<String>();
			
			// Update the age of cached page accessors.
			for (Map.Entry<String, CollectionPageAccessorImpl<?>> accessorEntry : this.pageAccessors.entrySet()) {
				
				final String accessorID = accessorEntry.getKey();
				final CollectionPageAccessorImpl<?> accessor = accessorEntry.getValue();
				
				// Age is in ticks and compared with the age in milliseconds. For example, 1200 s
				// gives 1200000, so an accessor idle for 1000000 keeps 200000 more.
				if (accessor.getAge() >= this.config.maxAccessorAge() * 1000L) {
					accessorIDsToBeRemoved.add(accessorID);
					// IDs are collected and removed after the loop, because removing during the
					// entrySet iteration would throw ConcurrentModificationException.
					continue;
				}
				
				final PageAccessorTimer accessorTimer = this.pageAccessorTimers.get(accessorID);
				
				if (accessorTimer != null) {
					this.updateTimer(accessorTimer, accessorID, (this.config.maxAccessorAge() * 1000L) - accessor.getAge());
				}
			}
			
			// Remove the outdated accessors.
			for (String accessorID : accessorIDsToBeRemoved) {
				this.removeCollectionPageAccessor(accessorID);
			}
		}
	}

	/**
	 * Called when the maximum cached accessors of the configuration of the pagination service is changed. Removes 
	 * the oldest page accessors while the size of the cache is higher than the maximum cache size of the new service 
	 * configuration.
	 */
	public void updateMaxCacheAccessors() {

		synchronized (this.sync) {
			if (this.pageAccessors.size() > this.config.maxCachedAccessors()) {
				// For example, 12 cached accessors and a new limit of 10 removes the 2 that have
				// gone longest without access.
				int accessorsToBeRemoved = this.pageAccessors.size() - this.config.maxCachedAccessors();
				while (accessorsToBeRemoved != 0) {
					this.removeOldestCollectionPageAccessor();
					--accessorsToBeRemoved;
				}
			}
		}
	}

	/** Clears the cache of the service by stopping the service timers for each page accessor, 
	 *  clearing the collection containing the timers and the page accessors.
	 */
	public void clearCache() {
		synchronized (this.sync) {
			
			for (Map.Entry<String, PageAccessorTimer> accessorEntry : this.pageAccessorTimers.entrySet()) {
				final PageAccessorTimer accessorTimer = accessorEntry.getValue();
				// Each timer is stopped before the maps are cleared, so no callback later removes
				// from an empty cache.
				this.removeTimer(accessorTimer);
			}
			
			this.pageAccessorTimers.clear();
			this.pageAccessors.clear();
		}
	}

	/**
	 * Removes the oldest REST Page Accessor. The oldest is determined by the last access time of the accessor.
	 * The last access time is refreshed when a request for the accessor is made(in order to get a REST Page).
	 */
	private void removeOldestCollectionPageAccessor() {
		
		// The lock is reentrant; callers already hold it.
		synchronized (this.sync) {

			// The starting value -1 means any accessor, even one with age 0, gets picked.
			long oldestAccessorLastAccessTime = -1L;
			String oldestAccessorID = null;
			
			// Iterate through the REST Page Accessors and obtain the accessor ID of the one with the greatest age.
			for (Map.Entry<String, CollectionPageAccessorImpl<?>>  accessorEntry : this.pageAccessors.entrySet()) {
				
				final String accessorID = accessorEntry.getKey();
				final CollectionPageAccessorImpl<?> pageAccessor = accessorEntry.getValue();
				
				final long current = pageAccessor.getAge(); 
				
				if (current > oldestAccessorLastAccessTime) {
					oldestAccessorLastAccessTime = current;
					oldestAccessorID = accessorID;
				}
			}
			
			// remove the oldest registered page accessor.
			if (oldestAccessorID != null) {
				this.removeCollectionPageAccessor(oldestAccessorID);
			}
		}
	}

	/**
	 * Add timer to the service. The timers are used to trigger the removal of page accessors in case they
	 * reach their maximum age.
	 * 
	 * @param timer - timer to be registered
	 */
	private void addTimer(final PageAccessorTimer timer) {
		// The delay is the maximum age converted to milliseconds, read at scheduling time, so
		// later config changes need updateMaxAccessorAge.
		this.timer.addNotifyListener(timer, 5, 0, 
										this.config.maxAccessorAge() * 1000L, 0);
	}

	/**
	 * Refresh the timer of the Page Accessor(restart) and refresh the last access time of the REST Page Accessor.
	 * Timers can be refreshed if their page accessor age limit is not reached and the refresh on get
	 * config property of the pagin service is set to true.
	 * 
	 * @param timer - associated with the page accessor
	 * @param accessorID - ID of the Page Accessor
	 */
	private void refreshTimer(final PageAccessorTimer timer, final String accessorID) {
		
		synchronized (this.sync) {
			
			final CollectionPageAccessorImpl<?> pageAccessor = this.pageAccessors.get(accessorID);
			
			if (pageAccessor != null) {
				pageAccessor.refreshLastAccessTime();
			}
		}
		
		// The timer call runs outside the inner block, but every caller already holds the sync
		// lock.
		this.timer.removeListener(timer, 0);
		this.timer.addNotifyListener(timer, 5, 0, 
										this.config.maxAccessorAge() * 1000L, 0);
	}

	/**
	 * Restarts the timer of a page accessor with the given remaining time.
	 */
	private void updateTimer(final PageAccessorTimer timer, final String accessorID, final long timeRemaining) {
		this.timer.removeListener(timer, 0);
		this.timer.addNotifyListener(timer, 5, 0, timeRemaining, 0); 
	}

	/**
	 * Stops the timer of a page accessor.
	 * 
	 * @param timer - associated with the page accessor
	 */
	private void removeTimer(final PageAccessorTimer timer) {
		this.timer.removeListener(timer, 0);
	}

	/**
	 * Timer that is associated with one page accessor. Removes the REST Page Accessor if called. 
	 * Is called only if the accessor is not refreshed for the time limit specified in the config properties of the
	 * CollectionPageServiceImpl.
	 */
	private class PageAccessorTimer implements TimerListener {

		/** The ID of the page accessor. */
		private final String accessorID;

		public PageAccessorTimer(final String accessorID) {
			this.accessorID = accessorID;
		}

		/**
		 * Fires once the accessor goes unrefreshed for the configured age; the removal takes the
		 * sync lock, as every other cache change does.
		 */
		public void timer(int event) {
			CollectionPageServiceImpl.this.removeCollectionPageAccessor(this.accessorID);
		}
	}
}
