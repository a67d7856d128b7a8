package com.zalnoren.mbs.services.zigbee.da.items;

import com.zalnoren.mbs.services.fim.annotations.Constructor;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Getter;
import com.zalnoren.mbs.services.fim.annotations.Version;
import com.zalnoren.mbs.services.zigbee.util.ByteUtils;

import java.util.Arrays;

/**
 * The ZigBee neighbor complex object.
 */
@Version("1.0.0")
public class Neighbor {
	
	/**
	 * The relationships supported by the ZigBee neighbor.
	 *
	 */
	public enum Relationship {
		
		/** The neighbor is the parent of the current device. */
		PARENT,
		
		/** The neighbor is child of the the current device. */
		CHILD,
		
		/** The neighbor and the current device have a sibling relationship. */
		SIBLING,
		
		/** The neighbor is previous child of the current device. */
		PREVIOUS_CHILD,
		
		/** The relationship between the neighbor and the current device is unknown. */
		UNKNOWN
	}
	
	
	/**
	 * The receiver states supported by the ZigBee neighbor.
	 *
	 */
	public enum ReceiverState {
		
		/** The receiver of the neighbor is turned off during idle. */
		OFF,
		
		/** The receiver of the neighbor is turned on during idle. */
		ON,
		
		/** The receiver of the neighbor is unknown during idle. */
		UNKNOWN
	}
	
	/**
	 * The IEEE address.
	 */
	private final byte[] ieeeAddress;
	
	/**
	 * The network address.
	 */
	private final byte[] networkAddress;
	
	/**
	 * The device type.
	 */
	private final int deviceType;
	
	/**
	 * The rxOnWhenIdle property.
	 */
	private final ReceiverState rxOnWhenIdle;
	
	/**
	 * The relationship between the neighbor and the current device.
	 */
	private final Relationship relationship;
	
	/**
	 * The depth of the route to this neighbor.
	 */
	private final int depth;
	
	/**
	 * The estimated link quality for RF transmissions from this neighbor.
	 */
	private final int lqi;
	
	/**
	 * Constructs new ZigBee neighbor.
	 *
	 * @param ieeeAddress
	 *            the ieeeAddress
	 * @param networkAddress
	 *            the network address
	 * @param deviceType
	 *            the device type
	 * @param rxOnWhenIdle
	 *            the receiver state
	 * @param relationship
	 *            the relationship
	 * @param depth
	 *            the depth
	 * @param lqi
	 *            the link quality
	 */
	@Constructor({"ieeeAddress", "networkAddress", "deviceType", "rxOnWhenIdle", "relationship", "depth", "lqi"})
	public Neighbor(byte[] ieeeAddress, byte[] networkAddress, int deviceType, ReceiverState rxOnWhenIdle,
																							Relationship relationship, int depth, int lqi) {
		// Null checks run before any field is set, so an invalid argument throws
		// IllegalArgumentException and no partial object is built.
		assertNotNull("The IEEE address cannot be null.", ieeeAddress);
		assertNotNull("The network address cannot be null.", networkAddress);
		// The device type is checked for being 0, 1 or 2; depth and lqi are stored with no range
		// check.
		assertDeviceType(deviceType);
		assertNotNull("The reciver state cannot be null.", rxOnWhenIdle);
		assertNotNull("The relationship cannot be null.", relationship);
		
		// The arrays are stored as passed and returned by the getters, so a caller that changes
		// one changes this neighbor's equality and hash code.
		this.ieeeAddress = ieeeAddress;
		this.networkAddress = networkAddress;
		this.deviceType = deviceType;
		this.rxOnWhenIdle = rxOnWhenIdle;
		this.relationship = relationship;
		this.depth = depth;
		this.lqi = lqi;
	}
	
	/**
	 * Gets the IEEE address.
	 *
	 * @return the IEEE address
	 */
	@Description("Represents the IEEE address of the neighbor.")
	@Getter("ieeeAddress")
	public byte[] getIEEEAddress() {
		return ieeeAddress;
	}

	/**
	 * Gets the network address.
	 *
	 * @return the network address
	 */
	@Description("Represents the network address of the neighbor.")
	public byte[] getNetworkAddress() {
		return networkAddress;
	}

	/**
	 * Gets the device type.
	 *
	 * @return the device type
	 */
	@Description("Represents the device type of the neighbor.")
	public int getDeviceType() {
		return deviceType;
	}

	/**
	 * Gets the receiver state.
	 *
	 * @return the receiver state
	 */
	@Description("Represents the neighbor's receiver state during idle.")
	public ReceiverState getRxOnWhenIdle() {
		return rxOnWhenIdle;
	}

	/**
	 * Gets the relationship.
	 *
	 * @return the relationship
	 */
	@Description("Represents the relationship between the neighbor and the current device.")
	public Relationship getRelationship() {
		return relationship;
	}

	/**
	 * Gets the depth.
	 *
	 * @return the depth
	 */
	@Description("Represents the tree depth of the neighbor.")
	public int getDepth() {
		return depth;
	}

	/**
	 * Gets the LQI.
	 *
	 * @return the LQI
	 */
	@Description("Represents the estimated link quality for RF transmissions from the neighbor.")
	@Getter("lqi")
	public int getLQI() {
		return lqi;
	}
	
	@Override
	public boolean equals(Object obj) {
		if(this == obj) {
			return true;
		}
		
		if(obj instanceof Neighbor) {
			Neighbor another = (Neighbor) obj;
			// The network address takes no part in equality, so two neighbors that differ only in
			// network address are equal.
			return  rxOnWhenIdle == another.rxOnWhenIdle &&
					relationship == another.relationship &&
					deviceType == another.deviceType &&
					depth == another.depth &&
					lqi == another.lqi &&
					ByteUtils.match(ieeeAddress, another.ieeeAddress);
		}
		
		return false;
	}
	
	@Override
	public int hashCode() {
		final int hashCodeMultiplier = 31;
		
		// Uses the same fields as equals, so equal neighbors get equal hash codes; Arrays.hashCode
		// hashes the IEEE address by content to agree with ByteUtils.match.
		int hashCode = hashCodeMultiplier + depth;
		hashCode = hashCodeMultiplier * hashCode + deviceType;
		hashCode = hashCodeMultiplier * hashCode + Arrays.hashCode(ieeeAddress);
		hashCode = hashCodeMultiplier * hashCode + lqi;
		// The enum hash codes are identity-based, so this value can differ between JVM runs; it is
		// unsuitable for persistence.
		hashCode = hashCodeMultiplier * hashCode + relationship.hashCode();
		hashCode = hashCodeMultiplier * hashCode + rxOnWhenIdle.hashCode();
		return hashCode;
	}
	
	/**
	 * Asserts argument is not null.
	 *
	 * @param errorMessage
	 *            the error mesage, which will be used if the arguent is null
	 * @param obj
	 *            the checked argument
	 */
	private static void assertNotNull(String errorMessage, Object obj) {
		if(null == obj) {
			throw new IllegalArgumentException(errorMessage);
		}
	}
	
	/**
	 * Asserts the specified device type is supported by ZigBee neighbor.
	 *
	 * @param deviceType
	 *            the device type
	 */
	private static void assertDeviceType(int deviceType) {
		// only the device type codes 0, 1 and 2 are accepted
		if(deviceType != 2 &&
				deviceType != 0 &&
					deviceType != 1) {
			throw new IllegalArgumentException("The device type " + deviceType + " is unknown.");
		}
	}

}
