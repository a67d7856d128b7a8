/*
 * Tracks DBManager and ConfigTreeAdmin services with one filtered ServiceTracker. Once both are
 * present it creates a ConfigTreeResourcesManager, and when either service goes away it stops that
 * manager. The backup provider gets this activator, so it can call stopManager(true) to pause the
 * manager and startManager(true) to resume it. The two services, the current manager and the
 * backup flag are shared state, read and changed under trackerLock.
 */
package com.zalnoren.mbs.impl.services.configtree.resman;

import com.zalnoren.mbs.impl.services.configtree.resman.db.BackupProviderImpl;
import com.zalnoren.mbs.services.configtree.ConfigTreeAdmin;
import com.zalnoren.mbs.services.db.DBManager;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

public class Activator implements BundleActivator, ServiceTrackerCustomizer {
    /**
     * Matches either service interface, so one tracker reports both dependencies.
     */
    private static final String FILTER = "(|" +
    		"(objectClass=" + DBManager.class.getName() + ")" +
    		"(" + Constants.OBJECTCLASS + '=' + ConfigTreeAdmin.class.getName() + ")" +
    		")";
    protected static BundleContext bc = null;
    private ServiceTracker tracker;
    private Log log;
    private DBManager dbManager;
	private ConfigTreeAdmin configTreeAdmin;
	private ConfigTreeResourcesManager configResManager;
	private BackupProviderImpl backupProvider;
	/**
	 * Set by stopManager(true) and cleared only by startManager(true); while it is set,
	 * startManager(false) from tracker events creates nothing.
	 */
	private boolean backupRunning;
	private Object trackerLock;
	
     public void start(BundleContext bc) throws Exception {
         Activator.bc = bc;
         this.log = new Log(bc);
         // Must exist before tracker.open(), because open() calls addingService synchronously for
         // services already registered, and addingService synchronizes on this object.
         this.trackerLock = new Object();
         tracker = new ServiceTracker(bc, bc.createFilter(FILTER), this);
         tracker.open();
         this.backupRunning = false;
         // Built after the tracker is opened, so a DBManager found during open() reaches the
         // provider through this constructor argument; at that point backupProvider was still null
         // and setDBManager was skipped.
         this.backupProvider = new BackupProviderImpl(this, bc, dbManager);
     }
    
     public void startManager(boolean backupFinished) {
    	 // Returns early when a dependency is missing or a manager already exists, so repeated
    	 // tracker events never publish a second manager.
    	 if (dbManager == null || configTreeAdmin == null || configResManager != null) {
    		 return;
    	 }
    	 try {
    		 ConfigTreeResourcesManager aConfigResManager = null;
    		 synchronized (trackerLock) {
    			 if (backupFinished) {
    				 backupRunning = false;
    			 } else if (backupRunning) {
    				 return;
    			 }
    		 }
    		 
    		 // Built outside the lock because construction loads storage and imports bundle
    		 // resources. A backup or another caller may publish first, so the check below runs
    		 // again before publishing.
    		 aConfigResManager = new ConfigTreeResourcesManager(bc, configTreeAdmin, dbManager);
    		 synchronized (trackerLock) {
    			 if (configResManager == null && !backupRunning) {
    				 configResManager = aConfigResManager;
    				 aConfigResManager = null;
    			 }
    		 }
    		 // A manager that was built but not published (a backup began, or another manager was
    		 // stored first) is stopped so its listener, tracker and storage are released.
    		 if (aConfigResManager != null) {
    			 aConfigResManager.stop();
    		 }
    	 } catch(Exception e) {
    		 Log.error(Log.RESOURCE_MANAGER_LEVEL, "Unable to start " + ConfigTreeResourcesManager.class.getName(), e);
    	 }
     }

     public void stop(BundleContext bc) throws Exception {
    	 if (backupProvider != null) {
    		 backupProvider.stop();
    	 }
         if (tracker != null) {
             tracker.close();
             tracker = null;
         }
         if (configResManager != null) {
             configResManager.stop();
         }
         log.close();
         log = null;
     }
     
     /**
      * The manager is detached under the lock but stopped outside it, so tracker callbacks are not
      * blocked while it shuts down.
      */
     public void stopManager(boolean backupStarted) {
    	 ConfigTreeResourcesManager aConfigResManager = null;
    	 synchronized (trackerLock) {
			 if (backupStarted) {
				 backupRunning = true;
			 }
    		 aConfigResManager = configResManager;
    		 configResManager = null;
    	 }
         if (aConfigResManager != null) {
             aConfigResManager.stop();
         }
     }

     public Object addingService(ServiceReference reference) {
    	 Object service;
    	 try {
    		 // Throws when this bundle's context is no longer valid; returning null makes the
    		 // tracker skip this reference.
    		 service = bc.getService(reference);
    	 } catch (IllegalStateException ex) {
    		 return null;
    	 }
    	 synchronized (trackerLock) {
	    	 if (service instanceof DBManager) {
				dbManager = (DBManager) service;
				if (backupProvider != null) {
					backupProvider.setDBManager(dbManager);
				}
	    	 } else if (service instanceof ConfigTreeAdmin) {
	    		 configTreeAdmin = (ConfigTreeAdmin) service;
	    	 }
    	 }
	     startManager(false);
         return service;
     }

     public void modifiedService(ServiceReference ref, Object service) {
     }

     public void removedService(ServiceReference reference, Object service) {
    	 try {
    		 bc.ungetService(reference);
    	 } catch (IllegalStateException ex) {
    	 }
    	 boolean removed = false;
    	 synchronized (trackerLock) {
	    	 // Matched by identity against the held services, so removing an object that is not
	    	 // currently held changes nothing and stops nothing.
	    	 if (service == configTreeAdmin) {
	    		 configTreeAdmin = null;
	    		 removed = true;
	    	 } else if (service == dbManager) {
	    		 dbManager = null;
	    		 removed = true;
	    		 if (backupProvider != null) {
	    			 backupProvider.setDBManager(null);
	    		 }
	    	 }
    	 }
    	 if (removed) {
    		 stopManager(false);
    	 }
     }
 }
