/**
 * Marks the whole package as deprecated and gives it a bnd package version for OSGi export.
 */
@Deprecated
@Version("1.1.2")
package com.zalnoren.mbs.services.knx.hdmadapter.dcs;

import aQute.bnd.annotation.Version;
