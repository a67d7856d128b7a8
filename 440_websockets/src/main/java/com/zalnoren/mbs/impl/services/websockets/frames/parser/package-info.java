/**
 * Gives the frame parser package version 1.0.0 through bnd for OSGi export.
 */
@Version("1.0.0")
package com.zalnoren.mbs.impl.services.websockets.frames.parser;

import aQute.bnd.annotation.Version;
