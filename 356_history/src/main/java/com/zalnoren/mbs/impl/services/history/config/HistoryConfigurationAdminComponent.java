/*
 * Declarative Services component that publishes the history configuration admin. The framework
 * injects the functional item admin SPI and the DB manager through the two reference setters
 * before calling activate. Activate builds a HistoryConfigurationAdminImpl from them and registers
 * it, keeping it in a field. Deactivate later unregisters that same instance.
 */
package com.zalnoren.mbs.impl.services.history.config;

import com.zalnoren.mbs.services.db.DBManager;
import com.zalnoren.mbs.services.fim.spi.AbstractFunctionalItem;
import com.zalnoren.mbs.services.fim.spi.FunctionalItemAdminSpi;

import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

import org.osgi.framework.BundleContext;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Reference;

@Component
public class HistoryConfigurationAdminComponent {

  private FunctionalItemAdminSpi fiAdminSpi;

  private DBManager dbManager;

  private AbstractFunctionalItem historyConfigurationAdmin;

  @Reference
  public void setFunctionalItemAdminSpi(FunctionalItemAdminSpi fiAdminSpi) {
    this.fiAdminSpi = fiAdminSpi;
  }

  @Reference
  public void setDBManager(DBManager dbManager) {
    this.dbManager = dbManager;
  }

  @Activate
  public void activate(final BundleContext bc) throws Exception {
    try {
      // The privileged block makes storage creation and service registration run under this
      // bundle's own permissions rather than those of whatever code triggered activation.
      AccessController.doPrivileged(new PrivilegedExceptionAction<Void>() {
        @Override
        public Void run() throws IOException {
          historyConfigurationAdmin = new HistoryConfigurationAdminImpl(bc, dbManager);
          historyConfigurationAdmin.register(bc, fiAdminSpi);
          return null;
        }
      });
    } catch (PrivilegedActionException e) {
      // This unwraps and rethrows the checked exception thrown inside run, such as an IOException
      // from creating the storage. The framework then sees the real cause instead of the
      // PrivilegedActionException wrapper.
      throw e.getException();
    }
  }

  @Deactivate
  public void deactivate() {
    AccessController.doPrivileged(new PrivilegedAction<Void>() {
      @Override
      public Void run() {
        // This relies on activate having completed and set the field; if activate failed, the
        // field may still be null here.
        historyConfigurationAdmin.unregister();
        return null;
      }
    });
  }
}
