/**
 * Sets the bnd export version for the WebSocket, application and server info classes.
 */
@Version("1.1.0")
package com.zalnoren.mbs.services.websockets.info;

import aQute.bnd.annotation.Version;
