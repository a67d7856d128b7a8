/**
 * Declares the OSGi semantic version of the item properties package.
 */
@Version("1.0.2")
package com.zalnoren.mbs.services.fim.rest.fm.items.properties;

import org.osgi.annotation.versioning.Version;
