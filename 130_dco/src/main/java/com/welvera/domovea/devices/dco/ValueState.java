/*
 * Declares a device class object that reports one integer value, read through a getter bound to
 * the value property key.
 */
package com.welvera.domovea.devices.dco;

import com.hg.osgi.fwk.utils.swagger.SwaggerIgnore;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Getter;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.Property;
import com.zalnoren.mbs.services.fim.annotations.Version;

@Item
@Name("Value")
@Version("1.0.0")
@Description("An value control that can detect value.")
@SwaggerIgnore
public interface ValueState extends CommonDeviceClassObject {

	@Property
    @Description("Null value represents that the control has not received value, otherwise the control returns corresponding value.")
    final String PROPERTY_VALUE = "value";

	/**
	 * The return type is a primitive int, so this method always yields a number and never null.
	 */
	@Getter(PROPERTY_VALUE)
    int getValue();
}
