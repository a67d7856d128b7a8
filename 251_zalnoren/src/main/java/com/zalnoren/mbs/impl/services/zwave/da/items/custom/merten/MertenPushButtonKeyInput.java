package com.zalnoren.mbs.impl.services.zwave.da.items.custom.merten;

import com.zalnoren.mbs.services.da.items.KeyInput;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.Version;

/**
 * Representation of the Merten push button as sub-interface of {@link KeyInput}.
 * The device has a single button whose key code is 1.
 */
@Item
@Name("Z-Wave Mertern Push Button")
@Version("1.0.0")
@Description("Provides support for the two buttons of the Mertern Push Button.")
public interface MertenPushButtonKeyInput extends KeyInput {
	
	/**
	 * <p>The button's number is {@value}.</p>
	 */
	static final int BUTTON_1_CODE = 0x1;
	
	/**
	 * <p>The name of the button is {@value}.</p>
	 */
	static final String BUTTON_1_NAME = "PushButton";

}
