/**
 * Sets the OSGi export version of the exceptions package for semantic versioning.
 */
@Version("2.0.0")
package com.zalnoren.mbs.services.things.agent.exceptions;

import org.osgi.annotation.versioning.Version;
