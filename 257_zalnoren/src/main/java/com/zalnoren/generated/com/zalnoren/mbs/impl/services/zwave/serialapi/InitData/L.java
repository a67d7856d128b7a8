/*
 * Holds two constants: InitData is 0 and toString is 1.
 */
package com.zalnoren.generated.com.zalnoren.mbs.impl.services.zwave.serialapi.InitData;

public class L {
   public static final int InitData = 0;
   public static final int toString = 1;
}
