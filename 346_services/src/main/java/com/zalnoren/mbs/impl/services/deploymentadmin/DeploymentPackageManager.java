package com.zalnoren.mbs.impl.services.deploymentadmin;

import com.zalnoren.mbs.deploymentadmin.util.BundleEntry;
import com.zalnoren.mbs.deploymentadmin.util.DeploymentUtilities;
import com.zalnoren.mbs.services.db.DB;
import com.zalnoren.util.hash.HashLongObjS;
import com.zalnoren.util.io.ExternalizableDictionary;
import com.zalnoren.util.propertiesfile.NLS;

import java.io.IOException;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.SynchronousBundleListener;
import org.osgi.service.deploymentadmin.DeploymentPackage;
import org.osgi.service.event.Event;

/**
 * Manage all deployment packages and bundle deployment packages installed in the
 * OSGi framework.
 * 
 */
//NOTE: add locks where illegal states will be used!!
final class DeploymentPackageManager implements SynchronousBundleListener {
	
	/**
	 * Deployment packages root name stored in the DB.
	 */
	private static final String DB_PACKAGES_ROOT = "DeploymentPackages"; //$NON-NLS-1$
	
	/**
	 * Deployment packages (bundles) root name stored in the DB.
	 */
	private static final String DB_BUNDLES_ROOT = "Bundles"; //$NON-NLS-1$
	/**
	 * Deployment packages (customizers) root name stored in the DB.
	 */
	private static final String DB_CUSTOMIZERS_ROOT = "Customizers"; //$NON-NLS-1$
	/**
	 * Mapping table which contains elements with key the value of the 
	 * Resource-Processor header for each bundle and value the name of the 
	 * resource processor deployment package which contains the Resource Processor 
	 * bundle. This table is used to filter the customizer bundles from the 
	 * single bundles.
	 */
	private Dictionary mappingTable;
	
	/**
	 * Map with all the deployment packages installed by the Deployment Admin Service.
	 * @values type: org.osgi.service.deploymentadmin.DeploymentPackage
	 */
	private Hashtable dpsa;

	/**
	 * Map with all single bundles
	 */
	private Dictionary bundles;
	
	private HashLongObjS bdps;
	private boolean closed = false;
	private BundleContext bc;
	
	private DeploymentAdminImpl deploymentAdmin;
	private DeploymentEventSender eventSender;
	
	/**
	 * Path where DEPLOYMENT PACKAGES are stored in the DB.
	 */
	private String[] dbPackagesPath;
	
	/**
	 * Path where BUNDLE DEPLOYMENT PACKAGES are stored in the DB.
	 */
	private String[] dbBundlesPath;
	
	/**
	 * Path where the CUSTOMIZER bundles are stored in the DB,
	 * */
	private String[] dbCustomizersPath;
	
	
	/**
	 * Creates a DeploymentPackageManager for the framework that holds a 
	 * BundleContext of the OSGi framework (should have AllPermission on Bundle 0).
	 * 
	 * @param bc a BundleContext of the OSGi framework
	 * @param de the event sender for completed deployment sessions as well as for each 
	 * 			single bundle deployment package installed, uninstalled or updated
	 * @param deploymentAdmin corresponding deployment admin instance
	 */
	public DeploymentPackageManager (BundleContext bc, DeploymentEventSender de,
					DeploymentAdminImpl deploymentAdmin) {
		this.bc = bc;
		
		eventSender = de;
		this.deploymentAdmin = deploymentAdmin;
		dpsa = new Hashtable();
		bundles = new ExternalizableDictionary();
		mappingTable = new ExternalizableDictionary();
		
		
		//prepare the DB paths
		this.dbPackagesPath = new String[] {DB_PACKAGES_ROOT, null};
		this.dbBundlesPath = new String[] {DB_BUNDLES_ROOT, null};
		this.dbCustomizersPath = new String[] {DB_CUSTOMIZERS_ROOT, null};
		
	}
	

	
	/**
	 * Returns true if the dpm was closed.
	 * 
	 * @return true if the dpm was closed
	 */
	boolean isClosed () {
		return closed;
	}
	
