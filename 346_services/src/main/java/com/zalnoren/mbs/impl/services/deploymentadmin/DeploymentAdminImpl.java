/*
 * Implements the deployment admin: each public call goes through PrivilegedRunnerEx.doPrivileged
 * when DeploymentActivator.security is set, or calls dispatchPrivileged directly, and
 * dispatchPrivileged switches on a command constant to the matching method ending in 0, passing
 * the access control context taken by getACC. An install reads a jar stream into a manifest and a
 * new package, checks device IDs, the fix-pack range and permission, then runs an install or
 * update session, records the result in the package manager and starts the bundles. Only one
 * session runs at a time: isWorking waits for a busy flag and then sets it, and clearSession
 * resets it and notifies a waiter. The session field holds the active session in between, and
 * persistence goes through the package manager and a custom database that is fetched lazily and
 * released on close.
 */
package com.zalnoren.mbs.impl.services.deploymentadmin;

import com.zalnoren.mbs.deploymentadmin.util.BundleEntry;
import com.zalnoren.mbs.deploymentadmin.util.DeploymentManifestParser;
import com.zalnoren.mbs.deploymentadmin.util.InputStreamParser;
import com.zalnoren.mbs.deploymentadmin.util.InstallCustomizer;
import com.zalnoren.mbs.deploymentadmin.util.InstallCustomizerManager;
import com.zalnoren.mbs.deploymentadmin.util.ResourceEntry;
import com.zalnoren.mbs.framework.certmanager.CertificateManager;
import com.zalnoren.mbs.services.db.DB;
import com.zalnoren.mbs.services.db.DBManager;
import com.zalnoren.mbs.services.deploymentadmin.ExtendedDeploymentAdmin;
import com.zalnoren.util.common.PropertyUtils;
import com.zalnoren.util.jar.JarInputStream;
import com.zalnoren.util.jar.JarManifest;
import com.zalnoren.util.propertiesfile.NLS;
import com.zalnoren.util.threadpool.ThreadPoolManager;
import com.zalnoren.util.time.Time;

import java.io.IOException;
import java.io.InputStream;
import java.security.AccessController;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.Version;
import org.osgi.service.condpermadmin.ConditionalPermissionAdmin;
import org.osgi.service.deploymentadmin.DeploymentException;
import org.osgi.service.deploymentadmin.DeploymentPackage;
import org.osgi.service.event.Event;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Acts as its own dispatcher for PrivilegedRunnerEx, so each public method and its privileged
 * counterpart ending in 0 share the same instance state.
 */
public class DeploymentAdminImpl implements ExtendedDeploymentAdmin, PrivilegedRunnerEx.Dispatcher {

  /** The name of the DB for DeploymentAdmin */
  private static final String DB_ALIAS = "DeploymentAdmin";
  
  /** The name of the DeploymentAdmin watchdog thread */
  protected static final String THREAD_NAME = "DeploymentAdmin Watchdog";
  
  /** The time for all bundles from a deployment package to start */
  protected static final int WAIT_TIME = 300000;//5 min
  
  /** Receive event timeout 30 sec */
  protected static final long RECEIVE_EVENT_TIMEOUT =
      PropertyUtils.getLong(DeploymentActivator.bc, "mbs.deploymentadmin.receiveEventTimeout", 30000);
    
  /** Constants describing the privileged actions in intersession */  
  private static final int CMD_INSTALL_DEPLOYMENT_PACKAGE = 0;
  /**
   * Each value selects one case of the switch in dispatchPrivileged, so the values must stay
   * distinct; a value with no case makes dispatchPrivileged return null.
   */
  private static final int CMD_LIST_DEPLOYMENT_PACKAGES = 1;
  private static final int CMD_GET_DEPLOYMENT_PACKAGE_BUNDLE = 2;
  private static final int CMD_GET_DEPLOYMENT_PACKAGE_NAME = 3;
  private static final int CMD_LIST_DEPLOYMENT_PACKAGES_DICTIONARY = 4;
  private static final int CMD_CANCEL = 5;
  private static final int CMD_GET_SIGNERS = 6;
  
  /**
   * The packageAdmin, resourceProcessors and fwAccess trackers are only passed on to each
   * DeploymentSessionImpl built here, while eventAdminTracker goes to the DeploymentEventSender
   * built in init.
   */
  private ServiceTracker packageAdminTracker;
  private ServiceTracker eventAdminTracker;
  private ServiceTracker resourceProcessorsTracker;
  private ServiceTracker fwAccessTracker;
  /**
   * DBManager is used to get the Database for DeploymentAdmin
   */
  private ServiceTracker dbManagerTracker;
  /** The service that verifies the signatures and certificates from the dps, used only if certCheck is on. */
  private CertificateManager certManager;
  protected ConditionalPermissionAdmin condPerAdmin;
  /**
   * The current session of the DeploymentAdminImpl, it is null if no session open
   */
  private DeploymentSessionImpl session;
  private BundleContext bc;
  /**
   * Used for all persistence operations
   */
  private DeploymentPackageManager dpManager;
  /**
   * Built in init after the package manager has loaded, and handed to every session.
   */
  private DeploymentCrashManager crashManager;
  /**
   * Created first in init because the package manager takes it; it sends the install, uninstall
   * and complete events.
   */
  private DeploymentEventSender eventSender;

  /**
   * The isWorking and sessionTimeout fields are used to wait for a running session to finish
   * before a new one is opened.
   */
  private boolean isWorking = false;
  /**
   * Longest time in ms that isWorking waits for the busy flag to clear before it throws
   * CODE_TIMEOUT; the property default is 5000.
   */
  private long sessionTimeout = PropertyUtils.getLong(DeploymentActivator.bc, "mbs.deploymentadmin.sessionOpenTimeout", 5000);

  /**
   * When true, installDeploymentPackage0 gives certManager to the JarInputStream; otherwise it
   * passes null.
   */
  protected final boolean certCheck = PropertyUtils.getBoolean(DeploymentActivator.bc, "mbs.certificates");
  
  /**
   * Returns null when no session is open. For deployment action 2 it returns the session's target
   * package, and for any other action the source; cancel0 picks its package the same way.
   */
  public DeploymentPackage getInstallingPackage() {
    if (session == null) return null;
    if (session.getDeploymentAction() != 2)
      return session.getSourceDeploymentPackage();
    return session.getTargetDeploymentPackage();
  }
  
