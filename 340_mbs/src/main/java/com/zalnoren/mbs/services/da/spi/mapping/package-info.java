/**
 * Stamps the provider-side mapping package with bnd export version 1.0.0 for bundle manifests.
 */
@Version("1.0.0")
package com.zalnoren.mbs.services.da.spi.mapping;

import aQute.bnd.annotation.Version;
