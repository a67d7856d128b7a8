/*
 * Stores rules in the database under a two-part key made of the storage name and the rule UID,
 * wrapping each rule in PersistableRule for writing and reading. Database errors are logged and
 * never thrown, so put and remove fail quietly and getRuleUIDs returns an empty set if listing
 * fails.
 */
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
   * Template for the storage path; every call works on its own copy with the key filled in.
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
      // A new array is built on every call, so PATH is never written and calls never share or
      // overwrite each other's key.
      String[] path = {PATH[0], ruleUID};
      db.setValue(path, pRule, (byte) 0x14);
    } catch (IOException e) {
      LOGGER.error("[Rule {}] Data can't be stored", ruleUID, e);
    }
  }

  public void remove(String ruleUID) {
    try {
      String[] path = {PATH[0], ruleUID};
      db.delete(path);
    } catch (IOException e) {
      LOGGER.error("[Rule {}] Removing data from '{}' storage failed", ruleUID, RULES_STORAGE, e);
    }
  }

  public RuleImpl get(String ruleUID) {
    PersistableRule rule = new PersistableRule(ruleUID);
    try {
      String[] path = {PATH[0], ruleUID};
      db.getValue(path, rule);
    } catch (IOException | IllegalArgumentException e) {
      LOGGER.error("[Rule {}] Getting data from '{}' storage failed", ruleUID, RULES_STORAGE, e);
    }
    // Reached even after a failed read, so the result is whatever the holder built for ruleUID.
    return rule.getRule();
  }

  public Collection<String> getRuleUIDs() {
    Collection<String> result = new HashSet<String>();
    String[] path = {PATH[0], null};
    try {
      // The key slot is null here. Duplicate names returned by the list collapse in the HashSet.
      String[] uids = db.list(path, (byte) 0x01);
      for (int i = 0; i < uids.length; i++) {
        result.add(uids[i]);
      }
    } catch (IOException e) {
      LOGGER.error("Getting keys of '{}' storage fails", RULES_STORAGE, e);
    }
    return result;
  }

}
