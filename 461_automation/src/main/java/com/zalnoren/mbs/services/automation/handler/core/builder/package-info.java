/**
 * Declares the OSGi semantic version of the core builder package.
 */
@Version("6.0.0")
package com.zalnoren.mbs.services.automation.handler.core.builder;

import org.osgi.annotation.versioning.Version;