	/**
	 * Called when a bundle deployment package is not needed anymore and should 
	 * be removed from the deployment package manager to release memory.
	 * 
	 * @param b a bundle which bundle deployment package should be removed
	 */
	public void releaseBundleDeploymentPackage (Bundle b) {
		if (bdps != null) {
			bdps.remove(b.getBundleId());
		}
	}	
	
	/**
	 * Removes the entry of the given bundle from the deployment package containing it.
	 * 
	 * @param bundle bundle
	 * @return true if removed
	 */
	private boolean removeBundleEntry (Bundle bundle) {
		// Only bundles whose location starts with "osgi-dp" can belong to a deployment package.
		// Other bundles go straight to false.
		if (bundle.getLocation().startsWith("osgi-dp")) { //$NON-NLS-1$
			
			if (dpsa == null) {
				return false;
			}
			long bundleId = bundle.getBundleId();
			Enumeration keysEnum = dpsa.keys();
			while (keysEnum.hasMoreElements()) {
				DeploymentPackageImpl currentDp = 
					(DeploymentPackageImpl) dpsa.get(keysEnum.nextElement());
				if (null == currentDp) {
					continue;
				}
				
				Vector currentDpBundleEntries = currentDp.getBundleEntries();
				int size = currentDpBundleEntries.size();
				for (int i = 0; i < size; i++) {
					BundleEntry currentBundleEntry = 
						(BundleEntry) currentDpBundleEntries.get(i);
					// A bundle id belongs to at most one package entry, so the search stops at the
					// first match.
					if (bundleId == currentBundleEntry.getId()) {
						currentDp.remove(currentBundleEntry);
						return true;
					}
				}
			}
		}
		return false;
	}
	
	
	/**
	 * Removes a bundle(single) to the deployment admin. This function is called by the BundleListener.
	 * 
	 * @param bundleDpName the bundle script (bundle location principal convention)
	 */
	synchronized void removeBundle (String bundleDpName) {
		// Events are sent only for a non-null name, but the table and DB removal still run for
		// null.
		if (bundleDpName != null) {
			Event ev = eventSender.sendUninstallEvent(bundleDpName, null);
			eventSender.sendCompleteEvent(true, false, null, ev);
	    }
		bundles.remove(bundleDpName);
		
		//remove from DB
		DB db = deploymentAdmin.getDeploymentAdminDB();
		
		if (null == db) {
			return;
		}

		// The shared path array ends up as {"Bundles", bundleDpName} for this delete only; finally
		// sets it back to {"Bundles", null}.
		int lastElemIndex = this.dbBundlesPath.length - 1;
		
		try {
			this.dbBundlesPath[lastElemIndex] = bundleDpName;
			db.delete(this.dbBundlesPath);
			db.save();
		} catch (Throwable t) {
			DeploymentActivator.error("Error removing BUNDLE DP in the DB", t); //$NON-NLS-1$
		} finally {
			this.dbBundlesPath[lastElemIndex] = null;
		}
	}
	
	/**
	 * Adds a bundle(single) to the deployment admin. This function is called by the BundleListener.
	 * It will generate only bundle specific deployment events like install.
	 * 
	 * @param b the bundle
	 * @return false if the bundle was already registered, true otherwise
	 */
	boolean addBundle (Bundle b) {
		return addBundle(b, true);
	}
	
