package com.zalnoren.tee.execution.osgi.proxy;

import com.zalnoren.mbs.framework.access.FrameworkAccess;
import com.zalnoren.tee.execution.osgi.OsgiLibrary;
import com.zalnoren.tee.logging.LogManager;
import com.zalnoren.tee.util.osgi.FrameworkAccessProxy;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;

/** 
 * A testcase library used as proxy from the OSGi framework to retrieve the real test cases. 
 */

public class OsgiLibraryImpl implements BundleActivator, OsgiLibrary {
	
	/////////////////////////////////////////////////////////////////////////////////////
	/////////////////////////////////// Constants ///////////////////////////////////////
	/////////////////////////////////////////////////////////////////////////////////////
	
	/** Class' simple name. */
	private static final String CLASS = "OsgiLibraryImpl"; 
	
	/** The suffix used to identify the bundle loaded by this proxy library. */
	private static final String CONTENT_SUFFIX = "_content"; 
	

	/////////////////////////////////////////////////////////////////////////////////////
	/////////////////////////////////// Variables ///////////////////////////////////////
	/////////////////////////////////////////////////////////////////////////////////////
	
	/**
	 * The proxy library's bundle context (its BundleContext is the one that was used to start it). 
	 * It is retrieved from {@link BundleActivator#start(BundleContext)}.
	 */
	private BundleContext bundleContext;
	
	/** 
	 * Used to save the service registered by this proxy library in order to make it unregisterable. 
	 */
	private ServiceRegistration serviceRegistration;
	
	/**
	 * The OSGi bundle that contains the real TC implementation, which is installed when a 
	 * corresponding proxy is loaded.
	 */
	private Bundle contentBundle;
	
	/** The default value is <code>false</code>, but if true the contentBundle will be stopped, but not uninstalled. */
	private boolean leaveContentBundle;

	/** Indicates to other threads that the content bundle is being unloaded. */
	private volatile boolean unloadingContentInProgress = false;
	
	/** Indicates that the content bundle is successfully loaded. */
	private volatile boolean contentLoaded = false;
	
	
	/////////////////////////////////////////////////////////////////////////////////////
	//////////////////////// Implementation of BundleActivator //////////////////////////
	/////////////////////////////////////////////////////////////////////////////////////
	
