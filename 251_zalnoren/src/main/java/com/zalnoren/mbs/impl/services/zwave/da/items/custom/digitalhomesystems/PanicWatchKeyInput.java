package com.zalnoren.mbs.impl.services.zwave.da.items.custom.digitalhomesystems;

import com.zalnoren.mbs.services.da.items.KeyInput;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.Version;

/**
 * Represents the Digital Home Systems Panic Watch Keypad.
 * FIM KeyInput Item.
 * 
 */
@Item
@Name("Z-Wave Digital Home Systems Panic Watch Keypad")
@Version("1.0.0")
@Description("Provides support for the Digital Home Systems Panic Watch Keypad.")
public interface PanicWatchKeyInput extends KeyInput {
	
	// *** begin using standard KeyInput properties ***
	
	public static final int PANIC_BUTTON_CODE = 1;

	/**
	 * The watch has one key; code 1 matches the panic button keypad so both report "SOS" the same
	 * way.
	 */
	public static final String PANIC_BUTTON_NAME = "SOS";

	// *** end using standard KeyInput properties ***
	
}
