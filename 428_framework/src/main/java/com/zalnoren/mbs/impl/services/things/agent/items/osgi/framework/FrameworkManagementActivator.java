/*
 * Wires the framework management functional item into the OSGi runtime as an immediately activated
 * component. On activation it adapts the system bundle to the framework's start level service,
 * builds a FrameworkManagementImpl from it and registers that item with the injected admin SPI. On
 * deactivation it unregisters the item and drops the reference, so activation must come before
 * deactivation. Both paths run inside a privileged block when a security manager was present at
 * class load.
 */
package com.zalnoren.mbs.impl.services.things.agent.items.osgi.framework;

import com.zalnoren.mbs.services.fim.spi.FunctionalItemAdminSpi;

import java.security.AccessController;
import java.security.PrivilegedAction;

import org.osgi.framework.BundleContext;
import org.osgi.framework.startlevel.FrameworkStartLevel;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The activator of the Framework Management functional item.
 *
 */
@Component(name = "FrameworkManagement", immediate = true)
public class FrameworkManagementActivator {

	private static final Logger LOGGER = LoggerFactory.getLogger(FrameworkManagementActivator.class);
	/**
	 * Read once when the class loads, so a security manager installed afterwards does not cause
	 * start or stop to use doPrivileged.
	 */
	private static final SecurityManager SECURITY_MANAGER = System.getSecurityManager();

	/**
	 * Injected by declarative services before start runs; volatile so the activation thread sees
	 * the injected value.
	 */
	@Reference
	private volatile FunctionalItemAdminSpi adminSpi;

	private FrameworkManagementImpl frameworkManagement;

	@Activate
	public void start(BundleContext context) {
	  LOGGER.debug("Enabling framework management...");
	  if (SECURITY_MANAGER != null) {
	    AccessController.doPrivileged((PrivilegedAction<Object>) () -> {
	      startSecure(context);
	      return null;
	    });
	  } else {
	    startSecure(context);
	  }
	}

  private void startSecure(BundleContext context) {
    FrameworkStartLevel frameworkStartLevel =
        context.getBundle(0).adapt(FrameworkStartLevel.class);
    frameworkManagement = new FrameworkManagementImpl(frameworkStartLevel);
    // The constructor has already snapshotted both start levels, so the item is complete before it
    // becomes visible through registration.
    frameworkManagement.register(context, adminSpi);

    LOGGER.info("Framework management enabled.");
  }
	
	@Deactivate
	public void stop() {
	  LOGGER.debug("Disabling framework management...");
    if (SECURITY_MANAGER != null) {
      AccessController.doPrivileged((PrivilegedAction<Object>) () -> {
        stopSecure();
        return null;
      });
    } else {
      stopSecure();
    }
	}

  private void stopSecure() {
    // Depends on startSecure having set this field during activation.
    frameworkManagement.unregister();
    frameworkManagement = null;

    LOGGER.info("Framework management disabled.");
  }
}