  /**
   * Creates the deployment admin and loads the installed deployment packages.
   */
  public DeploymentAdminImpl(BundleContext bundleContext, ServiceTracker deploymentEventHandlerTracker,
      ServiceTracker dbManagerServiceTracker, ServiceTracker packageAdminServiceTracker, 
      ServiceTracker resourceProcessorsServiceTracker, ServiceTracker eventAdminServiceTracker,
      ServiceTracker fwAccessServiceTracker, CertificateManager certificateManager, ConditionalPermissionAdmin conditionalPermAdmin) {
    this.bc = bundleContext;
    
    this.packageAdminTracker = packageAdminServiceTracker;
    this.eventAdminTracker = eventAdminServiceTracker;
    this.resourceProcessorsTracker = resourceProcessorsServiceTracker;
    this.fwAccessTracker = fwAccessServiceTracker;
    this.dbManagerTracker = dbManagerServiceTracker;
    this.certManager = certificateManager;
    this.condPerAdmin = conditionalPermAdmin;
    
    // init must run after the trackers are stored, because it builds the event sender from
    // eventAdminTracker.
    init(deploymentEventHandlerTracker);
  }

  /**
   * The order matters: the event sender exists before the package manager that takes it, packages
   * are loaded before the crash manager restores consistency over them, and the bundle listener is
   * added last.
   */
  private void init(ServiceTracker deploymentEventHandlerTracker) {
    eventSender = new DeploymentEventSender(deploymentEventHandlerTracker, eventAdminTracker);
    
    dpManager = new DeploymentPackageManager(bc, eventSender, this);
    try {
      // An IOException from load is only logged, and construction goes on.
      dpManager.load();
    } catch (IOException exc) {
      DeploymentActivator.error("Failed to retrieve deployment packages from the database!", exc);
    }
    
    crashManager = new DeploymentCrashManager(bc, this, dpManager);
    crashManager.consistencyRestore();
    
    // The package manager also receives bundle events; close removes this listener before closing
    // the manager.
    bc.addBundleListener(dpManager);
  }
  
  public DeploymentPackage installDeploymentPackage(InputStream in) 
      throws DeploymentException {
    return installDeploymentPackage(in, null);
  }

  /**
   * DeploymentException and runtime exceptions are rethrown; any other exception is logged at
   * debug level and the method returns null.
   */
  public DeploymentPackage installDeploymentPackage(InputStream is, Dictionary p) 
      throws DeploymentException {
    // With security on, this instance is handed to PrivilegedRunnerEx as its dispatcher; otherwise
    // dispatchPrivileged is called directly. Both paths pass the context from getACC.
    if (DeploymentActivator.security) {
      try {
        return (DeploymentPackage) PrivilegedRunnerEx.doPrivileged(this, null, CMD_INSTALL_DEPLOYMENT_PACKAGE, getACC(), is, p, null);
      } catch (DeploymentException e) {
        throw e;
      } catch (RuntimeException e) {
        throw e;
      } catch (Exception e) {
        DeploymentActivator.debug(e.getLocalizedMessage(), e);
        return null;
      }
    }
    try {
      return (DeploymentPackage) dispatchPrivileged(CMD_INSTALL_DEPLOYMENT_PACKAGE, getACC(), is, p, null);
    } catch (DeploymentException e) {
      throw e;
    } catch (RuntimeException e) {
      throw e;
    } catch (Exception e) {
      DeploymentActivator.debug(e.getLocalizedMessage(), e);
      return null;
    }
  }

  /**
   * Holds the properties of a package install while it runs. It is set once the input is known to
   * be a deployment package and reset in that install's finally, and getCurrentInstallProperties
   * exposes it.
   */
  private Dictionary installProps = null;

