package com.zalnoren.mbs.services.zwave.commandclasses;

import com.zalnoren.mbs.services.zwave.util.Util;

import java.util.HashSet;
import java.util.Set;

/**
 * ZWave Security S2 Command Class interface.
 */
public interface CCSecurity2 extends ZWaveCommandClass {

  /**
   * Command Class ID of Security S2 Command Class.
   */ 
  public static final int COMMAND_CLASS_SECURITY_S2 = 0x9F;
  
  /**
   * Bitmask for entry point security class that indicates that this key is not in granted keys defintion.
   */ 
  public static final int GRANTED_KEY_NON_SECURE = 0x80000000;
  
  /**
   * Bitmask for entry point security class that indicates S2 unauthenticated security key.
   */ 
  public static final int GRANTED_KEY_UNAUTHENTICATED_BIT = 0;
  
  /**
   * Bitmask for entry point security class that indicates S2 authenticated security key.
   */ 
  public static final int GRANTED_KEY_AUTHENTICATED_BIT = 1;
  
  /**
   * Bitmask for entry point security class that indicates S2 access control security key.
   */ 
  public static final int GRANTED_KEY_ACCESS_CONTROL_BIT = 2;
  
  /**
   * Bitmask for entry point security class that indicates Security 0 key.
   */ 
  public static final int GRANTED_KEY_SECURITY_0_BIT = 7;
  
  /**
   * The class of entry to bitmask.
   */
  public static enum SecurityClass {
    
    /**
     * This value indicates that this key is not in granted keys defintion.
     */ 
    NON_SECURE(GRANTED_KEY_NON_SECURE),
    /**
     * This value indicates S2 UNAUTHENTICATED SECURITY CLASS.
     */
    S2_UNAUTHENTICATED(GRANTED_KEY_UNAUTHENTICATED_BIT),
    /**
     * This value indicates S2 AUTHENTICATED SECURITY CLASS.
     */
    S2_AUTHENTICATED(GRANTED_KEY_AUTHENTICATED_BIT),
    /**
     * This value indicates S2 ACCESS CONTROL SECURITY CLASS.
     */
    S2_ACCESS_CONTROL(GRANTED_KEY_ACCESS_CONTROL_BIT),
    /**
     * This value indicates SECURITY 0 SECURITY CLASS.
     */
    SECURITY_0(GRANTED_KEY_SECURITY_0_BIT);
    
    /**
     * For the S2 and S0 classes, this is a bit index within the granted-keys byte. NON_SECURE
     * instead holds a flag value that is not a bit index.
     */
    public final int value;
    
    private SecurityClass(final int value) {
      this.value = value;  
    }
    
    /**
     * Gets the value of entry security class key.
     * @return the value of entry security class key
     */
    public int getValue() {
      return this.value;
    }
    
    /**
     * Gets the entry security class from check value. 
     * @param value the value to be check  
     * @return the value of entry security class
     * @throws IllegalArgumentException if the value is not a known security class key
     */
    public static SecurityClass getSecurityClass(int value){
      
      // This maps a bit index back to its class. A value with no case, for example bit 3, throws
      // IllegalArgumentException.
      switch(value){
        case GRANTED_KEY_NON_SECURE:
          return NON_SECURE;
        case GRANTED_KEY_UNAUTHENTICATED_BIT:
          return S2_UNAUTHENTICATED;
        case GRANTED_KEY_AUTHENTICATED_BIT:
          return S2_AUTHENTICATED;
        case GRANTED_KEY_ACCESS_CONTROL_BIT:
          return S2_ACCESS_CONTROL;
        case GRANTED_KEY_SECURITY_0_BIT:
          return SECURITY_0;
        default:
          throw new IllegalArgumentException("Unsupported security class key!");
      }
    }
    
    /**
     * Gets the security keys from the incoming data. If register {@link #NON_SECURE} value it is insecure entry.
     * @param data the incoming data bitmask 
     * @return the set of entry security keys
     */
    public static Set<SecurityClass> parseRequestedKeys(byte data) {
      
      Set<SecurityClass> grantedKeys = new HashSet<SecurityClass>();
      
      // A zero byte means no keys were requested, so the result is only NON_SECURE.
      if(data == 0)
      {
        grantedKeys.add(NON_SECURE);
      }
      else
      {
        // Each set bit is turned into its class. An unknown set bit makes the whole parse throw
        // instead of being skipped.
        int[] keysMask = Util.parseBitmaskSingle(data);
        for(int i = 0; keysMask != null && i < keysMask.length; i++)
        {
          grantedKeys.add(getSecurityClass(keysMask[i]));
        }
      }
      return grantedKeys;
    }

    /**
     * Gets the bitmask value from incoming security keys.
     * @param grantedKeys the security keys
     * @return the bitmask value
     */
    public static byte parseGrantedKeys(Set<SecurityClass> grantedKeys) {
      
      byte result = 0;
      
      // A null set is treated as an empty set, giving 0.
      if(grantedKeys != null)
      {
        for(SecurityClass key : grantedKeys)
        {
          // The "& 0xFF" keeps the byte unsigned while it is widened to int, so an already set bit
          // 7 stays 0x80. For example, S2_AUTHENTICATED with SECURITY_0 gives 0x02 | 0x80 = 0x82,
          // which is -126 as a byte.
          if(key != NON_SECURE)
          {
            result = (byte)(result & 0xFF | (1 << key.getValue()));
          }
        }
      }
      return result ;
    }
  }
}
