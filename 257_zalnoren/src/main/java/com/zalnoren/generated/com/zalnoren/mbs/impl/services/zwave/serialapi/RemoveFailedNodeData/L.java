/*
 * Declares a single constant, RemoveFailedNodeData, with the value 0.
 */
package com.zalnoren.generated.com.zalnoren.mbs.impl.services.zwave.serialapi.RemoveFailedNodeData;

public class L {
   public static final int RemoveFailedNodeData = 0;
}
