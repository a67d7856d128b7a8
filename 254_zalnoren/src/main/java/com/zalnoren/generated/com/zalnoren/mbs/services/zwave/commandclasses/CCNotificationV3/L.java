/*
 * Numbers two constants consecutively from 0, so getNotification is 1.
 */
package com.zalnoren.generated.com.zalnoren.mbs.services.zwave.commandclasses.CCNotificationV3;

public class L {
	public static final int CCNotificationV3 = 0;
	public static final int getNotification = CCNotificationV3 + 1;

}
