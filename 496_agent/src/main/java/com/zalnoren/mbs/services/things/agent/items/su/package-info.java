/**
 * Sets the OSGi package version of the su package to 1.1.1.
 */
@Version("1.1.1")
package com.zalnoren.mbs.services.things.agent.items.su;

import org.osgi.annotation.versioning.Version;
