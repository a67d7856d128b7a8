/**
 * Gives the spi package a bnd version annotation for its OSGi export.
 */
@Version("4.0.1")
package com.zalnoren.mbs.services.cameras.spi;

import aQute.bnd.annotation.Version;
