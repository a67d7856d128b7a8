/**
 * Declares the protocol package's bnd package version, 2.0.0, for OSGi export.
 */
@Version("2.0.0")
package com.zalnoren.syncml.common.protocol;

import aQute.bnd.annotation.Version;
