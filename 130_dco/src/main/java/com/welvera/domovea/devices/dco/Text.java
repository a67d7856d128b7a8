/*
 * Declares a device class object whose state is a single text value, read through a getter bound
 * to the property key defined alongside it.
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
@Name("Text")
@Version("1.0.0")
@Description("An status representing text.")
@SwaggerIgnore
public interface Text extends CommonDeviceClassObject {

	/**
	 * This constant serves as both the property key and the getter's binding.
	 */
	@Property
    @Description("Text data")
    final String PROPERTY_TEXT = "text";

	@Getter(PROPERTY_TEXT)
    String getText();
}
