/**
 * Sets the package version that bnd uses when building OSGi bundles.
 */
@Version("1.2.0")
package com.zalnoren.mbs.services.knx.ip;

import aQute.bnd.annotation.Version;
