/*
 * Checks a peer's X.509 certificate against a truststore using a PKIX certificate path validator.
 * The constructor loads the truststore once and builds the validator and its PKIX parameters, with
 * revocation checking on or off; both are reused for every check. The three public overloads each
 * take the certificate out of their argument and pass it to one private method. That method turns
 * success into StatusCode.GOOD and any validation failure into StatusCode.BAD.
 */
package com.ge.dspmicro.machineadapter.opcua.impl;

import com.ge.dspmicro.machineadapter.opcua.impl.util.Messages;
import com.ge.dspmicro.machineadapter.opcua.impl.util.OPCUASecurityException;
import com.ge.dspmicro.machineadapter.opcua.impl.util.OPCUASecurityUtil;
import com.galbevo.ua.ApplicationIdentity;
import com.galbevo.ua.UaCertificateValidator;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXParameters;
import java.security.cert.X509Certificate;
import java.util.Collections;

import org.opcfoundation.ua.builtintypes.StatusCode;
import org.opcfoundation.ua.core.ApplicationDescription;
import org.opcfoundation.ua.transport.security.Cert;

public class OPCUACertificateValidator implements UaCertificateValidator {

    private static final String CERT_TYPE = "X.509"; //$NON-NLS-1$
    private static final String VALIDATOR_ALG = "PKIX"; //$NON-NLS-1$
    private KeyStore truststore;
    private CertPathValidator validator;
    private PKIXParameters pkixParams;
    
    public OPCUACertificateValidator(String truststorePath, String truststoreType, char[] truststorePassword, boolean revocationCheck) throws OPCUASecurityException {
        // The truststore must load before the validator is built, because its trusted certificates
        // become the PKIX trust anchors.
        truststore = OPCUASecurityUtil.loadKeyStore(truststorePath, truststorePassword, truststoreType);
        
        try {
            validator = CertPathValidator.getInstance(VALIDATOR_ALG);
            pkixParams = createPKIXValidatorParams(truststore, revocationCheck);
        } catch (NoSuchAlgorithmException | KeyStoreException | InvalidAlgorithmParameterException e) {
            // Failures from the validator setup are wrapped in one exception with a localized
            // message, so callers handle a single type.
            throw new OPCUAException(Messages.getString("OPCUACertificateValidator.error_creating_validator"), e); //$NON-NLS-1$
        }
    }
    /**
     * PKIXParameters(KeyStore) takes its trust anchors from the keystore's trusted certificate
     * entries and throws InvalidAlgorithmParameterException when there are none.
     */
    private PKIXParameters createPKIXValidatorParams(KeyStore validatingTruststore, boolean revocation) throws KeyStoreException, InvalidAlgorithmParameterException {
        PKIXParameters params = null;
        params = new PKIXParameters(validatingTruststore);
        // When revocation is enabled, the PKIX check also needs revocation data for each
        // certificate, so a certificate can fail even though it chains to a trusted anchor.
        params.setRevocationEnabled(revocation);
        return params;
    }
    
    @Override
    public StatusCode validateCertificate(Cert cert) {
        return validateCertificate(cert.getCertificate());
    }

    @Override
    public StatusCode validateCertificate(ApplicationDescription applicationDescription, Cert cert) {
        // The application description is ignored; only the certificate decides the result.
        return validateCertificate(cert.getCertificate());
    }

    @Override
    public StatusCode validateCertificate(ApplicationIdentity identity) {
        return validateCertificate(identity.getCertificate().getCertificate());
    }

    private StatusCode validateCertificate(X509Certificate cert) {
        try {
            CertificateFactory cf = CertificateFactory.getInstance(CERT_TYPE);
            // The path holds only the presented certificate, so it must chain directly to a trust
            // anchor in the truststore.
            CertPath cp = cf.generateCertPath(Collections.singletonList(cert));
            validator.validate(cp, pkixParams);
            return StatusCode.GOOD;
        } catch (CertPathValidatorException|CertificateException|InvalidAlgorithmParameterException e) {
            // Every failure collapses to BAD and the exception is dropped, so callers cannot tell
            // an untrusted certificate from an encoding or parameter error.
            return StatusCode.BAD;
        }
    }

}
