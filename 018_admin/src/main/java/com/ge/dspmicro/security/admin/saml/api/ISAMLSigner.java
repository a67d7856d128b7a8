package com.ge.dspmicro.security.admin.saml.api;

import org.opensaml.common.SignableSAMLObject;

/**
 * This interface exposes methods to sign SAML object
 *
 */
public interface ISAMLSigner {

    /**
     * Signs a SAML object
     * @param saml The SAML object to sign
     * @throws  SAMLSignerServiceException if the object could not be signed
     */
    public void sign(SignableSAMLObject saml) throws SAMLSignerServiceException;
}
