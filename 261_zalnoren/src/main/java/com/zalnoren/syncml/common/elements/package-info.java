/**
 * Gives the elements package version 3.0.0, which bnd writes into the bundle's OSGi package
 * export.
 */
@Version("3.0.0")
package com.zalnoren.syncml.common.elements;

import aQute.bnd.annotation.Version;
