package com.zalnoren.mbs.impl.services.crypt.cert;

/**
 * The issuer name of a certificate.
 */
public class IssuerInfo extends Info {
}
