/*
 * Checks that the optional text fields of an Address stay within length limits by using the shared
 * Preconditions helper. The address itself must be non-null, and each field check is skipped when
 * that field is null.
 */
package com.welvera.knxng.services.installation.validation.impl;

import com.welvera.knxng.services.installation.entity.Address;
import com.hg.osgi.fwk.utils.validation.Preconditions;
import com.hg.osgi.fwk.utils.validation.Validator;

/**
 * Validator implementation for {@link Address} entity.
 */
public class AddressValidator implements Validator<Address> {
  
  /** Max length for address fields */
  private static final int MAX_ADDR_LENGTH = 100;

  /** Local preconditions facility */
  private final Preconditions preconditions = Preconditions.getInstance();

  /**
   * Checks city, first, postal code, second and country in that order; a null field gets no length
   * check, so for example an Address with only a 20-character city passes.
   */
  @Override
  public void validate(Address pAddr) {
    Preconditions.getInstance().checkNotNull("Address", pAddr);
    checkCity(pAddr.getCity());
    checkFirst(pAddr.getFirst());
    checkPostalCode(pAddr.getPostalCode());
    checkSecond(pAddr.getSecond());
    checkCountry(pAddr.getCountry());
  }

  private void checkCountry(String pCountry) {
    if (pCountry != null) {
      preconditions.checkMaxLength("country", pCountry, MAX_ADDR_LENGTH);
    }
  }

  private void checkFirst(String pFirst) {
    if (pFirst != null) {
      preconditions.checkMaxLength("first", pFirst, MAX_ADDR_LENGTH);
    }
  }

  private void checkCity(String pCity) {
    if (pCity != null) {
      preconditions.checkMaxLength("city", pCity, MAX_ADDR_LENGTH);
    }
  }

  private void checkPostalCode(String pPostalCode) {
    if (pPostalCode != null) {
      // Postal codes have a tighter limit of 12 characters, while the other fields share a limit
      // of 100.
      preconditions.checkMaxLength("postalCode", pPostalCode, 12);
    }
  }

  private void checkSecond(String pSecond) {
    if (pSecond != null) {
      preconditions.checkMaxLength("second", pSecond, MAX_ADDR_LENGTH);
    }
  }

}
