package com.zalnoren.mbs.impl.services.automation.core.storage;

import com.zalnoren.mbs.impl.services.automation.core.RuleImpl;
import com.zalnoren.mbs.services.db.DB;

import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RuleStorage {

  public static final String RULES_STORAGE = "automation_rules";

  /**
   * The shared static path array is changed on every call, so calls from several threads on any
   * instance can overwrite each other's key.
   */
  private static final String[] PATH = new String[] {RULES_STORAGE, null};

  private static final Logger LOGGER = LoggerFactory.getLogger(RuleStorage.class);

  private final DB db;

  public RuleStorage(DB db) {
    this.db = db;
  }

  public void put(String ruleUID, RuleImpl rule) {
    PersistableRule pRule = new PersistableRule(rule);
    try {
      PATH[1] = ruleUID;
      db.setValue(PATH, pRule, (byte) 0x14);
    } catch (IOException e) {
      // Failures are only logged; the caller cannot tell the rule was not stored.
      LOGGER.error("[Rule {}] Data can't be stored", ruleUID, e);
    }
  }

  public void remove(String ruleUID) {
    try {
      PATH[1] = ruleUID;
      db.delete(PATH);
    } catch (IOException e) {
      LOGGER.error("[Rule {}] Removing data from '{}' storage failed", ruleUID, RULES_STORAGE, e);
    }
  }

  public RuleImpl get(String ruleUID) {
    PersistableRule rule = new PersistableRule(ruleUID);
    try {
      PATH[1] = ruleUID;
      db.getValue(PATH, rule);
    } catch (IOException | IllegalArgumentException e) {
      LOGGER.error("[Rule {}] Getting data from '{}' storage failed", ruleUID, RULES_STORAGE, e);
    }
    return rule.getRule();
  }

  public Collection<String> getRuleUIDs() {
    Collection<String> result = new HashSet<String>();
    // A null second element makes list return the keys under the rules storage node.
    PATH[1] = null;
    try {
      String[] uids = db.list(PATH, (byte) 0x01);
      for (int i = 0; i < uids.length; i++) {
        result.add(uids[i]);
      }
    } catch (IOException e) {
      LOGGER.error("Getting keys of '{}' storage fails", RULES_STORAGE, e);
    }
    return result;
  }

}
