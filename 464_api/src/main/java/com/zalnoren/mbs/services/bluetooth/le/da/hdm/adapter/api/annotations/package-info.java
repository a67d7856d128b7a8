/**
 * Gives the annotations package OSGi semantic version 1.0.0, which tooling applies to the exported
 * package.
 */
@Version("1.0.0")
package com.zalnoren.mbs.services.bluetooth.le.da.hdm.adapter.api.annotations;

import org.osgi.annotation.versioning.Version;
