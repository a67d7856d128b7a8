/**
 * Gives the package of attribute name and value constants its OSGi semantic version.
 */
@Version("1.2.1")
package com.zalnoren.mbs.services.da.attributes;

import org.osgi.annotation.versioning.Version;
