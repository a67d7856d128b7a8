/**
 * Declares the export version of the rest package for OSGi semantic versioning.
 */
@Version("1.1.1")
package com.zalnoren.mbs.services.rest;

import org.osgi.annotation.versioning.Version;
