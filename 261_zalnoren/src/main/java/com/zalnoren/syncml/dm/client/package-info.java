/**
 * Declares the DM client package's bnd package version, 1.0.0, for export.
 */
@Version("1.0.0")
package com.zalnoren.syncml.dm.client;

import aQute.bnd.annotation.Version;
