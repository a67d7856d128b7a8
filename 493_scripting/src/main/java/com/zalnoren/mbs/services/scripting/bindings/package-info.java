/**
 * Marks the bindings package with OSGi semantic version 1.0.1 for export.
 */
@Version("1.0.1")
package com.zalnoren.mbs.services.scripting.bindings;

import org.osgi.annotation.versioning.Version;
