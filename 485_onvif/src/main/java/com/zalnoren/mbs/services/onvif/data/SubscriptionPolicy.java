/*
 * Declares one policy flag, useRaw, typed as a boxed Boolean.
 */
package com.zalnoren.mbs.services.onvif.data;

public interface SubscriptionPolicy {
	
	Boolean useRaw();
}
