package com.ge.dspmicro.machineadapter.opcua.impl.config;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * This class represents the structure for the OPCUAClientConfig xml element. It can be marshalled into and
 * out of an xml representation.
 *
 */
@XmlRootElement(name = "OPCUAClientConfig") //$NON-NLS-1$
@XmlAccessorType(XmlAccessType.FIELD)
public class OPCUAClientConfig {

	/**
	 * The name of the application.
	 */
	@XmlElement(name = "AppName") //$NON-NLS-1$
	private String appName;

	/**
	 * The URI of the OPCUA server.
	 */
	@XmlElement(name = "ServerUri") //$NON-NLS-1$
	private String serverUri;

	/**
	 * The URI for the application.
	 */
	@XmlElement(name = "AppUri") //$NON-NLS-1$
	private String appUri;

	/**
	 * The URI for the product.
	 */
	@XmlElement(name = "ProductUri") //$NON-NLS-1$
	private String productUri;

	/**
	 * Gets the name of the application
	 *
	 * @return app name
	 */
	public String getAppName() {
		// Field access is used for JAXB, so this getter is never called during unmarshalling and
		// any logic added here will not run when the XML is read.
		return appName;
	}

	/**
	 * Sets the application name
	 *
	 * @param appName app name
	 */
	public void setAppName(String appName) {
		this.appName = appName;
	}

	/**
	 * Gets the server URI
	 *
	 * @return server URI
	 */
	public String getServerUri() {
		// Returns null when the ServerUri element is absent, because JAXB leaves unmapped fields
		// at their default.
		return serverUri;
	}

	/**
	 * Sets the server URI
	 *
	 * @param serverUri server URI
	 */
	public void setServerUri(String serverUri) {
		this.serverUri = serverUri;
	}

	/**
	 * Gets the application URI
	 *
	 * @return app URI
	 */
	public String getAppUri() {
		return appUri;
	}

	/**
	 * Sets the application URI
	 *
	 * @param appUri app URI
	 */
	public void setAppUri(String appUri) {
		this.appUri = appUri;
	}

	/**
	 * Gets the product URI
	 *
	 * @return product URI
	 */
	public String getProductUri() {
		// Returns null when the ProductUri element is missing, so callers cannot assume a value.
		return productUri;
	}

	/**
	 * Sets the product URI
	 *
	 * @param productUri product URI
	 */
	public void setProductUri(String productUri) {
		this.productUri = productUri;
	}

}
