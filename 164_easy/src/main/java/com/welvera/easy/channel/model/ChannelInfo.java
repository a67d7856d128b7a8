/*
 * Holds a channel code and an instance count unpacked from one int, and packs them back into two
 * bytes.
 */
package com.welvera.easy.channel.model;

import java.util.Objects;

public class ChannelInfo {


	private int channelCode;
	private int numberOfInstance;


	public ChannelInfo(int data) {
		
		// Bits 0-12 give the code (0 to 8191) and bits 13-15 give the count minus one, so the
		// count is 1 to 8; e.g. 0x4005 gives code 5, count 3.
		channelCode = data & 0x1FFF;
		numberOfInstance = ((data >>> 13 ) & 0x7) + 1;
	}


	public int getChannelCode() {
		return channelCode;
	}


	public int getNumberOfInstance() {
		return numberOfInstance;
	}



	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + channelCode;
		result = prime * result + numberOfInstance;
		return result;
	}



	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof ChannelInfo))
			return false;
		ChannelInfo other = (ChannelInfo) obj;
		return Objects.equals(channelCode, other.channelCode) && Objects.equals(numberOfInstance, other.numberOfInstance);
	}


	@Override
	public String toString() {
		return "ChannelInfo [ChannelCode=" + channelCode + ", NumberOfInstance=" + numberOfInstance + "]";
	}


	public byte[] getBytes() {
		// The top three bits of the first byte carry count minus one and its low five carry code
		// bits 8-12; code 5 with count 3 gives {0x40, 0x05}.
		int firstByte = (((byte) ( (byte) (numberOfInstance-1) << 5)) & 0xFF | ((byte)(channelCode >> 8) & 0x1F));
		int secondByte = ((byte)(channelCode & 0xFF));
		return new byte[] { (byte) firstByte, (byte) secondByte };
	}
	
	

}
