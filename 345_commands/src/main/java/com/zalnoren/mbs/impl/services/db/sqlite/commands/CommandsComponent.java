/*
 * Declarative-services component that creates and registers the sqlite command group when a
 * DataSourceFactory for the SQLite driver class is bound. It closes that group when the factory is
 * unbound.
 */
package com.zalnoren.mbs.impl.services.db.sqlite.commands;

import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.jdbc.DataSourceFactory;

@Component
public class CommandsComponent {

  private static final String SQLITE_JDBC_DRIVER_CLASS = "SQLite.JDBCDriver"; //$NON-NLS-1$

  private Commands commands;

  /**
   * The filter matches only factories whose driver class property is SQLite.JDBCDriver. If the
   * constructor throws, commands stays null and unbind has nothing to close.
   */
  @Reference(target = "(" + DataSourceFactory.OSGI_JDBC_DRIVER_CLASS + '=' + SQLITE_JDBC_DRIVER_CLASS + ')')
  public void bindDataSourceFactory(DataSourceFactory factory) {
    BundleContext bc = FrameworkUtil.getBundle(getClass()).getBundleContext();
    try {
      this.commands = new Commands(bc, factory);
      this.commands.register();
    } catch (Exception e) {
    }
  }

  /**
   * Closes the command group and drops the reference, so a later bind builds a fresh one.
   */
  public void unbindDataSourceFactory(DataSourceFactory factory) {
    if (null != this.commands) {
      this.commands.close();
      this.commands = null;
    }
  }

}
