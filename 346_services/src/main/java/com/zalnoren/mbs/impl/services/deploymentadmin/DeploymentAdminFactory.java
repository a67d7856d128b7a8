/*
 * Builds, on the first getService call, service trackers and direct references for the services
 * the deployment admin depends on, then creates one DeploymentAdminImpl that later calls return
 * until close. Setup runs under a static lock shared with getTransactionManager, so the static
 * transaction tracker can be read without a factory instance. close tears down the same objects,
 * cancelling a running deployment first when isWorking throws, and resets each field to null so a
 * later getService builds them again.
 */
package com.zalnoren.mbs.impl.services.deploymentadmin;

import com.zalnoren.mbs.framework.access.FrameworkAccess;
import com.zalnoren.mbs.framework.certmanager.CertificateManager;
import com.zalnoren.mbs.services.db.DBManager;
import com.zalnoren.mbs.services.deploymentadmin.DeploymentEventHandler;
import com.zalnoren.mbs.services.transaction.TransactionManager;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceFactory;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.condpermadmin.ConditionalPermissionAdmin;
import org.osgi.service.deploymentadmin.DeploymentException;
import org.osgi.service.deploymentadmin.spi.ResourceProcessor;
import org.osgi.service.event.EventAdmin;
import org.osgi.service.packageadmin.PackageAdmin;
import org.osgi.util.tracker.ServiceTracker;

/**
 * ServiceFactory providing the shared DeploymentAdmin service instance.
 */
public class DeploymentAdminFactory implements ServiceFactory {
	private BundleContext bc;
	private ServiceTracker rpTracker;
	/**
	 * Static and shared by every factory instance: the first getService creates it, and the first
	 * close closes it.
	 */
	private static ServiceTracker transactionTracker;
	private ServiceTracker packageAdminTracker;
	private ServiceTracker eventAdminTracker;
	private ServiceTracker dbManagerTracker;
	private ServiceTracker deploymentEventHandlerTracker;
	private ServiceTracker fwAccessTracker;
	/**
	 * The certificate manager and conditional permission admin are fetched once rather than
	 * tracked; if a service is absent on a call, its reference stays null and the lookup is tried
	 * again on the next getService.
	 */
	private ServiceReference certManagerRef;
	private CertificateManager certManager;
	private ServiceReference condPerAdminRef;
	private ConditionalPermissionAdmin condPerAdmin;
	
	/**
	 * One instance is handed to every requesting bundle.
	 */
	private DeploymentAdminImpl defaultDA;
	
	/* Guards the lazily created trackers and the shared transaction tracker. */
	private static Object factoryLock = new Object(); 
	
	public DeploymentAdminFactory(BundleContext context) {
		bc = context;
	}

	/* (non-Javadoc)
	 * @see org.osgi.framework.ServiceFactory#getService(org.osgi.framework.Bundle, org.osgi.framework.ServiceRegistration)
	 */
	public Object getService(Bundle b, ServiceRegistration sReg) {
		try {
			// Creating everything under the lock keeps concurrent first calls from opening
			// duplicate trackers or building two admin instances.
			synchronized (factoryLock) {
				if (packageAdminTracker == null) {
					packageAdminTracker = new ServiceTracker(bc, PackageAdmin.class.getName(), null);
					packageAdminTracker.open();
				}
				if (eventAdminTracker == null) {
					eventAdminTracker = new ServiceTracker(bc, EventAdmin.class.getName(), null);
					eventAdminTracker.open();
				}
				if (deploymentEventHandlerTracker == null) {
					deploymentEventHandlerTracker = new ServiceTracker(bc, DeploymentEventHandler.class.getName(), null);
					deploymentEventHandlerTracker.open();
				}
				if (rpTracker == null) {
					rpTracker = new ServiceTracker(bc, ResourceProcessor.class.getName(), null);
					rpTracker.open();
				}
				if (transactionTracker == null) {
					initTransactionTracker();
				}
				if (dbManagerTracker == null) {
					dbManagerTracker = new ServiceTracker(bc, DBManager.class.getName(), null);
					dbManagerTracker.open();
				}
				if (fwAccessTracker == null) {
					fwAccessTracker = new ServiceTracker(bc, FrameworkAccess.class.getName(), null);
					fwAccessTracker.open();
				}
				if (certManagerRef == null) {
					certManagerRef = bc.getServiceReference(CertificateManager.class.getName());
					if (certManagerRef != null) {
						certManager = (CertificateManager) bc.getService(certManagerRef);
					}
				}
				if (condPerAdminRef == null) {
					condPerAdminRef = bc.getServiceReference(ConditionalPermissionAdmin.class.getName());
					if (condPerAdminRef != null) {
						condPerAdmin = (ConditionalPermissionAdmin) bc.getService(condPerAdminRef);
					}
				}
				
				// The trackers are already open here; certManager and condPerAdmin may still be
				// null if those services were not registered.
				if (defaultDA == null) {
					defaultDA = new DeploymentAdminImpl(bc, 
							deploymentEventHandlerTracker, dbManagerTracker, packageAdminTracker, rpTracker, eventAdminTracker,
							fwAccessTracker, certManager, condPerAdmin);
				}
			}
			return defaultDA;
			
		} catch (Throwable t) {
			DeploymentActivator.error("Error occured while getting Deployment Admin Service.", t);
			return null; 
		}
	}

