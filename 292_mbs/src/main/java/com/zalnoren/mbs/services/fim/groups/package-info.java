/**
 * Declares the semantic version of the groups API package for OSGi.
 */
@Version("1.5.0")
package com.zalnoren.mbs.services.fim.groups;

import org.osgi.annotation.versioning.Version;
