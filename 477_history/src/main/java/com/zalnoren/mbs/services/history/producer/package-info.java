/**
 * Assigns OSGi semantic version 1.1.1 to the package holding the eventing configuration constants.
 */
@Version("1.1.1")
package com.zalnoren.mbs.services.history.producer;

import org.osgi.annotation.versioning.Version;
