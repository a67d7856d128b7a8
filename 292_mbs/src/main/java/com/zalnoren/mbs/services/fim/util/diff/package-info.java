/**
 * Gives the diff package OSGi semantic version 1.0.0 for versioned package exports.
 */
@Version("1.0.0")
package com.zalnoren.mbs.services.fim.util.diff;

import org.osgi.annotation.versioning.Version;
