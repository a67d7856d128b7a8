/**
 * Assigns the events management REST package the OSGi package version that bundle tooling exports.
 */
@Version("1.1.1")
package com.zalnoren.mbs.services.rest.re;

import org.osgi.annotation.versioning.Version;
