package com.zalnoren.util.io;

/**
 * Marker for service interfaces whose methods may be called from outside the framework's process;
 * it declares no methods of its own.
 */
public interface Remote {
}
