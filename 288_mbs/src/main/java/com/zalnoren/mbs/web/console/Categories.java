/*
 * Defines four shared string constants used as console category labels, referenced as
 * Categories.SYSTEM and so on.
 */
package com.zalnoren.mbs.web.console;

public interface Categories {

	public static final String OSGI = "OSGi";
	public static final String MEDIA = "Media";
	public static final String INERNET_OF_THINGS = "IoT";
	public static final String SYSTEM = "System";
}
