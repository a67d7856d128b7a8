/**
 * Deprecates the camera record, move and zoom package and sets its OSGi package version to 1.1.2.
 */
@Deprecated
@Version("1.1.2")
package com.zalnoren.mbs.services.hdm.deviceclasses.av.camera;

import org.osgi.annotation.versioning.Version;
