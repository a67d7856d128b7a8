/**
 * Gives the relationship resource package its OSGi semantic version.
 */
@Version("1.0.1")
package com.zalnoren.mbs.services.fim.rest.gm.groups.relations;

import org.osgi.annotation.versioning.Version;
