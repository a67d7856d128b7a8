/**
 * Marks this package's exported version as 1.0.0 for OSGi semantic versioning.
 */
@Version("1.0.0")
package com.zalnoren.mbs.services.onvif.da.items.events;

import org.osgi.annotation.versioning.Version;
