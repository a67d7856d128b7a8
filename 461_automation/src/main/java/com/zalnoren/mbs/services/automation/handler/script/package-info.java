/**
 * Declares the OSGi semantic version exported for this script package.
 */
@Version("5.0.0")
package com.zalnoren.mbs.services.automation.handler.script;

import org.osgi.annotation.versioning.Version;
