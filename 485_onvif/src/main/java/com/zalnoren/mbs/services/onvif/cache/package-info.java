/**
 * Marks the cache package, holding Cache and CacheResource, as version 1.0.0.
 */
@Version("1.0.0")
package com.zalnoren.mbs.services.onvif.cache;

import org.osgi.annotation.versioning.Version;
