/**
 * Sets the OSGi semantic version of this data package through the package annotation.
 */
@Version("6.2.0")
package com.zalnoren.mbs.services.zwave.da.items.data;

import org.osgi.annotation.versioning.Version;
