package com.zalnoren.mbs.impl.services.philipshue.database;

import com.zalnoren.mbs.impl.services.philipshue.HueServiceExecutor;
import com.zalnoren.mbs.services.backup.BackupProvider;
import com.zalnoren.mbs.services.db.DB;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Backs up and restores the Hue driver's database. A restore stops the bridge manager, replaces
 * the database and starts the bridge manager again, so that it reads the restored bridges.
 */
public class HueBackupProvider implements BackupProvider {

	/**
	 * A restore accepts only data written with this version.
	 */
	private static final String DATA_VERSION = "1.0";

	/**
	 * Volatile because setDatabase may be called from another thread than backup and restore.
	 */
	private volatile DB database;

	private final HueServiceExecutor executor;

	/**
	 * @param database the driver's database
	 * @param executor stops and starts the bridge manager around a restore
	 */
	public HueBackupProvider(final DB database, final HueServiceExecutor executor) {
		this.database = database;
		this.executor = executor;
	}

	/**
	 * @param database the driver's database, or null once it is released
	 */
	public void setDatabase(final DB database) {
		this.database = database;
	}

	@Override
	public String getDataVersion() {
		return DATA_VERSION;
	}

	@Override
	public void backup(final OutputStream out) throws Exception {
		database.backup(out);
	}

	@Override
	public boolean restore(final InputStream in, final String dataVersion) throws Exception {
		if (!DATA_VERSION.equals(dataVersion)) {
			// Another version returns false before the bridge manager or the database is touched.
			return false;
		}
		executor.stopHueService();
		try {
			database.restore(in);
		} finally {
			// The bridge manager is restarted even when the restore fails.
			executor.startHueService();
		}
		return true;
	}
}
