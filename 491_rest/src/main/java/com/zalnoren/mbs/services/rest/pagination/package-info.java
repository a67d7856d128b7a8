/**
 * Assigns the pagination package the OSGi package version that bundle tooling reads when exporting
 * it.
 */
@Version("1.0.1")
package com.zalnoren.mbs.services.rest.pagination;

import org.osgi.annotation.versioning.Version;
