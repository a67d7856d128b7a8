/**
 * Declares OSGi semantic version 1.1.1 for the functional item value and error package.
 */
@Version("1.1.1")
package com.zalnoren.mbs.services.fim.data;

import org.osgi.annotation.versioning.Version;
