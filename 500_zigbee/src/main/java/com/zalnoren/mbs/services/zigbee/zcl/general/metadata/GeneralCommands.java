/*
 * Lists the command codes 0x0000 to 0x000f that are not tied to one cluster: reading and writing
 * attributes, configuring and reading reporting, reports, the default response and attribute
 * discovery. A request and its reply usually take neighbouring codes; for example, READ_ATTRIBUTES
 * is 0x0000 and READ_ATTRIBUTES_RSP is 0x0001.
 */
package com.zalnoren.mbs.services.zigbee.zcl.general.metadata;

import org.osgi.annotation.versioning.ProviderType;

@ProviderType
public interface GeneralCommands
{
	/**
	 * -1 lies outside 0x0000 to 0xffff, the range of every cluster number in this package, so it
	 * can never equal a real cluster ID.
	 */
	public static final int ID = -1;

	public static final int READ_ATTRIBUTES = 0x0000;

	public static final int READ_ATTRIBUTES_RSP = 0x0001;

	public static final int WRITE_ATTRIBUTES = 0x0002;

	public static final int WRITE_ATTRIBUTES_UNDIVIDED = 0x0003;

	public static final int WRITE_ATTRIBUTES_RSP = 0x0004;

	public static final int WRITE_ATTRIBUTES_NO_RSP = 0x0005;

	public static final int CONFIGURE_REPORTING = 0x0006;

	public static final int CONFIGURE_REPORTING_RSP = 0x0007;

	public static final int READ_REPORTING_CONFIG = 0x0008;

	public static final int READ_REPORTING_CONFIG_RSP = 0x0009;

	public static final int REPORT_ATTRIBUTES = 0x000a;

	public static final int DEFAULT_RSP = 0x000b;

	public static final int DISCOVER_ATTRIBUTES = 0x000c;

	public static final int DISCOVER_ATTRIBUTES_RSP = 0x000d;

	public static final int READ_ATTRIBUTES_STRUCTURED = 0x000e;

	public static final int WRITE_ATTRIBUTES_STRUCTURED = 0x000f;
}
