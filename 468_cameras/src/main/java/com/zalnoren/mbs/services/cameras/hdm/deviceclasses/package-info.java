/**
 * Deprecates the whole package and sets its exported version to 4.2.1 through bnd.
 */
@Deprecated
@Version("4.2.1")
package com.zalnoren.mbs.services.cameras.hdm.deviceclasses;

import aQute.bnd.annotation.Version;