  // intersession privileged method
  public DeploymentPackage installDeploymentPackage0(InputStream is, Dictionary p, Object context)
      throws DeploymentException {
  	// Checked first, so a null stream fails before the busy flag is taken.
  	if(is == null) throw new IllegalArgumentException("InputStream parameter cannot be null.");

    /* A deployment package is installed unless the "PACKAGE_TYPE" property names another type;
     * in that case a single bundle is installed.
     */
  	boolean installDP = false;

    // Taken from the folderName key and handed to the install session; it stays null when no
    // properties are given.
    String folderName = null;
    if (null != p) {
      folderName = (String)p.get("folderName");
    }

    // Examples: null or empty properties install a deployment package, and PACKAGE_TYPE "osgi.dp"
    // does too through the case-insensitive check below. PACKAGE_TYPE "bundle", or a non-empty
    // dictionary with no PACKAGE_TYPE, takes the single-bundle branch, which reads the Location
    // key.
    if ((p == null) || (p.size() == 0) || "OSGi.DP".equals(p.get("PACKAGE_TYPE"))) {
      installDP = true;
    } else {
      String val = (String)p.get("PACKAGE_TYPE");

      if ((null != val) && val.equalsIgnoreCase("OSGi.DP")) {
        installDP = true;
      }
    }

    if (installDP) {
      installProps = p;
      // Blocks until no other session is busy or the timeout passes, then marks this instance
      // busy. Once the try below is entered, its finally releases the flag through clearSession.
      isWorking();
      // No session exists until the install session is created below, so getInstallingPackage and
      // cancel0 see none until then.
      session = null;
      
      DeploymentPackageImpl returnedDP = null;
      
      // Start install
      long currentTime = DeploymentActivator.LOG_DEBUG ? Time.getTick() : 0;
      if (DeploymentActivator.LOG_DEBUG) DeploymentActivator.debug("Installing Package: {0}", null);
      // Declared outside the try so the finally can close the jar stream.
      JarInputStream zis = null;
      DeploymentPackageImpl newDP = null;
      InputStreamParser isp = null;
      try {
        if (certCheck) {
          zis = new JarInputStream(is, new JarManifest(10), certManager);
        } else {
          zis = new JarInputStream(is, new JarManifest(10), null);
        }
        isp = new InputStreamParser(zis);
        
        // The manifest is read first. The package object and its name come from it, and the same
        // parser later feeds the session.
        DeploymentManifestParser mf = isp.getManifest();
        newDP = new DeploymentPackageImpl(bc, mf, context, dpManager, this);
        String newDPName = newDP.getName();
        String dpVersion = mf.get("DeploymentPackage-Version");

        //check for device
        String imei = mf.get("DeviceID-IMEI");
        String imsi = mf.get("DeviceID-IMSI");
        // Each ID header is a comma-separated list. The package is refused with code 463 when a
        // header is present and none of its entries equals the framework property. Example:
        // DeviceID-IMEI "111,222" passes only where org.osgi.util.gsm.imei is exactly 111 or 222,
        // because entries are not trimmed.
        if ((imei != null && !(contains(imei, DeploymentActivator.bc.getProperty("org.osgi.util.gsm.imei")))) ||
            (imsi != null && !(contains(imsi, DeploymentActivator.bc.getProperty("org.osgi.util.gsm.imsi"))))) {
          throw new DeploymentException(463, "This package was not designed for this device");
        }

        DeploymentPackageImpl oldDP = null;
        try {
          // A lookup that throws is logged, and oldDP stays null just as for a first install.
          oldDP = (DeploymentPackageImpl)getDeploymentPackage(newDPName);
        } catch (Exception ex) {
          DeploymentActivator.error("Error getting deployment package", ex);
        }

        if (null != oldDP) {//deployment package exists
          String oldVersion = oldDP.getVersion().toString();

          if (oldVersion.equals(dpVersion)) {
          }
        }
        if (DeploymentActivator.LOG_DEBUG) {
          DeploymentActivator.debug(NLS.fmt("Install deployment package with name {0}", newDPName), 
              (DeploymentActivator.LOG_DEBUG_STACKS) ? new Exception("InstallDPStack") : null);
        }
        // ok turns true only once the package is recorded. The inner finally marks newDP stale
        // whenever that point is not reached, including the early return of an identical package.
        boolean ok = false;
        try {
          // A fix-pack needs an installed target whose version lies in the fix-pack range, and
          // each entry it marks as missing must exist in that target. These checks throw code 453
          // or a missing-resource or missing-bundle code before any session or event.
          if (newDP.isFixPack()) {
            if (null == oldDP) {
              throw new DeploymentException(453, 
                  "Target of the fix-pack is missing");
            } else {//check the target version
              if (!checkVersion(newDP.getFixPack(), oldDP.getVersion())) {
                throw new DeploymentException(453, 
                    NLS.fmt("Fix pack version range {0} doesn't fit to the version {1} of the target deployment package",
                        newDP.getFixPack(), oldDP.getVersion()));
              }
              checkForMissing(oldDP, newDP);
            }
          }
          // The permission check runs after the fix-pack checks and before the identical-package
          // shortcut, using the caller context.
          Utility.checkDeploymentAdminPermission(newDPName, "install", context);
          // the same package is already installed
          if ((oldDP != null) && oldDP.equals(newDP)) {
            return oldDP;
          }
          if (DeploymentActivator.LOG_DEBUG) {
            DeploymentActivator.debug(NLS.fmt("Creating install session for {0}", newDPName), null);
          }
          // Captured before createInstallUpdateSession replaces a missing old package with a stale
          // placeholder, so that failure handling knows whether the target is that placeholder.
          boolean oldwasnull = (oldDP == null); 
          session = this.createInstallUpdateSession(newDP, oldDP, folderName);

          // Sent before the session runs. The returned event is passed back to sendCompleteEvent
          // on both success and failure.
          Event sentEvent = eventSender.sendInstallEvent(newDPName, newDP, oldDP);
          try {
            // On failure the source is always marked stale, and the target only when it is the
            // placeholder, so the stale flag of an already installed package is left as it was.
            session.installUpdate(isp, context);
            if (DeploymentActivator.LOG_DEBUG) DeploymentActivator.debug(NLS.fmt("Installed Package: {0} ", newDPName), null);
          } catch (DeploymentException exc) {
            //set the correct staleness
            ((DeploymentPackageImpl)session.getSourceDeploymentPackage()).setStale0(true);
            if (oldwasnull) {
              ((DeploymentPackageImpl)session.getTargetDeploymentPackage()).setStale0(true);
            }
            eventSender.sendCompleteEvent(false, true, newDP, sentEvent);
            throw exc;
          }

          // Action 0 records newDP itself and marks the placeholder target stale. Any other action
          // copies the session source into the existing oldDP and records it again, so the
          // instance callers already hold stays the registered one, and newDP becomes stale.
          if (session.getDeploymentAction() == 0) {
            dpManager.addDP(newDP);
            ((DeploymentPackageImpl)session.getTargetDeploymentPackage()).setStale0(true);
            returnedDP = newDP; // one instance for a DP  
          } else { // update
            oldDP.update((DeploymentPackageImpl)session.getSourceDeploymentPackage());
            dpManager.addDP(oldDP);

            returnedDP = oldDP;
            newDP.setStale0(true);
          }//update

          if (DeploymentActivator.LOG_DEBUG) {
            DeploymentActivator.debug(NLS.fmt("Deployment package installed successfully for {0}", 
                new Long(Time.getTick() - currentTime).toString()), null);
          }

          ok = true;
          boolean started = false;
          try {
            // The started flag is set before the bundles start; startAllBundles clears it for a
            // bundle that fails, and the finally clears it if starting throws. The complete event in
            // the finally goes out even then.
            returnedDP.setBundlesSuccessfullyStarted(true);

            // start all bundles, also after an update
            session.startAllBundles();
            started = true;
          } finally {
            if (!started) returnedDP.setBundlesSuccessfullyStarted(false);
            eventSender.sendCompleteEvent(true, true, returnedDP, sentEvent);            
          }
        } finally {
          if (!ok) newDP.setStale0(true);
        }
      } catch (Exception exc) {
        // Each failure is logged and rethrown: DeploymentException and SecurityException as they
        // are, anything else wrapped with code 463. The name is empty when the failure came before
        // the package object existed.
        DeploymentActivator.error(
            NLS.fmt("Error while installing deployment package {0}",
                (newDP != null) ? newDP.getName() : ""), exc);
        if (exc instanceof DeploymentException) {
          throw ((DeploymentException)exc);
        } else if (exc instanceof SecurityException) {
          throw ((SecurityException)exc);
        } else {
          throw new DeploymentException(463, NLS.fmt("Error while installing deployment package {0}",
              (newDP != null) ? newDP.getName() : ""), exc);
        }
      } finally {
        // Both the jar stream and the caller's stream are closed whatever the outcome, and close
        // errors are only logged. After that, the install properties and the busy flag are reset
        // so the next session can open.
        try {
          zis.close();
        } catch (Exception ioexc) {
          if (DeploymentActivator.LOG_DEBUG)
            DeploymentActivator.debug("exception clozing zip stream", ioexc);
        }
        try {
          is.close();
        } catch (Exception ioexc) {
          if (DeploymentActivator.LOG_DEBUG)
            DeploymentActivator.debug("Exception closing stream", ioexc);
        }
        installProps = null;
        clearSession();
      }

      return returnedDP;
    } else {
      String location = null;
      
      // p is never null here, because a null dictionary always selects a package install.
      location = (String)p.get("Location");
      
      if (DeploymentActivator.LOG_DEBUG) DeploymentActivator.debug(NLS.fmt("Install single bundle with location {0}", location), null);
      
      return installSingleBundle(is, location);
    }
  }//installDeploymentPackage0
  
