/**
 * Sets the OSGi semantic version carried by the subscriptions REST package.
 */
@Version("1.0.1")
package com.zalnoren.mbs.services.rest.re.subscriptions;

import org.osgi.annotation.versioning.Version;
