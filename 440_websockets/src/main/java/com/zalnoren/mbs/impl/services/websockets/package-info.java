/**
 * Marks this package with version 1.0.0 for bnd's OSGi package versioning.
 */
@Version("1.0.0")
package com.zalnoren.mbs.impl.services.websockets;

import aQute.bnd.annotation.Version;
