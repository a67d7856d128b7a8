/**
 * Declares OSGi semantic version 1.1.1 for the runtime metadata annotations package.
 */
@org.osgi.annotation.versioning.Version("1.1.1")
package com.zalnoren.mbs.services.fim.annotations;
