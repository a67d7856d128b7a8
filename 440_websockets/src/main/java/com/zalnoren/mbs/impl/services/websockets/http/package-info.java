/**
 * Assigns version 1.0.0 to this package through the bnd Version annotation.
 */
@Version("1.0.0")
package com.zalnoren.mbs.impl.services.websockets.http;

import aQute.bnd.annotation.Version;
