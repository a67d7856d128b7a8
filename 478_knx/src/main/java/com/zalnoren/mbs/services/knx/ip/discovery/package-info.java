/**
 * Versions the package that finds KNXnet/IP devices and parses their replies.
 */
@Version("1.1.0")
package com.zalnoren.mbs.services.knx.ip.discovery;

import aQute.bnd.annotation.Version;
