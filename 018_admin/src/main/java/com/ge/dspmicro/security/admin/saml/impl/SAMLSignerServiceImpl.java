package com.ge.dspmicro.security.admin.saml.impl;

import com.ge.dspmicro.security.admin.api.ISecurityUtils;
import com.ge.dspmicro.security.admin.api.SecurityAdminConfig;
import com.ge.dspmicro.security.admin.impl.SecurityUtilsImpl;
import com.ge.dspmicro.security.admin.saml.api.ISAMLSigner;
import com.ge.dspmicro.security.admin.saml.api.SAMLSignerServiceException;

import org.opensaml.common.SignableSAMLObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is an OSGi service that allows SAML objects to be signed with the default Security 
 * Admin keystore and alias.
 *
 */
public class SAMLSignerServiceImpl implements ISAMLSigner {
	
	/**
	 * Service configuration PID for the saml signer
	 */
	public static final String SERVICE_PID = "com.ge.dspmicro.security.admin.saml.signer";

    private static Logger _logger = LoggerFactory.getLogger(SAMLSignerServiceImpl.class);
	/**
	 * One signer per service instance; its keystore settings come only from setSecurityUtils.
	 */
	private SamlSigner signer = new SamlSigner();
	private SecurityAdminConfig cfg;

	/**
	 * See {@linkplain com.ge.dspmicro.security.admin.saml.api.ISAMLSigner}
	 * @throws SAMLSignerServiceException if the object could not be signed
	 */
	@Override
	public void sign(SignableSAMLObject saml) throws SAMLSignerServiceException {
		// Fails with SAMLSignerServiceException if setSecurityUtils was never called, since the
		// keystore fields are still null.
		signer.sign(saml);
	}
    
    /**
     * Initializes the signer with the default keystore settings of the security utils service
     * @param utils the security utils service to initialize from
     */
    public void setSecurityUtils(ISecurityUtils utils) {
    	// The cast requires the concrete SecurityUtilsImpl; any other ISecurityUtils
    	// implementation throws ClassCastException here.
    	this.cfg = ((SecurityUtilsImpl)utils).getCfg();
    	signer.setKeystoreFile(cfg.getDefaultKeystorePath());
    	signer.setKeystoreType(cfg.getDefaultKeystoreType());
    	// String.valueOf on a char array copies its characters into a new String rather than
    	// calling toString.
    	signer.setKeystorePassword(String.valueOf(cfg.getDefaultKeystorePassword()));
    	signer.setPrivateKeyEntryAlias(cfg.getDefaultKeyStoreAlias());
    	signer.setPrivateKeyEntryPassword(String.valueOf(cfg.getDefaultKeyStoreAliasPassword()));
    	if (_logger.isDebugEnabled()) {
    		_logger.debug("SAML Signer service activated");
    	}
    }	
}
