/**
 * Gives this API package its OSGi semantic version, which importing bundles match against their
 * version ranges.
 */
@Version("2.6.0")
package com.zalnoren.mbs.services.onvif;

import org.osgi.annotation.versioning.Version;
