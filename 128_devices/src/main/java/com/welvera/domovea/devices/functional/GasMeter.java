/*
 * Marks a meter as a gas meter; all properties and methods are inherited unchanged from
 * EnergyMeter.
 */
package com.welvera.domovea.devices.functional;

import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.Version;

@Item
@Name("Gas Meter")
@Version("1.0.1")
@Description("Device used to display gaz comsumption and flow.")
public interface GasMeter extends EnergyMeter {

}
