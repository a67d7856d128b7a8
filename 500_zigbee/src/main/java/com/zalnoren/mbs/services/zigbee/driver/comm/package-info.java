/**
 * Declares the semantic export version of this serial communication package.
 */
@Version("1.0.2")
package com.zalnoren.mbs.services.zigbee.driver.comm;

import org.osgi.annotation.versioning.Version;
