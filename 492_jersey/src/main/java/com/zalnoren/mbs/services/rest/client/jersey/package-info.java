/**
 * Sets the OSGi version at which this package is exported.
 */
@Version("1.0.1")
package com.zalnoren.mbs.services.rest.client.jersey;

import org.osgi.annotation.versioning.Version;
