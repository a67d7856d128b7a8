/*
 * Queues tasks and runs at most maxThreadCount of them at once on a shared thread pool, tracking
 * running tasks by name. askForExecution puts a task in a bounded waiting queue. Whenever a slot
 * is free, tryExecutingNext moves one task into runningRunnables and hands it to the pool. Each
 * finished task calls notifyIsFinished, which frees its slot and starts the next one. stop asks
 * running tasks to stop and drops all queued work, while terminate refuses new work and blocks
 * until the queue and running map are both empty; neither flag is ever cleared.
 */
package com.welvera.easy.services.common;

import com.hg.osgi.fwk.utils.collection.CollectionUtils;
import com.zalnoren.util.threadpool.ThreadPoolManager;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component( factory = RunnableManager.FACTORY )
public class RunnableManager {
    protected Logger                                        logger                                  = LoggerFactory.getLogger( getClass() );

    private final static long                               TERMINATING_WAIT_TIMEOUT_MS             = 30000;
    private final static long                               WAITING_RUNNABLE_TIMEOUT_S              = 1;
    public static final String                              FACTORY                                 = "RunnableManagerFactory";
    protected static final int                              RUNNABLE_MANAGER_MAP_CLEANER_EVENT_ID   = 1;
    protected static final String                           THREAD_COUNT_NAME                       = "threadCount";

    @Reference
    private ThreadPoolManager                               threadPoolManager;

    /**
     * Holds at most 100 waiting tasks; add throws IllegalStateException when the queue is full.
     */
    protected final BlockingQueue<AbstractRunnable>         runnablesWaitingQueue                   = new ArrayBlockingQueue<AbstractRunnable>( 100 );
    /**
     * Keyed by task name, so two running tasks with the same name share one entry.
     */
    private Map<String, AbstractRunnable>                   runningRunnables                        = Collections.synchronizedMap( new HashMap<String, AbstractRunnable>() );

    private String                                          name;
    private volatile boolean                                isStopping                              = false;
    private Boolean                                         exclusive                               = Boolean.FALSE;
    private volatile boolean                                isTerminating                           = false;
    private int                                             maxThreadCount;
    private final Object                                    synchTerminating                        = new Object();
    private final Object                                    synchSlots                              = new Object();

    public static void setThreadCount( Properties relearningProperties, int threadCount ) {
        relearningProperties.put( THREAD_COUNT_NAME, threadCount );
    }

    /**
     * Example: threadCount 8 gives 8; a missing, zero or negative value gives 4. A value that is
     * not an Integer fails the cast with ClassCastException.
     */
    public static int getThreadCount( Map<String, Object> properties ) {
        if ( properties != null ) {
            Integer threadCountInProps = (Integer)properties.get( THREAD_COUNT_NAME );
            if ( threadCountInProps != null && threadCountInProps > 0 ) {
                return threadCountInProps;
            }
        }

        return 4;
    }

    @Activate
    protected void activate( Map<String, Object> properties ) {
        // With null or empty properties maxThreadCount stays 0, so no task starts until
        // setMaxThreadCount is called.
        if ( !CollectionUtils.isMapNullOrEmpty( properties ) ) {
            maxThreadCount = getThreadCount( properties );

            name = (String)properties.get( "name" );

            if ( properties.get( "exclusive" ) instanceof Boolean ) {
                exclusive = (Boolean)properties.get( "exclusive" );
            }
        }
    }

    @Deactivate
    protected void deactivate() {
        stop();

        name = null;
        runningRunnables = null;
    }

    public void stop() {
        if ( !isStopping ) {
            // Set before stopping tasks so tryExecutingNext no longer starts queued work while the
            // maps are cleared.
            isStopping = true;

            stopRunnables();

            clearMaps();
        }
    }

    public void terminate() {
        if ( !isTerminating ) {
            // Also makes askForExecution reject new tasks, so the queue can only drain.
            isTerminating = true;

            synchronized ( synchTerminating ) {
                // Wakes on the notify from tryExecutingNext or after 30 seconds. It then drops map
                // entries whose task reports not running, including tasks handed to the pool that
                // have not yet set their running flag.
                while ( !isTerminated() ) {
                    try {
                        synchTerminating.wait( TERMINATING_WAIT_TIMEOUT_MS );
                    }
                    catch ( InterruptedException e ) {
                        logger.error( "thread interrupted while terminating", e );
                    }

                    checkRunningRunnables();
                }
            }
        }
    }

