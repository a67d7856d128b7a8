/*
 * Command class type exposing only its class id, with no operations.
 */
package com.zalnoren.mbs.services.zwave.commandclasses;

import org.osgi.annotation.versioning.ProviderType;

@ProviderType
public interface CCAntiTheft extends ZWaveCommandClass {

	int COMMAND_CLASS_ANTITHEFT = 0x5d;

}
