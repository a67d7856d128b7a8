package com.welvera.knxng.services.installation.validation.impl;

import com.welvera.knxng.services.installation.entity.Customer;
import com.welvera.knxng.services.installation.entity.Installation;
import com.welvera.knxng.services.installation.entity.InstallationFile;
import com.welvera.knxng.services.installation.entity.JournalEntry;
import com.hg.osgi.fwk.utils.validation.Preconditions;
import com.hg.osgi.fwk.utils.validation.Validator;

import java.util.List;

/**
 * Validator implementation for {@link Installation} entity.
 */
public class InstallationValidator implements Validator<Installation> {
  
  /** Max length for name field */
  private static final int MAX_NAME_LENGTH = 100;
  
  /** Max length for description field */
  private static final int MAX_DESCRIPTION_LENGTH = 100;
  
  /** Max length for password field */
  private static final int MAX_PASSWORD_LENGTH = 50;
  
  /** Local preconditions facility */
  private final Preconditions preconditions = Preconditions.getInstance();

  @Override
  public void validate(Installation pInstallation) {
    // Rejects a null installation before checking its fields or sub-entities.
    Preconditions.getInstance().checkNotNull("Installation", pInstallation);
    
    // Sub-entities are validated recursively, so an error deep inside a customer address fails the
    // whole installation.
    checkCustomer(pInstallation.getCustomer());
    checkDescription(pInstallation.getDescription());
    checkFiles(pInstallation.getFiles());
    checkJournalEntries(pInstallation.getJournal());
    checkName(pInstallation.getName());
    checkPassword(pInstallation.getPassword());
  }

  /**
   * Check installation name.
   * @param pName
   */
  private void checkName(String pName) {
    if (pName != null) {
      preconditions.checkMaxLength("name", pName, MAX_NAME_LENGTH);
    }
  }
  
  /**
   * Check installation description
   * @param pDesc
   */
  private void checkDescription(String pDesc) {
    if (pDesc != null) {
      preconditions.checkMaxLength("desc", pDesc, MAX_DESCRIPTION_LENGTH);
    }
  }

  /**
   * Check installation password
   * @param pPassword
   */
  private void checkPassword(String pPassword) {
    if (pPassword != null) {
      // Password is only length-limited to 50 characters; no content rule applies here.
      preconditions.checkMaxLength("password", pPassword, MAX_PASSWORD_LENGTH);
    }
  }

  /**
   * Check the sub entity of installation (customer)
   * @param pCustomer
   */
  private void checkCustomer(Customer pCustomer) {
    if (pCustomer != null) {
      new CustomerValidator().validate(pCustomer);
    }
  }
  
  /**
   * Check the sub entity of installation (files)
   * @param pFiles
   */
  private void checkFiles(List<InstallationFile> pFiles) {
    if (pFiles != null) {
      // Each element is validated, so a null entry in the list fails as a null file.
      for (InstallationFile wFile : pFiles) {
        new InstallationFileValidator().validate(wFile);
      }
    }
  }

  /**
   * Check the sub entity of installation (journal)
   * @param pJournal
   */
  private void checkJournalEntries(List<JournalEntry> pJournal) {
    if (pJournal != null) {
      // Each element is validated, so a null entry in the list fails as a null journal entry.
      for (JournalEntry wEntry : pJournal) {
        new JournalEntryValidator().validate(wEntry);
      }
    }
  }

}
