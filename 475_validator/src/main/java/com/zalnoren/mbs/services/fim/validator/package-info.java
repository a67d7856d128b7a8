/**
 * Sets the package's bnd export version for OSGi bundling.
 */
@Version("1.0.0")
package com.zalnoren.mbs.services.fim.validator;

import aQute.bnd.annotation.Version;