  /**
   * Checks whether a comma separated list contains the given value.
   */
  private boolean contains(String source, String toFind) {
    // Delimiters are not returned and tokens are not trimmed, so "a, b" contains "a" but not "b",
    // and an empty source contains nothing.
    StringTokenizer tok = new StringTokenizer(source, ",", false);
    
    while (tok.hasMoreTokens()) {
      if (tok.nextToken().equals(toFind)) {
        return true;
      }
    }
    
    return false;
  }

  /**
   * @return all deployment packages installed in the system.
   */
  public DeploymentPackage[] listDeploymentPackages() {
    // Same wrapping as install, but with no DeploymentException: a checked failure is logged at
    // debug level and null is returned.
    if (DeploymentActivator.security) {
      try {
        return (DeploymentPackage[]) PrivilegedRunnerEx.doPrivileged(this, null, CMD_LIST_DEPLOYMENT_PACKAGES, getACC(), null, null, null);
      } catch (RuntimeException e) {
        throw e;
      } catch (Exception e) {
        DeploymentActivator.debug(e.getLocalizedMessage(), e);
        return null;
      }
    }
    try {
      return (DeploymentPackage[]) dispatchPrivileged(CMD_LIST_DEPLOYMENT_PACKAGES, getACC(), null, null, null);
    } catch (RuntimeException e) {
      throw e;
    } catch (Exception e) {
      DeploymentActivator.debug(e.getLocalizedMessage(), e);
      return null;
    }
  }

  // intersession privileged method
  public DeploymentPackage[] listDeploymentPackages0(Object context) {
    // The unfiltered listing is the filtered call with a null properties dictionary.
    return dpManager.listDeploymentPackages(null, context);
  }

  public DeploymentPackage[] listDeploymentPackages(Dictionary properties) {
    if (DeploymentActivator.security) {
      try {
        // The filter dictionary travels as arg1 and is handed to listDeploymentPackages0 with the
        // context.
        return (DeploymentPackage[]) PrivilegedRunnerEx.doPrivileged(this, null, CMD_LIST_DEPLOYMENT_PACKAGES_DICTIONARY, getACC(), properties, null, null);
      } catch (RuntimeException e) {
        throw e;
      } catch (Exception e) {
        DeploymentActivator.debug(e.getLocalizedMessage(), e);
        return null;
      }
    }
    try {
      return (DeploymentPackage[]) dispatchPrivileged(CMD_LIST_DEPLOYMENT_PACKAGES_DICTIONARY, getACC(), properties, null, null);
    } catch (RuntimeException e) {
      throw e;
    } catch (Exception e) {
      DeploymentActivator.debug(e.getLocalizedMessage(), e);
      return null;
    }
  }
  
  // intersession privileged
  public DeploymentPackage[] listDeploymentPackages0(Dictionary properties, Object context) {
    return dpManager.listDeploymentPackages(properties, context);
  }  //listDeploymentPackages0

  /**
   * Lookups a deployment package with this name in the repository, wraps and returns it, returning null 
   * if not found
   * @param name
   * @return deployment package with this name
   */
  public DeploymentPackage getDeploymentPackage(String name) {
    if (DeploymentActivator.security) {
      try {
        // The one-argument lookup passes Boolean.FALSE as the includeBundlePackages flag of
        // getDeploymentPackage0.
        return (DeploymentPackage) PrivilegedRunnerEx.doPrivileged(this, null, CMD_GET_DEPLOYMENT_PACKAGE_NAME, getACC(), name, Boolean.FALSE, null);
      } catch (RuntimeException e) {
        throw e;
      } catch (Exception e) {
        DeploymentActivator.debug(e.getLocalizedMessage(), e);
        return null;
      }
    }
    try {
      return (DeploymentPackage) dispatchPrivileged(CMD_GET_DEPLOYMENT_PACKAGE_NAME, getACC(), name, Boolean.FALSE, null);
    } catch (RuntimeException e) {
      throw e;
    } catch (Exception e) {
      DeploymentActivator.debug(e.getLocalizedMessage(), e);
      return null;
    }
  }

   public DeploymentPackage getDeploymentPackage(String name, boolean includeBundlePackages) {
     if (DeploymentActivator.security) {
       try {
         // The flag is boxed because dispatchPrivileged takes Object arguments and unboxes arg2
         // for this command.
         return (DeploymentPackage) PrivilegedRunnerEx.doPrivileged(this, null, CMD_GET_DEPLOYMENT_PACKAGE_NAME, 
             getACC(), name, includeBundlePackages ? Boolean.TRUE : Boolean.FALSE, null);
       } catch (RuntimeException e) {
         throw e;
       } catch (Exception e) {
         DeploymentActivator.debug(e.getLocalizedMessage(), e);
         return null;
       }
     }
     try {
       return (DeploymentPackage) dispatchPrivileged(CMD_GET_DEPLOYMENT_PACKAGE_NAME, 
           getACC(), name, includeBundlePackages ? Boolean.TRUE : Boolean.FALSE, null);
     } catch (RuntimeException e) {
       throw e;
     } catch (Exception e) {
       DeploymentActivator.debug(e.getLocalizedMessage(), e);
       return null;
     }   
  }

