/*
 * Carries what a Subscribe reply yields for later Renew calls: the subscription manager address,
 * plus an optional subscription ID with its XML namespace. A null ID tells the renew builder to
 * omit the SubscriptionId header. The namespace is then unused.
 */
package com.zalnoren.mbs.impl.services.onvif.events;

public class SubscriptionReference {

	private String paramSubscriptionID;
	private String referenceAddress;
	private String subscriptionNameSpace;

	public SubscriptionReference() {
	}

	public SubscriptionReference(String paramSubscriptionID, String referenceAddress, String subscriptionNameSpace) {
		this.paramSubscriptionID = paramSubscriptionID;
		this.referenceAddress = referenceAddress;
		this.subscriptionNameSpace = subscriptionNameSpace;
	}

	public String getReferenceAddress() {
		return referenceAddress;
	}

	public void setReferenceAddress(String referenceAddress) {
		this.referenceAddress = referenceAddress;
	}

	public String getParamSubscriptionID() {
		return paramSubscriptionID;
	}

	public void setParamSubscriptionID(String paramSubscriptionID) {
		this.paramSubscriptionID = paramSubscriptionID;
	}

	public String getSubscriptionNameSpace() {
		return subscriptionNameSpace;
	}

	public void setSubscriptionNameSpace(String subscriptionNameSpace) {
		this.subscriptionNameSpace = subscriptionNameSpace;
	}

	@Override
	public String toString() {
		// Used when logging renew attempts and in their exception messages, so all three fields
		// appear there, including nulls.
		return "SubscriptionReference address=" + referenceAddress + ", param SubscriptionId=" + paramSubscriptionID + ", nameSpace=" + subscriptionNameSpace;
	}

}
