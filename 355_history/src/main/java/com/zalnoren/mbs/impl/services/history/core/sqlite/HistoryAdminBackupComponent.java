/*
 * Backs up and restores the SQLite history database through a DataSourceBackup service found in
 * the service registry. Backup copies the live database into a temporary file in the bundle's data
 * area and then streams that file out. Restore works the other way: it writes the input to a
 * temporary file and copies that over the live database while HistoryAdminSpiComponent is
 * disabled. Both need a bound SQLite DataSourceFactory and the database path set by activate, and
 * both are synchronized with the bind and unbind methods.
 */
package com.zalnoren.mbs.impl.services.history.core.sqlite;

import com.zalnoren.mbs.services.backup.BackupProvider;
import com.zalnoren.mbs.services.db.sql.DataSourceBackup;
import com.zalnoren.mbs.services.metatype.annotations.Configurable;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.SQLException;
import java.util.Map;

import javax.sql.DataSource;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.jdbc.DataSourceFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements the {@link BackupProvider} interface for the SQLite backend.
 */
@Component(configurationPid="mbs.history.core.sqlite")
public final class HistoryAdminBackupComponent implements BackupProvider {
	
	/**
	 * The version of the History data.
	 */
	private final static int VERSION = 1;
	
	private static final Logger LOGGER = LoggerFactory.getLogger(HistoryAdminBackupComponent.class);
	
	/**
	 * Kept from activation for the bundle context, and for disabling and re-enabling the SPI
	 * component during restore.
	 */
	private ComponentContext cc;
	private DataSourceFactory dataSourceFactory;
	/**
	 * Database path resolved once at activation from the configured path through
	 * DBManager.getDbPath.
	 */
	private String dbPath;

	/*
	 * Declarative Services method
	 */
	@Activate
	public synchronized void activate(ComponentContext cc, Map<String, Object> config) throws SQLException, IOException {
		this.cc = cc;
		HistoryAdminSpiConfiguration cfg = Configurable.createConfigurable(HistoryAdminSpiConfiguration.class, config);
		this.dbPath = DBManager.getDbPath(cc.getBundleContext(), cfg.path());
	}

	/*
	 * Declarative Services method
	 */
	@Reference(target="(osgi.jdbc.driver.class=SQLite.JDBCDriver)")
	public synchronized void bindDataSourceFactory(DataSourceFactory dataSourceFactory) {
		this.dataSourceFactory = dataSourceFactory;
	}

	/*
	 * Declarative Services method
	 */
	public synchronized void unbindDataSourceFactory(DataSourceFactory dataSourceFactory) {
		// Clears the field only if the departing service is the one currently held, so an unbind
		// that arrives after a newer bind does not drop the newer service.
		if (dataSourceFactory == this.dataSourceFactory) {
			this.dataSourceFactory = null;
		}
	}

	@Override
	public synchronized void backup(OutputStream out) throws IOException {
		checkState();
		LOGGER.debug("Backup of History database started");

		// get the BundleContext for this bundle
		BundleContext bc = cc.getBundleContext();
		
		// get the Data Source Backup service
		DataSourceBackup backupService = null;
		// The service is looked up on each call rather than injected, and released in the finally
		// block. The ref is non-null there, because a null ref leaves backupService null, which
		// throws before the try.
		ServiceReference<DataSourceBackup> ref = bc.getServiceReference(DataSourceBackup.class);
		if (ref != null) {
			backupService = bc.getService(ref);
		}
		
		if (backupService == null) {
			throw new IOException("Backup failed. No Data Source Backup service available.");
		}
		
		File tempFile = null;
		InputStream in = null;
		try {
			// create a temp file
			tempFile = bc.getDataFile(System.currentTimeMillis() + ".tmp");
			if (tempFile == null) {
				throw new IOException("Backup failed. The framework doesn't have file system support.");
			}

			// create data sources for the source and destination database
			DataSource src = DBManager.createDataSource(dataSourceFactory, dbPath);
			DataSource dest = DBManager.createDataSource(dataSourceFactory, tempFile.getAbsolutePath());
			
			// invoke the backup method
			backupService.backup(src, dest);
			
			// write the database to the output stream
			in = new BufferedInputStream(new FileInputStream(tempFile));
			// The output stream is written but not closed; the caller owns it.
			DBUtil.copy(in, out);
		} catch (SQLException e) {
			// SQL failures are rethrown as IOException with the SQLException as cause, matching
			// the exception the interface declares.
			IOException ioex = new IOException("Backup failed");
			ioex.initCause(e);
			throw ioex;
		} finally {
			DBUtil.silentClose(in);
			if (tempFile != null) {
				tempFile.delete();
			}
			bc.ungetService(ref);
		}
		
		LOGGER.debug("Backup of History database completed successfully");
	}

	@Override
	public synchronized boolean restore(InputStream in, String dataVersion) throws IOException {
		checkState();
		try {
			// Only data version "1" is accepted. Any other number, or text that does not parse
			// (including null), returns false without reading the stream.
			if (VERSION != Integer.parseInt(dataVersion)) {
				// the version of the data is not supported
				return false;
			}
		} catch (NumberFormatException e) {
			// the version of the data is not supported
			return false;
		}
		
		LOGGER.debug("Restore of History database started");

		// get the BundleContext for this bundle
		BundleContext bc = cc.getBundleContext();
		
		// get the Data Source Backup service
		DataSourceBackup backupService = null;
		ServiceReference<DataSourceBackup> ref = bc.getServiceReference(DataSourceBackup.class);
		if (ref != null) {
			backupService = bc.getService(ref);
		}
		
		if (backupService == null) {
			throw new IOException("Restore failed. No Data Source Backup service available.");
		}
		
		File tempFile = null;
		OutputStream out = null;
		boolean spiDisabled = false;
		try {
			// create a temp file
			tempFile = bc.getDataFile(System.currentTimeMillis() + ".tmp");
			if (tempFile == null) {
				throw new IOException("Restore failed. The framework doesn't have file system support.");
			}

			// write the database to the temp file
			out = new BufferedOutputStream(new FileOutputStream(tempFile));
			DBUtil.copy(in, out);
			
			// Closing flushes the buffered bytes to the temp file before SQLite opens it. Setting
			// out to null keeps the finally block from closing it a second time.
			out.close();
			out = null;
			
			// The SPI component is disabled before the live database is overwritten. spiDisabled
			// records this so the finally block re-enables the component even when the copy fails.
			cc.disableComponent(HistoryAdminSpiComponent.class.getName());
			spiDisabled = true;
			
			// create data sources for the source and destination database
			DataSource src = DBManager.createDataSource(dataSourceFactory, tempFile.getAbsolutePath());
			DataSource dest = DBManager.createDataSource(dataSourceFactory, dbPath);
			
			// invoke the backup method
			backupService.backup(src, dest);
		} catch (SQLException e) {
			IOException ioex = new IOException("Restore failed");
			ioex.initCause(e);
			throw ioex;
		} finally {
			DBUtil.silentClose(out);
			if (spiDisabled) {
				cc.enableComponent(HistoryAdminSpiComponent.class.getName());
			}
			if (tempFile != null) {
				tempFile.delete();
			}
			bc.ungetService(ref);
		}
		
		LOGGER.debug("Restore of History database completed successfully");
		return true;
	}

	@Override
	public String getDataVersion() {
		return String.valueOf(VERSION);
	}
	
	/**
	 * Serves as the open check: the provider counts as closed whenever no DataSourceFactory is
	 * bound.
	 */
	private void checkState() {
		if (dataSourceFactory == null) {
			throw new IllegalStateException("History backup provider is closed");
		}
	}
}