	/**
	 * Adds a bundle(single) to the deployment admin. This function is called by the BundleListener.
	 * 
	 * @param b the bundle
	 * @param sendEvent if the install event has to be fired
	 * @return false if the bundle was already registered, true otherwise
	 */
	private synchronized boolean addBundle (Bundle b, boolean sendEvent) {
		String bundleDpName = DeploymentUtilities.getDeploymentPackageName(b);
		Long availableBundleId = (Long) bundles.get(bundleDpName);
		long bundleId = b.getBundleId();
		// The same name already mapped to the same bundle id means nothing changed: no DB write
		// and no event.
		if (availableBundleId != null && availableBundleId.longValue() == bundleId ) {
			return false;
		}
		
		//At some point the same bundle could be installed with another version,
		//and so will have the same script, so we have to remove the old one
		Enumeration bundleDPNameEnum = bundles.keys();
		while (bundleDPNameEnum.hasMoreElements()) {
			Object currentBundleDPName = bundleDPNameEnum.nextElement();
			long currentBundleId = ((Long) bundles.get(currentBundleDPName)).longValue();
			if (currentBundleId == bundleId) {
				bundles.remove(currentBundleDPName);
				releaseBundleDeploymentPackage(b);
				break;
			}
		}
		bundles.put(bundleDpName, new Long(bundleId));
		
		DB db = deploymentAdmin.getDeploymentAdminDB();
		
		// With no DB the entry stays only in memory. True is still returned, but no install event
		// is sent.
		if (null == db) {
			return true;
		}
		
		int lastElemIndex = this.dbBundlesPath.length - 1;
		
		try {
			this.dbBundlesPath[lastElemIndex] = bundleDpName;
			db.setValue(this.dbBundlesPath, bundleId);//DB Units

			//add into the DB
			db.save();
		} catch (Throwable t) {
			DeploymentActivator.error("Error adding BUNDLE DP in the DB", t); //$NON-NLS-1$
		} finally {
			this.dbBundlesPath[lastElemIndex] = null;
		}
		
		// The event goes out only after the table and DB are updated, including when the DB write
		// failed and was only logged.
		if (sendEvent) {
	    	eventSender.sendEvent(b);
		}
		return true;
	}
	
	/**
	 * Returns the Deployment Package name associated with the 
	 * Resource Processor PID.
	 * 
	 * @param pid the Resource Processor PID
	 * @return the DP name
	 */
	synchronized String getMappedDp(String pid){
		return (String)mappingTable.get(pid);
	}
	
	/**
	 * Creates a new mapping for the dp and it's resource processor pids.
	 * 
	 * @param dp the deployment package data structure which profile 
	 * should be added to this manager
	 */
	synchronized void addDP (DeploymentPackageImpl dp) {
		if (dp == null) {
			return;
		}
		String dpName = dp.getName();
		dpsa.put(dpName, dp);
		Enumeration els = dp.getBundleEntriesEnumeration();
		while (els.hasMoreElements()) {
			BundleEntry be = (BundleEntry) els.nextElement();
			// Only customizer entries with non-null PIDs add mappings. A PID already mapped is
			// reassigned to this package.
			if (be.isCustomizer()) {
				if (be.getResourceProcessorPIDs() != null){
					String[] resourceProcessorPIDs = be.getResourceProcessorPIDs();
					for (int i=0; i<resourceProcessorPIDs.length; i++){
						mappingTable.put(resourceProcessorPIDs[i], dpName);
					}
				}
			}
		}
		
		// The in-memory maps are updated before the DB write, so a DB failure leaves memory and DB
		// out of step. The failure is only logged.
		int lastPackagesIndex = this.dbPackagesPath.length - 1;
		int lastCustomizersIndex = this.dbCustomizersPath.length - 1;
		
		try {			
			DB db = deploymentAdmin.getDeploymentAdminDB();
			
			this.dbPackagesPath[lastPackagesIndex] = dpName;
			db.setValue(this.dbPackagesPath, dp, (byte) 0x14); //DB Units
			
			els = dp.getBundleEntriesEnumeration();
			while (els.hasMoreElements()) {
				BundleEntry be = (BundleEntry) els.nextElement();
				if (be.isCustomizer()) {
					if (be.getResourceProcessorPIDs() != null) {
						String[] resourceProcessorPIDs = be.getResourceProcessorPIDs();
						for (int i=0; i<resourceProcessorPIDs.length; i++){
							this.dbCustomizersPath[lastCustomizersIndex] = resourceProcessorPIDs[i];
							db.setValue(this.dbCustomizersPath, dpName, (byte) 0x02); //DB Units
						}
					}
				}
			}
			db.save();
		} catch (Throwable t) {
			DeploymentActivator.error("Error adding DP in the DB", t); //$NON-NLS-1$
		} finally {
			this.dbPackagesPath[lastPackagesIndex] = null;
			this.dbCustomizersPath[lastCustomizersIndex] = null;
		}
	}
	
