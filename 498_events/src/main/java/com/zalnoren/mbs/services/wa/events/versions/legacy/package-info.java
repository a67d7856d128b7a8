/**
 * Exports the legacy package at version 1.1.0 through the bnd Version annotation.
 */
@Version("1.1.0")
package com.zalnoren.mbs.services.wa.events.versions.legacy;

import aQute.bnd.annotation.Version;
