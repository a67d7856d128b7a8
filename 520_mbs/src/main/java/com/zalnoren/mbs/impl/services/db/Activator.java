package com.zalnoren.mbs.impl.services.db;

import com.zalnoren.mbs.services.db.DB;
import com.zalnoren.mbs.services.db.DBManager;

import java.io.File;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

/**
 * Registers the {@link DBManager} service; its databases are kept under the bundle's data area,
 * in the folder "db". The framework's own database ("framework") is registered as the {@link DB}
 * service, which parts look up by that name.
 */
public class Activator implements BundleActivator {

	private DBManagerImpl manager;
	private ServiceRegistration<DBManager> reg;
	private ServiceRegistration<DB> dbReg;

	public void start(BundleContext context) throws Exception {
		File folder = context.getDataFile("db");
		manager = new DBManagerImpl(folder != null ? folder : new File("db"));
		reg = context.registerService(DBManager.class, manager, null);
		dbReg = context.registerService(DB.class, manager.getCustomDB("framework"), null);
	}

	public void stop(BundleContext context) throws Exception {
		if (dbReg != null) {
			dbReg.unregister();
			dbReg = null;
			manager.ungetCustomDB("framework");
		}
		if (reg != null) {
			reg.unregister();
			reg = null;
		}
		if (manager != null) {
			manager.close();
			manager = null;
		}
	}
}
