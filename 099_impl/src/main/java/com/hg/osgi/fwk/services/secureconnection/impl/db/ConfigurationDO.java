package com.hg.osgi.fwk.services.secureconnection.impl.db;

/**
 * Plain old java object to store https configuration into Database.
 *
 */
public class ConfigurationDO {

	/**
	 * These keys must match between ConfigurationDBPersistence reads and writes; renaming one
	 * breaks loading of already stored nodes.
	 */
	public static final String CONFIGURATION_NODE = "Configuration";
	public static final String CERTIFICATE_KIND_KEY = "certificateKind";
	public static final String CERTIFICATE_PASS_KEY = "password";
	public static final String HTTPS_ENABLED_KEY = "httpsEnabled";
	public static final String HTTP_REDIRECT_KEY = "httpRedirect";
	
	private String certificateKind;

	private String password;
	
	/**
	 * Primitive booleans: a stored node missing these values cannot be turned into an instance.
	 */
	private boolean httpsEnabled;
	
	private boolean httpRedirect;

	public ConfigurationDO (String certificateKind, String password, boolean httpsEnabled, boolean httpRedirect) {
		this.certificateKind = certificateKind;
		this.password = password;
		this.httpsEnabled = httpsEnabled;
		this.httpRedirect = httpRedirect;
	}
	
	
	/**
	 * Gets the certificate kind.
	 * 
	 * @return The certificate kind.
	 */
	public String getCertificateKind () {
		return certificateKind;
	}
	
	/**
	 * Sets the certificate kind.
	 * 
	 * @param certificateKind the certificate kind.
	 */
	public void setCertificateKind (String certificateKind) {
		this.certificateKind = certificateKind;
	}
	
	/**
	 * Gets the certificate password.
	 * 
	 * @return The certificate password.
	 */
	public String getPassword() {
		return password;
	}
	
	/**
	 * Sets the certificate password.
	 * 
	 * @param password certificate password.
	 */
	public void setPassword (String password) {
		this.password = password;
	}
	
	/**
	 * Gets if the https support is enabled.
	 * 
	 * @return <code>true</code> if the https support is enabled, else <code>false</code>.
	 */
	public boolean isHttpsEnabled() {
		return httpsEnabled;
	}
	
	/**
	 * Sets the https support activation.
	 * 
	 * @param httpsEnabled <code>true</code> if the https support is enabled, else <code>false</code>.
	 */
	public void setHttpsEnabled (boolean httpsEnabled) {
		this.httpsEnabled = httpsEnabled;
	}
	
	/**
	 * Gets if the http redirection is set.
	 * 
	 * @return <code>true</code> if the http redirection is set, else <code>false</code>.
	 */
	public boolean isHttpRedirect() {
		return httpRedirect;
	}
	
	/**
	 * Sets the http redirection.
	 * 
	 * @param httpRedirect <code>true</code> if the http redirection is set, else <code>false</code>.
	 */
	public void setHttpRedirect (boolean httpRedirect) {
		this.httpRedirect = httpRedirect;
	}
}
