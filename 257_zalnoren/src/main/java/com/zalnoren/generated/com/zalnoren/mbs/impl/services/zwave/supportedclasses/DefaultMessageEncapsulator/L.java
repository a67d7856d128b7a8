/*
 * Maps DefaultMessageEncapsulator to 0, encapsulateAndSend to 1 and setNext to 2.
 */
package com.zalnoren.generated.com.zalnoren.mbs.impl.services.zwave.supportedclasses.DefaultMessageEncapsulator;

public class L {
   public static final int DefaultMessageEncapsulator = 0;
   public static final int encapsulateAndSend = 1;
   public static final int setNext = 2;
}
