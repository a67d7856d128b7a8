/*
 * Backs up and restores the automation storage DB as an OSGi component. backup streams the live DB
 * to the caller. restore picks a path from the data version: "1.0.0" data is migrated, and any
 * other version replaces the live DB directly while the admin component is disabled. The migration
 * snapshots the live DB to a temp file and loads the backup into a separate DB. It then clears the
 * live rule, disabled-rule and template storages and rebuilds templates and rules from the loaded
 * data, restoring the snapshot if any step throws. setDBManager must have supplied db and
 * dbManager, and activate and setSCR must have supplied ctx and scr, before restore runs.
 */
package com.zalnoren.mbs.impl.services.automation.core.storage;

import com.zalnoren.mbs.impl.services.automation.core.AutomationAdminAccess;
import com.zalnoren.mbs.impl.services.automation.core.AutomationAdminImpl;
import com.zalnoren.mbs.services.automation.AutomationAdmin;
import com.zalnoren.mbs.services.automation.Template;
import com.zalnoren.mbs.services.backup.BackupProvider;
import com.zalnoren.mbs.services.db.DB;
import com.zalnoren.mbs.services.db.DBManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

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

/**
 * Automation storage backup provider.
 */
@Component(property = { "mbs.backupadmin.provider.aliases=com.zalnoren.mbs.automation.storage, com.zalnoren.mbs.automation.esh.storage"//
})
public class AutomationBackupProvider implements BackupProvider {

  public static final String DB_NAME = "automation.engine";
  public static final String ESH_DB_NAME = "automation";

  static final String ESH_DATA_VERSION = "1.0.0";
  static final String CURRENT_DATA_VERSION = "2.0.0";

  private final static Logger logger = LoggerFactory.getLogger(AutomationBackupProvider.class);

  private static final String ADMIN_SERVICE_COMPONENT = "AutomationAdmin";

  // Set by the optional dynamic reference and null while no admin service is bound; the cast means
  // an AutomationAdmin of any other class makes binding throw ClassCastException.
  private AutomationAdminImpl admin;

  // Opened from dbManager in setDBManager; it stays null if opening failed and becomes null again
  // in unsetDBManager, and backup then fails with IOException.
  private DB db;

  private DBManager dbManager;

  private BundleContext ctx;

  private ServiceComponentRuntime scr;

  @Activate
  public void activate(BundleContext ctx) {
    this.ctx = ctx;
  }

  @Reference
  protected void setSCR(final ServiceComponentRuntime scr) {
    this.scr = scr;
  }

  protected void unsetSCR(final ServiceComponentRuntime scr) {
    this.scr = null;
  }

  @Override
  public void backup(OutputStream out) throws Exception {
    // Reading the field once keeps the null check and the call on the same object even if
    // unsetDBManager runs concurrently.
    DB db = this.db;
    if (db == null) {
      throw new IOException("Automation storage is not available");
    }
    db.backup(out);
  }

  @Override
  public boolean restore(InputStream in, String dataVersion) throws IOException {
    // Any failure surfaces as an IOException, so a normal return always reports success.
    restore(dataVersion, in);
    return true;
  }

  @Override
  public String getDataVersion() {
    return CURRENT_DATA_VERSION;
  }

  @Reference
  protected void setDBManager(final DBManager dbManager) {
    try {
      this.dbManager = dbManager;
      // If opening throws, the error is only logged and db keeps its previous value.
      db = dbManager.getCustomDB(DB_NAME);
    } catch (IOException e) {
      logger.error("Can't get db '{}'", DB_NAME, e);
    }
  }

  protected void unsetDBManager(final DBManager dbManager) {
    final DB db = this.db;
    if (db != null) {
      try {
        // dbManager is cleared only when a DB was held; otherwise both fields are left untouched.
        this.dbManager = null;
        dbManager.ungetCustomDB(db);
      } catch (IOException e) {
        logger.error("Can't unget db '{}'", DB_NAME, e);
      }
      this.db = null;
    }
  }

  @Reference(cardinality = ReferenceCardinality.OPTIONAL, policy = ReferencePolicy.DYNAMIC)
  protected void setAutomationAdmin(AutomationAdmin admin) {
    this.admin = (AutomationAdminImpl) admin;
  }

  protected void unsetAutomationAdmin(AutomationAdmin admin) {
    // The identity check stops the unbind of a replaced service from clearing a newer one bound in
    // the meantime.
    if (this.admin == admin) {
      this.admin = null;
    }
  }

  private void restore(String dataVersion, InputStream in) throws IOException {
    // The description may be null, for example when no such component exists; enableComponent and
    // disableComponent then do nothing.
    final ComponentDescriptionDTO componentDTO =
        scr.getComponentDescriptionDTO(ctx.getBundle(), ADMIN_SERVICE_COMPONENT);
    // Only the exact string "1.0.0" takes the migration path; "2.0.0", null and any other value
    // replace the live DB directly.
    if (ESH_DATA_VERSION.equals(dataVersion)) {
      restoreESHBackup(dataVersion, in, componentDTO);
    } else {
      final DB db = this.db;
      // The admin component is stopped while its data is swapped, and the finally block re-enables
      // it even when db.restore throws.
      disableComponent(componentDTO);
      try {
        db.restore(in);
      } finally {
        enableComponent(componentDTO);
      }
    }
  }

