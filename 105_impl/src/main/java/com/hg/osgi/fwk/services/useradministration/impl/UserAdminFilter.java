/*
 * Builds a UserAdminServletFilter from three resource URLs and the bound UserAdminExt, and
 * registers it with the FiltersManager for every request path when the component activates. On
 * deactivation it unregisters and destroys that same filter. Each URL comes from the framework
 * property of the same name, falling back to the component configuration.
 */
package com.hg.osgi.fwk.services.useradministration.impl;

import com.hg.osgi.fwk.services.useradministration.UserAdminExt;
import com.hg.osgi.fwk.utils.http.DummyHttpContext;
import com.zalnoren.mbs.services.http.FiltersManager;

import java.util.Map;

import javax.servlet.ServletException;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.osgi.framework.BundleContext;
import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(immediate = true)
@Properties({
      // These values are defaults; a non-empty framework property with the same name overrides
      // them.
      @Property(label = "login.resource", name = "login.resource", description = "Resource URL to login page", value = "/system/http/login"),
      @Property(label = "logout.resource", name = "logout.resource", description = "Resource URL to logout page", value = "/system/http/logout"),
      @Property(label = "redirect.resource", name = "redirect.resource", description = "Resource URL to redirect on attempt to login with disabled user", value = "/system/http/login?servererror=userLocked") })

public class UserAdminFilter {

  private static final Logger LOGGER = LoggerFactory.getLogger(UserAdminExtImpl.class);

  @Reference
  private UserAdminExt userAdminExt;

  @Reference
  private FiltersManager fm;

  private UserAdminServletFilter filter;
  private BundleContext bundleContext;

  private String getProperty(String key, Map<String, Object> properties) {

    // bundleContext must already be set by activate, or this dereference fails.
    String value = bundleContext.getProperty(key);

    // An empty framework property counts as unset, so "" falls back to the configured value such
    // as "/system/http/login".
    if (value == null || value.isEmpty()) {
      value = (String) properties.get(key);
    }

    return value;
  }

  @Activate
  public void activate(ComponentContext ctxt, Map<String, Object> properties) {
    bundleContext = ctxt.getBundleContext();

    String loginResource = getProperty("login.resource", properties);
    String logoutResource = getProperty("logout.resource", properties);
    String redirectResource = getProperty("redirect.resource", properties);

    /*
     * Register filter with the FiltersManager service
     */
    if (fm != null) {
      // The filter is created only when a FiltersManager is bound; otherwise filter stays null and
      // deactivate skips cleanup.
      filter = new UserAdminServletFilter(userAdminExt, loginResource, logoutResource, redirectResource);
      try {
        DummyHttpContext dummy = new DummyHttpContext();
        // ".*" routes every path through the filter, and 100 is the ranking passed to the manager.
        fm.registerFilter(filter, ".*", null, 100, dummy);
      } catch (ServletException e) {
        LOGGER.debug("Error while trying to instantiate UserAdminServletFilter.", e);
      }
    }
  }

  @Deactivate
  public void deactivate() {
    /*
     * Unregister and destroy the registered filter
     */
    if (fm != null && filter != null) {
      // Unregistering before destroy keeps requests from reaching an already destroyed filter.
      fm.unregisterFilter(filter);
      filter.destroy();
    }
  }

  protected void bindUserAdminExt(UserAdminExt userAdminExt) {
    this.userAdminExt = userAdminExt;
  }

  protected void unbindUserAdminExt(UserAdminExt ext) {
    // Clearing only when the same instance is unbound keeps a newer binding from being wiped by a
    // late unbind of an older service.
    if (this.userAdminExt == ext) {
      this.userAdminExt = null;
    }
  }

  protected void bindFm(FiltersManager fm) {
    this.fm = fm;
  }

  protected void unbindFm(FiltersManager fm) {
    if (this.fm == fm) {
      this.fm = null;
    }
  }
}
