/**
 * Gives this API package the version that bnd records when it exports the package.
 */
@Version("1.2.0")
package com.zalnoren.mbs.services.network;

import aQute.bnd.annotation.Version;
