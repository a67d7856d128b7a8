/**
 * Marks the doc package with its export version for OSGi semantic versioning.
 */
@Version("1.0.1")
package com.zalnoren.mbs.services.rest.doc;

import org.osgi.annotation.versioning.Version;
