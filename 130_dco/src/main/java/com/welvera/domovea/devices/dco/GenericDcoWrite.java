package com.welvera.domovea.devices.dco;

import com.hg.osgi.fwk.utils.swagger.SwaggerIgnore;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.Operation;
import com.zalnoren.mbs.services.fim.annotations.Version;

/**
 * A Generic Write DCO 
 *
 */
@Item
@Name("Generic DCO Write")
@Version("1.0.0")
@Description("A Generic Write DCO")
@SwaggerIgnore
public interface GenericDcoWrite extends CommonDeviceClassObject
{
	/**
     * Writes the data given as string.
     * 
     * @param data the data to be set
     */
    @Operation
    @Description("Writes data to medium")
    void writeDataAsString(String data);
}
