package com.welvera.txa100.easy.dao.utils;

import com.welvera.easy.link.model.Link;

import java.util.Collection;
import java.util.List;

/**
 * Checks expected links against rules and collects any violations as messages.
 */
public interface RulesManager {

  /**
   * Validate an expected set of links against one or multiple Rules.
   * @param expectedLinks expected as output of a process
   * @param errorMessages collector for error messages of rules validation
   */
  void validate(Collection<Link> expectedLinks, List<String> errorMessages);
}