    private void checkRunningRunnables() {
        // Iterates under the map's own lock, which Collections.synchronizedMap requires for
        // iteration.
        synchronized ( runningRunnables ) {
            Iterator<AbstractRunnable> iterator = runningRunnables.values().iterator();
            while ( iterator.hasNext() ) {
                AbstractRunnable runnable = iterator.next();
                if ( runnable != null && !runnable.isRunning() ) {
                    iterator.remove();
                }
            }
        }
    }

    private void stopRunnables() {
        synchronized ( runningRunnables ) {
            for ( AbstractRunnable runnable : runningRunnables.values() ) {
                runnable.stopThread();
            }
        }
    }

    public void askForExecution( AbstractRunnable runnable ) {
        if ( isStopping || isTerminating ) {
            logger.error( "runnable is asked for execution while manager is stopping or terminating" );
        }
        else {
            // exclusive comes from activate and defaults to false. When it is true, a task equal
            // by name to one already waiting is ignored, though a task whose name is already
            // running is still queued.
            if ( Boolean.FALSE.equals( exclusive ) || (Boolean.TRUE.equals( exclusive ) && !runnablesWaitingQueue.contains( runnable )) ) {

                // Set before queueing so the task can report back through notifyIsFinished when it
                // ends.
                runnable.setRunnableManager( this );

                runnablesWaitingQueue.add( runnable );

                tryExecutingNext();
            }
        }
    }

    public void notifyIsFinished( AbstractRunnable runnable ) {
        // Called from the task's own finally block on a pool thread; removing the task by name
        // frees the slot that the next call fills.
        runningRunnables.remove( runnable.getName() );
        // relieve a free slot

        tryExecutingNext();
    }

    public String getName() {
        return name;
    }

    private void clearMaps() {
        runnablesWaitingQueue.clear();
        runningRunnables.clear();
    }

    protected void tryExecutingNext() {
        try {
            if ( !isStopping ) {
                synchronized ( synchSlots ) {
                    // synchSlots makes the free-slot check and the map insert one step, so
                    // concurrent callers cannot both take the last slot.
                    if ( hasFreeSlot() ) {

                        AbstractRunnable runnable = null;

                        do {
                            // Waits up to one second for a task when the queue is empty, while
                            // still holding synchSlots.
                            runnable = runnablesWaitingQueue.poll( WAITING_RUNNABLE_TIMEOUT_S, TimeUnit.SECONDS );
                        } while ( runnable != null && runnable.shouldStop() );

                        // A task stopped while it waited is thrown away here, and the next task is
                        // polled in its place.
                        if ( runnable != null && !runnable.shouldStop() ) {
                            // Put in the map before execute, so a task that finishes very quickly is
                            // removed only after it is added.
                            runningRunnables.put( runnable.getName(), runnable );

                            threadPoolManager.execute( runnable, runnable.getName() );
                        }
                    }
                }
            }
        }
        catch ( InterruptedException e ) {
            logger.error( "thread interrupted while waiting for new runnable", e );
        }
        finally {
            // Runs even on interruption, so terminate is woken as soon as both the queue and the
            // running map are empty.
            if ( isTerminating && isTerminated() ) {
                synchronized ( synchTerminating ) {
                    synchTerminating.notifyAll();
                }
            }
        }
    }

    private boolean hasFreeSlot() {
        // A negative count means no limit and 0 means nothing starts. Example: with 4 running and
        // a count of 4, no slot is free.
        return maxThreadCount < 0 || runningRunnables.size() < maxThreadCount;
    }

    private boolean isTerminated() {
        return runnablesWaitingQueue.isEmpty() && runningRunnables.isEmpty();
    }

    /**
     * @param maxThreadCount
     *            the maxThreadCount to set
     */
    public void setMaxThreadCount( int maxThreadCount ) {
        this.maxThreadCount = maxThreadCount;
    }

    /**
     * (non-Javadoc) called by Felix SCR
     * 
     * @param threadPoolManager
     */
    protected void bindThreadPoolManager( ThreadPoolManager threadPoolManager ) {
        this.threadPoolManager = threadPoolManager;
    }

    /**
     * (non-Javadoc) called by Felix SCR
     * 
     * @param threadPoolManager
     */
    protected void unbindThreadPoolManager( ThreadPoolManager threadPoolManager ) {
        // Only clears the reference when the pool being unbound is the one that is bound.
        if ( this.threadPoolManager == threadPoolManager ) {
            this.threadPoolManager = null;
        }
    }

}
