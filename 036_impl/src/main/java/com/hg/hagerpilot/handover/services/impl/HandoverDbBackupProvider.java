/*
 * Plugs the handover database into the backup service: backup streams the whole database out, and
 * restore streams it back in only when the given data version matches this provider's own. The
 * database handle is obtained when the DBManager is bound and released on unbind, both under the
 * lock declared by HandoverServiceImpl. Restore stops the HandoverServiceImpl component while the
 * contents are replaced.
 */
package com.hg.hagerpilot.handover.services.impl;

import com.zalnoren.mbs.services.backup.BackupProvider;
import com.zalnoren.mbs.services.db.DB;
import com.zalnoren.mbs.services.db.DBManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.osgi.service.component.ComponentContext;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.osgi.service.component.annotations.ReferencePolicy;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(service = {BackupProvider.class})
public class HandoverDbBackupProvider implements BackupProvider {

    private Logger logger = LoggerFactory.getLogger(getClass());
    // Compared verbatim with the version recorded with a backup; restore refuses a backup made
    // under any other string.
    private String currentDataVersion = "1.0.0";
    // Kept from activation so restore can disable and re-enable another component by name.
    private ComponentContext cc;

    private DB db;

    @Activate
    protected void activate(ComponentContext cc) {
        this.cc = cc;

    }

    @Override
    public void backup(OutputStream out) throws Exception {
        db.backup(out);
    }

    @Override
    public boolean restore(InputStream in, String dataVersion) throws Exception {
        // Exact string match: "1.0.0" is restored, while "1.0" or "1.0.1" returns false without
        // reading the stream.
        if (dataVersion.equals(currentDataVersion)) {
            // HandoverServiceImpl is stopped while the database contents are replaced and started
            // again afterwards, also when db.restore throws.
            cc.disableComponent("HandoverServiceImpl");
            try {
                db.restore(in);
            } finally {
                cc.enableComponent("HandoverServiceImpl");
            }
            return true;
        } else {
            return false;
        }
    }

    @Override
    public String getDataVersion() {
        return currentDataVersion;
    }


    @Reference(
            name = "dbManager",
            cardinality = ReferenceCardinality.MANDATORY,
            policy = ReferencePolicy.STATIC,
            unbind = "unsetDBManager"
    )
    protected void setDBManager(DBManager dbManager) {
        // Uses HandoverServiceImpl's lock so that swapping the handle is serialised with other
        // code synchronising on that lock.
        synchronized (HandoverServiceImpl.DB_LOCK) {
            try {
                db = dbManager.getCustomDB("handover.db", true);
            } catch (IOException e) {
                // The failure is only logged, so db keeps its previous value, which is null on the
                // first binding.
                logger.error("Can't get db: {}", "handover.db", e);
            }
        }
    }

    protected void unsetDBManager(DBManager dbManager) {
        synchronized (HandoverServiceImpl.DB_LOCK) {
            if (db != null) {
                try {
                    dbManager.ungetCustomDB(db);
                } catch (IOException io) {
                    logger.error("Can't unget db: {}", "handover.db", io);
                }
                // Cleared only after a successful or failed unget, so the released handle is never
                // reused here.
                db = null;
            }
        }
    }
}
