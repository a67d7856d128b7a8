/**
 * Declares version 6.2.0 for the exported Z-Wave service package.
 */
@Version("6.2.0")
package com.zalnoren.mbs.services.zwave;

import org.osgi.annotation.versioning.Version;
