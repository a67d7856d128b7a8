/**
 * Declares this package's exported version for OSGi semantic versioning.
 */
@Version("1.4.0")
package com.zalnoren.mbs.services.btle.gatt.type;

import org.osgi.annotation.versioning.Version;
