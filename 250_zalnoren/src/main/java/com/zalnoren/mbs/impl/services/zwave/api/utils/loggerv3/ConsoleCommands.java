/*
 * Declares an empty public class with no fields or methods.
 */
package com.zalnoren.mbs.impl.services.zwave.api.utils.loggerv3;

public class ConsoleCommands {
	
}