	/**
	 * Registers OsgiLibrary service.
	 * 
	 * @param bundleContext the bundle context of this proxy library.
	 */
	public void start(BundleContext bundleContext) throws Exception {
		String method = ".start(BundleContext) ";
		
		this.bundleContext = bundleContext;
		
		// Register service ...
		if (this.serviceRegistration == null) {
			// The service is not registered
			if (LogManager.isDebugEnabled()) {
				LogManager.debug(CLASS + method + "Registering OsgiLibrary service ...");
			}
			
			// Register OsgiLibrary service and put the new ServiceRegistration to serviceRegistration
			// field in order the service to be possible to be unregistered
			Hashtable properties = new Hashtable();
			// The "location" property lets getTcServiceForReference() match a service by the
			// bundle location it carries.
			properties.put("location", bundleContext.getBundle().getLocation());
			// Registration is skipped when serviceRegistration is already set, so a repeated
			// start() keeps the first registration and only warns.
			this.serviceRegistration = bundleContext.registerService(new String[] {OsgiLibrary.class.getName()}, this, properties);
			
			if (LogManager.isDebugEnabled()) {
				LogManager.debug(CLASS + method + "OsgiLibrary service is registered.");
			}
		} else {
			// The service is already registered
			if (LogManager.isWarnEnabled()) {
				LogManager.warn(CLASS + method + "OsgiLibrary service is already registered !");
			}
		}
	}
	
	
	/**
	 * Unregisters the OsgiLibrary service if it is not unregistered yet and unloads the Bundle of the
	 * OSGi framework that contains the real test cases implementation (this bundle is loaded by loadContent() 
	 * methods). 
	 * 
	 * @param bundleContext the bundle context of this proxy library.
	 */
	public void stop(BundleContext bundleContext) throws Exception {
		String method = ".stop(BundleContext) ";
		
		// Unregister OsgiLibrary service
		if (this.serviceRegistration != null) {
			// The service is registered
			if (LogManager.isDebugEnabled()) {
				LogManager.debug(CLASS + method + "Unregistering OsgiLibrary service ...");
			}
			
			this.serviceRegistration.unregister();
			// Cleared so a second stop() only warns and a later start() registers again.
			this.serviceRegistration = null;
			
			if (LogManager.isDebugEnabled()) {
				LogManager.debug(CLASS + method + "OsgiLibrary service is unregisted.");
			}
		} else {
			// The service is already unregistered
			if (LogManager.isWarnEnabled()) {
				LogManager.warn(CLASS + method + "OsgiLibrary service is already unregistered!");
			} 
		}
		
		// Unload content
		if (contentLoaded && !unloadingContentInProgress) {
			// There is an active content bundle.
			// The condition !unloadingContentInProgress is required because the TEE framework may
			// stop a proxy bundle in which case it unintentionally unloads the content bundle.
			// But if unloading is already in progress (meaning a call to unloadContent() that has not finished yet) 
			// we should not invoke unloadContent() as it might lead to the content bundle being marked 
			// as uninstalled twice.
			unloadContent();
		}
		
		// Unset bundle context of the bundle
		this.bundleContext = null;
	}
	
	
	/////////////////////////////////////////////////////////////////////////////////////
	/////////////////////////// Implementation of OsgiLibrary ///////////////////////////
	/////////////////////////////////////////////////////////////////////////////////////	
	
