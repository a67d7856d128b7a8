package com.zalnoren.syncml.dm.dmtcontext;

/**
 * The context in which the commands of a device management session are executed on the device
 * management tree.
 */
public interface DMExecutionContext {
}
