/*
 * Adds a single float reading to the common device contract, hidden from the Swagger description.
 */
package com.welvera.domovea.devices.functional;

import com.hg.osgi.fwk.utils.swagger.SwaggerIgnore;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.Version;

@Item
@Name("Decimal sensor")
@Version("1.0.1")
@Description("Sensor interface with a decimal number output.")
@SwaggerIgnore
public interface DecimalSensor extends CommonDeviceFunctional {

  Float getDecimalValue();

}