	public final synchronized void loadContent(InputStream is) throws BundleException, IOException {
		String method = ".loadContent(InputStream) ";
		
		// Check proxy bundle content - if it has been loaded before
		if (this.contentBundle != null) {  // Has been loaded before 
			if (LogManager.isWarnEnabled()) {
				LogManager.warn(CLASS + method + "Bundle " + this.contentBundle.getLocation() + " is already installed/started !"); 
			} 
			return;
		} 
		
		try {
			// Install content
			if (LogManager.isDebugEnabled()) {  
				LogManager.debug(CLASS + method + "Intalling bundle ...");  
			}
			
			// Generate location for the content bundle.
			// 	The location is generated according to this proxy library's location 
			// 	(by adding a predefined suffix).
			String location = (this.bundleContext.getBundle().getLocation() + CONTENT_SUFFIX);
			// The content location is the proxy location plus CONTENT_SUFFIX, e.g.
			// "file:/tc/a.jar" becomes "file:/tc/a.jar_content", giving each proxy a distinct
			// content location.
			this.contentBundle = this.bundleContext.installBundle(location, is);
			// Set right after install, before start(), so that a failing start() still leaves
			// contentLoaded true and a later stop() can clean up through unloadContent().
			contentLoaded = true;
			
			if (LogManager.isDebugEnabled()) {  
				LogManager.debug(CLASS + method + "Bundle is instlled.");  
			}
			
			// Start content
			if (LogManager.isDebugEnabled()) {  
				LogManager.debug(CLASS + method + "Starting bundle ...");  
			}
			
			this.contentBundle.start();
			
			if (LogManager.isDebugEnabled()) {
				LogManager.debug(CLASS + method + "Bundle is srated.");
			}
		} catch (Throwable thr) {
			try {
				// unloadContent() clears contentBundle, so the next loadContent() call installs
				// afresh instead of returning early on the leftover reference.
				this.unloadContent(); // If an exception is thrown we remove the partially loaded content
			} catch (Throwable t) {
				//  ignore it - the unloadContent() method has internal logging
			}
			String s = "Unable to install/start bundle!";
			if (LogManager.isErrorEnabled()) {  
				LogManager.error(CLASS + method + s, thr);  
			}
			// BundleException passes through unchanged; any other Throwable, including IOException
			// and Errors, is wrapped in a BundleException carrying the message.
			if (thr instanceof BundleException) {
				throw (BundleException)thr;
			} else {
				throw new BundleException(s, thr);
			}
		}
	}
	
	
	public synchronized void loadContent(URL url) throws BundleException, IOException {
		String method = ".loadContent(URL) ";
		
		// Check proxy bundle content - if it has been loaded before
		if (this.contentBundle != null) { // Has been loaded before 
			if (LogManager.isWarnEnabled()) {
				LogManager.warn(CLASS + method + "Bundle " + this.contentBundle.getLocation() + " is already installed/started !"); 
			} 
			return;
		} 
		
		if (LogManager.isDebugEnabled()) {
			LogManager.debug(CLASS + method + "Using bundle " + url + "."); 
		}
		
		try {
			if (LogManager.isDebugEnabled()) {  
				LogManager.debug(CLASS + method + "Intalling bundle ..."); 
			}
			
			//  load the content bundle (the real implementation)
			this.contentBundle = findExistingBundle(url); 
			if (this.contentBundle != null) {
				// Set before stop() runs, so if stop() throws, unloadContent() in the catch leaves
				// the bundle installed rather than uninstalling it.
				this.leaveContentBundle = true; 
				this.contentBundle.stop(); 
			} else {
				this.contentBundle = FrameworkAccessProxy.installBundle(this.bundleContext, url);
			}
			this.contentLoaded = true;
			
			if (LogManager.isDebugEnabled()) {
				LogManager.debug(CLASS + method + "Bundle is instlled.");
			}
			
			if (LogManager.isDebugEnabled()) {  
				LogManager.debug(CLASS + method + "Starting bundle ...");  
			}
			
			this.contentBundle.start();
			
			if (LogManager.isDebugEnabled()) {
				LogManager.debug(CLASS + method + "Bundle is srated.");
			}
		} catch (Throwable thr) {
			// If an exception is thrown we remove the partially loaded content
			try {
				this.unloadContent();
			} catch (Throwable t) {
				//  ignore it - the unloadContent() method has internal logging
			}
			String s = "Unable to install/start bundle " + url + " !!";
			if (LogManager.isErrorEnabled()) {
				LogManager.error(CLASS + method + s, thr);
			}
			
			if (thr instanceof BundleException) {
				throw (BundleException)thr;
			} else {
				throw new BundleException(s, thr);
			}
		}
	}
	
	
	public final synchronized void unloadContent() {
		if (unloadingContentInProgress) {
			return;
		}

		String method = ".unloadContent() ";
		
		// The flag is set before any bundle call so a nested call arriving through stop() returns
		// at once instead of stopping or uninstalling the same bundle a second time.
		this.unloadingContentInProgress = true; 
		
		if (this.contentBundle != null) {
			String location = this.contentBundle.getLocation();

			switch (this.contentBundle.getState()) {
				case Bundle.UNINSTALLED: {
					if (LogManager.isDebugEnabled()) {
						LogManager.debug(CLASS + method + "Bundle " + location + " is in state UNINSTALLED.");
					}
					this.contentBundle = null;
					contentLoaded = false;
					// Clears the guard before the early return; otherwise every later
					// unloadContent() call would return at once and the content could never be
					// unloaded again.
					this.unloadingContentInProgress = false; 

					return; 
				}
				
				// A bundle that is starting or stopping gets a single 100 ms pause, then
				// stop/uninstall is attempted whatever state it has reached; a failure there is
				// only logged.
				case Bundle.STARTING: //  wait some time
				case Bundle.STOPPING: { //  wait some time 
					if (LogManager.isDebugEnabled()) {
						LogManager.debug(CLASS + method + "Bundle " + location + " is in state ST*ING.");
					}
					
					try {
						Thread.sleep(100);
					} catch (InterruptedException ie) {
						//  ignore it - no point in handling it here
					}
					break;
				}
			}

			if (LogManager.isDebugEnabled()) {
				LogManager.debug(CLASS + method + "Bundle " + location + " is in state " + this.contentBundle.getState() + ".");
			}
			
			try {
				if (LogManager.isDebugEnabled()) {
					LogManager.debug(CLASS + method + "Uninstalling bundle " + location + " ...");
				}
				
				// A bundle found already installed by findExistingBundle() is only stopped, never
				// uninstalled, so it stays where it was before this proxy used it.
				if (leaveContentBundle) {
					this.contentBundle.stop();
				} else {
					this.contentBundle.uninstall();
				}
				
				if (LogManager.isDebugEnabled()) {
					LogManager.debug(CLASS + method + "Bundle " + location + " is uninstlled.");
				}
			} catch (Throwable thr) {
				if (LogManager.isErrorEnabled()) {
					LogManager.error(CLASS + method + "Unable to stop/uninstall bundle " + location + " !!", thr);
				}
			} finally { 
				// The content bundle reference is always unset, even if stopping/uninstalling failed
				this.contentBundle = null;
				contentLoaded = false;
			}
		} else {		
			if (LogManager.isWarnEnabled()) {
				LogManager.warn(CLASS + method + "The content of the proxy library is null!");
			}
		}
		
		this.unloadingContentInProgress = false; 
	}


