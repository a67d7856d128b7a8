/**
 * Declares the semantic version of the exported remote functional item API package.
 */
@Version("2.0.0")
package com.zalnoren.mbs.services.fim.jsonrpc;

import org.osgi.annotation.versioning.Version;
