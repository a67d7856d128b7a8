/*
 * Service contract for copying the contents of one DataSource into another, either as a backup or
 * as a restore.
 */
package com.zalnoren.mbs.services.db.sql;

import java.sql.SQLException;

import javax.sql.DataSource;

import org.osgi.annotation.versioning.ProviderType;

@ProviderType
public interface DataSourceBackup {

	void backup(DataSource srcDS, DataSource targetDS) throws SQLException;

	void restore(DataSource srcDS, DataSource targetDS) throws SQLException;

}
