/**
 * Gives the provider SPI package the version that bnd records when it exports the package.
 */
@Version("1.1.1")
package com.zalnoren.mbs.services.network.spi;

import aQute.bnd.annotation.Version;
