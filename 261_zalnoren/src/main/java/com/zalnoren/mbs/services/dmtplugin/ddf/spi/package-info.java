/**
 * Marks this package as version 1.0.0 for its bnd-built OSGi export.
 */
@Version("1.0.0")
package com.zalnoren.mbs.services.dmtplugin.ddf.spi;

import aQute.bnd.annotation.Version;
