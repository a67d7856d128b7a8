/*
 * Method ids, numbered in alphabetical order, that Activator passes to logger.trace_debug_new. The
 * nested WakeUpConfig continues the count at 9 and 10, so ids stay distinct across the whole
 * class.
 */
package com.zalnoren.generated.com.zalnoren.mbs.impl.services.zwave.config.provider.Activator;

public class L {
	public static final int Activator = 0;
	public static final int addingService = 1;
	public static final int getPropertyAsBoolean = 2;
	public static final int getPropertyAsInt = 3;
	public static final int getPropertyAsString = 4;
	public static final int modifiedService = 5;
	public static final int removedService = 6;
	public static final int start = 7;
	public static final int stop = 8;
	
	public class WakeUpConfig {
			public static final int WakeUpConfig = 9;
			public static final int updated = 10;
	}

}
