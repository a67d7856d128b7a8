/*
 * Declares a single lookup that returns the user session for a bundle.
 */
package com.zalnoren.mbs.services.userpromptcondition;

import org.osgi.framework.Bundle;

public interface UserSessionManager {
  public UserSession getSession(Bundle bundle);
}
