/**
 * Sets the version of the media item API package.
 */
@Version("1.0.1")
package com.zalnoren.mbs.services.onvif.da.items.media;

import org.osgi.annotation.versioning.Version;
