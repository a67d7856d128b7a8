/**
 * Sets the OSGi export version of the agent API package for semantic versioning.
 */
@Version("1.0.0")
package com.zalnoren.mbs.services.things.agent;

import org.osgi.annotation.versioning.Version;
