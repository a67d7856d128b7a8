/*
 * Stand-in for the OPC UA Java stack (OPC Foundation), not served: only what the OPC UA machine adapter and the
 * client SDK stand-in use.
 */
package org.opcfoundation.ua.core;

import org.opcfoundation.ua.builtintypes.LocalizedText;

/** Describes an OPC UA application: its name, application URI and product URI. */
public class ApplicationDescription {

	/**
	 * Write-only here; the stack's class also has getters.
	 */
	private LocalizedText applicationName;
	private String applicationUri;
	private String productUri;

	public void setApplicationName(LocalizedText applicationName) {
		this.applicationName = applicationName;
	}

	public void setApplicationUri(String applicationUri) {
		this.applicationUri = applicationUri;
	}

	public void setProductUri(String productUri) {
		this.productUri = productUri;
	}
}
