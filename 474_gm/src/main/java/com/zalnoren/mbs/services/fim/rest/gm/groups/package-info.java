/**
 * Declares the groups package at version 1.0.1 for OSGi package versioning.
 */
@Version("1.0.1")
package com.zalnoren.mbs.services.fim.rest.gm.groups;

import org.osgi.annotation.versioning.Version;
