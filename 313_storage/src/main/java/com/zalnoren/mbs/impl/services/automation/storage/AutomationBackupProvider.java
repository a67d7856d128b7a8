/*
 * Exposes the automation storage database to a backup service as a provider published under an
 * alias property. Backup streams the database straight out. Restore accepts only data tagged with
 * the current version, and keeps the storage service component disabled through the Service
 * Component Runtime while it replaces the database contents. The database handle is taken from the
 * DBManager under AutomationStorageService.DB_LOCK and given back when the manager is unbound.
 */
package com.zalnoren.mbs.impl.services.automation.storage;

import com.zalnoren.mbs.services.backup.BackupProvider;
import com.zalnoren.mbs.services.db.DB;
import com.zalnoren.mbs.services.db.DBManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.osgi.framework.BundleContext;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.osgi.service.component.annotations.ReferencePolicy;
import org.osgi.service.component.runtime.ServiceComponentRuntime;
import org.osgi.service.component.runtime.dto.ComponentDescriptionDTO;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(property = { 
		"mbs.backupadmin.provider.aliases=com.zalnoren.mbs.automation.storage" 
})
public class AutomationBackupProvider implements BackupProvider {
	private static final String STRORAGE_SERVICE_COMPONENT = "AutomationStorageService";
	private final Logger log = LoggerFactory.getLogger(AutomationBackupProvider.class);
	// Reported by getDataVersion and required by restore; any other tag makes restore return false
	// without touching the database.
	private final String currentDataVersion = "1.0.0";	
	private BundleContext context;
	private DB db;
	private ServiceComponentRuntime scr;	
	
	@Activate
	protected void activate(BundleContext context) {
		this.context = context;
	}
	
	@Override
	public void backup(OutputStream out) throws Exception{
		// Hands the whole stream to the bound database in one call; nothing is buffered here.
		db.backup(out);		
	}
	
	@Reference
	protected void setSCR(ServiceComponentRuntime scr) {
		this.scr = scr;
	}
	
	protected void unsetSCR(ServiceComponentRuntime scr) {
		this.scr = null;
	}
	
	@Override
	public boolean restore(InputStream in, String dataVersion) throws Exception {
		// A backup tagged "1.0.0" passes, while one tagged "0.9" returns false at once; a null
		// dataVersion throws NullPointerException from equals.
		if(dataVersion.equals(currentDataVersion)) {
			ComponentDescriptionDTO componentDTO = scr
					.getComponentDescriptionDTO(context.getBundle(), STRORAGE_SERVICE_COMPONENT);
			// at first deactivate all used objects in the storage service instance
			// in order to perform the operation correctly
			scr.disableComponent(componentDTO).getValue();
			
			try {
				// performs restore process
				db.restore(in);
			} finally {
				// activate the storage component after end the restore process
				scr.enableComponent(componentDTO).getValue();
			}
			
			return true;
		}
		
		return false;
	}
	
	@Override
	public String getDataVersion() {
		return currentDataVersion;
	}
	
	@Reference(cardinality = ReferenceCardinality.MANDATORY, policy = ReferencePolicy.STATIC)
	protected void setDBManager(DBManager dbManager) {
		synchronized (AutomationStorageService.DB_LOCK) {

			try {
				// Runs under DB_LOCK so the handle changes only while no other block holding that
				// lock is using it. On IOException db keeps its previous value and the error is
				// only logged.
				db = dbManager.getCustomDB(AutomationStorageService.DB_NAME, true);
			} catch (IOException e) {
				log.error("Can't get db: {}", AutomationStorageService.DB_NAME, e);
			}
		}
	}
	
	protected void unsetDBManager(DBManager dbManager) {
		synchronized (AutomationStorageService.DB_LOCK) {
			if (db != null) {
				try {
					dbManager.ungetCustomDB(db);
				} catch (IOException e) {
					log.error("Can't unget db: {}", AutomationStorageService.DB_NAME, e);
				}
				// Cleared even when ungetCustomDB fails, so later calls find no handle rather than
				// one the manager has already taken back.
				db = null;
			}
		}
	}
}