	/**
	 * This method is called by DeploymentAdmin.listDeploymentPackages() and returns 
	 * an array of all available deployment packages and all available bundle deployment packages;
	 * 
	 * @param props If this parameter is given with null, only the DeploymentPackages are listed.
	 * @param context - the permission context for verifying access to the deployment packages
	 * 
	 * @return an array of all available deployment packages and all available bundle deployment packages.
	 */
	DeploymentPackage[] listDeploymentPackages (Dictionary props, Object context) {
		// With no package map an empty array is returned, and single bundles are not listed
		// either.
		if (dpsa == null) {
			return new DeploymentPackage[0];
		}
		Vector ret = new Vector();
		if (dpsa != null) {
			for (Enumeration iter = dpsa.keys(); iter.hasMoreElements();) {
				String tmpKey = (String) iter.nextElement();
				DeploymentPackage tempDP = (DeploymentPackage) dpsa.get(tmpKey);
				if (tempDP == null) {
					continue;
				}
				
				// Stale packages found while listing are removed from the repository as a side
				// effect and left out of the result.
				if (tempDP.isStale() && tempDP instanceof DeploymentPackageImpl) {
					removeDeploymentPackage((DeploymentPackageImpl) tempDP);
					continue;
				}
				
				try {
					Utility.checkDeploymentAdminPermission(tempDP.getName(), "list", context); //$NON-NLS-1$
					ret.addElement(tempDP);	
				} catch (SecurityException e) {
					if (DeploymentActivator.LOG_DEBUG) {
						DeploymentActivator.debug("no permission: list", e); //$NON-NLS-1$
					}
				}
			}
		}

		// if props == null - no single bundles
		if (props != null) {
			for (Enumeration bundleDpNames = bundles.keys(); bundleDpNames.hasMoreElements();) {
				String bundleDpName = (String) bundleDpNames.nextElement();
				Long nextID = (Long)bundles.get(bundleDpName);
				if(nextID == null) {
					continue;
				}
				Bundle b = bc.getBundle(nextID);
				// Names whose bundle is gone or uninstalled are purged from the table and DB while
				// listing, which also sends uninstall events.
				if (b != null && b.getState() != Bundle.UNINSTALLED) {
					ret.addElement(getBundleDeploymentPackage(b, bc));
				} else {
					//the bundle is no longer installed
					try {
						removeBundle(bundleDpName);
					} catch (Exception ex) {
						if (DeploymentActivator.LOG_DEBUG) {
							DeploymentActivator.debug("Error removing bundle: " + bundleDpName, ex); //$NON-NLS-1$
						}
					}
				}
			}
		}
		DeploymentPackage[] dpkArr = new DeploymentPackage[ret.size()];
		ret.copyInto(dpkArr);
		return dpkArr;
	}
	
	
	/**
	 * This method removes the specified DeploymentPackageImpl from
	 * the repository
	 * 	  
	 * @param dpl deployment package which should be removed
	 */
	synchronized void removeDeploymentPackage (DeploymentPackageImpl dpl) {
		// The package is marked stale before it leaves the map, so holders of the old reference
		// see it as no longer valid.
		dpl.setStale0(true);
		String dpName = dpl.getName();
		dpsa.remove(dpName);
		DeploymentPackageImpl.clearCache(dpl);
		Vector relatedMappings = new Vector(3);
		Enumeration els = dpl.getBundleEntriesEnumeration();
		
		while (els.hasMoreElements()) {
			BundleEntry be = (BundleEntry) els.nextElement();
			if (be.isCustomizer()) {
				if (be.getResourceProcessorPIDs() != null){
					String[]  resourceProcessorPIDs = be.getResourceProcessorPIDs();
					for (int i=0; i<resourceProcessorPIDs.length; i++){
						String currentPID = resourceProcessorPIDs[i];
						mappingTable.remove(currentPID);
						relatedMappings.add(currentPID);
					}
				}
			}
		}
		
		int lastPackagesIndex = this.dbPackagesPath.length - 1;
		int lastCustomizersIndex = this.dbCustomizersPath.length - 1;
		
		try {
			//remove from DB
			DB db = deploymentAdmin.getDeploymentAdminDB();
			
			this.dbPackagesPath[lastPackagesIndex] = dpName;
			db.delete(this.dbPackagesPath); //DB Units
			
			// A second pass also drops any remaining PID whose mapped package name matches this
			// one ignoring case, including PIDs not listed in the package's current entries. Every
			// PID collected here is then deleted from the customizers root.
			for (Enumeration en = mappingTable.keys(); en.hasMoreElements();) {
				String key = (String) en.nextElement();
				String val = (String)mappingTable.get(key);
				
				if (val.equalsIgnoreCase(dpName))
					{
						mappingTable.remove(key);
						relatedMappings.add(key);
					}
				}		
			
			int size = relatedMappings.size();
			for (int i = 0; i<size; i++) {
				this.dbCustomizersPath[lastCustomizersIndex] = (String) relatedMappings.elementAt(i);
				db.delete(this.dbCustomizersPath); //DB Units
			}
			db.save();
		} catch (Throwable t) {
			DeploymentActivator.error("Error removing DP in the DB", t); //$NON-NLS-1$
		} finally {
			this.dbPackagesPath[lastPackagesIndex] = null;
			this.dbCustomizersPath[lastCustomizersIndex] = null;
		}
	}
	
