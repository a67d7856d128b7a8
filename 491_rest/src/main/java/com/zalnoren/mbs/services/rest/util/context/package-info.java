/**
 * Gives this package an OSGi semantic version, read by bundle tooling.
 */
@Version("1.1.2")
package com.zalnoren.mbs.services.rest.util.context;

import org.osgi.annotation.versioning.Version;
