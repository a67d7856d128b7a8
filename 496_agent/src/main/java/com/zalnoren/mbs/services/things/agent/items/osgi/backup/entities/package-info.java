/**
 * Gives this package OSGi semantic version 2.0.0, which importing bundles' version ranges are
 * matched against.
 */
@Version("2.0.0")
package com.zalnoren.mbs.services.things.agent.items.osgi.backup.entities;

import org.osgi.annotation.versioning.Version;
