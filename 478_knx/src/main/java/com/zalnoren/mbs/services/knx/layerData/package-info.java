/**
 * Gives the layerData package version 1.5.2 through the bnd Version annotation.
 */
@Version("1.5.2")
package com.zalnoren.mbs.services.knx.layerData;

import aQute.bnd.annotation.Version;
