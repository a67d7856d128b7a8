/**
 * Declares version 1.1.0 for the exceptions package through the bnd package Version annotation.
 */
@Version("1.1.0")
package com.zalnoren.mbs.services.websockets.exceptions;

import aQute.bnd.annotation.Version;