	/**
	 * "Loads" the DP-s from the DB
	 */
	synchronized void load() throws IOException {
		 // The three path arrays are shared fields. Each operation writes only the last slot (the
		 // key under the root) and resets it to null in finally. This relies on callers holding
		 // this object's lock, so two operations never overwrite each other's key.
		 int lastCustomizersIndex = this.dbCustomizersPath.length - 1;
		 int lastPackagesIndex = this.dbPackagesPath.length - 1;
		 int lastBundlesIndex = this.dbBundlesPath.length - 1;
		 
		 try {
		 	DB db = deploymentAdmin.getDeploymentAdminDB();
			
			
			
			// Restore order: first the resource processor PID to package name mappings, then the
			// packages, then the single bundles. Each section lists the children of one root and
			// reads each value by setting the shared path's last slot.
			String[] customizersPids = db.list(new String[] {DB_CUSTOMIZERS_ROOT}, (byte) 0x02);
			for (int i = 0; i < customizersPids.length; i++) {
					
					this.dbCustomizersPath[lastCustomizersIndex] = customizersPids[i];
					String dpName = (String)db.getValue(this.dbCustomizersPath);
					mappingTable.put(customizersPids[i], dpName);
			}
			
			String[] pkgsNames = db.list(new String[] {DB_PACKAGES_ROOT}, (byte) 0x02);
			for (int i = 0; i < pkgsNames.length; i++) {
				// A package that cannot be read is logged and skipped, so one bad record does not
				// stop the others from loading.
				try {
					// create DP and let it uses the DB
					DeploymentPackageImpl dp = new DeploymentPackageImpl(bc, this, deploymentAdmin);

					this.dbPackagesPath[lastPackagesIndex] = pkgsNames[i];
					db.getValue(this.dbPackagesPath, dp); //DB UNITS
					dpsa.put(dp.getName(), dp);
				} catch (Exception ex) {
					DeploymentActivator.error(NLS.fmt("Cannot retrieve deployment packages from the DB with name: {0}", pkgsNames[i]), ex); //$NON-NLS-1$
				}
			}
						
			
			String[] bundleDpNames = db.list(new String[] {DB_BUNDLES_ROOT}, (byte) 0x02);
			
			for (int i = 0; i < bundleDpNames.length; i++) {
					
					this.dbBundlesPath[lastBundlesIndex] = bundleDpNames[i];
					Long bundleId = (Long) db.getValue(this.dbBundlesPath);
					bundles.put(bundleDpNames[i], bundleId);
			}
			
		} catch (IOException ioe) {
			throw ioe;
		} catch (Throwable t) {
			String errorMessage = t.getMessage();
			if (null == errorMessage) {
				errorMessage = ""; //$NON-NLS-1$
			}
			errorMessage = NLS.fmt("An error while loading DB {0}", errorMessage); //$NON-NLS-1$
			DeploymentActivator.error(errorMessage, t);
			throw new IOException(errorMessage); 
		} finally {
			this.dbCustomizersPath[lastCustomizersIndex] = null;
			this.dbPackagesPath[lastPackagesIndex] = null;
			this.dbBundlesPath[lastBundlesIndex] = null;
		}

		// After loading, every installed bundle is checked against the framework so that the
		// single-bundle table matches it. A null event sends no install events.
		bundleChanged(null);
	}
	
