/**
 * Attaches a bnd version annotation to the whole dpt package.
 */
@Version("1.4.1")
package com.zalnoren.mbs.services.knx.dpt;

import aQute.bnd.annotation.Version;
