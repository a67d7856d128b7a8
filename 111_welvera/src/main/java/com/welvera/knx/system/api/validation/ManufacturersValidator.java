/*
 * Validates a Manufacturers object by requiring a positive id and then a non-null name. When both
 * are bad, the id check runs first.
 */
package com.welvera.knx.system.api.validation;

import com.welvera.knx.system.api.Manufacturers;
import com.hg.osgi.fwk.utils.validation.Preconditions;
import com.hg.osgi.fwk.utils.validation.Validator;

/**
 * Validator of the manufacturers objects.
 */
public class ManufacturersValidator implements Validator<Manufacturers> {

  @Override
  public void validate(Manufacturers obj) {
    checkId(obj.getId());
    checkName(obj.getName());
  }

  private void checkId(long id) {
    Preconditions.getInstance().checkPositive("id", id);
  }

  private void checkName(String name) {
    Preconditions.getInstance().checkNotNull("name", name);
  }

}
