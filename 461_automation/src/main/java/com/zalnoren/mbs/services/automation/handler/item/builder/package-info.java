/**
 * Declares the OSGi semantic version exported for this builder package.
 */
@Version("5.1.0")
package com.zalnoren.mbs.services.automation.handler.item.builder;

import org.osgi.annotation.versioning.Version;
