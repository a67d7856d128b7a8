/*
 * Declares the key-input item for a swipe wall controller. Six gestures and six custom sequences
 * get the key codes 1 to 12, and each code has a display-name constant. The device class uses
 * these codes as Central Scene ids and the names as event labels.
 */
package com.zalnoren.mbs.impl.services.zwave.da.items.custom.fibaro;

import com.zalnoren.mbs.services.da.items.KeyInput;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.Version;

@Item
@Name("Z-Wave Fibaro Swipe Wall Controller")
@Version("1.0.0")
@Description("Provides support for the Fibaro Swipe Wall Controller.")
public interface FibaroSwipeKeyInput extends KeyInput {
	int GESTURE_UP = 1;
	int GESTURE_DOWN = 2;
	int GESTURE_LEFT = 3;
	int GESTURE_RIGHT = 4;
	
	int GESTURE_CLOCKWISE = 5;
	int GESTURE_COUNTER_CLOCKWISE = 6;
	
	/**
	 * The custom sequences continue the numbering at 7, so the codes run without a gap from 1 to
	 * 12. The device class accepts scene ids only in exactly that range.
	 */
	int CUSTOM_SEQUENCE_1 = 7;
	int CUSTOM_SEQUENCE_2 = 8;
	int CUSTOM_SEQUENCE_3 = 9;
	int CUSTOM_SEQUENCE_4 = 10;
	int CUSTOM_SEQUENCE_5 = 11;
	int CUSTOM_SEQUENCE_6 = 12;
	
    /**
     * Each name belongs to the code with the same prefix. getKeyName in the device class maps a
     * code to its name, so a new code also needs a name here and a new case there.
     */
    String GESTURE_UP_NAME = "Up Gesture";
	String GESTURE_DOWN_NAME = "Down Gesture";
	String GESTURE_LEFT_NAME = "Left Gesture";
	String GESTURE_RIGHT_NAME = "Right Gesture";
	String GESTURE_CLOCKWISE_NAME = "Clockwise Gesture";
	String GESTURE_COUNTER_CLOCKWISE_NAME = "Counter-clockwise Gesture";
	String CUSTOM_SEQUENCE_1_NAME = "Custom Gesture Sequence 1";
	String CUSTOM_SEQUENCE_2_NAME = "Custom Gesture Sequence 2";
	String CUSTOM_SEQUENCE_3_NAME = "Custom Gesture Sequence 3";
	String CUSTOM_SEQUENCE_4_NAME = "Custom Gesture Sequence 4";
	String CUSTOM_SEQUENCE_5_NAME = "Custom Gesture Sequence 5";
	String CUSTOM_SEQUENCE_6_NAME = "Custom Gesture Sequence 6";
}
