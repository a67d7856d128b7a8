package com.zalnoren.mbs.impl.services.network.generic;

import com.zalnoren.util.security.PrivilegedDispatcher;
import com.zalnoren.util.security.PrivilegedRunner;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * JavaNetInterface wraps java.net.NetworkInterface in NetInterface interface.
 * 
 *
 */
public class JavaNetInterface implements NetInterface {

  /**
   * Digits used to format the MAC address.
   */
  private static final char[] HEX_CHARS = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
  /**
   * The delimiter which separates the components (bytes) of MAC address.
   */
  private static final char MAC_ADDRESS_DELIMITER = ':';

  /**
   * Optional methods of java.net.NetworkInterface, looked up by reflection;
   * null if not available.
   */
  private static Method netInterfaceMethodIsUp;
  private static Method netInterfaceMethodIsLoopback;
  private static Method netInterfaceMethodIsVirtual;
  private static Method netInterfaceMethodGetHardwareAddress;
  static {
    try {
      PrivilegedRunner.doPrivileged(null, new PrivilegedDispatcher() {
        public Object dispatchPrivileged(int type, Object first, Object second, Object third, Object fourth) throws NoSuchMethodException , SecurityException{
          JavaNetInterface.netInterfaceMethodIsUp = NetworkInterface.class.getDeclaredMethod("isUp", (Class[]) null); //$NON-NLS-1$
          JavaNetInterface.netInterfaceMethodIsLoopback = NetworkInterface.class.getDeclaredMethod("isLoopback", (Class[]) null); //$NON-NLS-1$
          JavaNetInterface.netInterfaceMethodIsVirtual = NetworkInterface.class.getDeclaredMethod("isVirtual", (Class[]) null); //$NON-NLS-1$
          JavaNetInterface.netInterfaceMethodGetHardwareAddress = NetworkInterface.class.getDeclaredMethod("getHardwareAddress", (Class[]) null); //$NON-NLS-1$
          return null;
        }
      }, -1, null);
    } catch (Throwable t) { 
      GenericActivator.error("The network interface API cannot be discovered.", t); //$NON-NLS-1$
    }
  }

  private final Vector connections;
  private NetworkInterface nifce;

  public JavaNetInterface(NetworkInterface nifce) {
    this.nifce = nifce;
    // Addresses are captured once at construction; the list is not refreshed by
    // setNetworkInterface.
    this.connections = getInetAddresses(nifce);
  }

  public String getName() {
    return this.nifce.getName();
  }

  public boolean isEnabled() {
    // A null method always sends the enabled check to the script, defaulting to true.
    return invokeNetInterfaceMethod(null, true, true, "NetworkAdapter_isEnabled"); //$NON-NLS-1$
  }

  public boolean isLinked() {
    return invokeNetInterfaceMethod(JavaNetInterface.netInterfaceMethodIsUp, true, false, "NetworkAdapter_isLinked"); //$NON-NLS-1$
  }

  public boolean isLoopback() {
    return invokeNetInterfaceMethod(JavaNetInterface.netInterfaceMethodIsLoopback, false, false, "NetworkAdapter_isLoopback"); //$NON-NLS-1$
  }

  public boolean isVirtual() {
    return invokeNetInterfaceMethod(JavaNetInterface.netInterfaceMethodIsVirtual, false, false, "NetworkAdapter_isVirtual"); //$NON-NLS-1$
  }

  public Dictionary getProperties() {
    // The script properties take precedence over the discovered ones
    return addMissingAdapterProperties(Scripts.processProperties(Scripts.execScript("NetworkAdapter_getAdapterProperties", new String[]{this.nifce.getName()}, false)));
  }

  /*
   * Never returns null.
   */
  public Vector getConnections() {
    return this.connections;
  }

  public void setNetworkInterface(NetworkInterface nifce) {
    this.nifce = nifce;
  }

  /**
   * Get addresses for net interface.
   */
  private Vector getInetAddresses(NetworkInterface nifce) {
    Vector v = new Vector(3);
    Enumeration inetAddresses = nifce.getInetAddresses();
    while (inetAddresses.hasMoreElements()) {
      v.add(new GenericConnection((InetAddress) inetAddresses.nextElement(), this));
    }
    return v;
  }

  public boolean isExternal() {
    return false;
  }

