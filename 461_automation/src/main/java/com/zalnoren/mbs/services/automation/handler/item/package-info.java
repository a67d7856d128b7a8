/**
 * Declares the OSGi semantic version exported for this constants package.
 */
@Version("5.0.0")
package com.zalnoren.mbs.services.automation.handler.item;

import org.osgi.annotation.versioning.Version;
