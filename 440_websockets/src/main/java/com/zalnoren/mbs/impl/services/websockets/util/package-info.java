/**
 * Declares the package version that bnd records for OSGi export.
 */
@Version("1.0.0")
package com.zalnoren.mbs.impl.services.websockets.util;

import aQute.bnd.annotation.Version;
