/*
 * Maps Security to 0 and eight names, alphabetically from allowInsecure to updateConfig, to 1
 * through 8. The nested SecurityDeencapsulator class continues the count at 9 through 11 instead
 * of restarting at 0.
 */
package com.zalnoren.generated.com.zalnoren.mbs.impl.services.zwave.supportedclasses.Security;

public class L {
   public static final int Security = 0;
   public static final int allowInsecure = 1;
   public static final int getCommandClassId = 2;
   public static final int getInstance = 3;
   public static final int getVersion = 4;
   public static final int handleMessage = 5;
   public static final int handleNONCE_GET = 6;
   public static final int tryToDecryptMessageWithNormalKey = 7;
   public static final int updateConfig = 8;
   
   /**
    * Picks up after updateConfig = 8, keeping every number in the file distinct.
    */
   public class SecurityDeencapsulator {
      public static final int SecurityDeencapsulator = 9;
      public static final int encapsulateAndSend = 10;
      public static final int setNext = 11;
   }
}
