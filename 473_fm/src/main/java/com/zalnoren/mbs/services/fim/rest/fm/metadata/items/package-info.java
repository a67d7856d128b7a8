/**
 * Declares OSGi semantic version 1.2.0 for the items metadata package.
 */
@Version("1.2.0")
package com.zalnoren.mbs.services.fim.rest.fm.metadata.items;

import org.osgi.annotation.versioning.Version;
