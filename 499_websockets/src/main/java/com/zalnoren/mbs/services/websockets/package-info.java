/**
 * Declares the package version that bnd writes into the bundle metadata.
 */
@Version("1.1.0")
package com.zalnoren.mbs.services.websockets;

import aQute.bnd.annotation.Version;
