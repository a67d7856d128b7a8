/*
 * Defines the path segment names and a compiled regex for slash-separated group paths such as
 * media/3/product/7/channel/2.
 */
package com.welvera.txa100.requestresponse.common.constants;

import java.util.regex.Pattern;

public class EasyGroupConstants {

	private EasyGroupConstants() {
	}
	
	public static final String MEDIA = "media";
	public static final String PRODUCT = "product";
	public static final String CHANNEL = "channel";
	public static final String GROUPLINK = "groupLink";
	public static final String PRODUCTLINKED = "productLinked";
	public static final String LINK = "link";
	public static final String SEPARATOR =  "/";

	/**
	 * A path starts with groupLink/x/media, media or groupLink, then an id (group 6), then
	 * optional nested product, channel, productLinked and link pairs, each allowed only after the
	 * one before it; e.g. media/3/product/7/channel/2 gives group 4 media, 6 "3", 8 "7", 10 "2".
	 * Ids may be empty, and from channel on, repeated slashes are accepted.
	 */
	public static final Pattern GROUP_FORMAT_REGEXP = Pattern.compile("(?:(groupLink)"
					+ "\\" + EasyGroupConstants.SEPARATOR 
				+ "([^" + "\\" + EasyGroupConstants.SEPARATOR+"]*)"
				+ "\\" + EasyGroupConstants.SEPARATOR 
				+ "(media)|(media)|(groupLink))"
				+ "\\" + EasyGroupConstants.SEPARATOR + "([^" + "\\" + EasyGroupConstants.SEPARATOR+"]*)"
				+ "(?:" + "\\" + EasyGroupConstants.SEPARATOR + "(" + EasyGroupConstants.PRODUCT + ")" + "\\" + EasyGroupConstants.SEPARATOR + "([^" + "\\" + EasyGroupConstants.SEPARATOR+"]*)"
					+ "(?:"+ "\\/+(" + EasyGroupConstants.CHANNEL + ")" + "\\" + EasyGroupConstants.SEPARATOR + "([^" + "\\" + EasyGroupConstants.SEPARATOR+"]*)"
						+ "(?:"+ "\\/+(" + EasyGroupConstants.PRODUCTLINKED + ")" + "\\" + EasyGroupConstants.SEPARATOR + "([^" + "\\" + EasyGroupConstants.SEPARATOR+"]*)"
							+ "(?:"+ "\\/+(" + EasyGroupConstants.LINK + ")" + "\\" + EasyGroupConstants.SEPARATOR + "([^" + "\\" + EasyGroupConstants.SEPARATOR+"]*)"
							+ ")?"
						+ ")?"
					+ ")?"
				+ ")?"
			);
	
}
