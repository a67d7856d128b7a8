/*
 * Shared string keys for downloadable items: an id and a state key, type names for product,
 * channel, media, group link, link and linked product, and a contains-request key; the private
 * constructor blocks instantiation.
 */
package com.welvera.easy.installation.constants;

public class DownloadableItemConstants {

	public static final String ID = "id";
	public static final String STATE = "state";
	public static final String TYPE_PRODUCT = "product";
	public static final String TYPE_CHANNEL = "channel";
	public static final String TYPE_MEDIA = "media";
	public static final String TYPE_GROUPLINK = "groupLink";
	public static final String TYPE_LINK = "link";
	public static final String TYPE_PRODUCTLINKED = "productLinked";
	public static final String CONTAINS_REQUEST = "contains_request";

	private DownloadableItemConstants() {}
}
