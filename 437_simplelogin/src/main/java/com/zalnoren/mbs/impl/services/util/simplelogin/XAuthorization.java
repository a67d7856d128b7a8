/*
 * Wraps an OSGi user admin authorization together with the login data used to obtain it. When the
 * wrapped object throws IllegalStateException, each query logs in again through XSimpleLogin and
 * retries. A null wrapped authorization stands for an anonymous connection, and logout marks the
 * wrapper invalid.
 */
package com.zalnoren.mbs.impl.services.util.simplelogin;

import com.zalnoren.mbs.services.useradmin.Authorization;
import com.zalnoren.util.propertiesfile.NLS;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class XAuthorization implements Authorization {

  /**
   * Cleared only by logout; after that hasRole returns false and getRoles returns null, while
   * getName keeps answering.
   */
  boolean valid = true;
  private static final Logger LOG = LoggerFactory.getLogger(XAuthorization.class);
  private XSimpleLogin sl;
  private org.osgi.service.useradmin.Authorization autho;

  /**
   * Kept so that login0 can rebuild the wrapped authorization after it becomes unusable.
   */
  private String username;
  private String credKey;
  private Object credValue;

  XAuthorization() {
  }

  XAuthorization(XSimpleLogin sl, org.osgi.service.useradmin.Authorization autho,
      String username, String credKey, Object credValue) {
    this.autho = autho;
    this.sl = sl;
    this.username = username;
    this.credKey = credKey;
    this.credValue = credValue;
  }

  public String getName() {
    if (this.autho == null)
      return "ANONYMOUS_CONNECTION";

    try {
      return this.autho.getName();
    } catch (IllegalStateException ise) {
      // The retry replaces autho and recurses, so it repeats for as long as each fresh
      // authorization also throws; any failure of the re-login falls through to null.
      try {
        this.autho = this.sl.login0(this.sl.getUser(this.username), this.credKey,
            this.credValue);
        return getName();
      } catch (Exception exception) {
      }
    }
    return null;
  }

  public boolean hasRole(String role) {
    if (!this.valid)
      return false;
    // Anonymous connections pass every role check.
    if (this.autho == null)
      return true;
    try {
      return this.autho.hasRole(role);
    } catch (IllegalStateException ise) {
      LOG.error("Exception occured during hasRole check in Authorization!", ise);
      try {
        this.autho = this.sl.login0(this.sl.getUser(this.username), this.credKey,
            this.credValue);
        return hasRole(role);
      } catch (Exception e) {
        LOG.error("Exception occured during hasRole check in Authorization!", e);
      }
    }
    return false;
  }

  public String[] getRoles() {
    if (!this.valid)
      return null;
    if (this.autho == null)
      return null;

    try {
      return this.autho.getRoles();
    } catch (IllegalStateException ise) {
      try {
        this.autho = this.sl.login0(this.sl.getUser(this.username), this.credKey,
            this.credValue);
        return getRoles();
      } catch (Exception exception) {
      }
    }
    return null;
  }

  /**
   * valid is cleared before clean, so role queries stop at once even if clean fails; an exception
   * from clean is logged, not thrown.
   */
  public void logout() {
    this.valid = false;
    this.sl.log.debug(NLS.fmt(Messages.LOGOUT_USER, getName()), null);
    try {
      this.sl.clean();
    } catch (Exception exc) {
      this.sl.log.error(Messages.LOGOUT_ERROR, exc);
    }
  }
}
