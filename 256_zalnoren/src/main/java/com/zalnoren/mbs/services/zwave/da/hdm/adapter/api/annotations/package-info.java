/**
 * Declares the OSGi semantic version under which this annotations package is exported.
 */
@Version("6.1.0")
package com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.annotations;

import org.osgi.annotation.versioning.Version;
