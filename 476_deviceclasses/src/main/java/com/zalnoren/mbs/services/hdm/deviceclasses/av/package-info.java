/**
 * Deprecates the audio-video device interfaces package and sets its OSGi package version to 2.6.2.
 */
@Deprecated
@Version("2.6.2")
package com.zalnoren.mbs.services.hdm.deviceclasses.av;

import org.osgi.annotation.versioning.Version;
