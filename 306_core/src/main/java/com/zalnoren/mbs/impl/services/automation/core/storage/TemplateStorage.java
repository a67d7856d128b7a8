/*
 * Stores templates in the database under the storage name plus the template UID, wrapping them in
 * PersistableTemplate. Unlike rule storage, all methods share one path array field and write the
 * key into its second slot just before each database call, so that slot holds the last UID used.
 * Errors are logged rather than thrown, and put, get and remove return null on failure.
 */
package com.zalnoren.mbs.impl.services.automation.core.storage;

import com.zalnoren.mbs.impl.services.automation.core.TemplateImpl;
import com.zalnoren.mbs.services.automation.Template;
import com.zalnoren.mbs.services.db.DB;

import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TemplateStorage {

  public static final String TEMPLATES_STORAGE = "automation_templates";

  /**
   * Every method overwrites the second slot before use, and getTemplateUIDs resets it to null.
   */
  private final String[] path = new String[] {TEMPLATES_STORAGE, null};

  private static final Logger LOGGER = LoggerFactory.getLogger(TemplateStorage.class);

  private final DB db;

  public TemplateStorage(DB db) {
    this.db = db;
  }

  public TemplateImpl put(String templateUID, TemplateImpl template) {
    PersistableTemplate pTemplate = new PersistableTemplate(template);
    try {
      path[1] = templateUID;
      db.setValue(path, pTemplate, (byte) 0x14);
    } catch (IOException e) {
      LOGGER.error("[Template {}] Data can't be stored", templateUID, e);
      return null;
    }
    // The caller gets the template as held by the persistable wrapper, not the argument passed in.
    return pTemplate.getTemplate();
  }

  public Template remove(String templateUID) {
    // Read first so the removed template can be returned. If this read fails, the delete still
    // runs and null is returned.
    Template ruleTemplate = get(templateUID);
    try {
      path[1] = templateUID;
      db.delete(path);
      return ruleTemplate;
    } catch (IOException e) {
      LOGGER.error("[Template {}] Removing data failed", templateUID, e);
    }
    return null;
  }

  public Template get(String templateUID) {
    Template res = null;
    try {
      path[1] = templateUID;
      PersistableTemplate pRuleTemplate = new PersistableTemplate(templateUID, "2.0.0");
      db.getValue(path, pRuleTemplate);
      res = pRuleTemplate.getTemplate();
    } catch (IOException | IllegalArgumentException e) {
      LOGGER.error("[Template {}] Getting data failed", templateUID, e);
    }
    return res;
  }

  public Collection<String> getTemplateUIDs() {
    Collection<String> result = new HashSet<String>();
    path[1] = null;
    try {
      String[] uids = db.list(path, (byte) 0x01);
      for (int i = 0; i < uids.length; i++) {
        result.add(uids[i]);
      }
    } catch (IOException e) {
      LOGGER.error("Getting keys of '{}' storage fails", TEMPLATES_STORAGE, e);
    }
    return result;
  }
}
