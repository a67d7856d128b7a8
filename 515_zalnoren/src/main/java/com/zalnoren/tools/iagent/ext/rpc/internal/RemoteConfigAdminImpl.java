package com.zalnoren.tools.iagent.ext.rpc.internal;

import com.zalnoren.mbs.services.iagent.rpc.RemoteConfigAdmin;
import com.zalnoren.tools.iagent.rpc.AbstractRemoteAdmin;
import com.zalnoren.tools.iagent.rpc.RemoteCapabilitiesManager;

import java.io.IOException;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;

/**
 * Implementation of Remote Configuration Admin.<br>
 * Provides means for retrieving the configuration properties of all pids,
 * registered in the platform's Configuration Admin Service.
 * 
 */
public final class RemoteConfigAdminImpl extends AbstractRemoteAdmin 
    implements RemoteConfigAdmin {

  /**
   * The classes realized by this RemoteAdmin
   */
  private static final Class[] CLASSES = new Class[] {RemoteConfigAdmin.class};

  /**
   * The registered configuration admin service
   */
  private final ConfigurationAdmin admin;

  /**
   * Registration for the RemoteConfigAdmin service
   */
  private ServiceRegistration registration;

  /**
   * Constructor.
   * 
   * @param admin The registered configuration admin service
   * @param bc The bundle context of the bundle exposing this admin for remote usage
   */
  public RemoteConfigAdminImpl(final Object admin, final BundleContext bc) {
    super();
    this.admin = (ConfigurationAdmin) admin;
    // The service is registered without properties before the capability is announced.
    registration = bc.registerService(RemoteConfigAdmin.class.getName(), this, null);
    
    // With no capabilities manager available, the capability is simply not announced.
    final RemoteCapabilitiesManager capabilitiesManager = Activator.getCapabilitiesManager();
    if (capabilitiesManager != null) {
      capabilitiesManager.setCapability("remote.config.admin.support", Boolean.TRUE); //$NON-NLS-1$
    }
  }

  public void unregister() {
    final RemoteCapabilitiesManager capabilitiesManager = Activator.getCapabilitiesManager();
    if (capabilitiesManager != null) {
      // The capability is reset to FALSE before the service goes away.
      capabilitiesManager.setCapability("remote.config.admin.support", Boolean.FALSE); //$NON-NLS-1$
    }
    if (registration != null) {
      registration.unregister();
      registration = null;
    }
  }
  

  public Class[] remoteInterfaces() {
    return CLASSES;
  }

  public Dictionary getConfigurationProperties(final String pid) throws InvalidSyntaxException,
      IOException {
    // find configuration for the specified pid
    final Configuration[] confs = admin.listConfigurations("(service.pid=" + escapeFilterValue(pid) + ')'); //$NON-NLS-1$
    // ConfigurationAdmin returns null when no configuration matches. Only the first match is used
    // below, since a service.pid identifies a single configuration.
    if (confs == null) {
      return null;
    }
    
    // get the configuration properties
    final Dictionary src = confs[0].getProperties();
    // getProperties returns null for a configuration that was never updated.
    if (src == null) {
      return null;
    }
    // Copy properties so they can be transferred over the protocol
    final Dictionary props = new Hashtable(src.size(), 1);
    // Entries are copied one by one into a Hashtable sized to the source, with load factor 1.
    final Enumeration en = src.keys();
    while (en.hasMoreElements()) {
      final Object key = en.nextElement();
      final Object value = src.get(key);
      props.put(key, value);
    }
    return props;
  }

  protected ServiceRegistration getServiceRegistration() {
    return registration;
  }

  /**
   * Escapes the characters that have a special meaning in an LDAP filter value.
   */
  private static String escapeFilterValue(final String value) {
    // A null pid returns null, and the concatenation then yields the filter "(service.pid=null)".
    if (value == null) {
      return null;
    }
    final StringBuffer buf = new StringBuffer(value.length());
    for (int i = 0; i < value.length(); i++) {
      final char c = value.charAt(i);
      // Backslash, '*', '(' and ')' each get a leading backslash. For example a(b)* becomes
      // a\(b\)\*.
      if (c == '\\' || c == '*' || c == '(' || c == ')') {
        buf.append('\\');
      }
      buf.append(c);
    }
    return buf.toString();
  }
  
}
