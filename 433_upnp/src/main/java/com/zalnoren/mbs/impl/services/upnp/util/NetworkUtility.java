package com.zalnoren.mbs.impl.services.upnp.util;

public final class NetworkUtility {
  
  private static final char SCOPE_ID_SEPARATOR = '%';
  
  private NetworkUtility() {
  }
  
  /**
   * Removes the scope id (the part starting at the last '%') from the given host address.
   */
  public static String removeAddressScopeId(String hostAddress) {
    // The last '%' is used, so "fe80::1%eth0" becomes "fe80::1".
    int scopeIdSeparatorIndex = hostAddress.lastIndexOf(SCOPE_ID_SEPARATOR);
    if (-1 == scopeIdSeparatorIndex) {
      // No address scope Id found.
      return hostAddress;
    }
    String cleanHostAddress = hostAddress.substring(0, scopeIdSeparatorIndex);
    // A bracketed form loses its closing bracket with the scope id, so it is put back:
    // "[fe80::1%2]" becomes "[fe80::1]". An empty prefix, as in "%x", throws here.
    if ('[' == cleanHostAddress.charAt(0)) {
      // An IPv6 address.
      cleanHostAddress += "]";
    }
    return cleanHostAddress;
  }
  
}
