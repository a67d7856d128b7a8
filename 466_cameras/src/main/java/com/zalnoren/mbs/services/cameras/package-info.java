/**
 * Sets the package version that bnd writes into the bundle's exported package metadata.
 */
@Version("4.0.1")
package com.zalnoren.mbs.services.cameras;

import aQute.bnd.annotation.Version;
