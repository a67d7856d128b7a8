/*
 * Validates a non-null JournalEntry whose only checked field is its comments: null comments pass,
 * and otherwise they are limited to 300 characters, so for example a 250-character comment passes.
 */
package com.welvera.knxng.services.installation.validation.impl;

import com.welvera.knxng.services.installation.entity.JournalEntry;
import com.hg.osgi.fwk.utils.validation.Preconditions;
import com.hg.osgi.fwk.utils.validation.Validator;

public class JournalEntryValidator implements Validator<JournalEntry> {

  /** Max length for comments field */
  private static final int MAX_COMMENT_LENGTH = 300;

  /** Local preconditions facility */
  private final Preconditions preconditions = Preconditions.getInstance();

  @Override
  public void validate(JournalEntry pJe) {
    Preconditions.getInstance().checkNotNull("JournalEntry", pJe);

    checkComments(pJe.getComments());
  }

  private void checkComments(String pComments) {
    if (pComments != null) {
      preconditions.checkMaxLength("comments", pComments, MAX_COMMENT_LENGTH);
    }
  }

}
