/*
 * Checks a Configuration in a fixed order: physical address, then domain address, then pin code.
 * Each must be non-null and exactly the expected number of bytes, and the first failure throws and
 * skips the remaining checks.
 */
package com.welvera.knx.system.api.validation;

import com.welvera.knx.system.api.Configuration;
import com.hg.osgi.fwk.utils.validation.Preconditions;
import com.hg.osgi.fwk.utils.validation.ValidationException;
import com.hg.osgi.fwk.utils.validation.Validator;

/**
 * Validator of the configuration object of the KNX system.
 */
public class ConfigurationValidator implements Validator<Configuration> {

  private static final String PHYSICAL_ADDRESS_NAME = "physicalAddress";
  private static final String DOMAIN_ADDRESS_NAME = "domainAddress";
  private static final String PINCODE_NAME = "pincode";

  /**
   * These are exact lengths, so arrays that are too short and arrays that are too long are both
   * rejected.
   */
  private static final int PHYS_ADDR_LENGTH = 2;
  private static final int DOMAIN_ADDR_LENGTH = 6;
  private static final int PINCODE_LENGTH = 2;

  /**
   * The arguments are field name, expected length and actual length; a 3-byte physical address
   * gives "The physicalAddress should be 2 bytes long but was 3".
   */
  static final String ERROR_MESSAGE_BYTE_ARRAY_LENGTH =
      "The %s should be %s bytes long but was %s";


  @Override
  public void validate(Configuration obj) {
    // The order only decides which error is reported: a configuration with a bad physical address
    // and a bad pin code reports the physical address.
    checkPhysicalAddress(obj.getPhysicalAddress());
    checkDomainAddress(obj.getDomainAdress());
    checkPinCode(obj.getPinCode());
  }

  private void checkPhysicalAddress(byte[] physicalAddress) {
    // This must run before length is read, because fields stay null when the Configuration was
    // built with its no-argument constructor.
    Preconditions.getInstance().checkNotNull(PHYSICAL_ADDRESS_NAME, physicalAddress);

    if (physicalAddress.length != PHYS_ADDR_LENGTH) {
      String message = String.format(ERROR_MESSAGE_BYTE_ARRAY_LENGTH, PHYSICAL_ADDRESS_NAME,
          PHYS_ADDR_LENGTH, physicalAddress.length);
      throw new ValidationException(PHYSICAL_ADDRESS_NAME, message);
    }
  }

  private void checkDomainAddress(byte[] domainAddress) {
    Preconditions.getInstance().checkNotNull(DOMAIN_ADDRESS_NAME, domainAddress);

    if (domainAddress.length != DOMAIN_ADDR_LENGTH) {
      String message = String.format(ERROR_MESSAGE_BYTE_ARRAY_LENGTH, DOMAIN_ADDRESS_NAME,
          DOMAIN_ADDR_LENGTH, domainAddress.length);
      throw new ValidationException(DOMAIN_ADDRESS_NAME, message);
    }
  }

  private void checkPinCode(byte[] pincode) {
    Preconditions.getInstance().checkNotNull(PINCODE_NAME, pincode);

    if (pincode.length != PINCODE_LENGTH) {
      String message = String.format(ERROR_MESSAGE_BYTE_ARRAY_LENGTH, PINCODE_NAME,
          PINCODE_LENGTH, pincode.length);
      throw new ValidationException(PINCODE_NAME, message);

    }
  }

}
