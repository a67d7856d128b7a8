/*
 * Starts a search on each protocol adapter, each in its own thread. addAdapter checks the
 * adapter's validateSearch result, takes a pooled SearchElement under the shared lock, fills it
 * with the search parameters and a back reference to this manager, and hands it to the activator
 * to run. release takes an element back, logs any throwable, clears its fields and returns it to
 * the pool. After close, new searches are skipped and released elements are no longer pooled.
 */
package com.zalnoren.mbs.impl.services.da.hdmspi.devices;

import com.zalnoren.mbs.impl.services.da.hdmspi.HDMSpiLog;
import com.zalnoren.mbs.impl.services.da.internal.Activator;
import com.zalnoren.util.pool.ObjectPool;

import java.util.HashSet;
import java.util.Map;

/**
 * Provides search manager - search operation for every adapter is started in separate thread
 */
public class SearchManagerSpi {
	
	/**
	 * Runs each filled search element on a newly named thread.
	 */
	private Activator activator;
	
	/*
	 * Lock of the whole manager 
	 */
	private Object lock;
	
	/**
	 * Pool with SearchElement
	 */
	private ObjectPool pool;
	
	/**
	 * Set by close and checked under lock in addAdapter and release.
	 */
	private boolean isClosed;
	
	public SearchManagerSpi(Activator activator, Object lock) {
		this.activator = activator;
		this.lock = lock;
		pool = null;
		isClosed = false;
	}
	
	/**
	 * Closes the search manager
	 */
	public void close() {
		isClosed = true;
		pool = null;
	}
	
	public boolean isClosed() {
		return isClosed;
	}

	/**
	 * Adds the HomeProtocolAdapters to search 
	 */
	public void addAdapter(HashSet<AdapterSpiInternal> adapterSpiInternals,
            Map<String, String> searchProperties,
            boolean hasSearchArguments, int searchArguments) {
		// A null set starts no searches.
		if (adapterSpiInternals != null) {
            for (AdapterSpiInternal adapterSpiInternal : adapterSpiInternals) {
                // Passes false, so an adapter that rejects the search arguments is only logged and
                // the rest of the set is still searched.
                addAdapter(adapterSpiInternal, searchProperties, hasSearchArguments,
                        searchArguments, false);
            }
        }
	}

	/**
	 * Adds the HomeProtocolAdapter to search 
	 */
	public void addAdapter(AdapterSpiInternal adapterInternal,
			Map<String, String> searchProperties,
			boolean hasSearchArguments, int searchArguments) {
		// For a single adapter, rejected arguments reach the caller as
		// UnsupportedOperationException.
		addAdapter(adapterInternal, searchProperties, hasSearchArguments, searchArguments, true);
	}
	
    /**
     * Adds the HomeProtocolAdapter to search 
     */
    private void addAdapter(AdapterSpiInternal adapterSpiInternal, Map<String, String> searchProperties,
            boolean hasSearchArguments, int searchArguments, boolean throwException) {
        if (adapterSpiInternal == null) {
            if (HDMSpiLog.getDebugDevices()) {
                HDMSpiLog.debugDevices(
                        "The operation search is skipped for protocol adapter that doesn't exist");
            }
            return;
        }

        // A null result means the adapter accepts the arguments; otherwise it is the rejection
        // message.
        String errorMessage = adapterSpiInternal.validateSearch(hasSearchArguments, searchArguments);
        if (errorMessage != null) {
            if (HDMSpiLog.getDebugDevices()) {
                HDMSpiLog.debugDevices(errorMessage);
            }

            if (throwException) {
                throw new UnsupportedOperationException(errorMessage);
            }
            return;
        }

        SearchElement element;
        synchronized (lock) {
            if (isClosed) {
                return;
            }

            // The pool is created on the first search.
            if (pool == null) {
                pool = new ObjectPool(SearchElement.class, 5, 1, 1);
            }

            element = (SearchElement) pool.getObject();
            element.adapterSpiInternal = adapterSpiInternal;
            element.searchProperties = searchProperties;
            element.hasSearchArguments = hasSearchArguments;
            element.searchArguments = searchArguments;
            element.manager = this;
        }

        // Called outside the lock, so starting the thread does not hold the manager lock; the
        // thread name includes the adapter name.
        activator.executeThread(element,
                "Search Protocol Adapter '" + adapterSpiInternal.getAdapterName() + '\'');
    }

	public void release(SearchElement element, Throwable throwable) {
		synchronized (lock) {
			// Once closed, the pool is null, so the element is neither cleared nor returned.
			if (isClosed) {
				return;
			}
			
			if (throwable != null) {
				HDMSpiLog.errorDevices(throwable.getMessage(), throwable);
			}
			
			// The name is read before adapterSpiInternal is cleared, for the log message below.
			String adapterName = element.adapterSpiInternal.getAdapterName();

			// clean element and return it in the pool
			element.adapterSpiInternal = null;
			element.searchProperties = null;
			element.hasSearchArguments = false;
			// -1 is the cleared value, since false and -1 mark a pooled element that has no
			// arguments.
			element.searchArguments = -1;
			element.manager = null;
			pool.releaseObject(element);
			HDMSpiLog.infoDevices("The search operation of protocol adapter '"
					+ adapterName + "' is executed");
		}
	}
}
