/**
 * Gives the whole automation package its OSGi semantic version, separate from each type's own
 * version annotation.
 */
@Version("5.2.0")
package com.zalnoren.mbs.services.automation;

import org.osgi.annotation.versioning.Version;
