/**
 * Declares the package version that bnd records when exporting this configuration package.
 */
@Version("1.0.0")
package com.zalnoren.mbs.services.da.spi.mapping.config;

import aQute.bnd.annotation.Version;
