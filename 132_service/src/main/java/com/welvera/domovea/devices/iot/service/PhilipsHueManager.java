package com.welvera.domovea.devices.iot.service;

import com.hg.osgi.fwk.utils.swagger.SwaggerUID;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.Version;

/**
 * Philips Hue Manager interface.
 */
@Item
@Name("Philips Hue Manager")
@Description("Manage Philips Hue devices")
@Version("1.0.0")
@SwaggerUID(value = "fim:device:iot:philipshue:manager", prefixOperationId = "philipshueManager")
public interface PhilipsHueManager extends IotManager {
}
