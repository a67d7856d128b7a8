/*
 * BackupProviderImpl publishes itself as an OSGi BackupProvider service and streams the ConfigTree
 * resources DB out on backup and back in on restore. Every entry point goes through a reentrant
 * lock built on backupLock, which one thread owns at a time. lock() returns LOCKED for a fresh
 * acquire, NOT_LOCKED when the calling thread already owns it, STOPPED once stop() has run, and
 * INTERRUPTED after an interrupted wait. Restore pauses the resource manager through the Activator
 * around the DB restore and resumes it afterwards.
 */
package com.zalnoren.mbs.impl.services.configtree.resman.db;

import com.zalnoren.mbs.impl.services.configtree.resman.Activator;
import com.zalnoren.mbs.impl.services.configtree.resman.Log;
import com.zalnoren.mbs.services.backup.BackupProvider;
import com.zalnoren.mbs.services.db.DB;
import com.zalnoren.mbs.services.db.DBManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

/**
 * <p>
 * The BackupProvider interface implementation.
 * </p>
 */
public class BackupProviderImpl implements BackupProvider {
  
  /**
   * Outcome codes of lock(); only LOCKED obliges the caller to unlock().
   */
  private static final byte LOCKED = 1;
  private static final byte NOT_LOCKED = 2;
  private static final byte STOPPED = 3;
  private static final byte INTERRUPTED = 4; 

  private final Activator activator;
  private final BundleContext bc;
  private DBManager dbManager;
  private ServiceRegistration backupReg;
  private final Object backupLock;
  /**
   * Owner of the lock, or null when it is free.
   */
  private Thread lockedThread;
  /**
   * Set to true by stop() or by an interrupted wait; the shown code never clears it afterwards.
   */
  private boolean isBundleStopped;
  /**
   * Tracks whether this provider last started or stopped the manager; only changed by
   * startResourceManager and stopResourceManager.
   */
  private boolean isResManagerRunning;
  
  public BackupProviderImpl(Activator activator, BundleContext bc, DBManager dbManager) {
    this.bc = bc;
    backupLock = new Object();
    isBundleStopped = false;
    isResManagerRunning = true;
    this.activator = activator;
    setDBManager(dbManager);
    start();
  }
  
  /**
   * Set a reference to a DBManager
   * 
   * @param dbManager the DBManager
   */
  public void setDBManager(DBManager dbManager) {
    byte lock = lock(true);
    // On STOPPED or INTERRUPTED the new reference is dropped and the previous manager stays in
    // place.
    if (lock == STOPPED || lock == INTERRUPTED) return;
    
    try {
      this.dbManager = dbManager;
    } finally {
      // NOT_LOCKED means an outer call on this thread owns the lock, so releasing here would free
      // it too early.
      if(lock == LOCKED) unlock();
    }
  }
  
  /**
   * Register the BackupProvider service
   */
  protected final void start() {
    byte lock = lock(true);
    if (lock == INTERRUPTED) return;
    
    try {
      Hashtable properties = new Hashtable(2);
      properties.put("mbs.backupadmin.provider.aliases",
        "com.zalnoren.mbs.services.configtree.resman");
      // backupReg is kept so that stop() can unregister the service.
      backupReg = bc.registerService(BackupProvider.class.getName(), this, properties);
    } finally {
      unlock();
    }
  }
  
  /**
   * Unregister service and suspend any request to the provider. 
   */
  public void stop() {
    if (isDebugOn()) {
      logDebug("The BackupProvider is stopping");
    }
    
    synchronized (backupLock) {
      // Makes stop() idempotent: a second call returns before touching the lock.
      if (isBundleStopped) { // already stopped
        return;
      }
      // suspend any new request to the BackupProvider
      isBundleStopped = true;
    }
    
    // Passes false so stop() still gets the lock after setting the flag, waiting for a running
    // backup or restore to finish before unregistering.
    byte lock = lock(false);
    if (lock == INTERRUPTED) return;
    
    try {
      backupReg.unregister();
    } finally {
      unlock();
    }
  }

  /* (non-Javadoc)
   * @see com.zalnoren.mbs.services.backup.BackupProvider#getDataVersion()
   */
  public String getDataVersion() {
    return ConfigResourcesDBStorage.VERSION_TEXT;
  }

  /* (non-Javadoc)
   * @see com.zalnoren.mbs.services.backup.BackupProvider#isDataVersionSupported(int)
   */
  public boolean isDataVersionSupported(int dataVersion) {
    return dataVersion == ConfigResourcesDBStorage.VERSION;
  }

  /* (non-Javadoc)
   * @see com.zalnoren.mbs.services.backup.BackupProvider#backup(java.io.OutputStream)
   */
  public final void backup(OutputStream out) throws IOException {
    byte lock = lock(true);
    if (lock == STOPPED) {
      // throwRuntimeException always throws, so the try block only runs when the lock is held or
      // already owned by this thread.
      throwRuntimeException("Bundle is stopped");
    }
    if (lock == INTERRUPTED) {
      throwRuntimeException("InterruptedException is occurred");
    }
    
    try {
      backupProcess(out);
    } finally {
      if(lock == LOCKED) unlock();
    }
  }
  
