/**
 * Declares the package version that bnd writes into the OSGi export metadata.
 */
@Version("1.4.2")
package com.zalnoren.mbs.services.knx.layerApp;

import aQute.bnd.annotation.Version;
