/*
 * Guava predicate that accepts an Installation only when its name exactly equals, case included,
 * the name given at construction.
 */
package com.welvera.knxng.services.installation.filter;

import com.google.common.base.Predicate;
import com.welvera.knxng.services.installation.entity.Installation;

public class InstallationNamePredicate implements Predicate<Installation> {

  String installationName;

  public InstallationNamePredicate(String pInstallationName) {
    installationName = pInstallationName;
  }

  @Override
  public boolean apply(Installation pInstallation) {
    // An installation with a null name gives false; the stored name must be non-null, or this call
    // throws NullPointerException.
    return installationName.equals(pInstallation.getName());
  }

}
