/**
 * Flags this package as deprecated and stamps its OSGi export version.
 */
@Deprecated
@Version("1.1.3")
package com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.provider.ll;

import org.osgi.annotation.versioning.Version;
