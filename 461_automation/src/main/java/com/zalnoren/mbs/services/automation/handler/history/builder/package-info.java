/**
 * Declares the OSGi semantic version of the history builder package.
 */
@Version("5.1.0")
package com.zalnoren.mbs.services.automation.handler.history.builder;

import org.osgi.annotation.versioning.Version;
