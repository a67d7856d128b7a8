/**
 * Declares the OSGi package version of the history configuration API, for importing bundles to
 * match against.
 */
@Version("1.1.2")
package com.zalnoren.mbs.services.history.config;

import org.osgi.annotation.versioning.Version;
