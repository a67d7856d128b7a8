/**
 * Declares the OSGi semantic version exported for this utility package.
 */
@Version("2.1.1")
package com.zalnoren.mbs.services.fim.util;

import org.osgi.annotation.versioning.Version;
