/**
 * Declares OSGi package version 1.0.0 for the group event-posting helpers.
 */
@Version("1.0.0")
package com.zalnoren.mbs.services.fim.rest.gm.util.events;

import org.osgi.annotation.versioning.Version;
