/**
 * Sets the OSGi export version of the service provider interface package.
 */
@Version("2.0.1")
package com.zalnoren.mbs.services.peripheral.spi;

import org.osgi.annotation.versioning.Version;
