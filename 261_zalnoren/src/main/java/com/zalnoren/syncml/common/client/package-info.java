/**
 * Assigns bnd package version 1.0.0 to the client service, factory and transport interfaces.
 */
@Version("1.0.0")
package com.zalnoren.syncml.common.client;

import aQute.bnd.annotation.Version;
