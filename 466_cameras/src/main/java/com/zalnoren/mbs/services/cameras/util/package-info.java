/**
 * Declares the export version of this utility package for bnd.
 */
@Version("4.0.0")
package com.zalnoren.mbs.services.cameras.util;

import aQute.bnd.annotation.Version;
