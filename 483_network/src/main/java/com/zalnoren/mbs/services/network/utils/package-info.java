/**
 * Declares the bnd version exported for this utility package.
 */
@Version("2.0.0")
package com.zalnoren.mbs.services.network.utils;

import aQute.bnd.annotation.Version;
