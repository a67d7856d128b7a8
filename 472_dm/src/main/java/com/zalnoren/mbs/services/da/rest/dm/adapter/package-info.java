/**
 * Declares semantic version 1.0.2 for the adapter REST package.
 */
@Version("1.0.2")
package com.zalnoren.mbs.services.da.rest.dm.adapter;

import org.osgi.annotation.versioning.Version;
