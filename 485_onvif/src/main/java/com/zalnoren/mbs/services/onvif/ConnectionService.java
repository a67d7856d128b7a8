package com.zalnoren.mbs.services.onvif;

import java.io.IOException;
import java.net.URLConnection;
import java.security.cert.Certificate;
import java.util.List;

import org.osgi.annotation.versioning.ProviderType;

/**
 * The OnvifDevice connection.
 */
@ProviderType
public interface ConnectionService extends OnvifService {

	/**
	 * Opens using {@link URLConnection HTTP/HTTPS} an {@link InputStream} for reading data from the gived url. The
	 * given url must contain a host exactly equal to {@link OnvifDevice#getAddress()}.
	 *
	 * @param url
	 *            the given url the {@link InputStream} is created to.
	 * @return the created {@link URLConnection} for the given url or null if this method has already been called and
	 *         the same instance was returned.
	 * @throws MalformedURLException
	 *             if the given url is invalid
	 * @throws IllegalArgumentException
	 *             if the given url host is not exactly equal to {@link OnvifDevice#getAddress()}.
	 * @throws IOException
	 *             if an I/O error occurs while creating the {@link URLConnection}
	 */
	URLConnection open(String url) throws IOException;

	/**
	 *
	 * @return the status of this connection
	 */
	boolean isOnline();

	/**
	 *
	 * @return <code>true</code> if connected over https, <code>false</code> otherwise
	 */
	boolean isSecure();

	/**
	 *
	 * @return <code>true</code> if the peer is trusted, <code>false</code> otherwise. Always <code>true</code> in case
	 * if the connection is over http and the {@link VerificationService} is not available.
	 */
	boolean isTrusted();

	/**
	 *
	 * @return <code>true</code> if the peer certificate is accepted, <code>false</code> otherwise
	 */
	boolean isAccepted();

	/**
	 * Accepts the peer certificate. This method shall be called only if the {@link ConnectionService} is secure,
	 * is not trusted and is not accepted.
	 *
	 * @throws IllegalStateException
	 *             if {@link ConnectionService} is not secure, is trusted or is accepted
	 */
	void acceptUntrusted();

	/**
	 * Rejects the peer certificate. This method shall be called only if the {@link ConnectionService} is secure,
	 * is not trusted and is not accepted.
	 *
	 * @throws IllegalStateException
	 *             if {@link ConnectionService} is not secure, is trusted or is accepted
	 */
	void rejectUntrusted();

	/**
	 *
	 * @return the certificates of the peer
	 */
	List<Certificate> getCertificates();
}
