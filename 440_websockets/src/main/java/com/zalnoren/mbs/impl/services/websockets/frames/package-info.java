/**
 * Sets version 1.0.0 on this package through bnd, for OSGi package export.
 */
@Version("1.0.0")
package com.zalnoren.mbs.impl.services.websockets.frames;

import aQute.bnd.annotation.Version;
