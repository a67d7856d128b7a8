/*
 * Exposes the SQLite history store as a HistoryAdminSpi service. Each count, get, add and remove
 * call is delegated to a DBManager created at activation from the configured path, the synchronous
 * flag and the bound DataSourceFactory. Every operation is synchronized and first checks that the
 * DBManager exists, so calls made after deactivate fail with a HistoryException instead of
 * reaching a closed database. Checked I/O and SQL exceptions from DBManager are wrapped in
 * HistoryException.
 */
package com.zalnoren.mbs.impl.services.history.core.sqlite;

import com.zalnoren.mbs.services.fim.data.FunctionalItemObject;
import com.zalnoren.mbs.services.fim.util.FunctionalItemHelper;
import com.zalnoren.mbs.services.history.HistoryEntry;
import com.zalnoren.mbs.services.history.HistoryException;
import com.zalnoren.mbs.services.history.HistoryQuery;
import com.zalnoren.mbs.services.history.spi.HistoryAdminSpi;
import com.zalnoren.mbs.services.metatype.annotations.Configurable;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import org.osgi.framework.BundleContext;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.jdbc.DataSourceFactory;

/**
 * Implements the {@link HistoryAdminSpi} interface for the SQLite backend.
 * 
 */
@Component(configurationPid = "mbs.history.core.sqlite")
public final class HistoryAdminSpiComponent implements HistoryAdminSpi {
	/**
	 * Handed to DBManager.getEntries when entries are read back.
	 */
	private FunctionalItemHelper factory;
	private DataSourceFactory dataSourceFactory;
	/**
	 * Null before activation and after deactivation; this is the open or closed state that the
	 * public methods test.
	 */
	private DBManager historyAdminSpi;

	/*
	 * Declarative Services method
	 */
	@Activate
	public synchronized void activate(BundleContext bc, Map<String, Object> config) throws SQLException, IOException {
		HistoryAdminSpiConfiguration cfg = Configurable.createConfigurable(HistoryAdminSpiConfiguration.class, config);
		// Reads the dataSourceFactory field. Declarative Services binds this static mandatory
		// reference before it calls activate.
		this.historyAdminSpi = new DBManager(bc, cfg.path(), cfg.synchronousFlag(), dataSourceFactory);
	}

	/*
	 * Declarative Services method
	 */
	@Deactivate
	public synchronized void deactivate() throws SQLException {
		// Skips closing when no DBManager exists. Setting it to null afterwards makes later calls
		// report the SPI as closed.
		if (null != historyAdminSpi) {
			this.historyAdminSpi.close();
			this.historyAdminSpi = null;
		}
	}

	/**
	 * Sets the {@link FunctionalItemHelper} service.
	 * 
	 * @param factory
	 *            the {@link FunctionalItemHelper} service.
	 */
	@Reference
	public synchronized void setFunctionalItemHelper(FunctionalItemHelper factory) {
		this.factory = factory;
	}

	/**
	 * Unsets the {@link FunctionalItemHelper} service.
	 * 
	 * @param factory
	 *            the {@link FunctionalItemHelper} service.
	 */
	public synchronized void unsetFunctionalItemHelper(FunctionalItemHelper factory) {
		// Cleared only when the departing service is the one held, so a replacement that was bound
		// first is kept.
		if (factory == this.factory) {
			this.factory = null;
		}
	}

	/*
	 * Declarative Services method
	 */
	@Reference(target = "(osgi.jdbc.driver.class=SQLite.JDBCDriver)")
	public synchronized void bindDataSourceFactory(DataSourceFactory dataSourceFactory) {
		this.dataSourceFactory = dataSourceFactory;
	}

	/*
	 * Declarative Services method
	 */
	public synchronized void unbindDataSourceFactory(DataSourceFactory dataSourceFactory) {
		if (dataSourceFactory == this.dataSourceFactory) {
			this.dataSourceFactory = null;
		}
	}

	/**
	 * @see HistoryAdminSpi#countEntries(HistoryQuery)
	 */
	public synchronized int countEntries(HistoryQuery query) throws HistoryException {
		if (this.historyAdminSpi == null)
			throw new HistoryException("HistoryAdminSpi is closed");
		try {
			// Returns the count computed by DBManager. I/O and SQL failures keep their original
			// exception as the cause of the HistoryException.
			return this.historyAdminSpi.countEntries(query);
		} catch (IOException ioe) {
			throw new HistoryException("I/O error while counting the entries.", ioe);
		} catch (SQLException sqle) {
			throw new HistoryException("SQL error while counting the entries.", sqle);
		}
	}

	/**
	 * @see HistoryAdminSpi#getEntries(HistoryQuery)
	 */
	public synchronized List<HistoryEntry<?>> getEntries(HistoryQuery query) throws HistoryException {
		if (this.historyAdminSpi == null)
			throw new HistoryException("HistoryAdminSpi is closed");
		try {
			// Unlike the other operations, this one also needs the FunctionalItemHelper bound
			// through setFunctionalItemHelper.
			return this.historyAdminSpi.getEntries(query, factory);
		} catch (IOException ioe) {
			throw new HistoryException("I/O error while getting the entries.", ioe);
		} catch (SQLException sqle) {
			throw new HistoryException("SQL error while getting the entries.", sqle);
		}
	}

	/**
	 * @see HistoryAdminSpi#addEntry(FunctionalItemObject, long, String, Map)
	 */
	public synchronized long addEntry(FunctionalItemObject<?> value, long timestamp, String namespace, Map<String, String> tokens)
			throws HistoryException {
		if (this.historyAdminSpi == null)
			throw new HistoryException("HistoryAdminSpi is closed");

		try {
			return this.historyAdminSpi.addEntry(value, timestamp, namespace, tokens);
		} catch (IOException ioe) {
			throw new HistoryException("I/O error while adding the entry.", ioe);
		} catch (SQLException sqle) {
			throw new HistoryException("SQL error while adding the entry.", sqle);
		} catch (ClassCastException e) {
			String err = String.format("Error converting value to '%s'", String.valueOf(value.getClasses()));
			HistoryException hex = new HistoryException(err, e);
			throw hex;
		}
	}

	/**
	 * @see HistoryAdminSpi#removeEntries(HistoryQuery)
	 */
	public synchronized void removeEntries(HistoryQuery query) throws HistoryException {
		if (this.historyAdminSpi == null)
			throw new HistoryException("HistoryAdminSpi is closed");

		// Only SQLException is translated here, because the removal call declares no IOException.
		try {
			this.historyAdminSpi.removeEntries(query);
		} catch (SQLException sqle) {
			throw new HistoryException("SQL error while removing the entries.", sqle);
		}
	}
}
