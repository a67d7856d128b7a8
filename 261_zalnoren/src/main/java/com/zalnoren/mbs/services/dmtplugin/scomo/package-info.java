/**
 * Marks this package as version 1.0.1 for its bnd-built OSGi export.
 */
@Version("1.0.1")
package com.zalnoren.mbs.services.dmtplugin.scomo;

import aQute.bnd.annotation.Version;
