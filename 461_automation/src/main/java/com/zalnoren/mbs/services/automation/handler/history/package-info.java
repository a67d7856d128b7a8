/**
 * Declares the OSGi semantic version of the history constants package.
 */
@Version("5.0.0")
package com.zalnoren.mbs.services.automation.handler.history;

import org.osgi.annotation.versioning.Version;
