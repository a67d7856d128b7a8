/**
 * Sets package version 1.0.0, which bnd uses when exporting this package.
 */
@Version("1.0.0")
package com.zalnoren.mbs.services.cameras.da.items;

import aQute.bnd.annotation.Version;
