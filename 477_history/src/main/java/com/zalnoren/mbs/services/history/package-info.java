/**
 * Declares the OSGi package version of the history admin, entry and query API types.
 */
@Version("1.0.4")
package com.zalnoren.mbs.services.history;

import org.osgi.annotation.versioning.Version;
