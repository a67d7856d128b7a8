/**
 * Gives the dm element package version 2.0.0, which bnd writes into the bundle's OSGi package
 * export.
 */
@Version("2.0.0")
package com.zalnoren.syncml.common.elements.dm;

import aQute.bnd.annotation.Version;
