/**
 * Marks this package as version 1.0.0 using the OSGi versioning annotation.
 */
@Version("1.0.0")
package com.zalnoren.mbs.impl.services.da.mapping;

import org.osgi.annotation.versioning.Version;
