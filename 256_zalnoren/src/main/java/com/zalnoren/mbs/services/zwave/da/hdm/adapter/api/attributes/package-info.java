/**
 * Marks the attributes package with OSGi semantic version 6.1.0 for export.
 */
@Version("6.1.0")
package com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.attributes;

import org.osgi.annotation.versioning.Version;
