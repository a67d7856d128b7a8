package com.zalnoren.mbs.impl.services.upnp.parser;

/**
 * This is a structure that holds all properties for an icon.
 *
 */

public class IconProp {

	// Holds the mimetype of the icon image.
	public String type = "";

	// Holds the width of the icon image.
	public int width = 0;

	// Holds the height of this image.
	public int height = 0;

	// Contains the color depth in bits.
	public int depth = 0;

	// URL to the icon image
	public String url;
	
	// Holds the raw icon url
	public String rawUrl;
}
// END OF IconProp.java
