package com.zalnoren.mbs.impl.services.network.generic;

import java.net.NetworkInterface;
import java.util.Dictionary;
import java.util.Vector;

/**
 * Represents an 'external' (non Java) network interface. Its state and properties
 * are queried through scripts.
 */
public class ExternalInterface implements NetInterface {

  private final String name;

  public ExternalInterface(String iname) {
    name = iname;
  }

  public String getName() {
    return name;
  }

  public boolean isEnabled() {
    return invokeScript(true, "NetworkAdapter_isEnabled");
  }

  public boolean isLinked() {
    return invokeScript(true, "NetworkAdapter_isLinked");
  }

  public boolean isLoopback() {
    return invokeScript(false, "NetworkAdapter_isLoopback");
  }

  public boolean isVirtual() {
    return invokeScript(false, "NetworkAdapter_isVirtual");
  }

  public Dictionary getProperties() {
    // The interface name is the only argument passed; whatever the script returns goes straight
    // through processProperties with no defaults added.
    return Scripts.processProperties(Scripts.execScript("NetworkAdapter_getAdapterProperties", new String[]{name}, false));
  }

  /*
   * Never returns null.
   */
  public Vector getConnections() {
    // A fresh empty vector is returned on each call, so external interfaces never expose
    // connections and callers may change the result freely.
    return new Vector(0);
  }

  /**
   * Left empty because an external interface has no java.net.NetworkInterface behind it.
   */
  public void setNetworkInterface(NetworkInterface netInterface) {
  }

  public boolean isExternal() {
    return true;
  }

  public String toString() {
    StringBuffer result = new StringBuffer(80);
    result.append("Name: ");
    result.append(this.name);
    result.append(", loopback: ");
    result.append(this.isLoopback());
    result.append(", virtual: ");
    result.append(this.isVirtual());
    result.append(", enabled=");
    result.append(this.isEnabled());
    result.append(", linked=");
    result.append(this.isLinked());
    result.append("\n ---\n"); //$NON-NLS-1$
    return result.toString();
  }

  /**
   * Invokes specified script.
   * 
   * @param defaultValue
   *            the return value for the case the script returns null.
   * @param scriptName
   *            the name of the script.
   * @return the result for the script (either true or false).
   */
  private boolean invokeScript(boolean defaultValue, String scriptName) {
    String result[] = Scripts.execScript(scriptName, new String[]{this.name}, false);
    // Only the first element of the script output is read, and Boolean.valueOf treats any text
    // other than a case-insensitive "true" as false, so "yes" or "1" reads as false.
    return (null == result) ? defaultValue : (Boolean.valueOf(result[0])).booleanValue();
  }

}
