/*
 * Defines the light capability as two boolean state properties and two operations. The properties
 * are whether the state is known and whether the light is on, each read through a getter that
 * names its constant; switchOn and switchOff are the operations. The interface extends nothing,
 * and HomeItemGroup and HomeItemExcludableLight combine it with HomeItem.
 */
package com.welvera.domovea.homeitems;

import com.hg.osgi.fwk.utils.swagger.SwaggerIgnore;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Getter;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.Operation;
import com.zalnoren.mbs.services.fim.annotations.Property;
import com.zalnoren.mbs.services.fim.annotations.Version;

@Item
@Name("HomeItemLight")
@Version("1.0.0")
@Description("A FunctionalItem representing a HomeItemLight managed by HomeItemAdmin.")
@SwaggerIgnore
public interface HomeItemLight {
	
	/**
	 *  Indicates whether the light state of the HomeItemLight is known
	 */
	@Property(access = "RE")
	@Description("True value represents that the light state is known, otherwise the light state is unknow.")
	public static final String PROPERTY_LIGHT_STATE_KNOWN = "isLightStateKnown";
	
	/**
	 *  Indicates whether the HomeItemLight is turned on
	 */
	@Property(access = "RE")
	@Description("True value represents that the control is turned on, otherwise the control is turned off.")
	public static final String PROPERTY_LIGHT_ON = "isOn";
	
	/**
	 * Read this before getIsOn, since false here means the on/off state is unknown.
	 */
	@Getter(PROPERTY_LIGHT_STATE_KNOWN)
	boolean getIsLightStateKnown();
	
	/**
	 * The property key is the constant's value isOn, not its Java name.
	 */
	@Getter(PROPERTY_LIGHT_ON)
	boolean getIsOn();
	
	/**
	 * Turns on the Home Item.
	 */
	@Operation
	@Description("Turns on the Home Item.")
	void switchOn();
	
	/**
	 * Turns off the Home Item.
	 */
	@Operation
	@Description("Turns on the Home Item.")
	void switchOff();

}
