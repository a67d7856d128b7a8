/**
 * Sets the OSGi semantic version under which this utilities package is exported.
 */
@Version("2.0.0")
package com.zalnoren.mbs.services.things.agent.utils;

import org.osgi.annotation.versioning.Version;
