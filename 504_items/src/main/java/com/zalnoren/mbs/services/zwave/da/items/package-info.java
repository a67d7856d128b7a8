/**
 * Sets the OSGi export version of this package, using the imported org.osgi Version annotation
 * rather than the fim one.
 */
@Version("6.2.0")
package com.zalnoren.mbs.services.zwave.da.items;

import org.osgi.annotation.versioning.Version;
