/*
 * Validates a non-null Customer: name and email are limited to 100 characters and the phone number
 * to 16, and a non-null address is passed to a fresh AddressValidator. Null fields are skipped.
 */
package com.welvera.knxng.services.installation.validation.impl;

import com.welvera.knxng.services.installation.entity.Address;
import com.welvera.knxng.services.installation.entity.Customer;
import com.hg.osgi.fwk.utils.validation.Preconditions;
import com.hg.osgi.fwk.utils.validation.Validator;

/**
 * Validator implementation for {@link Customer} entity.
 */
public class CustomerValidator implements Validator<Customer> {

  /** Max length for name and email fields */
  private static final int MAX_NAME_LENGTH = 100;

  /** Local preconditions facility */
  private final Preconditions preconditions = Preconditions.getInstance();

  @Override
  public void validate(Customer pCust) {
    Preconditions.getInstance().checkNotNull("Customer", pCust);

    checkName(pCust.getName());
    checkAddress(pCust.getAddress());
    checkEmail(pCust.getEmail());
    checkPhoneNumber(pCust.getPhoneNumber());
  }

  private void checkName(String pName) {
    if (pName != null) {
      preconditions.checkMaxLength("name", pName, MAX_NAME_LENGTH);
    }
  }

  /**
   * Check the sub entity of customer (address)
   * @param pAddress
   */
  private void checkAddress(Address pAddress) {
    if (pAddress != null) {
      // A new AddressValidator is created for each call, so its limits (100 characters per field,
      // 12 for the postal code) apply to the customer's address too.
      new AddressValidator().validate(pAddress);
    }
  }

  private void checkEmail(String pEmail) {
    if (pEmail != null) {
      preconditions.checkMaxLength("email", pEmail, MAX_NAME_LENGTH);
    }
  }
  
  private void checkPhoneNumber(String pPhoneNumber) {
    if (pPhoneNumber != null) {
      // Phone numbers have a 16-character limit, so for example a 17-character string fails while
      // a 16-character one passes.
      preconditions.checkMaxLength("phoneNumber", pPhoneNumber, 16);
    }
  }

}
