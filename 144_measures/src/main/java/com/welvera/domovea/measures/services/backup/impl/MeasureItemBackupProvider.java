/*
 * Backs up and restores the measure database file as a BackupProvider with service ranking 5. Both
 * operations first stop the measure event handlers through the optional MeasuresAdmin and restart
 * them at the end, including on the error paths handled here. Backup flushes the aggregator and
 * measure stores before copying the single database file. Restore closes the stores, swaps in the
 * extracted file while keeping the previous one as a .old copy until it succeeds, then runs
 * migration and reinitializes the stores.
 */
package com.welvera.domovea.measures.services.backup.impl;

import com.welvera.domovea.measures.services.admin.MeasuresAdmin;
import com.hg.osgi.fwk.database.aggregate.services.AggregatorAdmin;
import com.hg.osgi.fwk.database.measure.exception.MeasureException;
import com.hg.osgi.fwk.database.measure.services.MeasureAdmin;
import com.hg.osgi.fwk.database.storage.services.StorageSetAdmin;
import com.hg.osgi.fwk.migration.database.MigrationService;
import com.hg.osgi.fwk.utils.cobertura.CoverageIgnore;
import com.zalnoren.mbs.services.backup.BackupProvider;
import com.zalnoren.mbs.services.backup.BackupUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.osgi.service.component.annotations.ReferencePolicy;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(service = BackupProvider.class, property = { "service.ranking:Integer=5" })
public class MeasureItemBackupProvider implements BackupProvider {
	private Logger logger = LoggerFactory.getLogger(getClass());

	// Dynamic optional reference. While it is unbound the field is null, and the start and stop
	// helpers do nothing.
	private MeasuresAdmin measuresItemAdmin;

	private static final String VERSION = "0.0.1";

	@Reference
	private StorageSetAdmin storageSetAdmin;

	@Reference
	private AggregatorAdmin aggregatorAdmin;

	@Reference
	private MeasureAdmin measureAdmin;

	@Reference
	private MigrationService migrationService;

	public MeasureItemBackupProvider() {
	}

	@Override
	public String getDataVersion() {
		return VERSION;
	}

	@Reference(cardinality = ReferenceCardinality.OPTIONAL, policy = ReferencePolicy.DYNAMIC, unbind = "unbindMeasuresAdmin")
	@CoverageIgnore(reason = "trivial")
	public void bindMeasuresAdmin(MeasuresAdmin measuresAdmin) {
		measuresItemAdmin = measuresAdmin;
	}

	@CoverageIgnore(reason = "trivial")
	public void unbindMeasuresAdmin(MeasuresAdmin measuresAdmin) {
		this.measuresItemAdmin = null;
	}

	@Override
	public void backup(OutputStream out) {
		logger.debug("Backup measure database starting...");
		stopMeasuresEventHandler();
		try {
			// The aggregator is flushed before the measure store. A flush failure is only logged,
			// and the copy still goes ahead.
			aggregatorAdmin.flush();
			measureAdmin.flush();
		} catch (MeasureException e) {
			logger.error("Error during flush database", e);
		}

		File f = new File(getDatabasePath());
		// When no database file exists, nothing is written to the stream, yet the backup still
		// returns normally.
		if (f.exists()) {
			try {
				// Archives only the database file, relative to its parent directory, matching
				// restore, which extracts it by bare file name into that same directory.
				BackupUtil.addFiles(new File(f.getParent()), Arrays.asList(f), out);
			} catch (IOException e) {
				logger.error("There was an error copying files.", e);
				// Handlers are restarted before throwing, so a failed copy does not leave the
				// measures stopped.
				startMeasuresEventHandler();
				throw new IllegalStateException("There was an error copying files.", e);
			}
		}
		startMeasuresEventHandler();

		logger.debug("Backup finished...");
	}

	private String getDatabasePath() {
		return storageSetAdmin.getDatabasePath();
	}

	@Override
	public boolean restore(InputStream in, String dataVersion) throws Exception {
		stopMeasuresEventHandler();
		// Closing component
		aggregatorAdmin.close();
		measureAdmin.close();
		// The stores are closed in the order aggregator, measure, storage set, and are
		// reinitialized in the reverse order further down.
		storageSetAdmin.close();

		boolean result = false;
		logger.debug("Restore measure database starting..." + dataVersion);
		if (in != null) {
			// For a database at /data/m.db, the previous copy goes to /data/m.db.old. Any .old
			// file left from an earlier run is deleted first.
			File previous = new File(getDatabasePath() + ".old");
			previous.delete();
			try {
				File f = new File(getDatabasePath());

				if (f.exists()) {
					if (f.renameTo(previous)) {
						logger.debug(String.format("Old database %s moved aside.", getDatabasePath()));
					} else {
						// Caught below, so a failed move makes restore return false instead of
						// propagating.
						throw new IllegalStateException(String.format("Can't move %s file aside.", getDatabasePath()));
					}
				} else {
					logger.debug("No old database to delete.");
				}

				List<String> filenames = new ArrayList<String>();
				filenames.add(f.getName());
				// Extracts only the entry matching the database file name into its directory. The
				// .old copy is deleted once extraction returns.
				BackupUtil.extractFiles(new File(f.getParent()), filenames, in);
				previous.delete();
				result = true;
			} catch (IllegalStateException ise) {
				logger.error("Error during restore database.", ise);
				// Exception has already been logged, we will simply not set the result variable (default : false)
			}
			catch (IOException ex) {
				logger.error("There was an error extracting files.", ex);
				// On an extraction failure, the partial file is deleted and the previous database
				// is renamed back. The result stays false.
				if (previous.exists()) {
					File f = new File(getDatabasePath());
					f.delete();
					previous.renameTo(f);
				}
			}
		}

		// Migration and reinitialization run whether or not the restore succeeded, and also when
		// the input stream is null. Migration targets the bundle that loaded the storage set
		// admin's class.
		Bundle storageSetCoreBundle = FrameworkUtil.getBundle(storageSetAdmin.getClass());
		migrationService.migrate(storageSetCoreBundle);

		storageSetAdmin.initialize();
		measureAdmin.initialize();
		aggregatorAdmin.initialize();
		startMeasuresEventHandler();
		logger.debug("Restore finished...");
		return result;
	}

	/**
	 * Start configured measures
	 */
	private void startMeasuresEventHandler() {
		if (measuresItemAdmin != null) {
			measuresItemAdmin.startAllMeasuresEventHandler();
		}
	}

	/**
	 * Stop configured measures
	 */
	private void stopMeasuresEventHandler() {
		if (measuresItemAdmin != null) {
			measuresItemAdmin.stopAllMeasuresEventHandler();
		}
	}

}
