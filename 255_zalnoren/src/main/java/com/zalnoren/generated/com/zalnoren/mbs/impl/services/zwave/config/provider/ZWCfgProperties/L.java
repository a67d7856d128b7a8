/*
 * Method ids that ZWCfgProperties passes to logger.trace_debug_new, with parse as 1.
 */
package com.zalnoren.generated.com.zalnoren.mbs.impl.services.zwave.config.provider.ZWCfgProperties;

public class L {
	public static final int ZWCfgProperties = 0;
	public static final int parse = 1;

}