   // intersession privileged method
  public DeploymentPackage getDeploymentPackage0(String name, boolean includeBundlePackages, Object context) {
    return dpManager.getDeploymentPackage(name, includeBundlePackages, context);
  }

  public DeploymentPackage getDeploymentPackage(Bundle b) {
    if (DeploymentActivator.security) {
      try {
        // Unlike the other calls, no access control context is taken: null is passed, and
        // getDeploymentPackage0 for a bundle takes no context.
        return (DeploymentPackage) PrivilegedRunnerEx.doPrivileged(this, null, CMD_GET_DEPLOYMENT_PACKAGE_BUNDLE, null, b, null, null);
      } catch (RuntimeException e) {
        throw e;
      } catch (Exception e) {
        DeploymentActivator.debug(e.getLocalizedMessage(), e);
        return null;
      }
    }
    try {
      return (DeploymentPackage) dispatchPrivileged(CMD_GET_DEPLOYMENT_PACKAGE_BUNDLE, null, b, null, null);
    } catch (RuntimeException e) {
      throw e;
    } catch (Exception e) {
      DeploymentActivator.debug(e.getLocalizedMessage(), e);
      return null;
    }
  }
  
  public DeploymentPackage getDeploymentPackage0(Bundle b) {
    return dpManager.getDeploymentPackage(b);
  }
 
  /**
   * Notifies the active session that cancel is called.
   * 
   * @return true if the cancellation operation was requested successfully,
   * otherwise false
   */
  public boolean cancel() {
    if (DeploymentActivator.security) {
      try {
        // A checked failure is logged at debug level and reported as false.
        return ((Boolean) PrivilegedRunnerEx.doPrivileged(this, null, CMD_CANCEL, getACC(), null, null, null)).booleanValue();
      } catch (RuntimeException e) {
        throw e;
      } catch (Exception e) {
        DeploymentActivator.debug(e.getLocalizedMessage(), e);
        return false;
      }
    }
    try {
      return ((Boolean) dispatchPrivileged(CMD_CANCEL, getACC(), null, null, null)).booleanValue();
    } catch (RuntimeException e) {
      throw e;
    } catch (Exception e) {
      DeploymentActivator.debug(e.getLocalizedMessage(), e);
      return false;
    }
  }
  
  // intersession privileged method
  public Boolean cancel0(Object context) {
    // FALSE only when no session is open. Once a session exists the result is TRUE even when
    // session.cancel throws, because that DeploymentException is only logged; the permission check
    // can still throw.
    if (session == null) return Boolean.FALSE;//no session to cancel
    
    if (DeploymentActivator.LOG_DEBUG) DeploymentActivator.debug("Cancelling session.", null);
    
    DeploymentPackageImpl dp = null;
    if (session.getDeploymentAction() == 2)
      dp = (DeploymentPackageImpl)session.getTargetDeploymentPackage();
    else dp = (DeploymentPackageImpl)session.getSourceDeploymentPackage();
    Utility.checkDeploymentAdminPermission(dp.getName(), "cancel", context);
    try {
      this.session.cancel();
    } catch (DeploymentException exc) {
      DeploymentActivator.error("Error while cancelling!", exc);
    }
    return Boolean.TRUE;
  }

  /**
   * Runs a non-forced uninstall session and removes the package from the manager only after it
   * succeeds. Any throwable is logged, reported in a failed complete event and rethrown, wrapped
   * with code 463 unless it already is a DeploymentException.
   */
  void uninstall(DeploymentPackageImpl targetDP) 
  throws DeploymentException {
    if (DeploymentActivator.LOG_DEBUG) DeploymentActivator.debug(NLS.fmt("Uninstall deployment package with name {0}", targetDP.getName()), null);
    
    // A busy timeout is thrown before the uninstall event is sent, so no complete event follows
    // it.
    isWorking();
    Event sentEvent = eventSender.sendUninstallEvent(targetDP.getName(), targetDP);
    try {
      long currentTime = DeploymentActivator.LOG_DEBUG ? Time.getTick() : 0;
    
      this.session = createUninstallSession(targetDP);

      session.uninstall(false);
    
      eventSender.sendCompleteEvent(true, false, targetDP, sentEvent);
      // The package is removed from the manager only after a successful uninstall; the forced
      // variant removes it in all cases once it gets past the busy check.
      dpManager.removeDeploymentPackage(targetDP);
      if (DeploymentActivator.LOG_DEBUG) DeploymentActivator.measure(NLS.fmt("Deployment package uninstalled successfully for {0}", 
          new Long(Time.getTick() - currentTime).toString()));
    } catch (Throwable exc) {
      DeploymentActivator.error(NLS.fmt("Error uninstalling deployment package with name: {0}", targetDP.getName()), exc);
      eventSender.sendCompleteEvent(false, false, targetDP, sentEvent);
      if (exc instanceof DeploymentException) throw ((DeploymentException)exc);
      else throw new DeploymentException(463, "Uninstall error", exc);
    } finally {
      // Any throwable from marking the source stale is only logged, so clearSession always runs.
      try {
        ((DeploymentPackageImpl)session.getSourceDeploymentPackage()).setStale0(true);
      } catch (Throwable ex) {
        if (DeploymentActivator.LOG_DEBUG) DeploymentActivator.debug("Error setting bundle package as Stale", ex);
      }
      clearSession();
    }
  }

