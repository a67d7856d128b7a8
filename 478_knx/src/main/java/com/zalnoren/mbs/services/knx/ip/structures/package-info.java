/**
 * Versions the package of length-and-type-prefixed structures parsed from KNXnet/IP frames.
 */
@Version("1.0.0")
package com.zalnoren.mbs.services.knx.ip.structures;

import aQute.bnd.annotation.Version;