	/**
	 * Get BundleDeploymentPackage for a given Bundle. 
	 * Return null if none is cached for the bundle and bc is null.
	 * 
	 * 
	 * @param b the given Bundle
	 * @param bc if null, no new BundleDeploymentPackage is created
	 * 
	 * @return the BundleDeploymentPackage
	 */
	BundleDeploymentPackageImpl getBundleDeploymentPackage (Bundle b, BundleContext bc) {
		BundleDeploymentPackageImpl bdp;

		// The cache is created on first use. A null bc turns this into a lookup only, returning
		// null when nothing is cached.
		if (bdps == null) {
			bdps = new HashLongObjS();
		}
		long id = b.getBundleId();
		bdp = (BundleDeploymentPackageImpl)bdps.get(id);
		if (bdp == null && bc != null) {
			bdp = new BundleDeploymentPackageImpl(b, this);
			bdps.put(id, bdp);
		}
	 	return bdp;
	}	


	/**
	 * returns deployment package containing the given bundle
	 * @param targetBundle the bundle which is a part of searched deployment package
	 * @return DeploymentPackage
	 */
	DeploymentPackageImpl getDeploymentPackage (Bundle targetBundle) {
		
		if (targetBundle.getLocation().startsWith("osgi-dp") && dpsa != null) {
			for (Enumeration iter = dpsa.keys(); iter.hasMoreElements();) {
				String tmpKey = (String) iter.nextElement();
				DeploymentPackageImpl tempDP = (DeploymentPackageImpl) dpsa.get(tmpKey);
				if (tempDP == null) {
					continue;
				}
				// Stale packages are purged during the search, not returned.
				if (tempDP.isStale()) {
					removeDeploymentPackage(tempDP);
					continue;
				}
				
				Vector tempDPBundleEntries = tempDP.getBundleEntries();
				if (tempDPBundleEntries == null) {
					continue;
				}
				
				long targetBundleId = targetBundle.getBundleId();
				
				int size = tempDPBundleEntries.size();
				for (int i = 0; i < size; i++) {
					BundleEntry currentBundleEntry = (BundleEntry) tempDPBundleEntries.get(i);
					if (currentBundleEntry.getId() == targetBundleId) {
						//do not return the internal reference
						return (DeploymentPackageImpl) tempDP.clone();
					}
				}
			}
		}
		
		return null;
	}
	

	/**
	 * returns given deployment package
	 * 
	 * @param dpName the name of the deployment package to retrieve
	 * @param includeBundles the DP can relate to a single bundles
	 * @param context - the permission context for verifying access to the deployment packages
	 * 
	 * @return deployment package 
	 */
	DeploymentPackage getDeploymentPackage (String dpName, boolean includeBundles, Object context) {
		if (dpName == null || "".equals(dpName)) { //$NON-NLS-1$
	    	throw new IllegalArgumentException("Null or empty deployment package name."); //$NON-NLS-1$
		}

        if (DeploymentActivator.LOG_DEBUG) {
            DeploymentActivator.debug("Retrieve deployment package by name " + dpName, null); //$NON-NLS-1$
        }

        DeploymentPackageImpl dp = (DeploymentPackageImpl) dpsa.get(dpName);

		// The permission check comes before the stale check, so a caller without "list" permission
		// gets a SecurityException even for a stale package.
		if (dp != null && dp.getName().equalsIgnoreCase(dpName)) {
			Utility.checkDeploymentAdminPermission(
							dpName, "list", context); //$NON-NLS-1$

			if (dp.isStale()) {
				removeDeploymentPackage(dp);
				return null;
			}
			return dp;
		}

		if (!includeBundles) {
			return null;
		}

		Long bundleId = (Long) bundles.get(dpName);
		if (bundleId == null) {
			return null;
		}

		// A recorded bundle id whose bundle no longer exists is purged and treated as not found.
		Bundle b = bc.getBundle(bundleId);
		if (b == null) {
			//the bundle is no longer installed
			try {
				removeBundle(dpName);
			} catch (Exception ex) {
				DeploymentActivator.error("Error removing bundle: " + dpName, ex); //$NON-NLS-1$
			}
			return null;
		}
		return getBundleDeploymentPackage(b, bc);
	}
	
	
	/**
	 * returns the vector representation of the single bundles
	 * with the new DeploymentPackages bundles value.
	 * 
	 * @param bundles array of currently installed bundles
	 * @return bundles
	 */
	Vector getSystemBundleEntries (Bundle[] bundles) {
		
		Vector result = new Vector();
		
		// all deployment packages, without the single bundles
		DeploymentPackage[] all = listDeploymentPackages(null, null);

		for (int i = 0; i < bundles.length; i++) {
			result.add(bundles[i]);
		
			// A bundle stays in the result unless its location starts with "osgi-dp:" and some
			// listed package holds a bundle under the same name.
			if (bundles[i].getLocation().startsWith("osgi-dp:")) { //$NON-NLS-1$
				for (int j = 0; j < all.length; j++) {
					Bundle b = all[j].getBundle(DeploymentUtilities.getBundleName(bundles[i]));
					if ( b != null) {
						result.remove(bundles[i]);
					}
				}
			}
		}
	
		return result;
	}
	
