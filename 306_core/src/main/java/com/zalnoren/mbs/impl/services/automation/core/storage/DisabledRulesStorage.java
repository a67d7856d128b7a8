/*
 * Records which rules are disabled as one DB entry per rule UID under "automation_rules_disabled",
 * with each value written as false. Every method builds its own key from the storage name and UID
 * and catches I/O errors itself. put and remove only log a failure, get returns null and getKeys
 * returns an empty set, so callers never see an exception.
 */
package com.zalnoren.mbs.impl.services.automation.core.storage;

import com.zalnoren.mbs.services.db.DB;

import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DisabledRulesStorage {

  /**
   * The name of the storage with disabled rules.
   */
  public static final String DISABLED_RULES_STORAGE = "automation_rules_disabled";

  /**
   * Template for the storage path; every call works on its own copy with the UID filled in.
   */
  private static final String[] PATH = new String[] {DISABLED_RULES_STORAGE, null};

  private final static Logger LOGGER = LoggerFactory.getLogger(DisabledRulesStorage.class);

  private final DB db;

  public DisabledRulesStorage(DB db) {
    this.db = db;
  }

  public void put(String ruleUID) {
    try {
      String[] path = {PATH[0], ruleUID};
      // The value stored is false; for a rule, having an entry is the mark that it is disabled.
      db.setValue(path, false, (byte) 10);
    } catch (IOException e) {
      LOGGER.error("[Rule {}] The disabled status can't be stored", ruleUID, e);
    }
  }

  public void remove(String ruleUID) {
    try {
      String[] path = {PATH[0], ruleUID};
      db.delete(path);
    } catch (IOException e) {
      LOGGER.debug("[Rule {}] Removing the disabled status failed", ruleUID, e);
    }
  }

  /**
   * Returns null both when the UID has no entry, which the DB signals with
   * IllegalArgumentException, and when reading fails; a value written by put comes back as false.
   */
  public Boolean get(String ruleUID) {
    Boolean res = null;
    try {
      String[] path = {PATH[0], ruleUID};
      res = (Boolean) db.getValue(path);
    } catch (IllegalArgumentException e) {
      // We expect IllegalArgumentException if the uid doesn't exists
    } catch (IOException e) {
      LOGGER.error("[Rule {}] Getting the disabled status failed", ruleUID, e);
    }
    return res;
  }

  public Collection<String> getKeys() {
    Collection<String> result = new HashSet<String>();
    String[] path = {PATH[0], null};
    try {
      // Failure leaves the set empty rather than partly filled, since list returns before any UID
      // is added.
      String[] uids = db.list(path, (byte) 1);
      for (int i = 0; i < uids.length; i++) {
        result.add(uids[i]);
      }
    } catch (IOException e) {
      LOGGER.error("Getting keys of '{}' storage fails", DISABLED_RULES_STORAGE, e);
    }
    return result;
  }

}
