/*
 * Validates a non-null Installer: name, email and company are limited to 100 characters and both
 * phone numbers to 16, and a non-null address is checked by a new AddressValidator with its own
 * limits. Every field is optional, since each check passes over a null value.
 */
package com.welvera.knxng.services.installation.validation.impl;

import com.welvera.knxng.services.installation.entity.Address;
import com.welvera.knxng.services.installation.entity.Installer;
import com.hg.osgi.fwk.utils.validation.Preconditions;
import com.hg.osgi.fwk.utils.validation.Validator;

/**
 * Validator implementation for {@link Installer} entity.
 */
public class InstallerValidator implements Validator<Installer> {

  /** Max length for name and email fields */
  private static final int MAX_NAME_LENGTH = 100;

  /** Max length for company field */
  private static final int MAX_COMPANY_LENGTH = 100;
  
  /** Local preconditions facility */
  private final Preconditions preconditions = Preconditions.getInstance();

  @Override
  public void validate(Installer pInstaller) {
    Preconditions.getInstance().checkNotNull("Installer", pInstaller);

    checkAddress(pInstaller.getAddress());
    checkCompany(pInstaller.getCompany());
    checkEmail(pInstaller.getEmail());
    checkName(pInstaller.getName());
    checkPhoneNumber(pInstaller.getPhoneNumber());
    // The mobile number reuses checkPhoneNumber, so it gets the same 16-character limit and is
    // reported under the same "phoneNumber" field name as the other phone number.
    checkPhoneNumber(pInstaller.getMobilePhoneNumber());
  }

  /**
   * Check installer name.
   * @param pName
   */
  private void checkName(String pName) {
    if (pName != null) {
      preconditions.checkMaxLength("name", pName, MAX_NAME_LENGTH);
    }
  }

  /**
   * Check the sub entity of installer (address)
   * @param pAddress
   */
  private void checkAddress(Address pAddress) {
    if (pAddress != null) {
      // Delegating here means address rules, such as the 12-character postal code limit, apply to
      // installers as well.
      new AddressValidator().validate(pAddress);
    }
  }

  private void checkPhoneNumber(String pPhoneNumber) {
    if (pPhoneNumber != null) {
      preconditions.checkMaxLength("phoneNumber", pPhoneNumber, 16);
    }
  }

  private void checkEmail(String pEmail) {
    if (pEmail != null) {
      preconditions.checkMaxLength("email", pEmail, MAX_NAME_LENGTH);
    }
  }

  private void checkCompany(String pCompany) {
    if (pCompany != null) {
      preconditions.checkMaxLength("company", pCompany, MAX_COMPANY_LENGTH);
    }
  }
  
}
