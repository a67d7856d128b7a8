/**
 * Declares the semantic version of the exported access hook SPI package.
 */
@Version("1.0.2")
package com.zalnoren.mbs.services.fim.remote.spi;

import org.osgi.annotation.versioning.Version;
