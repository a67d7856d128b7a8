/**
 * Assigns bnd package version 2.0.0 to the common package holding SyncMLEvent and SyncMLException.
 */
@Version("2.0.0")
package com.zalnoren.syncml.common;

import aQute.bnd.annotation.Version;