	/* (non-Javadoc)
	 * @see org.osgi.framework.ServiceFactory#ungetService(org.osgi.framework.Bundle, org.osgi.framework.ServiceRegistration, java.lang.Object)
	 */
	public void ungetService(Bundle b, ServiceRegistration sReg, Object o) {
		// Only the per-bundle release is delegated; the shared instance itself stays alive until
		// close.
		DeploymentAdminImpl daImpl = (DeploymentAdminImpl) o;
		daImpl.unget();
	}
	
	void close() {
		if (defaultDA != null) {
			try {
				// isWorking reports a running deployment by throwing, so cancel runs only then,
				// and a failing cancel is swallowed so the rest of the teardown still happens.
				defaultDA.isWorking();
			} catch (DeploymentException e) {
				// will do the cancel only if there's been an exception
				try {
					defaultDA.cancel();
				} catch (Throwable t) {
					// ignore it
				}
			}
			defaultDA.close();
			// Cleared so that a later getService creates a fresh admin instead of returning the
			// closed one.
			defaultDA = null;
		}
		if (packageAdminTracker != null) {
			packageAdminTracker.close();
			packageAdminTracker = null;
		}
		if (eventAdminTracker != null) {
			eventAdminTracker.close();
			eventAdminTracker = null;
		}
		if (deploymentEventHandlerTracker != null) {
			deploymentEventHandlerTracker.close();
			deploymentEventHandlerTracker = null;
		}
		if (transactionTracker != null) {
			transactionTracker.close();
			transactionTracker = null;
		}
		if (rpTracker != null) {
			rpTracker.close();
			rpTracker = null;
		}
		if (fwAccessTracker != null) {
			fwAccessTracker.close();
			fwAccessTracker = null;
		}
		if (certManagerRef != null) {
			// These two references came from bc.getService, so they are released with
			// ungetService, unlike the trackers, which are closed.
			bc.ungetService(certManagerRef);
			certManagerRef = null;
			certManager = null;
		}
		if (dbManagerTracker != null) {
			dbManagerTracker.close();
			dbManagerTracker = null;
		}
		if (condPerAdminRef != null) {
			bc.ungetService(condPerAdminRef);
			condPerAdminRef = null;
			condPerAdmin = null;
		}
	}
	
	public static TransactionManager getTransactionManager() {
		synchronized (factoryLock) {
			// Returns null before the first getService, after close, and also when the tracker
			// currently holds no TransactionManager.
			if (transactionTracker == null){
				return null;
			} else {
				/* send back the TransactionManager */
				return ((TransactionManager) transactionTracker.getService());
			}
		}
	}
	
	private void initTransactionTracker() { 
		// Only reached from getService while factoryLock is held.
		transactionTracker = new ServiceTracker(bc, TransactionManager.class.getName(), null);
		transactionTracker.open();
	}
}
