/*
 * Maps ApplicationCommandHandlersProvider to 0, configUpdated to 1 and getHandlerForClass to 2.
 */
package com.zalnoren.generated.com.zalnoren.mbs.impl.services.zwave.supportedclasses.ApplicationCommandHandlersProvider;

public class L {
   public static final int ApplicationCommandHandlersProvider = 0;
   public static final int configUpdated = 1;
   public static final int getHandlerForClass = 2;
}
