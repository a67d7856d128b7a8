/*
 * Signs SAML objects with a private key and certificate read from a keystore file. The setters
 * supply the keystore type, path, password, alias and entry password, and all of them must be set
 * before sign is called. Each sign call reloads the keystore, builds a credential from it,
 * attaches a prepared signature to the target, marshals the target and then computes the
 * signature.
 */
package com.ge.dspmicro.security.admin.saml.impl;

import com.ge.dspmicro.security.admin.saml.api.SAMLSignerServiceException;

import java.io.FileInputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import org.opensaml.common.SignableSAMLObject;
import org.opensaml.xml.Configuration;
import org.opensaml.xml.security.SecurityConfiguration;
import org.opensaml.xml.security.SecurityHelper;
import org.opensaml.xml.security.x509.BasicX509Credential;
import org.opensaml.xml.signature.Signature;
import org.opensaml.xml.signature.Signer;
import org.opensaml.xml.signature.impl.SignatureBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is used to sign SAML object with the given keystore properties.
 */
public class SamlSigner {

	
    private static final Logger LOGGER = LoggerFactory.getLogger(SamlSigner.class);

    /**
     * All five settings start as null; a missing password makes toCharArray throw inside sign,
     * which reports it through its catch.
     */
    private String keystoreType;
    private String keystoreFile;
    private String keystorePassword;
    private String privateKeyEntryAlias;
    private String privateKeyEntryPassword;

    public SamlSigner(){
    	super();
    }
    

    public void setKeystoreType(String keystoreType) { this.keystoreType = keystoreType; }
    
    public void setKeystoreFile(String keystoreFile) { this.keystoreFile = keystoreFile; }
    
    public void setKeystorePassword(String keystorePassword) { this.keystorePassword = keystorePassword; }
    
    public void setPrivateKeyEntryAlias(String privateKeyEntryAlias) {
    	this.privateKeyEntryAlias = privateKeyEntryAlias;
    }
    
    public void setPrivateKeyEntryPassword(String privateKeyEntryPassword) {
    	this.privateKeyEntryPassword = privateKeyEntryPassword;
    }
    
    /**
     * @return a basic X509 credential with a private key
     */
    private BasicX509Credential getBasicX509CredentialWithPrivateKey() throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException, UnrecoverableEntryException {
        // The keystore is opened from disk on every sign call, so a replaced file or changed
        // settings take effect on the next signature.
        KeyStore keyStore = KeyStore.getInstance(keystoreType);
        FileInputStream fileInputStream = null;
        try {
            fileInputStream = new FileInputStream(keystoreFile);
            keyStore.load(fileInputStream, keystorePassword.toCharArray());
        } finally {
            // Closing in finally releases the file even when load fails; a failed close is only
            // logged, so it never hides the result of load.
            if(null != fileInputStream){
                try {
                    fileInputStream.close();
                } catch (IOException e) {
                    LOGGER.warn("Failed to close key store file.", e);
                }
            }
        }


        KeyStore.PasswordProtection privateKeyPassword = new KeyStore.PasswordProtection(privateKeyEntryPassword.toCharArray());
        // getEntry returns null for an unknown alias, which fails on the next line, and an alias
        // holding only a trusted certificate fails this cast; sign wraps both failures.
        KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(privateKeyEntryAlias, privateKeyPassword);
        PrivateKey privateKey = privateKeyEntry.getPrivateKey();
        X509Certificate certificate = (X509Certificate) privateKeyEntry.getCertificate();

        BasicX509Credential credential = new BasicX509Credential();
        credential.setPrivateKey(privateKey);
        credential.setEntityCertificate(certificate);
        return credential;
    }


    /**
     * Signs a SAML object.
     * @param target a SAML object to sign
     */
    public void sign(SignableSAMLObject target) throws SAMLSignerServiceException {

        try {

            BasicX509Credential credential = getBasicX509CredentialWithPrivateKey();
            SignatureBuilder signatureBuilder = new SignatureBuilder();

            Signature signature = signatureBuilder.buildObject();
            signature.setSigningCredential(credential);

            SecurityConfiguration securityConfiguration = Configuration.getGlobalSecurityConfiguration();

            // Fills in the signature and canonicalization algorithms and the key info from the
            // global security configuration, with null selecting its default key info generator.
            SecurityHelper.prepareSignatureParams(signature, credential, securityConfiguration, null);

            target.setSignature(signature);

            // Marshalling must come before Signer.signObject, since signing works on the DOM
            // element that marshalling creates for the attached signature.
            Configuration.getMarshallerFactory().getMarshaller(target).marshall(target);

            Signer.signObject(signature);

        } catch (Exception e) {
        	// wrap any failure in a runtime exception
            throw new SAMLSignerServiceException("Failed to sign SAML object.", e );
        }
    }
}
