/**
 * Sets the OSGi package version of the entity classes to 1.0.0.
 */
@Version("1.0.0")
package com.zalnoren.mbs.services.things.agent.items.su.entities;

import org.osgi.annotation.versioning.Version;
