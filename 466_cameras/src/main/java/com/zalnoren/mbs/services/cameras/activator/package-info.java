/**
 * Gives the activator package version 4.0.0 through the bnd Version annotation.
 */
@Version("4.0.0")
package com.zalnoren.mbs.services.cameras.activator;

import aQute.bnd.annotation.Version;
