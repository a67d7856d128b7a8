package com.zalnoren.mbs.services.media;

/**
 * The service of one media plug-in (parser, codec, device or player) declared by a bundle; its
 * registration properties mmedia.plugin.class, mmedia.plugin.type and mmedia.plugin.protocol tell
 * what it is.
 */
public interface MediaPlugin {

	/** A new instance of the plug-in's implementation, or null when it cannot be made. */
	Object newInstance();
}
