package com.welvera.domovea.devices.dco;

import com.hg.osgi.fwk.utils.swagger.SwaggerIgnore;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.Version;

/**
 * Flow Meter interface that reports the flow and total consumption of gas or water.
 * 
 *
 */
@Item
@Name("Flow Meter")
@Version("1.0.0")
@Description("Flow Meter interface that reports the flow and total consumption of gas or water.")
@SwaggerIgnore
public interface FlowMeter extends EnergyMeter
{
}
