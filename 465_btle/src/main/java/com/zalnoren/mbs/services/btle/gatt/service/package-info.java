/**
 * Sets the OSGi export version of this package for semantic versioning.
 */
@Version("2.0")
package com.zalnoren.mbs.services.btle.gatt.service;

import org.osgi.annotation.versioning.Version;
