/*
 * Registers this OSGi component with the backup admin as a progress monitor and uses backup events
 * to turn a DomoveaFactoryListener service registration on and off. Activation marks the Domovea
 * service not ready, registers the listener, then subscribes to backup progress, and deactivation
 * undoes these steps. The listener registration handle is the only mutable state, and null means
 * no listener is registered.
 */
package com.welvera.domovea.system.application.services.impl;

import com.welvera.domovea.system.application.services.DomoveaFactoryListener;
import com.welvera.domovea.system.application.services.DomoveaService;
import com.welvera.domovea.utils.FIUtils;
import com.zalnoren.mbs.services.backup.BackupAdmin;
import com.zalnoren.mbs.services.backup.BackupStatus;
import com.zalnoren.mbs.services.backup.ProgressMonitor;

import java.util.Map;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An empty service list publishes no interfaces, so backup callbacks reach this object only
 * through the addProgressMonitor call in activate.
 */
@Component(service = {})
public class ProgressMonitorImpl implements ProgressMonitor {

  private Logger logger = LoggerFactory.getLogger(this.getClass());

  private BundleContext bundleContext;
  // Null means no listener is registered, and the start and stop helpers test this, so repeated
  // calls do nothing.
  private ServiceRegistration<DomoveaFactoryListener> factoryListenerSR;

  @Reference BackupAdmin backupAdmin;

  @Activate
  protected void activate(ComponentContext ctxt) {
    logger.debug("ProgressMonitorImpl: activate()");
    // The context must be stored first because the readiness update and the listener registration
    // both use it.
    this.bundleContext = ctxt.getBundleContext();
    updateIsFullyLoadedInDomoveService(false);
    startDomoveaFactoryListener();
    backupAdmin.addProgressMonitor(this);
  }

  @Deactivate
  public void deactivate() {
    logger.debug("ProgressMonitorImpl: deactivate()");
    updateIsFullyLoadedInDomoveService(false);
    backupAdmin.removeProgressMonitor(this);
    stopDomoveaFactoryListener();
  }

  @Override
  public void operationStarted(ServiceReference[] refs, int operation) {
    logger.debug("ProgressMonitorImpl: operationStarted({})", operation);
    if (operation == 79110004) { // this backup operation stops the factory listener
      stopDomoveaFactoryListener();
    }
  }

  @Override
  public void operationFinished() {
    logger.debug("ProgressMonitorImpl: operationFinished()");
    // Runs after any operation, so the listener is registered again only if it was stopped;
    // otherwise the null check skips it.
    startDomoveaFactoryListener();
  }

  @Override
  public void setFinishedProviders(Map finished) {}

  @Override
  public void providerStarted(ServiceReference ref) {}

  @Override
  public void providerFinished(ServiceReference ref, BackupStatus status) {}

  private void startDomoveaFactoryListener() {
    if (factoryListenerSR == null) {
      logger.info("ProgressMonitorImpl: Start DomoveaFactoryListener");
      // The listener receives this monitor as its constructor argument.
      DomoveaFactoryListenerImpl service = new DomoveaFactoryListenerImpl(this);
      factoryListenerSR =
          this.bundleContext.registerService(DomoveaFactoryListener.class, service, null);
    }
  }

  private void stopDomoveaFactoryListener() {
    if (factoryListenerSR != null) {
      logger.info("ProgressMonitorImpl: Stop DomoveaFactoryListener");
      factoryListenerSR.unregister();
      // Clearing the handle lets a later start register a new listener.
      factoryListenerSR = null;
    }
  }

  // Passes the readiness flag to DomoveaService, which is looked up by class through FIUtils with
  // this component's bundle context.
  public void updateIsFullyLoadedInDomoveService(boolean isReady) {
    FIUtils.withServiceByClass(
        DomoveaService.class,
        this.bundleContext,
        service -> {
          service.setIsReady(isReady);
        });
  }
}
