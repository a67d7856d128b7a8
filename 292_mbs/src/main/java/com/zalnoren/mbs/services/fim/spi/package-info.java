/**
 * Assigns this package the OSGi semantic version that bundle tooling exports it under.
 */
@Version("2.0.0")
package com.zalnoren.mbs.services.fim.spi;

import org.osgi.annotation.versioning.Version;
