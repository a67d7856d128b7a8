/**
 * Assigns the package of core handler constants and instruction builders its OSGi semantic
 * version.
 */
@Version("5.0.0")
package com.zalnoren.mbs.services.automation.handler.core;

import org.osgi.annotation.versioning.Version;
