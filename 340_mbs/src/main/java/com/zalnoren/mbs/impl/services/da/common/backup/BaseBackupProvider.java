/*
 * Offers database backup and restore as an OSGi BackupProvider service while tracking the
 * DBManager service, and starts or stops a core supplied by the subclass as that manager comes and
 * goes. start, the tracker add and remove callbacks, backup, restore and stop all go through one
 * reentrant, thread-owned lock built on backupLock, so tracker events and backup operations run
 * one at a time. start opens the tracker and registers the service. stop unregisters and closes
 * the tracker, after which lock(true) calls from other threads report CLOSED. isCoreStarted
 * records whether startCore ran without a matching stopCore.
 */
package com.zalnoren.mbs.impl.services.da.common.backup;

import com.zalnoren.mbs.services.backup.BackupProvider;
import com.zalnoren.mbs.services.db.DB;
import com.zalnoren.mbs.services.db.DBManager;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

public abstract class BaseBackupProvider implements BackupProvider,
	ServiceTrackerCustomizer {

    /**
     * Results of lock. LOCKED means this call took the lock and must unlock, and NOT_LOCKED means
     * the current thread already held it. CLOSED means the provider was stopped and no lock was
     * taken, and INTERRUPTED means the wait was interrupted.
     */
    private static final byte LOCKED = 1;
    private static final byte NOT_LOCKED = 2;
    private static final byte CLOSED = 3;
    private static final byte INTERRUPTED = 4;

    private BundleContext bc;

    private ServiceTracker dbTracker;
    private DBManager dbManager;

    private ServiceRegistration backupReg;

    private Object backupLock;
    private Thread lockedThread;
    private boolean isBundleStopped;

    private boolean isCoreStarted;

    public BaseBackupProvider(BundleContext bc) {
	this.bc = bc;
	backupLock = new Object();
	isBundleStopped = false;
	isCoreStarted = false;
    }

    protected final void start(long[] time) {
	start(time, null);
    }

    protected final void start(long[] time, String oldAliases) {
	// Opening the tracker may call addingService on this same thread. There lock returns
	// NOT_LOCKED, so dbAdded only stores the manager, and the core is started by startingCore at
	// the end of this method, after the service is registered.
	if (lock(true) == INTERRUPTED) {
	    return;
	}

	try {
	    dbTracker = new ServiceTracker(bc, DBManager.class.getName(), this);
	    dbTracker.open();

	    Hashtable<String, String> props;
	    if (oldAliases == null) {
		props = null;
	    } else {
		props = new Hashtable<>(1, 1);
		props.put("mbs.backupadmin.provider.aliases", oldAliases);
	    }

	    backupReg = bc.registerService(BackupProvider.class.getName(), this,
		    props);
	    if (time != null) {
		logMeasure(time, "Register service BackupProvider took: ");
	    }

	    startingCore(time);
	} finally {
	    unlock();
	}
    }

    public DBManager getDBManager() {
	return dbManager;
    }

    public abstract String getDBAlias();

    public abstract boolean isDataVersionSupported(int version);

    public abstract void startCore(BundleContext bc, DBManager dbManager,
	    long[] time) throws Exception;

    public abstract void stopCore();

    public abstract void logMeasure(long[] time, String message);

    public abstract void logError(Throwable t);

    public abstract boolean getLogDebug();

    public abstract void logDebug(String message);

    // ServiceTrackerCustomizer

    @Override
    public final Object addingService(ServiceReference serviceRef) {
	byte lock = lock(true);

	if (lock == CLOSED || lock == INTERRUPTED) {
	    if (getLogDebug()) {
		if (lock == CLOSED) {
		    logDebug("The DBManager service is tracking, but the BackupProvider is closed");
		} else {
		    logDebug("The DBManager service is tracking, but the thread of service adding is interrupted");
		}
	    }
	    // Returning null makes the ServiceTracker ignore the service, so no removedService follows
	    // for it.
	    return null;
	}

	try {
	    return dbAdded(serviceRef, lock);
	} finally {
	    if (lock == LOCKED) {
		unlock();
	    }
	}
    }

    public final void modifiedService(ServiceReference serviceRef,
	    Object service) {
    }

    public final void removedService(ServiceReference serviceRef,
	    Object service) {
	byte lock = lock(true);
	if (lock == CLOSED || lock == INTERRUPTED) {
	    // Stopped or interrupted
	    return;
	}

	try {
	    dbRemoved(serviceRef);
	} finally {
	    if (lock == LOCKED) {
		unlock();
	    }
	}
    }

    private DBManager dbAdded(ServiceReference serviceRef, byte lock) {
	boolean hasDebug = getLogDebug();
	if (hasDebug) {
	    logDebug("The DBManager service is tracking...");
	}

	final DBManager dbManager;
	try {
	    dbManager = (DBManager) bc.getService(serviceRef);
	} catch (IllegalStateException ex) {
	    if (hasDebug) {
		logDebug("The DBManager service is not tracked, because the BundleContext is not valid - "
			+ ex.getMessage());
	    }
	    return null;
	}

	this.dbManager = dbManager;
	if (hasDebug) {
	    logDebug("The DBManager service is tracked");
	}

	if (lock == LOCKED) {
	    startingCore(null);
	}

	return dbManager;
    }

    private void dbRemoved(ServiceReference serviceRef) {
	stoppingCore();

	if (getLogDebug()) {
	    logDebug("The DBManager service is not tracked.");
	}
	dbManager = null;

	try {
	    bc.ungetService(serviceRef);
	} catch (IllegalStateException ex) {
	    // The BundleContext is not valid
	}
    }

    private void startingCore(long[] time) {
	DBManager dbManager = this.dbManager;

	if (!isCoreStarted && dbManager != null) {
	    if (getLogDebug()) {
		logDebug("The DBManager is available and the bundle core will be started");
	    }

	    try {
		startCore(bc, dbManager, time);
	    } catch (Throwable t) {
		logError(t);
	    }

	    // The flag is set even when startCore threw, so a later stoppingCore still calls stopCore.
	    isCoreStarted = true;
	}
    }

    /**
     * Works like startingCore but lets the exception from startCore reach the caller, leaving
     * isCoreStarted false; restoreProcess uses it after a successful restore so that the failure
     * is reported.
     */
    private void startingCoreException(DBManager dbManager) throws Exception {
	if (isCoreStarted) {
	    return;
	}

	if (getLogDebug()) {
	    logDebug("The DBManager is available and the bundle core will be started");
	}

	startCore(bc, dbManager, null);

	isCoreStarted = true;
    }

    private void stoppingCore() {
	if (isCoreStarted) {
	    if (getLogDebug()) {
		logDebug("The bundle core will be stopped");
	    }

	    try {
		stopCore();
	    } catch (Throwable t) {
		logError(t);
	    }

	    isCoreStarted = false;
	}
    }

    private void stoppingCoreException() throws Exception {
	if (isCoreStarted) {
	    if (getLogDebug()) {
		logDebug("The bundle core will be stopped");
	    }

	    stopCore();

	    isCoreStarted = false;
	}
    }

    private void backupProcess(OutputStream os) throws Exception {
	DBManager dbManager = this.dbManager;
	if (dbManager == null) {
	    // throwRuntimeException always throws, so this return is never reached.
	    throwRuntimeException("The DBManager service is not available");
	    return;
	}

	DB db = null;
	try {
	    db = dbManager.getCustomDB(getDBAlias());
	    db.backup(os);
	} finally {
	    // The DB handle is given back to the manager even if backup failed; errors from
	    // ungetCustomDB are dropped so they cannot replace the backup's own exception.
	    if (db != null) {
		try {
		    dbManager.ungetCustomDB(db);
		} catch (Throwable t) {
		}
	    }
	}

	if (getLogDebug()) {
	    logDebug("The DB backup is executed");
	}
    }

    private void restoreProcess(InputStream is) throws Exception {
	DBManager dbManager = this.dbManager;
	if (dbManager == null) {
	    throwRuntimeException("The DBManager service is not available");
	    return;
	}

	// Restore runs with the core stopped. Whether it had been running is kept locally so it can be
	// restarted afterwards, unless the bundle is stopping.
	boolean isCoreStarted = this.isCoreStarted;
	stoppingCoreException();

	DB db = null;
	try {
	    db = dbManager.getCustomDB(getDBAlias());
	    db.restore(is);
	} catch (Exception ex) {
	    // After a failed restore the core is restarted with errors only logged, so the restore
	    // exception is the one rethrown.
	    if (isCoreStarted && !isBundleStopped) {
		startingCore(null);
	    }
	    throw ex;
	} finally {
	    if (db != null) {
		try {
		    dbManager.ungetCustomDB(db);
		} catch (Throwable t) {
		}
	    }
	}

	if (getLogDebug()) {
	    logDebug("The DB restore is executed");
	}

	if (isCoreStarted && !isBundleStopped) {
	    startingCoreException(dbManager);
	}
    }

    public void stop() {
	if (getLogDebug()) {
	    logDebug("The BackupProvider is stopping");
	}

	synchronized (backupLock) {
	    // Only the first call goes on. Setting the flag before taking the lock makes threads
	    // waiting in lock(true), and later callers, get CLOSED.
	    if (isBundleStopped) {
		return;
	    }

	    isBundleStopped = true;
	}

	// lock(false) ignores the stopped flag, so this call still waits for a running backup or
	// restore. Closing the tracker calls removedService on this thread, which gets NOT_LOCKED and
	// stops the core.
	if (lock(false) == INTERRUPTED) {
	    // Interrupted
	    return;
	}

	try {
	    backupReg.unregister();
	    dbTracker.close();
	} finally {
	    unlock();
	}
    }

    // BackupProvider

    public final void backup(OutputStream os) throws Exception {
	byte lock = lock(true);
	if (lock == CLOSED) {
	    throwRuntimeException("Bundle is stopped");
	}
	// isBundleStopped == false; hasToStopOnClose == true;

	if (lock == INTERRUPTED) {
	    throwRuntimeException("InterruptedException is occurred");
	}

	try {
	    backupProcess(os);
	} finally {
	    if (lock == LOCKED) {
		unlock();
	    }
	}
    }

    public final boolean restore(InputStream is, String dataVersion)
	    throws Exception {
	// dataVersion must parse as an int, or NumberFormatException is thrown; an unsupported version
	// returns false without taking the lock.
	if (!isDataVersionSupported(Integer.parseInt(dataVersion))) {
	    return false;
	}

	byte lock = lock(true);
	if (lock == CLOSED) {
	    throwRuntimeException("Bundle is stopped");
	}
	// isBundleStopped == false; hasToStopOnClose == true;

	if (lock == INTERRUPTED) {
	    throwRuntimeException("InterruptedException is occurred");
	}

	try {
	    restoreProcess(is);
	} finally {
	    if (lock == LOCKED) {
		unlock();
	    }
	}

	return true;
    }

    private byte lock(boolean hasToStopOnClose) {
	byte ret;
	Thread curr = Thread.currentThread();

	try {
	    synchronized (backupLock) {
		// The owner check comes before the stopped check, so nested calls from the owning thread,
		// such as tracker callbacks during stop, go ahead even after stop.
		if (lockedThread == curr) {
		    ret = NOT_LOCKED;
		} else {
		    while (lockedThread != null) {
			backupLock.wait();
		    }

		    if (hasToStopOnClose && isBundleStopped) {
			ret = CLOSED;
		    } else {
			lockedThread = curr;
			ret = LOCKED;
		    }
		}
	    }
	} catch (InterruptedException ex) {
	    logError(ex);

	    // An interrupted wait is handled as a shutdown: later lock(true) calls return CLOSED, and
	    // stoppingCore will not call stopCore.
	    isBundleStopped = true;
	    isCoreStarted = false;
	    return INTERRUPTED;
	}

	return ret;
    }

    private void unlock() {
	Thread curr = Thread.currentThread();
	synchronized (backupLock) {
	    if (curr != lockedThread) {
		return;
	    }

	    lockedThread = null;
	    // When stopped, all waiters are woken so each can see the flag and return CLOSED;
	    // otherwise waking one is enough, since only one thread can take the lock.
	    if (isBundleStopped) {
		backupLock.notifyAll();
	    } else {
		backupLock.notify();
	    }
	}
    }

    private void throwRuntimeException(String message) {
	if (getLogDebug()) {
	    logDebug(message);
	}

	throw new RuntimeException(message);
    }
}
