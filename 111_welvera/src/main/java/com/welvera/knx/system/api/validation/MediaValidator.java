/*
 * Validates a Media by requiring only a positive id; its media type and state are not checked.
 */
package com.welvera.knx.system.api.validation;

import com.welvera.knx.system.api.Media;
import com.hg.osgi.fwk.utils.validation.Preconditions;
import com.hg.osgi.fwk.utils.validation.Validator;

/**
 * Validator of the Media objects.
 */
public class MediaValidator implements Validator<Media> {

  @Override
  public void validate(Media obj) {
    checkId(obj.getId());
  }

  private void checkId(long id) {
    Preconditions.getInstance().checkPositive("id", id);
  }



}