  /**
   * Reports each failure through a failed complete event and a false result instead of throwing;
   * true means the forced session finished.
   */
  boolean uninstallForced(DeploymentPackageImpl targetDP) { 
    if (DeploymentActivator.LOG_DEBUG) DeploymentActivator.debug(NLS.fmt("Uninstall deployment package with name {0}", targetDP.getName()), null);
    
    Event sentEvent = null;
    // A timeout here makes the forced uninstall return false and leaves the other session untouched.
    try {
      isWorking();
    } catch (DeploymentException exc) {
      DeploymentActivator.error(NLS.fmt("Error uninstalling deployment package with name: {0}", targetDP.getName()), exc);
      // sentEvent is still null here, so this failed complete event has no start event to refer
      // to.
      eventSender.sendCompleteEvent(false, false, targetDP, sentEvent);
      return false;
    }
    try {
      sentEvent = eventSender.sendUninstallEvent(targetDP.getName(), targetDP);
      long currentTime = DeploymentActivator.LOG_DEBUG ? Time.getTick() : 0;
    
      this.session = createUninstallSession(targetDP);
      session.uninstall(true);
    
      eventSender.sendCompleteEvent(true, false, targetDP, sentEvent);
      if (DeploymentActivator.LOG_DEBUG) DeploymentActivator.measure(NLS.fmt("Deployment package uninstalled successfully for {0}", 
          new Long(Time.getTick() - currentTime).toString()));
    } catch (Throwable exc) {
        DeploymentActivator.error(NLS.fmt("Error uninstalling deployment package with name: {0}", targetDP.getName()), exc);
        eventSender.sendCompleteEvent(false, false, targetDP, sentEvent);
        return false;
    } finally {
      // Marks both packages of the session stale, where the non-forced uninstall marks only the
      // source.
      try {
        ((DeploymentPackageImpl)session.getSourceDeploymentPackage()).setStale0(true);
        ((DeploymentPackageImpl)session.getTargetDeploymentPackage()).setStale0(true);
      } catch (Exception ex) {
        if (DeploymentActivator.LOG_DEBUG) DeploymentActivator.debug("Error setting bundle package as Stale", ex);
      }
      dpManager.removeDeploymentPackage(targetDP);
      clearSession();
    }
    return true;
  }
    
  /**
   * @param newDP never null
   * @param oldDP could be null in case of first install
   */
  private DeploymentSessionImpl createInstallUpdateSession(DeploymentPackageImpl newDP, 
      DeploymentPackageImpl oldDP, String folderName) {
    // The thread pool manager is optional, and null is passed to the session when none is
    // registered. For a first install, a stale package built without a manifest stands in as the
    // target, so the session always has both packages.
    ThreadPoolManager thpm = null;
    ServiceReference thpRef = bc.getServiceReference(ThreadPoolManager.class.getName());
    if (thpRef != null)
      thpm = (ThreadPoolManager)bc.getService(thpRef);

    if (null == oldDP) {
      oldDP = new DeploymentPackageImpl(bc, dpManager, this);
      oldDP.setStale(true);
    }
    
    return new DeploymentSessionImpl(bc, oldDP, 
        newDP, this, folderName, thpm, eventSender, dpManager, crashManager, packageAdminTracker, resourceProcessorsTracker, fwAccessTracker);
  }

  /* Checks whether the version of the target deployment package lies in the version range of the fix pack.
   */
  private boolean checkVersion(String fixPack, Version version) {
    boolean ret = false;
    
    fixPack = fixPack.trim();
    // Only a range starting with '[' or '(' is accepted. Anything else returns
    // false, which the caller reports as a non-fitting range.
    char first = fixPack.charAt(0);
    if (('[' == first) || ('(' == first)) {//a valid startsymbol for a range
      int ind = fixPack.indexOf(",");
      // The IllegalArgumentException thrown here reaches the install catch and is wrapped as a
      // DeploymentException with code 463.
      if (ind < 0) throw new IllegalArgumentException("Fix pack versions are not specified correctly.");
      char last = fixPack.charAt(fixPack.length() - 1);
      if (((']' != last) && (')' != last))) throw new IllegalArgumentException();
      // The bounds are the text between the first character and the first comma, and between that
      // comma and the last character. Example: "(1.0,2.0]" gives 1.0 and 2.0, so version 1.0.0 is
      // rejected and 2.0.0 accepted.
      Version minVersion = new Version(fixPack.substring(1, ind));
      Version maxVersion = new Version(fixPack.substring(ind + 1, fixPack.length() - 1));
      // '[' and ']' include their end, '(' and ')' exclude it. So "[1.0,2.0)"
      // rejects version 2.0.0.
      ret = (('[' == first) ? version.compareTo(minVersion) >= 0 : version.compareTo(minVersion) > 0)
          && ((']' == last) ? version.compareTo(maxVersion) <= 0 : version.compareTo(maxVersion) < 0);
    }
    
    return ret;
  }
  
  /**
   * @param targetDP cannot be null
   */
  private DeploymentSessionImpl createUninstallSession(DeploymentPackageImpl targetDP) {
    // The package is looked up again by name, and a session is built only when that lookup yields
    // a DeploymentPackageImpl, with targetDP as target and a stale placeholder as source.
    // Otherwise the RuntimeException is thrown, which both uninstall methods catch.
    if (DeploymentActivator.LOG_DEBUG) DeploymentActivator.debug(NLS.fmt("Creating uninstall session for {0}", targetDP.getName()), null);
    
    DeploymentPackageImpl srcDP = new DeploymentPackageImpl(bc, dpManager, this);
    srcDP.setStale(true);

    DeploymentPackage dp = null;
    dp = this.getDeploymentPackage(targetDP.getName());
    if ((null != dp) && (dp instanceof DeploymentPackageImpl)) {
      
      ServiceReference thpRef = bc.getServiceReference(ThreadPoolManager.class.getName());
      ThreadPoolManager thpm = (thpRef != null) ? (ThreadPoolManager)bc.getService(thpRef) : null;
      return new DeploymentSessionImpl(bc, targetDP, srcDP, this, null, thpm, eventSender, dpManager, crashManager, packageAdminTracker, resourceProcessorsTracker, fwAccessTracker);
    } else {
      throw new RuntimeException("Deployment package is not installed in DeploymentAdmin!");
    }
  }

