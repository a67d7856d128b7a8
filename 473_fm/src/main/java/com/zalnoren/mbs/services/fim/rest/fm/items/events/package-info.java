/**
 * Declares the OSGi semantic version of the item remote event constants package.
 */
@Version("1.0.1")
package com.zalnoren.mbs.services.fim.rest.fm.items.events;

import org.osgi.annotation.versioning.Version;
