/**
 * Sets the OSGi export version of the config package for semantic versioning.
 */
@Version("1.0.0")
package com.zalnoren.mbs.services.things.agent.config;

import org.osgi.annotation.versioning.Version;
