/*
 * Defines the keyfob item interface and its four button codes, 1 to 4, with names that are the
 * same digits as strings. The emulation classes use these constants both in the supported-event
 * set and in every event they publish, so a code or name changed here changes both together.
 */
package com.zalnoren.mbs.impl.services.zwave.da.items.custom.aeonlabs;

import com.zalnoren.mbs.services.da.items.KeyInput;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.Version;

@Item
@Name("Z-Wave Aeon 4 Button KeyFob (Z-Wave Remote Controller)")
@Version("1.0.0")
@Description("Provides support for the Aeon 4 Button KeyFob (Z-Wave Remote Controller).")
public interface AeonKeyFobKeyInput extends KeyInput {
	/*
	 * The button codes and names of the keyfob.
	 */
	public static final int BUTTON_1_CODE = 1;
	/**
	 * Each name is its button code written as text, for example code 2 and name "2".
	 */
	public static final String BUTTON_1_NAME = "1";
	
	public static final int BUTTON_2_CODE = 2;
	public static final String BUTTON_2_NAME = "2";
	
	public static final int BUTTON_3_CODE = 3;
	public static final String BUTTON_3_NAME = "3";
	
	public static final int BUTTON_4_CODE = 4;
	public static final String BUTTON_4_NAME = "4";
}
