package com.welvera.domovea.devices.dco;

import com.hg.osgi.fwk.utils.swagger.SwaggerIgnore;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.Version;

/**
 * An Adaptive Float Sensor. 
 *
 */
@Item
@Name("Adaptive Float Sensor")
@Version("1.0.0")
@Description("An Adaptive Float Sensor.")
@SwaggerIgnore
public interface AdaptiveFloatSensor extends FloatSensor
{
}
