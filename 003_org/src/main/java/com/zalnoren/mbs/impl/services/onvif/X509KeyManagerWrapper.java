/*
 * Client-side key manager that always offers one fixed alias, chosen at construction, and hands
 * certificate-chain and private-key lookups for it to the wrapped key manager. Server-side and
 * alias-listing calls return null, so it supplies no server keys.
 */
package com.zalnoren.mbs.impl.services.onvif;

import java.net.Socket;
import java.security.KeyStore;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509KeyManager;

/**
 * Wrapper for certificate configuration.
 */
public class X509KeyManagerWrapper implements X509KeyManager {
    // Wrapped key manager.
    private X509KeyManager orig;
    // Chosen certificate store alias.
    private String alias;
    // Keystore.
    private KeyStore keyStore;
    
    public X509KeyManagerWrapper(KeyStore keyStore, X509KeyManager orig, String alias) {
        this.orig = orig;
        this.alias = alias;
        this.keyStore = keyStore;
    }

    /**
     * The issuers are only logged; the choice ignores the key type, the issuers and the socket and
     * always returns the configured alias.
     */
    public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
        Log.debug("[ONVIF X509KeyManagerWrapper] Choosing Client Alias");
        if (issuers != null) {
            for(Principal issuer: issuers) {
                Log.debug("[ONVIF X509KeyManagerWrapper] issuer: " + issuer);
            }
        }
        Log.debug("[ONVIF X509KeyManagerWrapper] Using alias: " + this.alias);
        return this.alias;
    }

    public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
        return null;
    }

    public X509Certificate[] getCertificateChain(String alias) {
        // The chain comes from the wrapped manager for whatever alias the TLS engine passes,
        // normally the one returned by chooseClientAlias.
        X509Certificate[] certificateChain = this.orig.getCertificateChain(alias);
        Log.debug("[ONVIF X509KeyManagerWrapper] Using cert chain for specific alias: " + alias);
        for(X509Certificate cert: certificateChain) {
            Log.debug("[ONVIF X509KeyManagerWrapper] cert: " + cert.getIssuerDN().getName());
        }
        return certificateChain;
    }

    public String[] getClientAliases(String keyType, Principal[] issuers) {
        return null;
    }

    public PrivateKey getPrivateKey(String alias) {
        // Delegates directly, so the key matches the chain returned for the same alias.
        return this.orig.getPrivateKey(alias);
    }

    public String[] getServerAliases(String keyType, Principal[] issuers) {
        return null;
    }



}
