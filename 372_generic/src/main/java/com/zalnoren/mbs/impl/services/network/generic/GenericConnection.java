package com.zalnoren.mbs.impl.services.network.generic;

import com.zalnoren.mbs.services.network.NetworkConnection;
import com.zalnoren.util.security.PrivilegedDispatcher;
import com.zalnoren.util.security.PrivilegedRunner;

import java.net.InetAddress;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * This is the GenericConnection implementation of the API <b><i>NetworkConnection</i></b>.
 */
public class GenericConnection implements NetworkConnection, PrivilegedDispatcher {

  private final InetAddress address;
  private final NetInterface netInterface;

  public GenericConnection(InetAddress address, NetInterface netInterface) {
    this.address = address;
    this.netInterface = netInterface;
  }

  InetAddress getInetAddress() {
    return this.address;
  }

  public void disable() {
    Scripts.runScript("NetworkConnection_disable", new String[]{this.netInterface.getName(), this.getAddress()}); //$NON-NLS-1$
  }

  public void enable() {
    Scripts.runScript("NetworkConnection_enable", new String[]{this.netInterface.getName(), this.getAddress()}); //$NON-NLS-1$
  }

  public int getConnectionType() {
    return 0;
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.zalnoren.mbs.services.network.NetworkConnection#getCurrentStatus()
   */
  public Dictionary getCurrentStatus() {
    return addMissingConnectionStatusProperties(Scripts.processProperties(Scripts.execScript(
        "NetworkConnection_getCurrentStatus", new String[]{this.netInterface.getName(), this.getAddress()}, false))); //$NON-NLS-1$
  }

  /**
   * Adds the "missing" properties to the ConnectionStatus. Those properties are at least "IP" and "Hostname".
   */
  private Dictionary addMissingConnectionStatusProperties(Dictionary currentStatus) {
      try {
          // Runs addMissingConnectionStatusProperties0 through dispatchPrivileged, since the host
          // name lookup can need permissions that the caller lacks.
          return (Dictionary) PrivilegedRunner.doPrivileged(null, this, -1, currentStatus); 
      } catch (RuntimeException e) {
          // Runtime exceptions are passed on unchanged; only checked exceptions are swallowed
          // here.
          throw e;
      } catch (Exception e) {
          //never occurs
          return null;
      }
  }
  
    /**
     * Adds the "missing" properties to the ConnectionStatus. Those properties are at least "IP" and "Hostname".
     */
    private Dictionary addMissingConnectionStatusProperties0(Dictionary currentStatus) {
        if (null == currentStatus) {
            // Two entries at load factor 1, enough for the IP and Hostname added below without
            // resizing.
            currentStatus = new Hashtable(2, 1);
        }
        if (null == currentStatus.get("IP")) { //$NON-NLS-1$
            currentStatus.put("IP", this.getAddress()); //$NON-NLS-1$
        }
        if (null == currentStatus.get("Hostname")) { //$NON-NLS-1$
            // Script-supplied values win; the reverse lookup only runs when the script gave no
            // Hostname and can block on DNS.
            currentStatus.put("Hostname", this.address.getHostName()); //$NON-NLS-1$
        }
        return currentStatus;
    }

  public boolean isConnected() {
    // If the script returns nothing, the interface's link state stands in for the connection
    // state.
    return invokeScript(this.netInterface.isLinked(), "NetworkConnection_isConnected", new String[]{ //$NON-NLS-1$
        this.netInterface.getName(), this.getAddress(),});
  }

  public boolean isEnabled() {
    // If the script returns nothing, the interface's enabled state stands in for the connection's.
    return invokeScript(this.netInterface.isEnabled(), "NetworkConnection_isEnabled", new String[]{ //$NON-NLS-1$
        this.netInterface.getName(), this.getAddress(),});
  }

  public void setProperties(Dictionary props) {
    String[] args = new String[2 + props.size()];
    int i = 2;
    /*
     * The first argument is the name of the network interface.
     */
    args[0] = this.netInterface.getName();
    /*
     * The second argument is the IP address of the connection.
     */
    args[1] = this.getAddress();
    for (Enumeration keys = props.keys(); keys.hasMoreElements(); i++) {
      String propName = (String) keys.nextElement();
      String propValue = (String) props.get(propName);
      /*
       * For each of the property pairs as arguments is passed a string in the following format: "property name" +
       * '=' + "property value".
       */
      args[i] = propName + '=' + propValue;
    }
    Scripts.execScript("NetworkConnection_setProperties", args, true); //$NON-NLS-1$
  }

  public boolean equals(Object o) {
    // Equality depends only on the address, so the same address on two interfaces counts as equal.
    return ((o instanceof GenericConnection) && this.address.equals(((GenericConnection) o).address));
  }

  public int hashCode() {
    return this.address.hashCode();
  }

  public String toString() {
    return "GenericConnection: " + this.address.toString(); //$NON-NLS-1$
  }

  public String[] getAllSupportedProperties() {
    String props[] = Scripts.execScript("NetworkConnection_getAllSupportedProperties", new String[] { //$NON-NLS-1$
        this.netInterface.getName(), this.getAddress()}, false);
    return (props != null) ? props : GenericNetworkAdapterProvider.SUPPORTED_PROPERTIES;
  }

  public String[] getAllWritableProperties() {
    String props[] = Scripts.execScript("NetworkConnection_getAllWritableProperties", new String[] { //$NON-NLS-1$
        this.netInterface.getName(), this.getAddress()}, false);
    // May be null when the script returns nothing; unlike the supported list, there is no
    // fallback.
    return props;
  }

  /**
   * Returns the IP address in a string format.
   * 
   * @return the IP address string.
   */
  private String getAddress() {
    return this.address.getHostAddress();
  }

  /**
   * Invokes specified script.
   * 
   * @param defaultValue
   *            the return value for the case the script returns null.
   * @param scriptName
   *            the name of the script.
   * @param args
   *            the arguments passed to the script.
   * @return the result for the script (either true or false).
   */
  private static boolean invokeScript(boolean defaultValue, String scriptName, Object[] args) {
    String result[] = Scripts.execScript(scriptName, args, false);
    return (null == result) ? defaultValue : (Boolean.valueOf(result[0])).booleanValue();
  }

    public Object dispatchPrivileged(int type, Object currentStatus, Object arg2, Object arg3, Object arg4) {
        return addMissingConnectionStatusProperties0((Dictionary)currentStatus);
    }

}
