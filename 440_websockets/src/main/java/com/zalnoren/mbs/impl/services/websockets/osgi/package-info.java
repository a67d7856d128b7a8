/**
 * Gives this package version 1.0.0 in the bundle's OSGi metadata through bnd.
 */
@Version("1.0.0")
package com.zalnoren.mbs.impl.services.websockets.osgi;

import aQute.bnd.annotation.Version;