  private void backupProcess(OutputStream out) throws IOException {
    // A local snapshot ensures the same manager both hands out and takes back the DB.
    DBManager aDBManager = dbManager;
    if (aDBManager == null) {
      throwRuntimeException("The DBManager service is not available");
    }
    
    DB db = null;
    try {
      db = aDBManager.getCustomDB(ConfigResourcesDBStorage.ALIAS);
      db.backup(out);
    } finally {
      if (db != null) {
        // Release failures are swallowed so they cannot replace an exception thrown by the backup
        // itself.
        try {
          aDBManager.ungetCustomDB(db);
        } catch (Throwable t) {}
      }
    }
    
    if (isDebugOn()) {
      logDebug("The DB backup is finished");
    }
  }

  /* (non-Javadoc)
   * @see com.zalnoren.mbs.services.backup.BackupProvider#restore(java.io.InputStream, java.lang.String)
   */
  public final boolean restore(InputStream in, String dataVersion) throws IOException, NumberFormatException {
    // Parsed before locking: "1" proceeds, "2" returns false without touching the DB, and "x"
    // throws NumberFormatException.
    if (!isDataVersionSupported(Integer.parseInt(dataVersion))) {
      return false;
    }
    
    byte lock = lock(true);
    if (lock == STOPPED) {
      throwRuntimeException("Bundle is stopped");
    }
    if (lock == INTERRUPTED) {
      throwRuntimeException("InterruptedException is occurred");
    }
    
    try {
      restoreProcess(in);
    } finally {
      if (lock == LOCKED) unlock();
    }
    
    return true;
  }
  
  private void restoreProcess(InputStream in) throws IOException {
    DBManager aDBManager = dbManager;
    if (aDBManager == null) {
      throwRuntimeException("The DBManager service is not available");
    }
    
    // Remembers the state before pausing, so the manager is only restarted if it was running.
    boolean isRunning = isResManagerRunning;
    stopResourceManager();

    DB db = null;
    try {
      db = aDBManager.getCustomDB(ConfigResourcesDBStorage.ALIAS);
      db.restore(in);
    } finally {
      if (db != null) {
        try {
          aDBManager.ungetCustomDB(db);
        } catch (Throwable t) {}
      }
    }

    if (isDebugOn()) {
      logDebug("The DB restore is executed");
    }

    // If the DB restore throws, this step is skipped and the manager stays stopped.
    if (isRunning && !isBundleStopped) { // restore the resource manager
      startResourceManager();
    }
  }
  
  private void startResourceManager() {
    if (isResManagerRunning) {
      return;
    }
    if (isDebugOn()) {
      logDebug("The DB is restored and the Resource Manager will be started");
    }
    activator.startManager(true);
    isResManagerRunning = true;
  }
  
  private void stopResourceManager() {
    if (isResManagerRunning) {
      if (isDebugOn()) {
        logDebug("The DB restore is running and the Resource Manager will be stopped");
      }
      activator.stopManager(true);
      isResManagerRunning = false;
    }
  }
  
  private byte lock(boolean waitingToClose) {
    Thread currentThread = Thread.currentThread();
    try {
      synchronized (backupLock) {
        // Makes the lock reentrant, so a nested call on the owning thread does not deadlock
        // waiting on itself.
        if (lockedThread == currentThread) {
          return NOT_LOCKED;
        }
        
        // Loops because a wakeup does not guarantee the lock is free.
        while (lockedThread != null) { 
          backupLock.wait();
        }
        
        // Checked after waiting, so requests queued before stop() are rejected when they wake.
        if (waitingToClose && isBundleStopped) {
          return STOPPED;
        }
        lockedThread = currentThread;
      }
      return LOCKED;
    } catch (InterruptedException e) {
      logError(e);
      // An interruption is treated like a stop, so later backup and restore calls get STOPPED.
      isBundleStopped = true; 
      return INTERRUPTED;
    }
  }
    
  private void unlock() {
    Thread currentThread = Thread.currentThread();
    synchronized (backupLock) {
      if (currentThread != lockedThread) { // not locked
        return;
      }
      lockedThread = null;
      // After a stop, every waiter must wake to see STOPPED; otherwise one waiter is enough, since
      // only one thread can own the lock.
      if(isBundleStopped) {
        // wake up ALL BLOCKED/WAITING THREADS
        backupLock.notifyAll();
      } else {
        // wake up a just one of BLOCKED/WAITING THREAD
        backupLock.notify();
      }
    }
  }
  
  public void logError(Throwable t) {
    Log.error(3, t.getMessage(), t);
  }
  
  public boolean isDebugOn() {
    return Log.isDebugOn(3);
  }
  
  public void logDebug(String message) {
    Log.debug(3, message);
  }
  
  private void throwRuntimeException(String message) {
    if (isDebugOn()) {
      logDebug(message);
    }
    throw new RuntimeException(message); 
  }
  
}
