/**
 * Declares the OSGi semantic version under which the utility package is exported.
 */
@Version("1.3.1")
package com.zalnoren.mbs.services.fim.rest.fm.util;

import org.osgi.annotation.versioning.Version;