  /**
   * Takes the busy flag, then installs through a registered install customizer if there is one.
   * Without one, it updates the bundle with the same location or installs a new bundle, then
   * records the bundle and starts it on a worker thread.
   */
  public DeploymentPackage installSingleBundle(InputStream is, String location) throws DeploymentException {
    Bundle b = null;
    BundleDeploymentPackageImpl bdp = null;

    // Validation throws before the busy flag is taken, so nothing needs releasing on that path.
    if ((null == is) || (null == location) || (location.length() == 0)) {
      throw new IllegalArgumentException("Null or empty parameters passed.");
    }

    this.isWorking();
    
    try {
      if (DeploymentActivator.LOG_DEBUG) DeploymentActivator.debug(NLS.fmt("Installing Bundle: {0}", location), 
          (DeploymentActivator.LOG_DEBUG_STACKS) ? new Exception("InstallBundleStack") : null);

      InstallCustomizer ic = InstallCustomizerManager.getInstallCustomizer();
      if (null == ic) {
        Bundle[] bundles = bc.getBundles();
        Bundle bundleToUpdate = null;
  
        // Locations are compared exactly, and the first match is updated in place.
        for (int i = 0; i < bundles.length; i++) {
          if (bundles[i].getLocation().equals(location)) {
            bundleToUpdate = bundles[i];
  
            break;
          }
        }
  
        if (null != bundleToUpdate) {
          b = updateBundle(bundleToUpdate, is);
        } else {
          b = installBundle(location, is);
        }
      } else {
        b = ic.performBundleInstall(is, location);
      }

      dpManager.addBundle(b);

      bdp = dpManager.getBundleDeploymentPackage(b, bc);

      // A start failure, including the WAIT_TIME timeout, only clears the started flag and logs a
      // warning, so the install still returns the bundle package.
      if (b.getState() != Bundle.ACTIVE) {
        try {
          // action 1 starts the bundle
          Execute execute = new Execute(1, b, null, null);
          
          synchronized (execute) {
            executeThread(execute, THREAD_NAME);
            execute.waitForCompletion(WAIT_TIME);
          }

          // done stays false when the wait ends before the worker finishes, and that case becomes
          // a CODE_TIMEOUT exception.
          if (!execute.done) {
            throw new DeploymentException(DeploymentException.CODE_TIMEOUT,
                NLS.fmt("Start of bundle did not finish for {0} ms.", Integer.toString(WAIT_TIME)));
          }

          // An exception kept by the worker is rethrown here so the catch below handles it like
          // the timeout.
          if (execute.getException() != null) {
            throw execute.getException();
          }

          bdp.setBundlesSuccessfullyStarted(true);
        } catch (Exception ex) {
          bdp.setBundlesSuccessfullyStarted(false);
          DeploymentActivator.warning("Error starting Deployment bundle! DeploymentException is not thrown" +
              " but a warning is logged!", ex);
        }
      } else {
        bdp.setBundlesSuccessfullyStarted(true);
      }

      if (DeploymentActivator.LOG_DEBUG) DeploymentActivator.debug(NLS.fmt("Installed BundlePackage: {0}", bdp.getName()), null);
    } catch (Exception exc) {
      // A DeploymentException passes through unchanged; anything else is logged and wrapped with
      // code 463.
      if (exc instanceof DeploymentException) {
        throw (DeploymentException)exc;
      } else {
        DeploymentActivator.error(NLS.fmt("Error while installing bundle with location : {0}", location), exc);
        throw new DeploymentException(463,
            NLS.fmt("Error while installing bundle with location : {0}", location), exc);
      }
    } finally {
      // Releases the busy flag taken above, and the caller's stream is closed on every path.
      clearSession();
      try {
        is.close();
      } catch (Exception ex) {
        DeploymentActivator.debug("Error closing stream", ex);
      }
    }
    return bdp;
  }

  private Bundle installBundle(String location, InputStream is) throws BundleException {
   return bc.installBundle(location, is);
  }

  private Bundle updateBundle(Bundle b, InputStream is) throws BundleException {
    b.update(is);
    return b;
  }

  /**
   * Each resource and bundle entry of the fix-pack that is marked missing must exist by name in
   * the target, or a DeploymentException with the matching missing code is thrown. Resources are
   * checked before bundles, and entries not marked missing are skipped.
   */
  private void checkForMissing(DeploymentPackageImpl targetPackage, DeploymentPackageImpl sourcePackage)
      throws DeploymentException {
    if (null == targetPackage) return;
    Enumeration resEntries = sourcePackage.getResourceEntriesEnumeration();

    while (resEntries.hasMoreElements()) {
      ResourceEntry re = (ResourceEntry)resEntries.nextElement(); 

      if (re.isMissing()) {
        if (!targetPackage.containsResource(re.getName())) {
          throw new DeploymentException(DeploymentException.CODE_MISSING_RESOURCE, 
              NLS.fmt("Resource {0} in the Target Deployment Package is missing!", re.getName()));
        }
      }
    }

    Enumeration bEntries = sourcePackage.getBundleEntriesEnumeration();

    while (bEntries.hasMoreElements()) {
      BundleEntry be = (BundleEntry)bEntries.nextElement(); 

      if (be.isMissing()) {
        if (!targetPackage.containsBundle(be.getName())) {
          throw new DeploymentException(DeploymentException.CODE_MISSING_BUNDLE, 
              NLS.fmt("Bundle {0} in the Target Deployment Package is missing!", be.getName()));
        }
      }
    }
  }
    
  protected void unget() {
    
  }
  
  public String[][] getSigners(DeploymentPackage dp) {
    if (DeploymentActivator.security) {
      try {
        // A checked failure is logged at debug level and yields null.
        return (String[][]) PrivilegedRunnerEx.doPrivileged(this, null, CMD_GET_SIGNERS, getACC(), dp, null, null);
      } catch (RuntimeException e) {
        throw e;
      } catch (Exception e) {
        DeploymentActivator.debug(e.getLocalizedMessage(), e);
        return (String[][])null;
      }
    }
    try {
      return (String[][]) dispatchPrivileged(CMD_GET_SIGNERS, getACC(), dp, null, null);
    } catch (RuntimeException e) {
      throw e;
    } catch (Exception e) {
      DeploymentActivator.debug(e.getLocalizedMessage(), e);
      return (String[][])null;
    }
  }
  
  // intersession privileged
  public String[][] getSigners0(DeploymentPackage dp, Object context) {
    // Signers come only from this implementation's packages; any other DeploymentPackage, or null,
    // yields null.
    if (dp instanceof DeploymentPackageImpl) {
      return ((DeploymentPackageImpl)dp).getSigners();
    }
    return (String[][])null;
  }  //getSigners0
  
