/*
 * Source of trusted certificates, own certificate chains and own key pairs, each selected by a
 * protocol string. Each Count method pairs with a No method for indexed access, and setEncoding
 * hands over a digester and a cipher.
 */
package com.zalnoren.mbs.services.crypt;

import java.util.Properties;

/**
 * Interface needed for loading Certificates
 */
public interface CertificateLoader {
    public byte[][] getTrustedCertificates(String protocol);

    public byte[][][] getOwnCertChains(String protocol);

    public int getTrustedCertsCount(String protocol);

    public byte[][] getOwnCertChainNo(int id, String protocol);

    public int getOwnCertChainsCount(String protocol);

    public byte[][] getOwnKeyPairs(String protocol);

    public byte[] getOwnKeyPairNo(int id, String protocol);

    public int getOwnKeyPairsCount(String protocol);

    public void setEncoding(MessageDigest digester, Cipher cipher);

    public Properties getProperties();
}
