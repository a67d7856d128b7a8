/*
 * Holds a camera's subscription manager address and its SubscriptionId parameter, which renew
 * requests use.
 */
package com.zalnoren.mbs.impl.services.cameras.onvif.motion;

public class SubscriptionReference {
	protected String renewAddress;
	protected String paramSubscriptionID;

	@Override
	public String toString() {
		return "SubscriptionReference address=" + this.renewAddress + ", param SubscriptionId=" + this.paramSubscriptionID;
	}
}
