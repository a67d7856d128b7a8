/**
 * Declares the semantic version of the group multicast SPI package for OSGi.
 */
@Version("1.0.0")
package com.zalnoren.mbs.services.fim.groups.spi;

import org.osgi.annotation.versioning.Version;
