package com.zalnoren.syncml.common.elements;

/**
 * An element of a SyncML message (a command, a header, a location, ...); its toString prints it
 * in the SyncML representation.
 */
public interface Element {
}
