package com.welvera.domovea.devices.dco;

import com.hg.osgi.fwk.utils.swagger.SwaggerIgnore;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.Operation;
import com.zalnoren.mbs.services.fim.annotations.Version;

/**
 * A KnxScene DCO. 
 *
 */
@Item
@Name("KnxScene DCO")
@Version("1.0.0")
@Description("A KnxScene DCO.")
@SwaggerIgnore
public interface KnxScene extends CommonDeviceClassObject
{
    /**
     * Sends a scene message.
     * 
     * @param sceneMessage the scene message containing record flag and scene number [0-63]
     */
    @Operation
    @Description("Sends the scene message")
	void sendSceneIndex(@Description(value="The scene message containing record flag and scene number [0-63]") byte sceneMessage);
    
}
