/*
 * Numbers the outer names from CCInfoProviderRegistryBase at 0 to register at 4, then the nested
 * CIPData group continues from 5 to hashCode at 8, so the two groups never overlap.
 */
package com.zalnoren.generated.com.zalnoren.mbs.impl.services.zwave.commandclasses.CCInfoProviderRegistryBase;

public class L {
  /**
   * weaved constants
   */
  public static final int CCInfoProviderRegistryBase = 0;
  public static final int createInstance = CCInfoProviderRegistryBase + 1;
  public static final int getCIPForCC = createInstance + 1;
  public static final int isInRange = getCIPForCC + 1;
  public static final int register = isInRange + 1;

  /**
   * weaved constants by classname
   */
  
  public class CIPData {
    /**
     * Built on register, the last outer constant, so CIPData is 4 + 1 = 5 and compareTo, equals
     * and hashCode follow as 6, 7 and 8.
     */
    public static final int CIPData = register + 1;
    public static final int compareTo = CIPData + 1;
    public static final int equals = compareTo + 1;
    public static final int hashCode = equals + 1;
  }
}
