/**
 * Declares OSGi semantic version 1.0.0 for the backup administration item package.
 */
@Version("1.0.0")
package com.zalnoren.mbs.services.fim.backup;

import org.osgi.annotation.versioning.Version;
