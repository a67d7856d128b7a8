/**
 * Sets the bnd export version for the WebSocket frame classes.
 */
@Version("1.1.0")
package com.zalnoren.mbs.services.websockets.frames;

import aQute.bnd.annotation.Version;
