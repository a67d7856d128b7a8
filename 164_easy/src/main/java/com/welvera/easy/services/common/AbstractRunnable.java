/*
 * Runs a task body once under a RunnableManager. run checks the stop flag, marks the task running
 * and calls doRun. In every case it then clears the running flag and reports back to the manager,
 * so the manager can start the next queued task. A stop request only sets a flag; doRun ends early
 * only where it calls checkIfShouldStop, which turns the flag into a RunnableException that run
 * catches and logs. Tasks compare equal, and hash, by getName alone.
 */
package com.welvera.easy.services.common;

import com.welvera.easy.common.exception.RunnableException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractRunnable implements Runnable {
    protected final Logger   logger     = LoggerFactory.getLogger( getClass() );
    protected Object[]       logInfo;
    private boolean          shouldStop;
    private boolean          isRunning  = false;
    private RunnableManager  rm;

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Runnable#run()
     */
    @Override
    public final void run() {
        try {
            // A task stopped while still queued never enters doRun and never reports itself as
            // running.
            checkIfShouldStop();

            isRunning = true;

            doRun();
        }
        catch ( RunnableException ex ) {
            onThreadInterrupted( ex );
        }
        finally {
            onFinally();
        }
    }

    protected void onFinally() {
        isRunning = false;

        // Needs setRunnableManager to have been called first; RunnableManager.askForExecution does
        // this before queueing.
        rm.notifyIsFinished( this );
    }

    protected void onThreadInterrupted( RunnableException e ) {
        logger.debug( "Thread id : {0} - Relearning of produt at address {1} interrupted", logInfo, e );
    }

    /**
     * do run
     * 
     * @throws RunnableException
     */
    protected abstract void doRun() throws RunnableException;

    public boolean isRunning() {
        return this.isRunning;
    }

    public void stopThread() {
        shouldStop = true;
    }

    /**
     * Package-private so RunnableManager can skip tasks that were stopped while still waiting.
     */
    boolean shouldStop() {
        return shouldStop;
    }

    public abstract String getName();

    /**
     * @param runnableManager
     *            the runnableManager to set
     */
    void setRunnableManager( RunnableManager runnableManager ) {
        this.rm = runnableManager;
    }

    protected void checkIfShouldStop() throws RunnableException {
        if ( shouldStop() ) {
            interruptThread( null );
        }
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // With no name the hash is 31; otherwise it is 31 plus the name's hash, matching equals.
        result = prime * result + ((getName() == null) ? 0 : getName().hashCode());
        return result;
    }

    @Override
    public boolean equals( Object obj ) {
        if ( this == obj ) return true;
        if ( obj == null ) return false;
        if ( !(obj instanceof AbstractRunnable) ) return false;
        return checkName( obj );
    }

    private boolean checkName( Object obj ) {
        AbstractRunnable other = (AbstractRunnable)obj;
        if ( getName() == null ) {
            if ( other.getName() != null ) return false;
        }
        else if ( !getName().equals( other.getName() ) ) return false;
        return true;
    }

    /**
     * Interrupt thread
     * 
     * @throws RunnableException
     */
    protected void interruptThread( Exception e ) throws RunnableException {
        if ( e != null ) {
            throw new RunnableException( e );
        }
        else {
            throw new RunnableException();
        }
    }
}
