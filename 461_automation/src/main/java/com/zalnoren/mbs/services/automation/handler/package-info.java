/**
 * Assigns the package of action, condition and trigger handler interfaces its OSGi semantic
 * version.
 */
@Version("5.0.1")
package com.zalnoren.mbs.services.automation.handler;

import org.osgi.annotation.versioning.Version;
