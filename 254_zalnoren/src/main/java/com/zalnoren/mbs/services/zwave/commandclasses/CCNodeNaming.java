package com.zalnoren.mbs.services.zwave.commandclasses;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Holds only the Node Naming class identifier, 0x77; it declares no methods.
 */
@ProviderType
public interface CCNodeNaming extends ZWaveCommandClass {


    /**
     * The command class number for the node naming.
     */
     int COMMAND_CLASS_NODE_NAMING = 0x77;

}
