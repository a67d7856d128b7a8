/*
 * Declares the keypad's item interface on top of KeyInput and fixes a numeric code and a matching
 * string name for each of its four buttons; the emulation class uses these pairs for every event
 * it emits.
 */
package com.zalnoren.mbs.impl.services.zwave.da.items.custom.vision;

import com.zalnoren.mbs.services.da.items.KeyInput;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.Version;

@Item
@Name ("Z-Wave Vision Keypad")
@Version ("1.0.0")
@Description ("Provides support for the Vision Keypad.")
public interface VisionKeyFobKeyInput extends KeyInput {
  // Each code equals the scene id that selects this button in Central Scene reports.
  public static final int BUTTON_1_CODE = 1;
  public static final String BUTTON_1_NAME = "1";

  public static final int BUTTON_2_CODE = 2;
  public static final String BUTTON_2_NAME = "2";

  public static final int BUTTON_3_CODE = 3;
  public static final String BUTTON_3_NAME = "3";

  public static final int BUTTON_4_CODE = 4;
  public static final String BUTTON_4_NAME = "4";
}