	/**
	 * BundleListener implementation. 
	 * Bundles deployed together with a deployment package are ignored - 
	 * they are part of the provided DPs internal collection. 
	 * 
	 * @param ev provided BundleEvent;
	 * 	if ev is null all bundles are checked 
	 * 	if the bundle is single an install (or update)
	 *  event is fired.
	 */
	public void bundleChanged (BundleEvent ev) {
		if (DeploymentActivator.LOG_DEBUG) {
			DeploymentActivator.debug(NLS.fmt("Bundle event is received! Event: {0}", ev), null); //$NON-NLS-1$
		}
		
		// A null event rescans all installed bundles. INSTALLED and UPDATED handle only the
		// event's bundle.
		if (ev == null
				|| ev.getType() == BundleEvent.INSTALLED
				|| ev.getType() == BundleEvent.UPDATED) {
			Bundle[] bundles = ev != null? new Bundle[] {ev.getBundle()} : bc.getBundles();
			try {
				if (isClosed()) {
					return;
				}
				Vector singleBundles = deploymentAdmin.getSingleBundles(bundles);
				// Only INSTALLED fires install events. UPDATED and the full rescan register
				// silently.
				boolean sendEvents = null != ev && ev.getType() == BundleEvent.INSTALLED;
				int size = singleBundles.size();
				for (int i = 0; i < size; i++) {
					// Closing is checked before and during the loop so that a close in progress
					// stops further registrations.
					if (isClosed()) {
						return;
					}
					this.addBundle((Bundle) singleBundles.elementAt(i), sendEvents);
				}					
			} catch (Throwable t) {
				if (DeploymentActivator.LOG_DEBUG) {
					DeploymentActivator.debug("Error happend while processing single bundles", t); //$NON-NLS-1$
				}
				return;
			}
		} else {
			if (ev.getType() == BundleEvent.UNINSTALLED) {				
				Bundle eventBundle = ev.getBundle();
				// A bundle that belonged to a deployment package is handled there. Returning here
				// avoids sending a second, single-bundle uninstall event.
				if (removeBundleEntry(eventBundle)) {
					return; //do this to prevent generating another event
				}
				// A null context is passed so that no bundle package is created just to report an
				// uninstall.
				BundleDeploymentPackageImpl bundleDP = getBundleDeploymentPackage(
						eventBundle, null);
				if (bundleDP != null) {
					bundleDP.bundleUninstalled();
				}
			}
		}
	}


	/**
	 * Shutdown the deployment package manager. After closing the deployment package 
	 * manager, all bundle deployment packages associated with the
	 * manager are stopped and all deployment packages become stale.
	 */
	public void close () {
		// The flag is set first so that listener calls running at the same time stop adding
		// bundles.
		closed = true;
		// A non-null dictionary makes the list include single-bundle packages, so those get
		// stopped too.
		DeploymentPackage[] all = listDeploymentPackages(new Hashtable(1), null);
		for (int i = 0; i < all.length; i++) {
			if (all[i] instanceof BundleDeploymentPackageImpl) {
				((BundleDeploymentPackageImpl) all[i]).stop();
			} else if (all[i] instanceof DeploymentPackageImpl) {
				((DeploymentPackageImpl) all[i]).setStale0(true);
			}
		}
	}
}
