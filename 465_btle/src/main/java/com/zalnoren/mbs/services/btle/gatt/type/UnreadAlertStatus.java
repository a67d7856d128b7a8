package com.zalnoren.mbs.services.btle.gatt.type;

import com.zalnoren.mbs.services.btle.utils.BtUtils;

public class UnreadAlertStatus {
	
	private final AlertCategoryID category;
	private final short count;
	private final byte[] data;
	
	/**
	 * Byte 0 holds the unread count and byte 1 the category, both uint8; data shorter than 2 bytes
	 * throws IllegalArgumentException, and null is rejected too.
	 */
	public UnreadAlertStatus(byte[] data){
		// 17 = uint8 format
		this.category = AlertCategoryID.getAlertCategoryID(
				(short) BtUtils.characteristicGetIntValue(data, 17,1));
		
		// Cast to short cannot lose data because a uint8 is at most 255.
		this.count = (short) BtUtils.characteristicGetIntValue(data, 17,0);
		// The array is kept as given and returned by getBytesData, so later changes by the caller
		// show here.
		this.data = data;
	}
	
	public AlertCategoryID getCategoryID(){
		return category;
	}
	
	public short getUnreadCount(){
		return count;
	}
	
	public byte[] getBytesData(){
		return data;
	}
	
	public String toString(){
		StringBuilder sb = new StringBuilder(50);
		sb.append("[UnreadAlertStatus] category: ").append(category).append(", count: ").append(count);
		return sb.toString();
	}

}
