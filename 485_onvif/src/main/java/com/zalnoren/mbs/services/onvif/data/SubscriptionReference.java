/*
 * Holds a subscription's address together with its current and termination Instants, all fixed at
 * construction; the getters return them unchanged and toString prints all three.
 */
package com.zalnoren.mbs.services.onvif.data;

import java.time.Instant;

/**
 * Data type that represents notifications subscription reference.
 */
public class SubscriptionReference {
	
	private String address;
	
	private Instant currentTime;
	
	private Instant terminationTime;

	/**
	 * No check is made that terminationTime follows currentTime or that any argument is non-null.
	 */
	public SubscriptionReference(String address, Instant currentTime,
			Instant terminationTime) {
		this.address = address;
		this.currentTime = currentTime;
		this.terminationTime = terminationTime;
	}
	
	public String getAddress() {
		return address;
	}
	
	public Instant getCurrentTime() {
		return currentTime;
	}
	
	public Instant getTerminationTime() {
		return terminationTime;
	}

	@Override
	public String toString() {
		return "SubscriptionReference [address=" + address + ", currentTime="
				+ currentTime + ", terminationTime=" + terminationTime + "]";
	}

}
