/*
 * Gives twelve names consecutive ints, each one above its predecessor, from ZWaveDataFrame at 0
 * through toString at 11.
 */
package com.zalnoren.generated.com.zalnoren.mbs.impl.services.zwave.ZWaveDataFrame;

public class L {
	public static final int ZWaveDataFrame = 0;
	public static final int addPayload = ZWaveDataFrame + 1;
	public static final int createMessage = addPayload + 1;
	public static final int getCtrlCommand = createMessage + 1;
	public static final int getFrame = getCtrlCommand + 1;
	public static final int getFrameBuffer = getFrame + 1;
	public static final int getFrameType = getFrameBuffer + 1;
	public static final int getPayload = getFrameType + 1;
	public static final int init = getPayload + 1;
	public static final int isRequest = init + 1;
	/**
	 * parse is 10; adding a name before it would shift parse and toString up by one.
	 */
	public static final int parse = isRequest + 1;
	public static final int toString = parse + 1;
}
