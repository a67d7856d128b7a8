/*
 * Resource kind codes that back the ResourceType enum values and the resource item's type property
 * choices.
 */
package com.hg.osgi.fwk.management.resources.constants;

public class ResourceTypeConstants {

	public static final String IMG = "IMG";
	public static final String VIDEO = "VIDEO";
	public static final String OTHER = "OTHER";
	public static final String THUMBNAIL = "THUMBNAIL";

	private ResourceTypeConstants() {
	}
}
