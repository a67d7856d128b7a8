/**
 * Declares OSGi semantic version 1.0.0 for the beans metadata package.
 */
@Version("1.0.0")
package com.zalnoren.mbs.services.fim.rest.fm.metadata.beans;

import org.osgi.annotation.versioning.Version;
