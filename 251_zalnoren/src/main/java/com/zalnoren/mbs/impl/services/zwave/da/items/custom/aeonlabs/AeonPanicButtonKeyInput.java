/*
 * Defines the panic-button item interface with a single button, code 1 and name "1". Its emulation
 * class emits every press and long press with these constants.
 */
package com.zalnoren.mbs.impl.services.zwave.da.items.custom.aeonlabs;

import com.zalnoren.mbs.services.da.items.KeyInput;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.Version;

@Item
@Name("Z-Wave Panic Button Keypad")
@Version("1.0.0")
@Description("Provides support for the Panic Button Keypad.")
public interface AeonPanicButtonKeyInput extends KeyInput {
	/*
	 * The button code and name of the panic button.
	 */
	public static final int BUTTON_1_CODE = 1;
	/**
	 * This is the only button, so the code 1 and name "1" appear on every event the panic button
	 * emits.
	 */
	public static final String BUTTON_1_NAME = "1";
}
