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
   * This path array is shared and mutable with no synchronization, so concurrent calls on any
   * instance can overwrite each other's UID.
   */
  private static final String[] PATH = new String[] {DISABLED_RULES_STORAGE, null};

  private final static Logger LOGGER = LoggerFactory.getLogger(DisabledRulesStorage.class);

  private final DB db;

  public DisabledRulesStorage(DB db) {
    this.db = db;
  }

  public void put(String ruleUID) {
    try {
      PATH[1] = ruleUID;
      // Only the presence of the key matters; the stored value is always false.
      db.setValue(PATH, false, (byte) 10);
    } catch (IOException e) {
      LOGGER.error("[Rule {}] The disabled status can't be stored", ruleUID, e);
    }
  }

  public void remove(String ruleUID) {
    try {
      PATH[1] = ruleUID;
      db.delete(PATH);
    } catch (IOException e) {
      LOGGER.debug("[Rule {}] Removing the disabled status failed", ruleUID, e);
    }
  }

  /**
   * Returns null when no entry exists for the UID, which the DB signals with
   * IllegalArgumentException, or when reading fails.
   */
  public Boolean get(String ruleUID) {
    Boolean res = null;
    try {
      PATH[1] = ruleUID;
      res = (Boolean) db.getValue(PATH);
    } catch (IllegalArgumentException e) {
      // We expect IllegalArgumentException if the uid doesn't exists
    } catch (IOException e) {
      LOGGER.error("[Rule {}] Getting the disabled status failed", ruleUID, e);
    }
    return res;
  }

  public Collection<String> getKeys() {
    Collection<String> result = new HashSet<String>();
    // A null last element lists the children of the storage node itself, giving the UIDs of all
    // disabled rules.
    PATH[1] = null;
    try {
      String[] uids = db.list(PATH, (byte) 1);
      for (int i = 0; i < uids.length; i++) {
        result.add(uids[i]);
      }
    } catch (IOException e) {
      LOGGER.error("Getting keys of '{}' storage fails", DISABLED_RULES_STORAGE, e);
    }
    return result;
  }

}
