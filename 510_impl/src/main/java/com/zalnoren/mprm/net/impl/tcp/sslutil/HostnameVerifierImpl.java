/*
 * Decides whether a host name may be accepted for a TLS session by comparing it with names taken
 * from the peer's own certificate. verify takes the certificate chain from the session and hands
 * the first certificate to getCertificateDNS. That method collects the certificate's dNSName
 * subject alternative names and then its subject CN. check then turns each collected name into a
 * regular expression and tests the host name against it. Every failure along the way is logged and
 * reported as false rather than thrown.
 */
package com.zalnoren.mprm.net.impl.tcp.sslutil;

import com.zalnoren.mprm.net.impl.Log;

import java.security.cert.Certificate;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;

/**
 * Implementing HostnameVerifier to verify a host name against the DNS names and the CN
 * of the peer certificate.
 */
public class HostnameVerifierImpl implements HostnameVerifier {

	private final Log log;

	public HostnameVerifierImpl(Log log) {
		this.log = log;
	}

	public boolean verify(String hostname, SSLSession session) {
		if (log.isDebugOn()) {
			log.debug("Verifies hostname " + hostname + "...");
		}

        try {
            // getPeerCertificates throws SSLPeerUnverifiedException when the peer was not
            // authenticated; that exception lands in the catch below and yields false.
            Certificate[] peerCerts = session.getPeerCertificates();
            if (peerCerts == null || peerCerts.length == 0) {
            	log.debug("  -> No peer certificates!");
                throw new SSLPeerUnverifiedException("No peer certificates!");
            }

            if (log.isDebugOn()) {
            	log.debug("  -> Certficates: " + peerCerts.length);
            	for (int i = 0; i < peerCerts.length; i++) {
            		log.debug("  -> [" + i + "]: " + peerCerts[i]);
            	}
            }

            // Only the first entry, the peer's own certificate, is inspected; a certificate of any
            // other type cannot be searched for names.
            if (!(peerCerts[0] instanceof X509Certificate)) {
            	log.debug("  -> Can't parse peer name!");
                throw new SSLPeerUnverifiedException("Can't parse peer name!");
            }

            List certificateDNList = getCertificateDNS(hostname,
                    (X509Certificate) peerCerts[0]);

            if (log.isDebugOn()) {
            	log.debug("  -> Verifies hostname " + hostname + " vs certificate's dns " + certificateDNList);
            }

            return check(hostname, certificateDNList);

        } catch (Exception e) {
            log.error(e.toString(), e);
            return false;
        }
    }

    private List getCertificateDNS(String hostname, X509Certificate peerCert)
            throws CertificateParsingException {
        List dnList = new ArrayList();

        // Subject Alternative Names:
        Collection alternativeNames = peerCert.getSubjectAlternativeNames();
        if (alternativeNames != null) {
            for (Iterator i = alternativeNames.iterator(); i.hasNext();) {
                // Each alternative name is a two-element list: an Integer name type first, then
                // the value, which for type 2 is a String.
                List gn = (List) i.next();
                // 2 = dNSName
                if (((Integer) gn.get(0)).intValue() == 2) {
                	dnList.add(gn.get(1));
                }
            }
        }

        // CN:
        try {
            // The greedy leading .* makes the last CN= in the distinguished name win; for
            // "CN=host.example.com,O=Org" group 1 is "host.example.com". A name without a CN adds
            // nothing.
            Pattern pattern = Pattern.compile(
                	".*CN=([^,]+)(?:,.*)?",
                Pattern.CASE_INSENSITIVE);
            Matcher matcher = pattern.matcher(peerCert.getSubjectX500Principal().getName());
            if (matcher.matches()) {
                dnList.add(matcher.group(1).trim());
            }
        } catch (Exception e) {
            log.error("Fail to get cn from principal: " +
            		peerCert.getSubjectX500Principal().getName(), e);
        }

        return dnList;
    }

    private static boolean check(String hostname, List certificateDNList) {
        for (int i = certificateDNList.size(); i-- > 0;) {
            String certificateDNS = (String) certificateDNList.get(i);

            String hostnameRegExp = certificateDNS.replaceAll("\\.", "\\\\.");
            hostnameRegExp = hostnameRegExp.replaceAll("\\*", "[^.]*");
            if (Pattern.matches(hostnameRegExp, hostname)) {
                return true;
            }
        }

        return false;
    }
}
