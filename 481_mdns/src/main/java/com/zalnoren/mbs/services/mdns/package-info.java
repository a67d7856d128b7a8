/**
 * Sets the package version to 1.1 through bnd's Version annotation.
 */
@Version("1.1")
package com.zalnoren.mbs.services.mdns;

import aQute.bnd.annotation.Version;
