/*
 * Runs an SQL VACUUM on the given data source each time its timer callback fires, and can also be
 * called directly through execVacuum. Failures are only logged, so neither timer nor execVacuum
 * passes a StorageException on to its caller.
 */
package com.hg.osgi.fwk.database.storage.sql.services;

import com.hg.osgi.fwk.database.storage.exceptions.StorageException;
import com.hg.osgi.fwk.database.storage.sql.SqlDataSource;
import com.hg.osgi.fwk.database.storage.sql.utils.SqlDBUtils;
import com.zalnoren.util.timer.TimerListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PeriodicSqlVacuum implements TimerListener {

    Logger logger = LoggerFactory.getLogger(this.getClass());

    private SqlDataSource sqlDataSource;

    private static final String SQL_VACUUM_REQUEST = "VACUUM";

    public PeriodicSqlVacuum(SqlDataSource sqlDataSource) {
        this.sqlDataSource = sqlDataSource;
    }

    @Override
    public void timer(int event) {
        execVacuum();
    }

    public void execVacuum() {
        logger.debug("Periodic vacuum executing...");
        try {
            SqlDBUtils.executeBasicSqlRequest(sqlDataSource, SQL_VACUUM_REQUEST, null, null);
        } catch (StorageException e) {
            logger.error("PeriodicVacuum execVacuum error", e);
        }
        logger.debug("Periodic vacuum executed...");
    }

}
