/**
 * Sets the OSGi package version of the action classes to 1.0.0.
 */
@Version("1.0.0")
package com.zalnoren.mbs.services.things.agent.items.su.actions;

import org.osgi.annotation.versioning.Version;