	/**
	 * Retrieves the TC service registered by the loaded OSGi content bundle and returns it. 
	 * The method should be used by the TC Execution module. 
	 * 
	 * @return the TC service or <code>null</code> if there is no content or the content 
	 * does not register a TC service. 
	 */
	public final synchronized Object getTestCaseService() {
		Object tcService = null; // The OSGi service of the TC
		
		if (this.contentBundle != null) {
			tcService = this.getTcServiceFromContent();
		} else {
			if (LogManager.isWarnEnabled()) {
				LogManager.warn(CLASS + ".getTestCaseService() The content of the proxy library is null!");
			}
		}
		
		if (LogManager.isDebugEnabled()) {
			LogManager.debug(CLASS + ".getTestCaseService() Got TC service \"" + tcService + "\".");
		}
		
		return tcService;
	}
	
	
	/**
	 * Returns the TC service for this proxy library. 
	 * 	
	 * @return the TC service for this proxy library or <code>null</code> if the content does not 
	 * contain TC service. 
	 */
	private synchronized Object getTcServiceFromContent() {
		Object tcService = null;
		
		String location = this.contentBundle.getLocation();
		if (LogManager.isDebugEnabled()) {
			LogManager.debug(CLASS + ".getTcServiceFromContent() Getting TC service for bundle " + location + " ..."); 
		}
		
		// getRegisteredServices() returns null when the bundle registers nothing, hence the null
		// checks below.
		ServiceReference[] serviceRefs = this.contentBundle.getRegisteredServices();
		
		if (LogManager.isDebugEnabled()) {
			LogManager.debug(CLASS + ".getTcServiceFromContent() There are " + (serviceRefs == null ? 0 : serviceRefs.length) + " regstered services.");
		}
		
		// Try to find TC service from content bundle registered services    
		if (serviceRefs != null) {
			// The first matching service wins; for each reference the location match is tried
			// before the objectClass match.
			for (int i = 0; i < serviceRefs.length; i++) {
				tcService = getTcServiceForReference(location, serviceRefs[i]); 
				if (tcService != null) {
					break;
				}
				
				tcService = getTcServiceForOsgi(location, serviceRefs[i]);
				if (tcService != null) {
					break; 
				}
			}
		}
		
		if (LogManager.isDebugEnabled() && tcService == null) {
			LogManager.debug(CLASS + ".getTcServiceFromContent() It's an unknown TC."); 
		}
		
		return tcService;
	}
	
	
	/**
	 * Checks if the provided serviceReference is the reference TC. 
	 * It is assumed that <code>location</code> belongs to the content of this proxy.
	 * 
	 * @param location - the content bundle location, under which to search for an service
	 * @param servRef the serviceReference to check if it is a Reference TC 
	 * 	
	 * @return the reference TC or <code>null</code> if the servRef is not Reference TC
	 */
	private synchronized Object getTcServiceForReference(String location, ServiceReference servRef) {
		// Matches when the service's "location" property equals the content bundle location; a
		// missing property simply does not match.
		if (location.equals(servRef.getProperty("location"))) {
			if (LogManager.isDebugEnabled()) {
				LogManager.debug(CLASS + ".getTcServiceForReference() It's a Reference TC.");
			}
			
			// The service is fetched through the proxy's own context, so it counts as used by the
			// proxy bundle.
			return this.bundleContext.getService(servRef); 
		} 
		return null;
	}
	
	
	/**
	 * Checks if the provided serviceReference is an OSGi TC. 
	 * It is assumed that <code>location</code> belongs to the content of this proxy.
	 * 
	 * @param location - the content bundle location, under which to search for an service
	 * @param servRef the serviceReference to check if it is an OSGi TC 
	 * 	
	 * @return the OSGi TC or <code>null</code> if the servRef is not an OSGi TC
	 */
	private synchronized Object getTcServiceForOsgi(String location, ServiceReference servRef) {
		// objectClass is a mandatory property the framework sets on every registration, so the
		// array is present here.
		String[] objectClasses = (String[])servRef.getProperty("objectClass");
		
		for (int j = 0; j < objectClasses.length; j++) {
			if (("org.osgi.test.service.TestCase").equals(objectClasses[j])) {
				if (LogManager.isDebugEnabled()) {
					LogManager.debug(CLASS + ".getTcServiceForOsgi() It's an OSGi TC.");
				}
				
				return this.bundleContext.getService(servRef); 
			}
		}
		return null;
	}
	
	
	public final synchronized Dictionary getLibraryManifest() {
		if (LogManager.isDebugEnabled()) {
			LogManager.debug(CLASS + ".getLibraryManifest()"); 
		}
		
		// Throws NullPointerException when no content is loaded; getClass() calls checkContent()
		// first so it never reaches here with null.
		return this.contentBundle.getHeaders(); 
	}
	
	
	public final synchronized Class getClass(String className) throws IllegalStateException, ClassNotFoundException {
		checkContent();
		
		Class res = null;
		
		try {
			if (LogManager.isDebugEnabled()) {
				LogManager.debug(CLASS + ".getClass(String) Trying to load class " + className + " ...");
			}

			// Tries the proxy's own class loader first, which sees only classes visible to this
			// bundle.
			res = Class.forName(className);
		} catch (ClassNotFoundException cnfe) {
			// Try again with OSGi 4.2 
			if (getLibraryManifest().get("Test-Cases") != null) {
				res = loadOsgi42Class(className);
			}
			
			if (res == null) {
				String s = "Unable to load class " + className + "!";
				if (LogManager.isErrorEnabled()) {
					LogManager.error(CLASS + ".getClass(String) " + s, cnfe);
				}
				// The original ClassNotFoundException is rethrown so the caller sees the first
				// lookup failure, not a reflection error.
				throw cnfe;
			}
		}
		return res;
	}
	
	
	public final synchronized Object createObject(String className) 
			throws IllegalStateException, ClassNotFoundException, InstantiationException {

		String method = ".createObject(String) ";
		
		checkContent();
		
		if (LogManager.isDebugEnabled()) {
			LogManager.debug(CLASS + method + "Trying to create object " + className + " ...");
		}
		
		Class clazz = getClass(className);
		
		try {
			try {
				// newInstance() throws InstantiationException when there is no usable no-argument
				// constructor, among other cases; only that case triggers the fallback.
				return clazz.newInstance();	
			} catch (InstantiationException ie) {
				// No default constructor - fall back to a constructor taking the class name
				Constructor constructor = clazz.getConstructor(new Class[] { String.class });
				// The class name itself is passed as the constructor's single String argument.
				return constructor.newInstance(new Object[] { className });
			}
		} catch (Throwable e) {
			String s = "Unable to create object " + className + "!";
			if (LogManager.isErrorEnabled()) {
				LogManager.error(CLASS + method + s, e);
			}
			// Every failure, including the fallback's NoSuchMethodException, comes out as
			// InstantiationException with the cause folded into the message text.
			throw new InstantiationException(s + " Reason: " + e);
		}
	}


