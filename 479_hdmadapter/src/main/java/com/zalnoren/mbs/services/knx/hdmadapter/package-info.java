/**
 * Declares the package version through the bnd Version annotation.
 */
@Version("1.1.1")
package com.zalnoren.mbs.services.knx.hdmadapter;

import aQute.bnd.annotation.Version;
