package com.zalnoren.mbs.impl.services.zwave.da.items.custom.merten;

import com.zalnoren.mbs.services.da.items.KeyInput;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.Version;

/**
 * Representation of the MTN506119 device as sub-interface of {@link KeyInput}.
 * Pressing or releasing one of its buttons triggers a key input event.
 * 
 * <p>The device has two keys.
 */
@Item
@Name("Z-Wave Mertern MTN506119 Wall Controller")
@Version("1.0.0")
@Description("Provides support for the two buttons of the Mertern MTN506119 Wall Controller.")
public interface MertenMTN506119KeyInput extends KeyInput {
	
	/**
	 * <p>The button's number is {@value}.</p>
	 */
	static final int BUTTON_1_CODE = 0x1;
	
	/**
	 * <p>The button's number is {@value}.</p>
	 */
	static final int BUTTON_2_CODE = 0x2;
	
	/**
	 * <p>The name of the button is {@value}.</p>
	 */
	static final String BUTTON_1_NAME = "Upper";

	/**
	 * <p>The name of the button is {@value}.</p>
	 */
	static final String BUTTON_2_NAME = "Lower";
}
