/**
 * Declares the bnd version of the transcoder package for OSGi export.
 */
@Version("4.0.0")
package com.zalnoren.mbs.services.cameras.transcoder;

import aQute.bnd.annotation.Version;
