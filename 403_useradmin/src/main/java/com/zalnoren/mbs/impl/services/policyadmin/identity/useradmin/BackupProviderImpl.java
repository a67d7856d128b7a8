/*
 * Backs up and restores this bundle's DB. backup streams the DB while holding dbLock. restore
 * accepts only data version 1.0: it stops the activator internally, restores the stream into the
 * DB, then restarts so that the provider reloads identities from the restored data.
 */
package com.zalnoren.mbs.impl.services.policyadmin.identity.useradmin;

import com.zalnoren.mbs.services.backup.BackupProvider;
import com.zalnoren.mbs.services.db.DB;

import java.io.InputStream;
import java.io.OutputStream;

import org.osgi.framework.BundleContext;

public class BackupProviderImpl implements BackupProvider {

	@Override
	public void backup(OutputStream out) throws Exception {
		DB db = Activator.getDB();
		if (db != null) {
			synchronized (Activator.dbLock) {
				db.backup(out);
			}
		}
	}

	@Override
	public boolean restore(InputStream in, String dataVersion) throws Exception {
		if (!getDataVersion().equals(dataVersion)) {
			return false;
		}

		Activator activator = Activator.instance;
		BundleContext bc =  Activator.bc;

		if (activator == null || bc == null) {
			return false;
		}

		DB db = Activator.getDB();
		if (db == null) {
			return false;
		}

		try {
			// Stop failures are only logged and the restore still runs; the finally block restarts
			// the activator even if the restore throws.
			activator.stop(bc, true);
		} catch (Throwable be) {
			Activator.LOG.warn("Exception in restore", be);
		}

		try {
			db.restore(in);
		} finally {
			activator.start(bc, true);
		}

		return true;
	}

	@Override
	public String getDataVersion() {
		return "1.0";
	}

}
