package com.zalnoren.util.jar;

import java.security.CodeSigner;
import java.security.KeyStore;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.Certificate;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * An entry of a jar read by {@link JarInputStream}, with its manifest section and its signers.
 * Signers are known only after the entry's data has been read to its end, and only when the
 * stream verifies signatures.
 */
public class JarEntry extends ZipEntry {

	/**
	 * Kept so that certificates and signers are asked of the stream's entry on each call; they
	 * appear only once its data has been read.
	 */
	private final ZipEntry entry;
	private final Attributes attributes;

	JarEntry(ZipEntry entry, Attributes attributes) {
		// Copies the ZipEntry fields such as name, size and time.
		super(entry);
		this.entry = entry;
		this.attributes = attributes;
	}

	/**
	 * @return the manifest section of this entry, or null if the manifest has none
	 */
	public Attributes getAttributes() {
		return attributes;
	}

	/**
	 * @return the certificates of all signers of this entry (each signer's chain, signer first), or
	 *         null if it is unsigned or signatures are not verified
	 */
	public Certificate[] getCertificates() {
		// A plain ZipEntry carries no signers, so null is returned.
		return entry instanceof java.util.jar.JarEntry ? ((java.util.jar.JarEntry) entry).getCertificates() : null;
	}

	/**
	 * @return for each signer whose certificate chain leads to a certificate trusted by the Java
	 *         runtime's default trust store, the subject DNs of the chain, signer first; null if
	 *         there is no such signer
	 */
	public String[][] getCerts() {
		CodeSigner[] signers = entry instanceof java.util.jar.JarEntry ? ((java.util.jar.JarEntry) entry).getCodeSigners() : null;
		if (signers == null) {
			return null;
		}
		List result = new ArrayList(signers.length);
		for (int i = 0; i < signers.length; i++) {
			CertPath path = signers[i].getSignerCertPath();
			if (isTrusted(path)) {
				List chain = path.getCertificates();
				String[] dns = new String[chain.size()];
				for (int j = 0; j < dns.length; j++) {
					dns[j] = ((X509Certificate) chain.get(j)).getSubjectDN().getName();
				}
				result.add(dns);
			}
		}
		// Signers whose chain fails validation are left out. An empty array is never returned,
		// only null.
		return result.isEmpty() ? null : (String[][]) result.toArray(new String[result.size()][]);
	}

	private static boolean isTrusted(CertPath path) {
		try {
			// The trust anchors are rebuilt on every call.
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// A null key store makes the factory load the runtime's default trust store.
			tmf.init((KeyStore) null);
			Set anchors = new HashSet();
			TrustManager[] managers = tmf.getTrustManagers();
			for (int i = 0; i < managers.length; i++) {
				if (managers[i] instanceof X509TrustManager) {
					X509Certificate[] issuers = ((X509TrustManager) managers[i]).getAcceptedIssuers();
					for (int j = 0; j < issuers.length; j++) {
						anchors.add(new TrustAnchor(issuers[j], null));
					}
				}
			}
			PKIXParameters params = new PKIXParameters(anchors);
			// Only the chain up to an anchor is validated; revocation status is not looked up.
			params.setRevocationEnabled(false);
			CertPathValidator.getInstance("PKIX").validate(path, params);
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
