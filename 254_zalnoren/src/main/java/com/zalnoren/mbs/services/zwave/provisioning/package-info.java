/**
 * Marks the provisioning package with an OSGi semantic version for export.
 */
@Version("6.1.0")
package com.zalnoren.mbs.services.zwave.provisioning;

import org.osgi.annotation.versioning.Version;
