/**
 * Declares version 1.1.0 of this exported package for OSGi semantic-versioning imports.
 */
@Version("1.1.0")
package com.zalnoren.mbs.services.fim.core.tracker;

import org.osgi.annotation.versioning.Version;
