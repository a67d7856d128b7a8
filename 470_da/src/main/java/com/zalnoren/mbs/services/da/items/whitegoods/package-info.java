/**
 * Declares the package's OSGi semantic version using OSGi's own Version annotation, not the item
 * one.
 */
@Version("1.0.3")
package com.zalnoren.mbs.services.da.items.whitegoods;

import org.osgi.annotation.versioning.Version;
