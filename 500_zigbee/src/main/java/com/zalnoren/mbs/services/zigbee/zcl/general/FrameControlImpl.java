package com.zalnoren.mbs.services.zigbee.zcl.general;

/**
 * Holds the four ZCL frame-control flags together with the raw byte they were built from or
 * encoded into. Bit 0 is cluster-specific, bit 2 is manufacturer-specific, bit 3 is direction and
 * bit 4 is disable-default-response.
 */
public class FrameControlImpl implements FrameControl {
	public static final int CLUSTER_SPECIFIC_MASK = 1, 
		MANUFACTURER_SPECIFIC_MASK = 1 << 2, 
		DIRECTION_MASK = 1 << 3,
		DISABLE_DEFAULT_RSP = 1 << 4;
	
	private final boolean disableDefaultResponse, clusterSpecificFrameType, isManSpecific, isServerInitiator;
	private int frameControlByte = 0;
	
	public FrameControlImpl(int frameControlByte) {
		this.frameControlByte = frameControlByte;
		
		// Bits 0-1 are treated as a two-bit frame type, and only the value 1 counts as
		// cluster-specific. A byte of 0x03 therefore yields false here. The static
		// isClusterSpecificFrame tests only bit 0 and returns true for the same byte.
		clusterSpecificFrameType = ((frameControlByte & 3) == 1) ? true : false;
		isManSpecific = ((frameControlByte & MANUFACTURER_SPECIFIC_MASK) == MANUFACTURER_SPECIFIC_MASK) ? true : false;
		
		// A set bit 3 means the frame was sent by the cluster server towards the client.
		isServerInitiator = ((frameControlByte & DIRECTION_MASK) == DIRECTION_MASK) ? true : false;
		disableDefaultResponse = ((frameControlByte & DISABLE_DEFAULT_RSP) == DISABLE_DEFAULT_RSP) ? true : false;
	}
	
	/**
	 * Initializes a {@code FrameControlImpl} instance with
	 * <code>isClusterSpecific</code>, <code>isManSpecific</code>,
	 * <code>isServerInitator</code> and <code>disableDefaultRsp</code>.
	 */
	public FrameControlImpl(boolean isClusterSpecific, boolean isManSpecific, boolean isServerInitator, boolean disableDefaultRsp) {
		this.clusterSpecificFrameType = isClusterSpecific;
		this.isManSpecific = isManSpecific;
		
		this.isServerInitiator = isServerInitator;
		this.disableDefaultResponse = disableDefaultRsp;
		
		// Assignment here instead of |= is fine because frameControlByte is still 0 at this point.
		// Every later flag is OR-ed on top. Example: all four flags true gives 0x01|0x04|0x08|0x10
		// = 0x1D.
		if(clusterSpecificFrameType) {
			frameControlByte = CLUSTER_SPECIFIC_MASK;
		}
		if(isManSpecific) {
			frameControlByte |= MANUFACTURER_SPECIFIC_MASK;
		}
		if(isServerInitator) {
			frameControlByte |= DIRECTION_MASK;
		}
		if(disableDefaultRsp) {
			frameControlByte |= DISABLE_DEFAULT_RSP; 
		}
	}
	

	/*
	 * (non-Javadoc)
	 * @see com.zalnoren.mbs.services.zigbee.zcl.general.FrameControl#disableDefaultResponse()
	 */
	@Override
	public boolean disableDefaultResponse() {
		return disableDefaultResponse;
	}

	/*
	 * (non-Javadoc)
	 * @see com.zalnoren.mbs.services.zigbee.zcl.general.FrameControl#isClusterSpecificCommand()
	 */
	@Override
	public boolean isClusterSpecificCommand() {
		return this.clusterSpecificFrameType;
	}

	/*
	 * (non-Javadoc)
	 * @see com.zalnoren.mbs.services.zigbee.zcl.general.FrameControl#isManufacturerSpecific()
	 */
	@Override
	public boolean isManufacturerSpecific() {
		return this.isManSpecific;
	}

	/*
	 * (non-Javadoc)
	 * @see com.zalnoren.mbs.services.zigbee.zcl.general.FrameControl#isServerInitator()
	 */
	@Override
	public boolean isServerInitator() {
		return this.isServerInitiator;
	}

	/*
	 * (non-Javadoc)
	 * @see com.zalnoren.mbs.services.zigbee.zcl.general.FrameControl#getFrameControlByte()
	 */
	@Override
	public int getFrameControlByte() {
		return this.frameControlByte;
	}
	
	// ----------- 
	// static helper methods
	// -----------
	/**
	 * A static method that checks the cluster specific
	 * frame type bit(0) of a frame control byte.
	 */
	public static final boolean isClusterSpecificFrame(int frameControlByte) {
		// This only tests bit 0, unlike the int constructor, which compares both frame-type bits
		// against 1.
		return (CLUSTER_SPECIFIC_MASK == (CLUSTER_SPECIFIC_MASK & frameControlByte));
	}

	/**
	 * A static method that strips a frame control byte of the 
	 * is manufacturer specific bit(2). 
	 */
	public static final boolean isManufacturerSpecificFrame(int frameControlByte) {
		return ((frameControlByte & MANUFACTURER_SPECIFIC_MASK) == MANUFACTURER_SPECIFIC_MASK);
	}

	/**
	 * A static method that strips a frame control byte of the 
	 * is a server initiated frame bit(3). 
	 */
	public static final boolean isServerInitiatedFrame(int frameControlByte) {
		return ((frameControlByte & DIRECTION_MASK) == DIRECTION_MASK);
	}
	
	/**
	 * A static method that strips a frame control byte of the 
	 * disable default response bit(4).
	 */
	public static final boolean isDefaultResponseDisabledFrame(int frameControlByte) {
		return ((frameControlByte & DISABLE_DEFAULT_RSP) == DISABLE_DEFAULT_RSP);
	}
}
