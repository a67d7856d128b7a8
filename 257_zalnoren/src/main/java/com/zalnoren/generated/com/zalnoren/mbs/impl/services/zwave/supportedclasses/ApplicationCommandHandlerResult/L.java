/*
 * Declares one constant, ApplicationCommandHandlerResult, equal to 0.
 */
package com.zalnoren.generated.com.zalnoren.mbs.impl.services.zwave.supportedclasses.ApplicationCommandHandlerResult;

public class L {
   public static final int ApplicationCommandHandlerResult = 0;
}
