package com.welvera.domovea.devices.dco;

import com.hg.osgi.fwk.utils.swagger.SwaggerIgnore;
import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.Version;

/**
 * The common interface for device exploitation functional objects.
 * 
 *
 */
@Item
@Name("Device Exploitation")
@Version("1.0.0")
@Description("The common device interface for exploitation")
@SwaggerIgnore
public interface CommonDeviceClassObject extends FunctionalItem
{
    /**
     * Reads the status of the device.
     */
    void readStatus();

}
