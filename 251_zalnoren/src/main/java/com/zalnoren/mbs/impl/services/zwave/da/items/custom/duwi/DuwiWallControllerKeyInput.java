/*
 * Declares the item interface for the wall controller's keypad and fixes the key codes and names
 * reported for its two buttons.
 */
package com.zalnoren.mbs.impl.services.zwave.da.items.custom.duwi;

import com.zalnoren.mbs.services.da.items.KeyInput;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.Version;

@Item
@Name("Z-Wave Duwi Wall Controller")
@Version("1.0.0")
@Description("Provides support for the Duwi Wall Controller.")
public interface DuwiWallControllerKeyInput extends KeyInput {
  /**
   * Code 1 pairs with "Up" and code 2 with "Down"; the keypad class always sends these code and
   * name pairs together.
   */
  public static final int BUTTON_1_CODE = 0x01;
  public static final int BUTTON_2_CODE = 0x02;

  public static final String BUTTON_1_NAME = "Up";
  public static final String BUTTON_2_NAME = "Down";
}
