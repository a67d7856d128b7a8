/**
 * Declares the semantic export version of this driver utility package.
 */
@Version("2.0.0")
package com.zalnoren.mbs.services.zigbee.driver.util;

import org.osgi.annotation.versioning.Version;
