package com.zalnoren.syncml.dm.client.manager;

/**
 * The configuration of a device management server that the client connects to, as the
 * {@link ConfigurationRegistry} holds it.
 */
public interface Server {
}
