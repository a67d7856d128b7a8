/*
 * Keeps automation rules in a custom database that a tracked DBManager service provides. Each rule
 * is one entry keyed by its id, holding five strings. Every operation first calls db(), which
 * opens or reopens the database on demand and returns null while no manager is present; reads then
 * yield nothing and writes are skipped. IOExceptions are logged, never thrown.
 */
package com.zalnoren.mbs.impl.automation.rule;

import com.zalnoren.mbs.service.automation.rule.RuleInfo;
import com.zalnoren.mbs.service.automation.rule.spi.RuleStore;
import com.zalnoren.mbs.services.db.DB;
import com.zalnoren.mbs.services.db.DBManager;
import com.zalnoren.util.ref.Log;

import java.io.IOException;
import java.util.Vector;

import org.osgi.framework.BundleContext;
import org.osgi.util.tracker.ServiceTracker;

/**
 * The rule store kept in the database service: one value a rule, under the rule's id, holding its
 * condition type and id, its command type and id and whether it is active.
 */
public class RuleStoreDB implements RuleStore {

  private static final String DB_NAME = "AUTOMATION_RULES";

  private final ServiceTracker dbManagers;
  private final Log log;
  private DB db;

  public RuleStoreDB(BundleContext bc, Log log) {
    this.log = log;
    // The tracker has no customizer and is opened at once, so db() can ask it for a manager from
    // the first call on.
    dbManagers = new ServiceTracker(bc, DBManager.class.getName(), null);
    dbManagers.open();
  }

  /** The rules' database, opened on first use; null while there is no database service. */
  private synchronized DB db() throws IOException {
    // A database that has been closed is reopened here, so a cached handle is never used after it
    // is closed.
    if (db == null || db.isClosed()) {
      DBManager manager = (DBManager) dbManagers.getService();
      db = manager == null ? null : manager.getCustomDB(DB_NAME);
    }
    return db;
  }

  public void release() {
    // Closes the tracker opened in the constructor; once the cached database is gone, db() finds
    // no manager.
    dbManagers.close();
  }

  public RuleInfo createRule(String ruleId, String cType, String cId, String cmdType, String cmdId) {
    // Only builds an inactive rule; nothing is stored until setRule is called with it.
    return new Rule(ruleId, cType, cId, cmdType, cmdId, false);
  }

  public RuleInfo getRule(String ruleId) {
    try {
      DB db = db();
      Object value = db == null ? null : db.getValue(new String[] {ruleId});
      // Values are read in the order setRule writes them: condition type, condition id, command
      // type, command id, active. Boolean.valueOf gives true only for "true" in any case, so any
      // other text means inactive.
      if (value instanceof String[]) {
        String[] v = (String[]) value;
        return new Rule(ruleId, v[0], v[1], v[2], v[3], Boolean.valueOf(v[4]).booleanValue());
      }
    } catch (IOException e) {
      log.error("Cannot read the rule " + ruleId, e);
    }
    return null;
  }

  /**
   * The rules of this condition type (all for null) whose condition id is the second argument
   * (any for null): the rule manager passes the condition id of the event it got.
   */
  public Object getRules(String condType, String condId) {
    Vector rules = new Vector();
    try {
      DB db = db();
      String[] ids = db == null ? new String[0] : db.list(new String[0], (byte) 1);
      for (int i = 0; i < ids.length; i++) {
        // Each id is read again through getRule, which looks up db() for every rule, so unreadable
        // rules are skipped rather than ending the loop.
        RuleInfo ri = getRule(ids[i]);
        if (ri != null && (condType == null || condType.equals(ri.getConditionType()))
            && (condId == null || condId.equals(ri.getConditionId()))) {
          rules.addElement(ri);
        }
      }
    } catch (IOException e) {
      log.error("Cannot list the rules", e);
    }
    // The result's shape depends on the count: null for no match, the RuleInfo itself for one
    // match, and a Vector for several; for example, two matching rules give a Vector of size 2.
    return rules.isEmpty() ? null : rules.size() == 1 ? rules.elementAt(0) : (Object) rules;
  }

  public String setRule(RuleInfo rule) {
    try {
      DB db = db();
      if (db != null) {
        // The array order must match the indexes getRule reads; active is stored as "true" or
        // "false".
        db.setValue(new String[] {rule.getRuleId()}, new String[] {rule.getConditionType(),
            rule.getConditionId(), rule.getCommandType(), rule.getCommandId(),
            String.valueOf(rule.isActive())}, (byte) 2);
      }
    } catch (IOException e) {
      log.error("Cannot store the rule " + rule.getRuleId(), e);
    }
    // The condition type is returned even when nothing was stored, because the database was
    // missing or the write failed.
    return rule.getConditionType();
  }

  public void removeRule(RuleInfo rule) {
    try {
      DB db = db();
      if (db != null) {
        db.delete(new String[] {rule.getRuleId()});
      }
    } catch (IOException e) {
      log.error("Cannot remove the rule " + rule.getRuleId(), e);
    }
  }

  /** A rule as the store gives it. */
  static final class Rule implements RuleInfo {
    private final String ruleId;
    private final String cType;
    private final String cId;
    private final String cmdType;
    private final String cmdId;
    /**
     * The only mutable field; setActive changes just this object until the rule is passed to
     * setRule.
     */
    private boolean active;

    Rule(String ruleId, String cType, String cId, String cmdType, String cmdId, boolean active) {
      this.ruleId = ruleId;
      this.cType = cType;
      this.cId = cId;
      this.cmdType = cmdType;
      this.cmdId = cmdId;
      this.active = active;
    }

    public String getConditionType() {
      return cType;
    }

    public String getConditionId() {
      return cId;
    }

    public String getCommandType() {
      return cmdType;
    }

    public String getCommandId() {
      return cmdId;
    }

    public String getRuleId() {
      return ruleId;
    }

    public boolean isActive() {
      return active;
    }

    public void setActive(boolean active) {
      this.active = active;
    }

    public String toString() {
      // For example: "r1: timer/t5 -> scene/s2 (active)".
      return ruleId + ": " + cType + "/" + cId + " -> " + cmdType + "/" + cmdId + (active ? " (active)" : "");
    }
  }
}
