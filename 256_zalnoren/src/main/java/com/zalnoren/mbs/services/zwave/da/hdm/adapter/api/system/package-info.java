/**
 * Declares OSGi semantic version 6.1.0 for the exported system package.
 */
@Version("6.1.0")
package com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.system;

import org.osgi.annotation.versioning.Version;