  // Restores the backup of automation storage from ESH automation:
  // - Restores the rules automation_rules;*
  // - Restores the rules automation_rules_disabled;*
  // - Restores the templates automation_templates;* which were originally
  // saved in automation_rules and/or automation_templates.
  void restoreESHBackup(final String dataVersion, InputStream in,
      final ComponentDescriptionDTO componentDTO) throws IOException, FileNotFoundException {
    final DB db = this.db;
    // The admin's current templates are captured before it is disabled so that rules in the backup
    // can resolve templates it already knew; with no admin the map starts empty and nothing is
    // disabled.
    final AutomationAdminImpl admin = this.admin;
    final Map<String, Template> templates = new HashMap<>();
    if (admin != null) {
      for (Template t : admin.getTemplates(null)) {
        templates.put(t.getUID(), t);
      }
      disableComponent(componentDTO);
    }
    // The live DB stays locked for the whole migration, including the snapshot and any rollback.
    db.lock();
    try {
      // Copy current automation storage
      File tmp = File.createTempFile("adb", null, ctx.getDataFile(""));
      // The snapshot goes to a temp file in the bundle's data area and is read back only if the
      // migration fails.
      try (FileOutputStream fos = new FileOutputStream(tmp);
          BufferedOutputStream bfos = new BufferedOutputStream(fos)) {
        db.backup(bfos);
      }
      // Restore automation_rules;*, automation_templates;* and
      // automation_rules_disabled;*
      final DB oldDB = dbManager.getCustomDB(ESH_DB_NAME);
      // This becomes true only after every migration step has succeeded; the finally block below
      // uses it to decide on rollback.
      boolean restored = false;
      oldDB.lock();
      try {
        // The backup is loaded into the separate DB named ESH_DB_NAME, so the live DB is not
        // overwritten by it.
        oldDB.restore(in);
        // ESH storage is empty
        boolean empty = true;
        // The live rule, disabled-rule and template storages are cleared so that only migrated
        // entries remain afterwards.
        db.delete(new String[] {"automation_rules", null});
        db.delete(new String[] {DisabledRulesStorage.DISABLED_RULES_STORAGE, null});
        db.delete(new String[] {"automation_templates", null});
        // Refactor templates in automation_rules and/or automation_templates;*
        refactorTemplates(dataVersion, ESH_DB_NAME, db, oldDB, templates);
        // Restore automation rules
        empty = AutomationAdminAccess.restoreESHRules(null, db, oldDB, templates, logger, empty);
        try {
          dbManager.ungetCustomDB(ESH_DB_NAME);
        } catch (IOException e) {
          logger.debug("DB '{}' cannot be closed.", ESH_DB_NAME, e);
          // A DB that could not be released is marked non-empty so the finally block does not try
          // to delete it.
          empty = false;
        } finally {
          if (empty) {
            if (!dbManager.deleteCustomDB(ESH_DB_NAME)) {
              logger.debug("Can't delete DB {}", ESH_DB_NAME);
            }
          }
        }
        restored = true;
      } finally {
        oldDB.unlock();
        // When any earlier step threw, the live DB is rebuilt from the snapshot, and the original
        // exception still propagates.
        if (!restored) {
          // an error occurs during refactoring;
          // restore the automation storage from copy.
          try (FileInputStream fis = new FileInputStream(tmp);
              BufferedInputStream bfis = new BufferedInputStream(fis)) {
            db.restore(bfis);
          }
        }
      }
    } finally {
      // Unlocking and re-enabling run even if the rollback itself throws; enableComponent also
      // runs when no admin was disabled.
      db.unlock();
      enableComponent(componentDTO);
    }
  }

  // Copies every template listed in oldDB into db, decoding each with the layout chosen by
  // version. For "1.0.0" each decoded template also replaces any admin template with the same UID
  // in the map, and is removed from oldDB. Example: a backup template "t1" overrides the captured
  // admin "t1", so rules referring to "t1" resolve against the backup copy. An
  // IllegalArgumentException skips just that template; an IOException is logged and rethrown,
  // which triggers the caller's rollback.
  private static void refactorTemplates(String version, String dbName, DB db, DB oldDB,
      Map<String, Template> templates) throws IOException {
    // One array is reused for all keys; index 1 is overwritten with each UID before the read,
    // delete and write.
    String[] templatesPath = new String[] {"automation_templates", null};
    try {
      String[] uids = oldDB.list(templatesPath, (byte) 1);
      for (String uid : uids) {
        try {
          templatesPath[1] = uid;
          final PersistableTemplate template = new PersistableTemplate(uid, version);
          oldDB.getValue(templatesPath, template);
          if (version.equals(ESH_DATA_VERSION)) {
            templates.put(uid, template.getTemplate());
            oldDB.delete(templatesPath);
          }
          db.setValue(templatesPath, template, (byte) 20);
        } catch (IllegalArgumentException e) {
          logger.error("Template '{}' is not restored from '{};{}'.", uid, dbName, version, e);
        }
      }
    } catch (IOException e) {
      logger.error("Fail to restore templates from '{};{}'.", dbName, version, e);
      throw e;
    }
  }

  // Blocks until the runtime's promise resolves; a failure or interruption is logged at debug
  // level and swallowed, so callers carry on.
  private void enableComponent(final ComponentDescriptionDTO componentDTO) {
    if (componentDTO == null) {
      return;
    }
    try {
      scr.enableComponent(componentDTO).getValue();
    } catch (InvocationTargetException | InterruptedException e) {
      logger.debug("Unable to activate Automation Admin", e);
    }
  }

  // Mirrors enableComponent: waits for the promise and only logs a failure, so a restore continues
  // even if the component kept running.
  private void disableComponent(final ComponentDescriptionDTO componentDTO) {
    if (componentDTO == null) {
      return;
    }
    try {
      scr.disableComponent(componentDTO).getValue();
    } catch (InvocationTargetException | InterruptedException e) {
      logger.debug("Unable to deactivate Automation Admin", e);
    }
  }
}
