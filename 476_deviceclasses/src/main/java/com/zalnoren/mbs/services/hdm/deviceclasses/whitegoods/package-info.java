/**
 * Marks the whitegoods package with its OSGi semantic export version.
 */
@Version("2.1.3")
package com.zalnoren.mbs.services.hdm.deviceclasses.whitegoods;

import org.osgi.annotation.versioning.Version;
