/*
 * Fixed list of localization channel types, each with a type string and a byte count that rises
 * from 1 to 4 across the constants. Callers look a type up from its string, or list all type
 * strings.
 */
package com.welvera.easy.channel.model;

import java.util.ArrayList;
import java.util.List;

public enum LocalizationChannelType {
	UP_TO_8_CHANNELS("00091FF00800",1), UP_TO_16_CHANNELS("00091FF10800",2), UP_TO_24_CHANNELS("00091FF20800",3), UP_TO_32_CHANNELS("00091FF30800",4);

	private String channelType;
	
	private int byteCount;
	
	public int getByteCount(){
		return byteCount;
	}

	private LocalizationChannelType(String channelType, int byteCount) {
		this.channelType = channelType;
		this.byteCount = byteCount;
	}

	public String getChannelType() {
		return channelType;
	}

	/**
	 * Matching is exact and case-sensitive on the type string; a null or unknown string gives
	 * null.
	 */
	public static LocalizationChannelType getEnum(String type) {
		if (type != null) {
			for (LocalizationChannelType channelType : values()) {
				if (type.equals(channelType.getChannelType())) {
					return channelType;
				}
			}
		}
		return null;
	}

	/**
	 * Builds a new list on each call, holding the type strings in declaration order.
	 */
	public static List<String> getTypes() {
		List<String> types = new ArrayList<String>();
		for (LocalizationChannelType localizationChannelType : values()) {
			types.add(localizationChannelType.getChannelType());
		}
		return types;
	}
}
