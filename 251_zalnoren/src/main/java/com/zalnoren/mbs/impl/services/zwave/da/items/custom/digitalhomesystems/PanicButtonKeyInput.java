package com.zalnoren.mbs.impl.services.zwave.da.items.custom.digitalhomesystems;

import com.zalnoren.mbs.services.da.items.KeyInput;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.Version;

/**
 * Represents the Digital Home Systems Panic Button Keypad.
 * FIM KeyInput Item.
 * 
 */
@Item
@Name("Z-Wave Digital Home Systems Panic Button Keypad")
@Version("1.0.0")
@Description("Provides support for the Digital Home Systems Panic Button Keypad.")
public interface PanicButtonKeyInput extends KeyInput {
	
	// *** begin using standard KeyInput properties ***
	
	public static final int PANIC_BUTTON_CODE = 1;
	/**
	 * Codes equal the Z-Wave source channel of each key, because the panic button emulation uses
	 * the channel number as the key code, e.g. channel 2 maps to "Lock".
	 */
	public static final int LEFT_CONTROL_BUTTON_CODE = 2;
	public static final int RIGHT_CONTROL_BUTTON_CODE = 3;
	
	/**
	 * The names are reported as key names in events and in the supported-event set.
	 */
	public static final String PANIC_BUTTON_NAME = "SOS";
	public static final String LEFT_CONTROL_BUTTON_NAME = "Lock";
	public static final String RIGHT_CONTROL_BUTTON_NAME = "Unlock";

	// *** end using standard KeyInput properties ***
	
}
