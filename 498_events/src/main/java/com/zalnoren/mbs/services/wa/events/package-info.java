/**
 * Sets the bnd package version used for the OSGi export.
 */
@Version("1.1.0")
package com.zalnoren.mbs.services.wa.events;

import aQute.bnd.annotation.Version;
