/**
 * Sets the OSGi export version of the package holding the door lock and shade cluster constants.
 */
@Version("1.0.3")
package com.zalnoren.mbs.services.zigbee.zcl.closures;

import org.osgi.annotation.versioning.Version;
