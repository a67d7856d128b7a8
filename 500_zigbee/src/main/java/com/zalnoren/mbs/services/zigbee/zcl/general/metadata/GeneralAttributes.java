/*
 * Defines two attribute IDs near the top of the 16-bit range, 0xfffd and 0xfffe, with no cluster
 * number of their own.
 */
package com.zalnoren.mbs.services.zigbee.zcl.general.metadata;

import org.osgi.annotation.versioning.ProviderType;

@ProviderType
public interface GeneralAttributes
{
	public static final int CLUSTER_REVISION = 0xfffd;
	
	public static final int ATTRIBUTE_REPORTING_STATUS = 0xfffe;
}
