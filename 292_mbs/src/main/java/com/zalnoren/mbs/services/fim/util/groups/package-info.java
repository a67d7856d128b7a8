/**
 * Assigns the OSGi package version that importing bundles match their version ranges against.
 */
@Version("1.1.0")
package com.zalnoren.mbs.services.fim.util.groups;

import org.osgi.annotation.versioning.Version;
