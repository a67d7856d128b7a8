/**
 * Sets this package's exported version to 4.0.0 through the bnd Version annotation.
 */
@Version("4.0.0")
package com.zalnoren.mbs.services.cameras.hdmadapter;

import aQute.bnd.annotation.Version;
