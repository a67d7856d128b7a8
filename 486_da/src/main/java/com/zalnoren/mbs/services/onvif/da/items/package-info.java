/**
 * Sets the OSGi package version of the item interfaces, which importers resolve against.
 */
@Version("1.4.0")
package com.zalnoren.mbs.services.onvif.da.items;

import org.osgi.annotation.versioning.Version;