	/////////////////////////////////////////////////////////////////////////////////////
	///////////////////////////////// Utility methods ///////////////////////////////////
	/////////////////////////////////////////////////////////////////////////////////////

	public synchronized Bundle getContentBundle() {
		return this.contentBundle;
	}
	
	
	/**
	 * Checks if there is an active bundle loaded in the proxy library. If not, an IllegalStateException 
	 * is thrown.
	 * 
	 * @exception IllegalStateException Thrown if there is no active content loaded or the the loaded bundle 
	 * is not in state active. 
	 */
	private void checkContent() throws IllegalStateException {
		// Also rejects installed but not started content, for example after a failed start or
		// while stopping.
		if ((this.contentBundle == null) || (this.contentBundle.getState() != Bundle.ACTIVE)) {
			// If there is no contentBundle or its state is different than Bundle.ACTIVE, 
			// we assume that the proxy library does not have TEE content
			String s = (this.contentBundle == null) ? "The content bundle of the proxy library is not loaded!" : 
				"The content bundle of the proxy library is not active!";
				
			if (LogManager.isErrorEnabled()) {
				LogManager.error(CLASS + s);
			}
			throw new IllegalStateException(s);
		}
	}
	

	/**
	 * Loads a class from the content bundle through Bundle.loadClass(String), looked up via reflection. 
	 *  
	 * @param name the name of the class to be loaded
	 * 
	 * @return the class with name <code>name</code> <br>
	 * 		   <code>null</code> if it could not be loaded.
	 */
	private Class loadOsgi42Class(String name) {
		Class res = null;
		try {
			// Reflection keeps this class linkable on frameworks whose Bundle interface lacks
			// loadClass(); any failure is logged and gives null.
			Method loadClassMethod = Bundle.class.getMethod("loadClass", new Class[] {String.class});
			if (loadClassMethod != null) {
				res = (Class) loadClassMethod.invoke(this.contentBundle, new Object[] {name});
			}
		} catch (Throwable t) {
			String s = "Failed to load class " + name + " from Bundle.loadClass()";
			
			if (LogManager.isErrorEnabled()) {
				LogManager.error(CLASS + ".loadOsgi42Class(String) " + s, t);
			}
		}
		
		return res;
	}

	/**
	 * Use MBS Frameworkaccess to find bundle which is already in installbase
	 * using its file path.
	 * @param url file url of bundle, which needs to be installed
	 * @return existing bundle if such bundle is already in installbase or null
	 */
	private Bundle findExistingBundle(URL url) {
		FrameworkAccess fwAccess = FrameworkAccessProxy.getFwAccess();
		// Without FrameworkAccess no search is made and loadContent(URL) always installs a new
		// bundle.
		if (fwAccess == null) {
			return null;
		}
		Bundle[] allBundles = this.bundleContext.getBundles();
		// url.getFile() holds only the path part, so this match is meaningful only for file URLs.
		File bundleFile = new File(url.getFile());
		for (int i = 0; i < allBundles.length; i++) {
			try {
				// A bundle matches either by its stored file path or by a location that is a plain
				// path; exceptions from either check skip that bundle.
				if (bundleFile.equals(new File(fwAccess.getBundleFilePath(allBundles[i]))) 
						|| (bundleFile.equals(new File(allBundles[i].getLocation())))) {
					return allBundles[i];
				}
			} catch (Exception exc) {
			}
		}
		return null;
	}
}
