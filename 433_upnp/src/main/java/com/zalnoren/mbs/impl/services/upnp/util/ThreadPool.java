/*
 * Runs jobs on a ThreadPoolManager service taken from the OSGi registry, and on a fresh Thread for
 * each job while no such service is held. The constructor looks the service up once and registers
 * a listener that drops it on unregistration and adopts a newly registered one when none is held.
 * The fields tpm and tpRef are the shared state, and the listener, close, reset and every execute
 * method read or write them under poolSync. close should get the same BundleContext that obtained
 * the service, since it calls ungetService on it.
 */
package com.zalnoren.mbs.impl.services.upnp.util;

import com.zalnoren.util.threadpool.ThreadPoolManager;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;

/**
 * Delegates to the ThreadPoolManager service when it is available, otherwise runs jobs in new threads.
 */
public class ThreadPool implements ThreadPoolManager {

    /**
     * Null whenever no pool service is held; each execute method tests it to choose between
     * delegating and starting a plain thread.
     */
    ThreadPoolManager tpm;

    /**
     * Guards tpm and tpRef; execute holds it across the delegated call, so the listener cannot
     * clear the service while a job is being handed over.
     */
    final Object poolSync = new Object();

    ServiceReference tpRef;

    public ThreadPool(final BundleContext bc) {

        final ServiceListener sl = new ServiceListener() {

            public void serviceChanged(final ServiceEvent se) {

                synchronized (poolSync) {

                    // On an UNREGISTERING event the held reference is released and both fields are
                    // cleared, after which jobs fall back to new threads.
                    if(se.getType() == ServiceEvent.UNREGISTERING) {

                        if(tpRef != null) {

                            try {

                                bc.ungetService(tpRef);
                            }
                            catch (Throwable t) {

                                Logger.trace(1, "ThreadPool.java", 38,
                                         "ThreadPool.ThreadPool(...).new ServiceListener() {...}", "serviceChanged",
                                         "An error while ungetting the service reference: " + tpRef, t);
                            }
                        }

                        // Cleared even when ungetService threw, so a failed release never leaves
                        // the old service in use.
                        tpRef = null;
                        tpm = null;
                    }
                    else if(se.getType() == ServiceEvent.REGISTERED && tpm == null) {

                        // Adopted only when no pool is held, so a second registration does not
                        // replace one already in use.
                        tpRef = se.getServiceReference();
                        tpm = (ThreadPoolManager) bc.getService(tpRef);
                    }
                }
            }
        };

        // Null when no ThreadPoolManager is registered yet; the listener may supply one later.
        tpRef = bc.getServiceReference(ThreadPoolManager.class.getName());

        if(tpRef != null) {

            tpm = (ThreadPoolManager) bc.getService(tpRef);
        }

        try {

            // The filter limits the listener to events for services registered under the
            // ThreadPoolManager class name.
            bc.addServiceListener(sl, "(ObjectClass=".concat(ThreadPoolManager.class.getName()).concat(")"));
        }
        catch (InvalidSyntaxException ise) {

            // When the filter is rejected no listener is installed, and tpm keeps only what the
            // initial lookup found.
            Logger.trace(1, "ThreadPool.java", 57, "ThreadPool", "ThreadPool",
                         "An unexpected exception. The filter must be always valid.", ise);
        }
    }

    public void close(final BundleContext bc) {

        synchronized (poolSync) {

            if(tpRef != null) {

                try {

                    bc.ungetService(tpRef);
                }
                catch (Throwable t) {

                    Logger.trace(1, "ThreadPool.java", 67, "ThreadPool", "close",
                                 "An error while ungetting the service reference: " + tpRef, t);
                }

                // With both fields cleared, later execute calls start plain threads unless the
                // listener adopts a new registration.
                tpRef = null;
                tpm = null;
            }
        }
    }

    public void execute(final Runnable job, final String threadName) throws IllegalArgumentException {

        synchronized (poolSync) {

            if(tpm != null) {
                // push work to threadpool
                tpm.execute(job, threadName);
            }
            else {
                // run in separate thread
                new Thread(job, threadName).start();
            }
        }
    }

    public void execute(final Runnable job, final int priority, final String threadName)
        throws IllegalArgumentException {

        synchronized (poolSync) {

            if(tpm != null) {
                // push work to threadpool
                tpm.execute(job, priority, threadName);
            }
            else {
                // run in separate thread
                final Thread  newExecutionThread = new Thread(job, threadName);

                // Thread.setPriority throws IllegalArgumentException for a priority outside
                // Thread.MIN_PRIORITY to Thread.MAX_PRIORITY (1 to 10), which the method declares.
                newExecutionThread.setPriority(priority);
                newExecutionThread.start();
            }
        }
    }

    public boolean executeNoDelay(final Runnable job, final int priority, final String threadName)
        throws IllegalArgumentException {

    	synchronized (poolSync) {

    		if (tpm != null) {
    			// push work to threadpool
    			return tpm.executeNoDelay(job, priority, threadName);
    		}

    		final Thread newExecutionThread = new Thread(job, threadName);
    		newExecutionThread.setPriority(priority);
    		newExecutionThread.start();

    		// Returns false even though the job was started on its own thread.
    		return false;
    	}
    }

    public boolean executeIfFree(final Runnable job, final int priority, final String threadName)
        throws IllegalArgumentException {

    	synchronized (poolSync) {

    		if (null != tpm) {
    			// Without a pool the job is never run and false is returned, unlike
    			// executeNoDelay, which still starts a thread.
    			return tpm.executeIfFree(job, priority, threadName);
    		}

    		return false;
    	}
    }

    public void reset() {

        synchronized (poolSync) {

            // With no pool held, reset does nothing.
            if(tpm != null) {
                tpm.reset();
            }
        }
    }
}
