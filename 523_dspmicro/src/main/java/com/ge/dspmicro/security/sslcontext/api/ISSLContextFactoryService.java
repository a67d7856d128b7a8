package com.ge.dspmicro.security.sslcontext.api;

import javax.net.ssl.SSLContext;

/**
 * Makes SSL contexts from the security admin's default keystore.
 */
public interface ISSLContextFactoryService {

    /**
     * @return an SSL context for a server, presenting the default key entry
     * @throws IllegalStateException if the keystore cannot be read
     */
    SSLContext createServerSSLContext();
}
