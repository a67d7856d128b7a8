/**
 * Sets the OSGi package version that importing bundles' version ranges are matched against.
 */
@Version("1.1.1")
package com.zalnoren.mbs.services.websockets.wa.events.util;

import org.osgi.annotation.versioning.Version;
