/**
 * Gives the camera control package version 4.0.1 through the bnd Version annotation.
 */
@Version("4.0.1")
package com.zalnoren.mbs.services.cameras.control;

import aQute.bnd.annotation.Version;
