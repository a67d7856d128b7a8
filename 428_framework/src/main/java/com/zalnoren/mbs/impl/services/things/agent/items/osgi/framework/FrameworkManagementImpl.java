/*
 * Exposes the framework start level and the initial bundle start level as a functional item with
 * permission-checked reads and changes. Both values are cached, and a change is announced through
 * propertyChanged with the new and old value before the cache is updated. Writes go through
 * FrameworkStartLevel, inside a privileged block when a security manager is installed. While
 * registered, the item is also a framework listener, so start level changes made anywhere in the
 * framework reach handleStartLevel, which compares the live value with the cache under a lock.
 */
package com.zalnoren.mbs.impl.services.things.agent.items.osgi.framework;

import com.zalnoren.mbs.services.fim.spi.AbstractFunctionalItem;
import com.zalnoren.mbs.services.fim.spi.FunctionalItemAdminSpi;
import com.zalnoren.mbs.services.things.agent.items.osgi.framework.FrameworkManagement;

import java.security.AccessController;
import java.security.PrivilegedAction;

import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkEvent;
import org.osgi.framework.FrameworkListener;
import org.osgi.framework.ServiceRegistration;
import org.osgi.framework.startlevel.FrameworkStartLevel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Framework management Facade API implementation.
 * 
 */
public class FrameworkManagementImpl extends AbstractFunctionalItem
    implements FrameworkManagement, FrameworkListener {

  private static final Logger LOGGER = LoggerFactory.getLogger(FrameworkManagementImpl.class);

  /**
   * Identifier handed to the superclass constructor for this functional item.
   */
  private static final String FRAMEWORK_FI_UID = "things:agent:framework:management";

  /**
   * The framework start level.
   */
  private int startLevel;
  /**
   * Last known initial bundle start level, kept as the old value for change notifications.
   */
  private int initialBundleStartLevel;

  /**
   * Serializes the compare-and-update of startLevel between getStartLevel callers and the
   * framework event thread.
   */
  private final Object lock = new Object();

  private final FrameworkStartLevel frameworkStartLevel;

  public FrameworkManagementImpl(FrameworkStartLevel frameworkStartLevel) {
    super(FRAMEWORK_FI_UID);
    this.frameworkStartLevel = frameworkStartLevel;
    // Snapshot taken at construction; later notifications report changes relative to these values.
    this.startLevel = frameworkStartLevel.getStartLevel();
    this.initialBundleStartLevel = frameworkStartLevel.getInitialBundleStartLevel();
  }

  
  /*
   * (non-Javadoc)
   * @see com.zalnoren.mbs.services.things.agent.items.osgi.framework.FrameworkManagement
   * #getStartLevel()
   */
  public int getStartLevel() {
    checkFIPermission("startLevel", "READ");
    return handleStartLevel();
  }

  /*
   * (non-Javadoc)
   * @see com.zalnoren.mbs.services.things.agent.items.osgi.framework.FrameworkManagement
   * #getInitialBundleStartLevel()
   */
  public int getInitialBundleStartLevel() {
    checkFIPermission("initialBundleStartLevel", "READ");
    // Refreshes the cache from the live value but fires no notification, so a change made outside
    // this class updates the cache silently.
    return initialBundleStartLevel = frameworkStartLevel.getInitialBundleStartLevel();
  }


  /*
   * (non-Javadoc)
   * @see com.zalnoren.mbs.services.things.agent.items.osgi.framework.FrameworkManagement
   * #changeStartLevel(int)
   */
  public void changeStartLevel(final int newStartLevel) {
    checkFIPermission("changeStartLevel", "EXEC");
    try {
      if (System.getSecurityManager() != null) {
        AccessController.doPrivileged((PrivilegedAction<Void>) () -> {
          // Under the OSGi start level API the change happens asynchronously, so nothing is
          // announced here; the result arrives later through frameworkEvent. The null argument
          // passes no extra listeners.
          frameworkStartLevel.setStartLevel(newStartLevel, null);
          return null;
        });
      } else {
        frameworkStartLevel.setStartLevel(newStartLevel, null);
      }
    } catch (RuntimeException ex) {
      LOGGER.error("Failed to change framework initial start level!", ex);
      throw ex;
    }
  }
  

  /*
   * (non-Javadoc)
   * @see com.zalnoren.mbs.services.things.agent.items.osgi.framework.FrameworkManagement
   * #changeInitialBundleStartLevel(int)
   */
  public void changeInitialBundleStartLevel(final int startLevel) {
    checkFIPermission("changeInitialBundleStartLevel", "EXEC");
    try {
      if (System.getSecurityManager() != null) {
        AccessController.doPrivileged((PrivilegedAction<Void>) () -> {
          frameworkStartLevel.setInitialBundleStartLevel(startLevel);
          return null;
        });
      } else {
        frameworkStartLevel.setInitialBundleStartLevel(startLevel);
      }
      // Reached only if the setter did not throw; with a cached 1 and a new value of 4 it fires
      // propertyChanged with 4 and 1, then the next line stores 4.
      propertyChanged("initialBundleStartLevel", startLevel, initialBundleStartLevel, false);
      initialBundleStartLevel = startLevel;
    } catch (RuntimeException ex) {
      LOGGER.error("Failed to change bundle initial start level!", ex);
      throw ex;
    }
  }
  
  @Override
  public void frameworkEvent(FrameworkEvent event) {
    // Other framework event types are ignored.
    if(event.getType() == FrameworkEvent.STARTLEVEL_CHANGED) {
      handleStartLevel();
    }
  }

  /*
   * (non-Javadoc)
   * @see com.zalnoren.mbs.services.fim.spi.AbstractFunctionalItem#register(org.osgi.framework.BundleContext, com.zalnoren.mbs.services.fim.spi.FunctionalItemAdminSpi)
   */
  @Override
  public <I> ServiceRegistration<I> register(BundleContext bc, FunctionalItemAdminSpi adminSpi) {
    ServiceRegistration<I> result = super.register(bc, adminSpi);
    // Uses the inherited bundleContext only after super.register has run, then starts receiving
    // framework events.
    this.bundleContext.addFrameworkListener(this);
    return result;
  }


  /*
   * (non-Javadoc)
   * @see com.zalnoren.mbs.services.fim.spi.AbstractFunctionalItem#unregister()
   */
  @Override
  public void unregister() {
    // The listener is removed before the superclass unregisters, so no start level event is
    // handled while unregistering.
    this.bundleContext.removeFrameworkListener(this);
    super.unregister();
  }

  private int handleStartLevel() {
    synchronized (lock) {
      // With a cached 3 and a live 5, this fires propertyChanged with 5 and 3, caches 5 and
      // returns 5; when the values are equal nothing is fired.
      int newStartLevel = frameworkStartLevel.getStartLevel();
      if (newStartLevel != startLevel) {
        LOGGER.debug("Framework start level changed.");
        propertyChanged("startLevel", newStartLevel, startLevel, false);
        startLevel = newStartLevel;
      }

      return startLevel;
    }
  }
}
