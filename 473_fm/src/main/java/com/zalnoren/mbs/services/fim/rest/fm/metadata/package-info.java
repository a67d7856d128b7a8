/**
 * Declares the OSGi semantic version of the metadata resources package.
 */
@Version("1.2.0")
package com.zalnoren.mbs.services.fim.rest.fm.metadata;

import org.osgi.annotation.versioning.Version;
