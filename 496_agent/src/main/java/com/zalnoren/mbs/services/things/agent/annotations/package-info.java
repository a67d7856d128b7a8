/**
 * Sets the OSGi export version of the annotations package for semantic versioning.
 */
@Version("1.1.0")
package com.zalnoren.mbs.services.things.agent.annotations;

import org.osgi.annotation.versioning.Version;
