/*
 * Migrates persisted rules from the "automation" database into "automation.engine" and gives
 * callers outside the class access to package-level members of AutomationAdminImpl.
 * providerAddTemplate registers a template, then restores every stored rule that uses it, holding
 * the admin write lock and both database locks. restoreESHRules and convertRules read each stored
 * rule, write it to the new database, delete it from the old one and register it with the admin.
 * The old database is deleted only when no rule was left behind.
 */
package com.zalnoren.mbs.impl.services.automation.core;

import com.zalnoren.mbs.impl.services.automation.core.storage.PersistableRule;
import com.zalnoren.mbs.impl.services.automation.core.storage.PersistableRuleESH;
import com.zalnoren.mbs.services.automation.RuleInfo;
import com.zalnoren.mbs.services.automation.Template;
import com.zalnoren.mbs.services.automation.TemplateInfo;
import com.zalnoren.mbs.services.db.DB;
import com.zalnoren.mbs.services.fim.spi.FunctionalItemAdminSpi;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;

/**
 * This class provides access to some package specific property values.
 */
public class AutomationAdminAccess {
	
	/**
	 * Private so the class is used only through its static methods.
	 */
	private AutomationAdminAccess() {
	}
	
	public static void providerAddRule(final AutomationAdminImpl admin, final RuleInfo rule) {
		admin.providerAddRule(rule);
	}

	public static void providerRemoveRule(final AutomationAdminImpl admin, final String uid) {
		admin.providerRemoveRule(uid);
	}

	/**
	 * A null admin makes this a no-op, so a migrated rule is still written to the new database.
	 */
	public static void addRule(final AutomationAdminImpl admin, final RuleImpl rule) {
		if (admin != null) {
			admin.addRule(rule);
		}
	}

	public static void providerAddTemplate(final AutomationAdminImpl admin, final TemplateInfo template, final Logger logger) {
		admin.providerAddTemplate(template);
		DB db = null;
		DB oldDB = null;
		boolean empty = false;
		// Locks are taken in the order write lock, old DB, new DB, and released in reverse.
		admin.wLock.lock();
		try {
			oldDB = admin.dbManager.getCustomDB("automation", true);
			db = admin.dbManager.getCustomDB("automation.engine", true);
			Map<String, Template> templates = new HashMap<String, Template>();
			String uid  = template.getUID();
			// Only the newly added template is offered, so rules whose template is missing from
			// this map come back null and stay in the old database.
			templates.put(uid, admin.getTemplate(uid));
			oldDB.lock();
			try {
				db.lock();
				try {
					empty = AutomationAdminAccess.restoreESHRules(admin, db, oldDB, templates, logger, true);
				} finally {
					db.unlock();
				}
			} finally {
				oldDB.unlock();
			}
		} catch (IOException ex) {
			// Names whichever database could not be opened; an IOException raised after both
			// opened is not logged here.
			if (oldDB == null) {
				logger.debug("DB '{}' cannot be created.", "automation", ex);
			} else if (db == null) {
				logger.debug("DB '{}' cannot be created.", "automation.engine", ex);
			}
		} finally {
			admin.wLock.unlock();
			if (db != null) {
				try {
					admin.dbManager.ungetCustomDB("automation.engine");
				} catch (IOException e) {
					logger.debug("Can't unget DB {}", "automation.engine", e);
				}
			}
			if (oldDB != null) {
				try {
					admin.dbManager.ungetCustomDB("automation");
					// empty is true only if both convertRules passes left no rule behind.
					if (empty) {
						if (!admin.dbManager.deleteCustomDB("automation")) {
							logger.debug("Can't delete DB {}", "automation");
						}
					}
				} catch (IOException e) {
					logger.debug("Can't unget DB {}", "automation", e);
				}
			}
		}	
	}
	
	
	public static void providerRemoveTemplate(final AutomationAdminImpl admin, final String uid) {
		admin.providerRemoveTemplate(uid);
	}

	public static FunctionalItemAdminSpi getFunctionalItemAdminSpi(final AutomationAdminImpl admin) {
		return admin.functionalItemAdminSpi;
	}

	public static boolean restoreESHRules(final AutomationAdminImpl admin, final DB db, final DB old_db, final Map<String, Template> templates, final Logger logger, boolean emptyTemplates) throws IOException {
		boolean emptyDB = emptyTemplates;
		// The &= operator does not short-circuit, so both paths are converted; for example, true &
		// false leaves emptyDB false even if the second pass returns true.
		emptyDB &= convertRules(admin, old_db, db, new String[] { "automation_rules", null }, templates, logger);
		emptyDB &= convertRules(admin, old_db, db, new String[] { "rules_vendors", null }, templates, logger);
		return emptyDB;
	}
	
	private static boolean convertRules(final AutomationAdminImpl admin, final DB old_db, final DB db, final String[] rulesPath, final Map<String, Template> templates, final Logger logger) throws IOException  {
		try {
			boolean empty = true;
			String[] uids = old_db.list(rulesPath, (byte) 1);
			for (String uid : uids) {
				// The shared path array is reused, so getValue and delete both address this uid.
				rulesPath[1] = uid;
				PersistableRuleESH pRuleESH = new PersistableRuleESH(uid, templates);
				try {
					old_db.getValue(rulesPath, pRuleESH);
					RuleImpl rule = pRuleESH.getRule();
					if(rule == null) {
						logger.warn("Rule '{}' is not restored because of missing template '{}'.", uid, pRuleESH.templateUID);
						empty = false;
						continue;
					}
					// The old entry is deleted only after the new one is written; if setValue fails,
					// the IOException propagates and the rule stays in the old DB.
					PersistableRule pRule = new PersistableRule(rule);
					// Each rule is written under "automation_rules" in the new database, whichever
					// old path it came from.
					db.setValue(new String[] { "automation_rules", uid }, pRule, (byte) 20);
					old_db.delete(rulesPath);
					// The rule is registered only after its old entry is gone.
					addRule(admin, rule);
				} catch (IllegalArgumentException e) {
					logger.error("Rule '{}' is not restored from '{}'.", new Object[] {uid, rulesPath[0], e});
				}
			}
			return empty;
		} catch (IOException ex) {
			// Logs which path failed, then rethrows so providerAddTemplate handles the failure.
			logger.error("Fail to restore rules from '{}'.", rulesPath[0], ex);
			throw ex;
		}
	}

}
