/**
 * Gives the law package version 1.0.0 through the bnd Version annotation.
 */
@Version("1.0.0")
package com.zalnoren.mbs.services.law;

import aQute.bnd.annotation.Version;