  public String toString() {
    StringBuffer result = new StringBuffer(130);
    result.append("Display name: "); //$NON-NLS-1$
    result.append(this.nifce.getDisplayName());
    result.append("\nName: "); //$NON-NLS-1$
    result.append(this.nifce.getName());
    result.append(", loopback: "); //$NON-NLS-1$
    result.append(this.isLoopback());
    result.append(", virtual: "); //$NON-NLS-1$
    result.append(this.isVirtual());
    result.append(", enabled="); //$NON-NLS-1$
    result.append(this.isEnabled());
    result.append(", linked="); //$NON-NLS-1$
    result.append(this.isLinked());
    result.append('\n');
    for (Enumeration inetAddresses = this.nifce.getInetAddresses(); inetAddresses.hasMoreElements();) {
      InetAddress inetAddress = (InetAddress) inetAddresses.nextElement();
      result.append("InetAddress: "); //$NON-NLS-1$
      result.append(inetAddress);
      result.append('\n');
    }
    result.append(" ---\n"); //$NON-NLS-1$
    return result.toString();
  }

  /**
   * Adds the "missing" properties to the AdapterProperties. Those are "MACaddress".
   */
  private Dictionary addMissingAdapterProperties(Dictionary currentAdapterProps) {
    // if there is no method to discover the MACaddress ...
    if (null == JavaNetInterface.netInterfaceMethodGetHardwareAddress) {
      return currentAdapterProps;
    }
    if (null != currentAdapterProps) {
      if (null != currentAdapterProps.get("MACaddress")) {
        return currentAdapterProps;
      } 
    } else {
      currentAdapterProps = new Hashtable(1, 1);
    }
    // here: currentAdapterProps is not null and a missing the "MACaddress"
    try {
      String macAddress = toHex((byte[]) JavaNetInterface.netInterfaceMethodGetHardwareAddress.invoke(this.nifce, (Object[]) null),
          JavaNetInterface.MAC_ADDRESS_DELIMITER);
      if (null != macAddress) {
        currentAdapterProps.put("MACaddress", macAddress);
      }
    } catch (Exception e) {
      GenericActivator.error("The network interface method " + JavaNetInterface.netInterfaceMethodGetHardwareAddress.getName() //$NON-NLS-1$
          + " failed for: " + this.nifce.getName(), e); //$NON-NLS-1$
    }

    // An empty dictionary turns into null, so callers see null rather than an empty set when
    // nothing is known.
    return currentAdapterProps.isEmpty() ? null : currentAdapterProps;
  }

  /**
   * Invokes specified method of java.net.NetworkInterface class.
   * 
   * @param method
   *            the method to invoke.
   * @param defaultValue
   *            the return value for the case the script returns null.
   * @param failValue
   *            the return value for the case invoking the method fails.
   * @param scriptName
   *            the name of the script.
   * @return the result for the script (either true or false).
   */
  private boolean invokeNetInterfaceMethod(Method method, boolean defaultValue, boolean failValue, String scriptName) {
    // if there is no such method ...
    if (null == method) {
      // Only the first element of the script output is read; when there is no output, defaultValue
      // is returned.
      String result[] = Scripts.execScript(scriptName, new String[]{this.nifce.getName()}, false);
      return (null == result) ? defaultValue : (Boolean.valueOf(result[0])).booleanValue();
    } else {
      try {
        return ((Boolean) method.invoke(this.nifce, (Object[]) null)).booleanValue();
      } catch (Exception e) {
        GenericActivator.error("The network interface method " + method.getName() //$NON-NLS-1$
            + " failed for: " + this.nifce.getName(), e); //$NON-NLS-1$
        // Any reflection or cast failure is logged and then replaced by failValue.
        return failValue;
      }
    }
  }

  /**
   * Formats the bytes as lower case hex pairs separated by the delimiter.
   * Returns null for null or empty input.
   */
  private static String toHex(byte[] bs, char delim) {
    if ((null == bs) || (0 == bs.length)) {
      return null;
    }
    StringBuffer hex = new StringBuffer();
    int c;
    int lastIndex = bs.length - 1;
    for (int i = 0; i <= lastIndex; i++) {
      // Masking turns the signed byte into 0..255; for example, byte -1 becomes 255, printed as
      // "ff".
      c = (bs[i]) & 0xff;
      hex.append(JavaNetInterface.HEX_CHARS[c / 16]);
      hex.append(JavaNetInterface.HEX_CHARS[c % 16]);
      if (i != lastIndex) {
        hex.append(delim);
      }
    }
    return hex.toString();
  }

}
