package com.welvera.knxng.services.installation.validation.impl;

import com.welvera.knxng.services.installation.entity.InstallationFile;
import com.hg.osgi.fwk.utils.validation.Preconditions;
import com.hg.osgi.fwk.utils.validation.Validator;

/**
 * Validator implementation for {@link InstallationFile} entity.
 */
public class InstallationFileValidator implements Validator<InstallationFile> {
  
  /** Max length for name and description fields */
  private static final int MAX_NAME_LENGTH = 100;
  
  /** Local preconditions facility */
  private final Preconditions preconditions = Preconditions.getInstance();

  @Override
  public void validate(InstallationFile pFile) {
    // Rejects a null file before checking its fields.
    Preconditions.getInstance().checkNotNull("InstallationFile", pFile);
    
    checkDescription(pFile.getDescription());
    checkName(pFile.getName());
    checkSize(pFile.getSize());
  }

  private void checkDescription(String pDescription) {
    if (pDescription != null) {
      preconditions.checkMaxLength("description", pDescription, MAX_NAME_LENGTH);
    }
  }
  
  private void checkName(String pName) {
    if (pName != null) {
      preconditions.checkMaxLength("name", pName, MAX_NAME_LENGTH);
    }
  }

  /**
   * Size of file should be positive.
   * @param pSize size of file.
   */
  private void checkSize(long pSize) {
    // Size is a primitive, so it is always checked, unlike the optional string fields.
    preconditions.checkPositive("size", pSize);
  }

}
