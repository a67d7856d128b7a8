package com.zalnoren.mbs.services.zwave.da.items;

import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.Property;
import com.zalnoren.mbs.services.fim.annotations.Version;

import java.io.IOException;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Z-Wave Command class for supporting Exclusive Control feature of Protection Command Class Version 2.
 *
 */
@Item
@Name("Z-Wave Exclusive Control feature of Protection, Version 2")
@Version("1.0.1")
@Description("Provides support for the Exclusive Control feature of the Z-Wave Protection Command Class, Version 2.")
@ProviderType
public interface ProtectionV2ExclusiveControl extends FunctionalItem {

    /**
     * Writing this property both names the controlling node and switches exclusive control on, as
     * setNodeId states.
     */
    @Property(access = "RWE")
    @Description(value = "Defines the exclusive control of the device.")
    String PROPERTY_NODE_ID = "nodeId";

    /**
     * Gets the identifier of a node that exclusively controls operation of the device.
     * 
     * @return the requested node identifier
     * @throws IOException
     */
    int getNodeId() throws IOException;

    /**
     * Sets the exclusive control to a requested node and activates the exclusive control.
     * 
     * @param nodeId
     *            the identifier of the node that requests exclusive control of the device.
     * @throws IOException
     */
    void setNodeId(int nodeId) throws IOException;
}
