package com.zalnoren.mbs.services.crypt;

/**
 * Interface for user-defined certificate verification
 */
public interface CertificateVerifier {
   /**
    * Throws CryptException to reject the certificate.
    */
   public void checkCertificate(Certificate cert) throws CryptException;

}
