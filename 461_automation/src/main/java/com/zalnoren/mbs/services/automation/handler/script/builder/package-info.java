/**
 * Gives the script builder package an OSGi semantic version, which bundles importing it resolve
 * against.
 */
@Version("5.1.0")
package com.zalnoren.mbs.services.automation.handler.script.builder;

import org.osgi.annotation.versioning.Version;
