/**
 * Declares the exported version of this SQL backup service package.
 */
@Version("1.0.1")
package com.zalnoren.mbs.services.db.sql;

import org.osgi.annotation.versioning.Version;
