/*
 * Stand-in for the OPC UA Java stack (OPC Foundation), not served: only what the OPC UA machine adapter and the
 * client SDK stand-in use.
 */
package org.opcfoundation.ua.transport.security;

import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

/** An application instance certificate and its DER encoding. */
public class Cert {

	private final X509Certificate certificate;
	private final byte[] encoded;

	public Cert(X509Certificate certificate) throws CertificateEncodingException {
		this.certificate = certificate;
		this.encoded = certificate.getEncoded();
	}

	public X509Certificate getCertificate() {
		return certificate;
	}
}
