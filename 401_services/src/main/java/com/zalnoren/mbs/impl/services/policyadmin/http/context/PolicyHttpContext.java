/*
 * Decides whether an HTTP request may proceed. The default HttpContext must first accept the
 * request. The session's remote user is then looked up in PolicyAdmin, and its identities must
 * grant a RemoteServicePermission for the request URI with action "WS". On success, the UID of the
 * useradmin identity is recorded as a security ID in ACCAdmin. Resources and MIME types are never
 * served.
 */
package com.zalnoren.mbs.impl.services.policyadmin.http.context;

import com.zalnoren.mbs.services.policy.Identity;
import com.zalnoren.mbs.services.policy.PolicyAdmin;
import com.zalnoren.mbs.services.remote.RemoteServicePermission;
import com.zalnoren.util.acc.ACCAdmin;

import java.io.IOException;
import java.net.URL;
import java.security.AccessControlContext;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.osgi.service.http.HttpContext;

class PolicyHttpContext implements HttpContext {

  Activator activator;
  /**
   * Copied once at construction, so an ACCAdmin obtained later is never seen here.
   */
  com.zalnoren.util.acc.ACCAdmin accAdmin;

  PolicyHttpContext(final Activator activator) {
    this.activator = activator;
    accAdmin = activator.accAdmin;
  }//PolicyHttpContext

  public boolean handleSecurity(final HttpServletRequest req, final HttpServletResponse resp) throws IOException {
    // Read once into locals because the activator fields change as services come and go.
    final HttpContext defCtx = activator.defaultCtx;
    final PolicyAdmin pa = activator.pa;

    // Denies the request if there is no default context or no PolicyAdmin, or if the default
    // context rejects it.
    if (defCtx != null && defCtx.handleSecurity(req, resp) && pa != null) {
      // getSession() creates a session if none exists; the user name comes from the REMOTE_USER
      // attribute.
      String userName = (String) req.getSession().getAttribute(HttpContext.REMOTE_USER);
      if (userName == null) {
        return false;
      } else {

        try {

          List<Identity> identities = pa.findIdentities(userName, Activator.ID_TYPE_ROLE, null);
          // A null or empty identity list falls through to false.
          if (identities != null && identities.size() != 0) {

            AccessControlContext acc = pa.getComplexACC(identities);
            // checking permission for web socket connection
            acc.checkPermission(new RemoteServicePermission(req.getRequestURI(), Activator.ACTION));
            // Reached only if checkPermission did not throw; a denial throws and is caught below.
            pa.updateCurrentIdentities(identities);
            if (accAdmin != null) {
              String securityId = null;
              // The first identity of type useradmin supplies the UID.
              for (Identity id : identities) {
                if (Activator.ID_TYPE_ROLE.equals(id.getType())) {
                  securityId = id.getUID();
                  break;
                }
              }
              if (securityId != null) {
                synchronized (activator.securityIds) {
                  // Adds the ID only while a useradmin provider is remembered, under the same lock
                  // as removedService, so no ID is added after the list is cleared.
                  if (activator.uaIdRef != null) {
                    activator.securityIds.add(securityId);
                    accAdmin.addSecurityId(securityId, acc);
                  }
                }
              }
            }
            return true;
          }

        } catch (Throwable pe) {
          // Any Throwable, including a permission denial, is logged and the request is refused.
          Activator.LOG.warn("Error checking policy for {}", userName, pe);
        }

      }//else
    }//if

    return false;
  }//handleSecurity

  /**
   * Returns null for every name.
   */
  public URL getResource(final String s) {
    return null;
  }//getResource

  public String getMimeType(final String s) {
    return null;
  }//getMimeType
}//PolicyHttpContext