  /**
   * Waits in steps of 200 ms until the flag clears or sessionTimeout passes, and can be woken
   * early by clearSession's notify; it then throws CODE_TIMEOUT or sets the flag. With the default
   * 5000 ms and a session that never ends, about 25 waits pass before the throw.
   */
  synchronized void isWorking() throws DeploymentException {
    if (isWorking) {//wait for the running session to finish
      long start = Time.getTick();
      try {
        do {
          wait(200);
        } while (isWorking && ((Time.getTick() - start) < sessionTimeout));
      } catch (InterruptedException ie) {
      }
      if (isWorking)
        throw new DeploymentException(DeploymentException.CODE_TIMEOUT,
            NLS.fmt("The session was not created for {0} ms.", "" + sessionTimeout));
    }
    isWorking = true;
  }

  /**
   * Returns an empty vector rather than null in three cases: when the current session is
   * installing or updating the single given bundle, matched by symbolic name; when the manager
   * returns null; or when anything throws. Otherwise it returns the manager's system bundle
   * entries.
   */
  synchronized Vector getSingleBundles(Bundle[] bundles) {
    Vector res = null;;

    try {
      if (null != session && bundles.length == 1) {
        BundleEntry be = session.getInstallUpdateBundleEntry();
        if (null != be) {
          if (be.getSymbName().equals(bundles[0].getSymbolicName()))
            //the bundle is being updated/installed by the current session
            return new Vector();
        }
      }
      res = dpManager.getSystemBundleEntries(bundles);
    } catch (Throwable t) {}
    return (res == null) ? new Vector() : res;
  }
  
  /**
   * Releases what isWorking acquired. It runs synchronized on this instance, as wait and notify
   * require, and notify wakes one thread waiting in isWorking.
   */
  private synchronized void clearSession() {
    if (DeploymentActivator.LOG_DEBUG) {
      DeploymentActivator.debug("Clear session ", null);
    }
    session = null;
    isWorking = false;
    notify();
  }
  
  /**
   * Bundle events are stopped before the manager closes, then any busy state is released and the
   * database is returned to its manager.
   */
  void close() {
    bc.removeBundleListener(dpManager);

    dpManager.close();
    clearSession();
    cleanDB();
  }
  
  /**
   * Fetches the custom database under DB_ALIAS and caches it, reusing the cached one while it is
   * open and fetching again once it is closed. Returns null, after logging, when the DBManager
   * service is missing or getCustomDB fails.
   */
  DB getDeploymentAdminDB() {
    if (null != deploymentAdminDB && !deploymentAdminDB.isClosed()) return deploymentAdminDB;

    DBManager dbManager = (DBManager) dbManagerTracker.getService();
    if (null == dbManager) {
      DeploymentActivator.error("DBManager service is not available!", null);
      return null;
    }
    try {
      deploymentAdminDB = dbManager.getCustomDB(DB_ALIAS);
    } catch (IOException ioe) {
      DeploymentActivator.error(NLS.fmt("Cannot retrieve the custom db: {0}", DB_ALIAS), ioe);
      return null;
    }

    return deploymentAdminDB;
  }

  private DB deploymentAdminDB;
  
  /**
   * Ungets only an open database, and only while the manager is available. The cached reference is
   * dropped in every case, so a later getDeploymentAdminDB fetches it again.
   */
  private void cleanDB() {
    if (null != deploymentAdminDB && !deploymentAdminDB.isClosed()) {
      DBManager dbManager = (DBManager) dbManagerTracker.getService();
      if (null != dbManager) {
        try {
          dbManager.ungetCustomDB(deploymentAdminDB);
        } catch (IOException ioe) {
          DeploymentActivator.error("Cannot unget Deployment Admin database", ioe);
        }
      }
    }
    deploymentAdminDB = null;
  }
    
  /**
   * Executes the runnable through the thread pool manager if one is available,
   * otherwise in a new thread.
   * @param r the runnable to execute
   * @param name the name of the thread to execute the runnable
   */
  private void executeThread(Runnable r, String name) {
    ServiceReference thpRef = bc.getServiceReference(ThreadPoolManager.class.getName());
    ThreadPoolManager thpm = (thpRef != null) ? (ThreadPoolManager)bc.getService(thpRef) : null;
    if (thpm == null) {
      // Requests a stack of 60 * 1024 = 61440 bytes, which the JVM may treat only as a hint.
      new Thread(null, r, name, 60 * 1024).start();
    } else {
      thpm.execute(r, name);
    }    
  }//executeThread

  /* ----- intersession related stuff ----- */

  // intersession dispatcher method
  public Object dispatchPrivileged(int type, Object context, Object arg1, Object arg2, Object arg3) 
      throws Exception {
    // Arguments are cast per command; for the name lookup, arg2 must be a non-null Boolean.
    // context is the value from getACC, which is null when security is off.
    switch (type) {
    case CMD_INSTALL_DEPLOYMENT_PACKAGE: 
      return installDeploymentPackage0((InputStream)arg1, (Dictionary)arg2, context);
    case CMD_LIST_DEPLOYMENT_PACKAGES: 
      return listDeploymentPackages0(context);

    case CMD_GET_DEPLOYMENT_PACKAGE_BUNDLE: 
      return getDeploymentPackage0((Bundle)arg1);

    case CMD_GET_DEPLOYMENT_PACKAGE_NAME: 
      return getDeploymentPackage0((String)arg1, ((Boolean)arg2).booleanValue(), context);

    case CMD_LIST_DEPLOYMENT_PACKAGES_DICTIONARY:
      return listDeploymentPackages0((Dictionary)arg1, context);
    case CMD_CANCEL:
      return cancel0(context);
    case CMD_GET_SIGNERS:
      return getSigners0((DeploymentPackage)arg1, context);
    default:
    }
    return null;    
  }
  
  // helper, which gets the ACC according to the security policy
  private Object getACC() {
    // When security is off, null is returned, so the methods ending in 0 receive a null context.
    if (DeploymentActivator.security) {
      return AccessController.getContext();
    }
    return null;
  }

  /**
   * Non-null only while a deployment package install runs in installDeploymentPackage0.
   */
  public Dictionary getCurrentInstallProperties() {
    return installProps;
  }
  
}
