/**
 * Sets the OSGi semantic version of this provisioning package through the package annotation.
 */
@Version("6.1.0")
package com.zalnoren.mbs.services.zwave.da.items.data.provisioning;

import org.osgi.annotation.versioning.Version;
