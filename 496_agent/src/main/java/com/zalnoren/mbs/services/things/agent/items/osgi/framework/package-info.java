/**
 * Gives this package OSGi semantic version 1.0.1, which importing bundles' version ranges are
 * matched against.
 */
@Version("1.0.1")
package com.zalnoren.mbs.services.things.agent.items.osgi.framework;

import org.osgi.annotation.versioning.Version;
