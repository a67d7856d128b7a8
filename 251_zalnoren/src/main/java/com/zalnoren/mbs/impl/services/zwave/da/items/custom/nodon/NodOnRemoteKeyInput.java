/*
 * Holds the button codes and two sets of labels shared by both NodOn remote classes, which also
 * implement KeyInput through this interface.
 */
package com.zalnoren.mbs.impl.services.zwave.da.items.custom.nodon;

import com.zalnoren.mbs.services.da.items.KeyInput;

public interface NodOnRemoteKeyInput extends KeyInput {
	
	/** NodOn remote button constants */
	public final static int BUTTON_1_CODE =	1;
	public final static int BUTTON_2_CODE =	2;
	public final static int BUTTON_3_CODE =	3;
	public final static int BUTTON_4_CODE =	4;

	public final static String	BUTTON_1_NAME = "Circle";
	public final static String	BUTTON_2_NAME = "Plus";
	public final static String	BUTTON_3_NAME = "Ring";
	public final static String	BUTTON_4_NAME = "Minus";

	/**
	 * These labels name the events listed as supported; the _NAME labels above name the events
	 * actually sent.
	 */
	public final static String	BUTTON_1_WS_NAME = "One";
	public final static String	BUTTON_2_WS_NAME = "Two";
	public final static String	BUTTON_3_WS_NAME = "Three";
	public final static String	BUTTON_4_WS_NAME = "Four";
	
}
